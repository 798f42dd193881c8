/*
 * Drives a full launch of the app in Robolectric and records each screen on the way. start brings
 * up the backend, starting a ContentServer only when the server property is empty or unset, runs
 * stubs/device/DisplayDevice.java as a separate Java process, points the shadow Wi-Fi at loopback,
 * and always tears the process and any server it started down in finally. run then follows the
 * launcher dialog, the permission answer, the main activity and its UdpService, waits for the
 * device to be both connected and listed, and clicks through the bottom tabs. Each step calls idle
 * so posted work runs, and shoot, which numbers the screen and uses draw and texts.
 */
package com.dorvevex.missyou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.activity.LauncherActivity;
import com.dorvevex.missyou.activity.MainActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.fragment.DeviceManagerFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import app.net.ApiClient;
import server.ContentServer;

/**
 * The start: the app launched as Android's launcher launches it, against the stand-in server
 * (-Dmissyou.server, or one started here on a free port) and a stand-in device 127.0.0.20 started
 * here. Writes a PNG of each screen shown to target/screens/ and prints its texts.
 * -Dmissyou.grant=false answers the launch dialog with quit. Not part of the plain test run:
 *   mvn -B -ntp test -Dtest=Start [-Dmissyou.server=http://127.0.0.1:PORT] [-Dmissyou.grant=false]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    /**
     * Relative path, so the files land under the directory the run is started from.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Counter for the two-digit file prefix, raised once per shoot call, so the files sort in the
     * order the screens were captured.
     */
    static int screen;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        HttpServer server = null;
        // An empty or unset property means no server was given, so a sample one is started on a
        // free port and its address stored in the property.
        if (System.getProperty(ApiClient.SERVER, "").isEmpty()) {
            File content = Files.createTempDirectory("start-content").toFile();
            ContentServer.sample(content);
            server = ContentServer.start(content, 0, new File("stubs/server/private_key.der"));
            System.setProperty(ApiClient.SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
        }
        System.out.println("server " + System.getProperty(ApiClient.SERVER));
        File store = Files.createTempDirectory("start-device").toFile();
        // The device runs as a single-file Java program in its own process with its arguments
        // passed as they stand, including the MAC the wait loop below looks for; its combined
        // output goes to device.log in its temporary folder.
        Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/device/DisplayDevice.java", "20", "Lamp-20", "AA-BB-CC-DD-EE-20", "0", "-", "0", store.getPath())
                .redirectErrorStream(true).redirectOutput(new File(store, "device.log")).start();
        // Wi-Fi on loopback: the app's hellos go to 127.0.0.255
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) App.instance.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        try {
            // Any value other than the exact text false, including an unset property, answers the
            // dialog with grant.
            run(!"false".equals(System.getProperty("missyou.grant")));
        } finally {
            // destroyForcibly followed by waitFor makes sure the device process has ended, and the
            // server is stopped only if this method started it, even when run throws.
            device.destroyForcibly().waitFor();
            if (server != null) server.stop(0);
        }
    }

    void run(boolean grant) throws Exception {
        // Action, category and component as the system launcher sets them, so LauncherActivity
        // starts from the same kind of intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(App.instance, LauncherActivity.class.getName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // The dialog is taken right after setup, before any click, so it can be drawn and then
        // answered.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        shoot("launcher", launcher, dialog);
        // On quit the run only reports whether the launcher is finishing and what it would start
        // next, then returns without opening the main screen.
        if (!grant) {
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            idle();
            System.out.println("quit: launcher finishing " + launcher.isFinishing()
                    + ", next screen " + shadowOf(launcher).getNextStartedActivity());
            return;
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // the system's permission screen answers: granted
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(App.instance).grantPermissions(fine);
        // RxPermissions waits for the answer in a fragment with this tag; the result is delivered
        // to it directly, after the shadow grant, so a later permission check agrees with the
        // answer.
        launcher.getFragmentManager().findFragmentByTag("RxPermissions")
                .onRequestPermissionsResult(1, new String[]{fine}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Robolectric records the started activity without creating it, so the main screen is
        // built from that intent here.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher finishing " + launcher.isFinishing() + ", opens " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // the service the main screen started, run as Android runs it
        Intent service = shadowOf(App.instance).getNextStartedService();
        Robolectric.buildService(UdpService.class, service).create().startCommand(0, 1);
        // Discovery gets up to 30 seconds; on timeout the loop just ends and the final assertion
        // reports the failure.
        long end = System.currentTimeMillis() + 30000;
        // listed in the devices tab (other stand-ins run by hand may be the one selected)
        DeviceManagerFragment tab = (DeviceManagerFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.devices));
        // Both must hold: UdpService has connected the device, and the devices tab has a tree node
        // for it, which needs looper turns, hence idle inside the loop.
        while (!UdpService.connectedDevices.containsKey("AA-BB-CC-DD-EE-20") || !tab.treeNodes.containsKey("AA-BB-CC-DD-EE-20")) {
            if (System.currentTimeMillis() > end) break;
            idle();
            Thread.sleep(100);
        }
        idle();
        System.out.println("devices " + UdpService.connectedDevices.keySet());
        RadioGroup tabs = main.findViewById(R.id.nvg_bar_main);
        // The first tab is already shown at start, so it is drawn without a click; each other tab
        // is clicked and idled before it is drawn under its button text.
        shoot("main-" + ((RadioButton) tabs.getChildAt(0)).getText(), main, null);
        for (int i = 1; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            idle();
            shoot("main-" + ((RadioButton) tabs.getChildAt(i)).getText(), main, null);
        }
        // Back to the devices tab so the final check runs with that fragment shown.
        tabs.getChildAt(0).performClick();
        idle();
        assertTrue("the device is listed", tab.treeNodes.containsKey("AA-BB-CC-DD-EE-20"));
        // Each connected device is disconnected before start kills the device process.
        for (app.device.Device d : UdpService.connectedDevices.values()) d.disconnect();
    }

    /**
     * Ten rounds of running the main looper with a 20 ms pause, giving background threads time to
     * post results for the next round to run.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void shoot(String name, Activity activity, Dialog dialog) throws Exception {
        // Each run of other characters becomes one underscore, so the third call with name
        // "main-My devices" writes 03-main_My_devices.png.
        String file = String.format("%02d-%s", ++screen, name.replaceAll("[^A-Za-z0-9]+", "_"));
        System.out.println("== screen " + file + " (" + activity.getClass().getSimpleName() + ")");
        draw(activity.getWindow().getDecorView(), new File(SCREENS, file + ".png"));
        System.out.print(texts(activity.getWindow().getDecorView()));
        if (dialog != null) {
            draw(dialog.getWindow().getDecorView(), new File(SCREENS, file + "-dialog.png"));
            System.out.println("-- dialog");
            System.out.print(texts(dialog.getWindow().getDecorView()));
        }
    }

    static void draw(View view, File png) throws Exception {
        // A decor view not yet laid out has width 0, and a bitmap cannot be created with zero
        // width, so it is measured and laid out at the full display size first.
        if (view.getWidth() == 0) {
            android.util.DisplayMetrics m = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, m.widthPixels, m.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown text views, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // isShown also checks the ancestors, so text inside a hidden group is left out even though
        // the walk still enters that group.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // Depth-first in child order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
