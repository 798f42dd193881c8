/*
 * Starts a local HTTP content server for every test, filled with ContentServer's sample files, and
 * points ApiClient at it through a system property, so each MainActivity launch runs its startup
 * syncs against that server. The tests drive the tab bar and back key, device discovery through
 * UdpService, the app update dialog and install, the firmware, template and help syncs, and
 * download failures. They poll with await until the asynchronous results show up in files, the
 * database, preferences or toasts.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.fragment.Camera2Fragment;
import com.dorvevex.missyou.fragment.DesignFragment;
import com.dorvevex.missyou.fragment.DeviceManagerFragment;
import com.dorvevex.missyou.fragment.MediasFragment;
import com.dorvevex.missyou.fragment.ProjectonFragment;
import com.dorvevex.missyou.model.PackageInfo;
import com.dorvevex.missyou.model.PackageLocal;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.model.TemplateDao;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.net.ApiClient;
import io.reactivex.plugins.RxJavaPlugins;
import server.ContentServer;

/** S2-S7: the main screen's tabs, discovery start and the four syncs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The per-test content server, started on a free port.
     */
    private HttpServer server;
    private File content;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test, so renames and added files do not carry over between
        // tests.
        content = Files.createTempDirectory("main-content").toFile();
        ContentServer.sample(content);
        // Port 0 lets the system choose a free port, which is read back from the server address
        // for the URL below; the key file path is relative to the working directory.
        server = ContentServer.start(content, 0, new File("stubs/server/private_key.der"));
        System.setProperty(ApiClient.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Stops the server at once and clears the property so the next test starts from its own
        // server.
        server.stop(0);
        System.clearProperty(ApiClient.SERVER);
    }

    /**
     * Polls condition for up to 20 s with 50 ms sleeps, idling the main looper between checks. It
     * idles once more after the condition holds, so callbacks posted with the last change also
     * run.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchFragmentsAndBackGoesToBackground() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ids and types are parallel arrays: clicking tab ids[i] must show a fragment of types[i]
        // tagged with the id's decimal string.
        int[] ids = {R.id.devices, R.id.design, R.id.projection, R.id.medias, R.id.camera};
        Class<?>[] types = {DeviceManagerFragment.class, DesignFragment.class, ProjectonFragment.class,
                MediasFragment.class, Camera2Fragment.class};
        for (int i = 0; i < ids.length; i++) {
            ((RadioButton) main.findViewById(ids[i])).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(ids[i]));
            assertTrue(types[i].isInstance(shown) && shown.isAdded() && !shown.isHidden());
            if (i > 0) {
                // Switching tabs hides the previous fragment rather than removing it.
                assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(ids[i - 1])).isHidden());
            }
        }
        // With no device connected, the device label shows the plain all-devices text.
        assertEquals(main.getString(R.string.all_devices), main.mDevices.getText().toString());
        // Back moves the task to the background instead of finishing the activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void resumeStartsDiscoveryAndTheDeviceIsCounted() throws Exception {
        // A device with MAC AA-BB-CC-DD-EE-21 for discovery to find.
        StandInDevices.start(21, "AA-BB-CC-DD-EE-21", 0);
        try {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            // Gives the app a Wi-Fi connection whose address is on the loopback.
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) App.instance.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Robolectric records the started UdpService without creating it, so the test builds
            // the service from that intent and runs its start command.
            Intent service = shadowOf(App.instance).getNextStartedService();
            assertEquals(UdpService.class.getName(), service.getComponent().getClassName());
            StandInDevices.service = Robolectric.buildService(UdpService.class, service).create().startCommand(0, 1);
            await(() -> UdpService.connectedDevices.containsKey("AA-BB-CC-DD-EE-21"));
            // The label then shows the count of 1 in the all-devices-with-count text.
            await(() -> main.mDevices.getText().toString().equals(main.getString(R.string.all_devices_with_count, 1)));
        } finally {
            StandInDevices.disconnect();
            // Runs even when an await times out, so the device does not outlive the test.
            StandInDevices.stopAll();
        }
    }

    @Test
    public void updateDialogDownloadsAndInstalls() throws Exception {
        // the sample server reports 1004, the app's own version: no dialog
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // help.pdf appearing shows the startup syncs have run, after which the absence of a dialog
        // is checked.
        await(() -> new File(App.instance.getPackageFolder(), "help.pdf").exists());
        assertNull(ShadowDialog.getLatestDialog());
        main.finish();

        File apk = new File(content, "app/1004.apk");
        // Renaming the served package to 1005.apk makes the update dialog appear on the next
        // launch.
        assertTrue(apk.renameTo(new File(content, "app/1005.apk")));
        shadowOf(App.instance.getPackageManager()).setCanRequestPackageInstalls(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_update_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(App.instance).grantPermissions(storage);
        // Storage permissions are granted first, then the result is delivered by hand to the
        // RxPermissions fragment.
        main.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A final copy of main, because main was reassigned and the lambda below needs an
        // effectively final variable.
        MainActivity activity = main;
        // Waits for both the saved path and a started activity, which is the install request.
        await(() -> activity.apkPath != null && shadowOf(App.instance).peekNextStartedActivity() != null);
        Intent install = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider authority, and the saved file has the
        // same length as the served one.
        assertEquals("com.dorvevex.missyou.fileprovider", install.getData().getAuthority());
        assertEquals(new File(content, "app/1005.apk").length(), new File(activity.apkPath).length());
    }

    @Test
    public void firmwareSyncRecordsPackage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The sample server holds one firmware package: version 2 with a 4096-byte file.
        await(() -> App.instance.getDaoSession().getPackageLocalDao().count() == 1);
        PackageLocal local = App.instance.getDaoSession().getPackageLocalDao().loadAll().get(0);
        assertEquals(2, local.getVersion());
        assertEquals(4096, new File(local.getPath()).length());
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects errors RxJava could not deliver anywhere; the list must be empty at the end, so
        // each failure below must be handled by the activity.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A help document the sample content does not contain, so the request fails.
            String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/help/9.pdf";
            String failed = main.getString(R.string.all_toast_request_failed);
            main.downloadDocument(missing, 9);
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // Clearing toasts between cases makes each await see a toast raised by that case
            // alone.
            ShadowToast.reset();
            PackageInfo firmware = new PackageInfo();
            firmware.type = 9;
            main.downloadFirmware(missing, firmware);
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // the app package breaks off after 1 KiB of 8 KiB: no "downloaded", no install
            server.createContext("/app/cut.apk", exchange -> {
                // Declares 8192 bytes but sends 1024 and closes, so the client reads a cut body.
                exchange.sendResponseHeaders(200, 8192);
                exchange.getResponseBody().write(new byte[1024]);
                exchange.close();
            });
            ShadowToast.reset();
            main.downloadApplication("http://127.0.0.1:" + server.getAddress().getPort() + "/app/cut.apk");
            await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // A cut download leaves apkPath unset, so no install follows.
            assertNull(main.apkPath);
            assertTrue(unhandled.isEmpty());
        } finally {
            // Restores the default error handler for the other tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void templateSyncStoresTemplates() throws Exception {
        // a third template zipped without an entry for its folder
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(content, "templates/3-1-rain.zip")))) {
            // Only the file entry is written, with no directory entry for rain/, so storing the
            // template has to create the folder itself.
            out.putNextEntry(new ZipEntry("rain/index.html"));
            out.write(new byte[]{1});
        }
        // Properties beside the zip: gateway file index.html, duration 5 and 100 frames.
        Files.write(new File(content, "templates/3-1-rain.properties").toPath(), "gateway=index.html\nduration=5\nframes=100\n".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        TemplateDao dao = App.instance.getDaoSession().getTemplateDao();
        // yun_1 is a sample template; the file named by its url must exist in its directory under
        // the external files folder.
        await(() -> dao.queryBuilder().where(TemplateDao.Properties.TemplateId.eq("yun_1")).count() == 1);
        Template stars = dao.queryBuilder().where(TemplateDao.Properties.TemplateId.eq("yun_1")).unique();
        File folder = new File(App.instance.getExternalFilesDir(null), stars.getDirectory());
        assertTrue(new File(folder, stars.getUrl()).exists());
        // The sample templates plus the added one make 3, and the added one is stored as yun_3.
        await(() -> dao.count() == 3);
        Template rain = dao.queryBuilder().where(TemplateDao.Properties.TemplateId.eq("yun_3")).unique();
        // The index.html from the folderless zip must exist under the stored directory.
        assertTrue(new File(App.instance.getExternalFilesDir(null), rain.getDirectory() + "/index.html").exists());
    }

    @Test
    public void helpSyncDownloadsNewerDocument() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        File help = new File(App.instance.getPackageFolder(), "help.pdf");
        // The stored document_version reaching 1 marks the help sync as finished, after which the
        // saved help.pdf must match help/1.pdf in length.
        await(() -> App.instance.getSharedPreferences("com.dorvevex.f20ad", Context.MODE_PRIVATE)
                .getInt("document_version", 0) == 1);
        assertEquals(new File(content, "help/1.pdf").length(), help.length());
    }
}
