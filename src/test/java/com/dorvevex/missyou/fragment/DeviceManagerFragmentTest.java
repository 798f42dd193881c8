package com.dorvevex.missyou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.DeviceDetailsActivity;
import com.dorvevex.missyou.activity.GroupDetailsActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.model.MediaFile;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import app.device.Device;
import app.drag.DragCallback;
import app.tree.TreeItem;
import app.tree.TreeModel;
import device.protocol.Checksum;

/** Jobs D1-D15: the devices tab in a plain activity, against stand-in devices on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerFragmentTest {

    /**
     * Every spawned device process, so tearDown can kill them all.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Temporary directory passed to each device as an argument; it holds each device's log and the
     * files devices store, such as "both.ftlv".
     */
    private File store;
    /**
     * Set only by tests that create UdpService, which is why tearDown checks it for null.
     */
    private ServiceController<UdpService> service;
    private ActivityController<FragmentActivity> host;
    private DeviceManagerFragment tab;

    @Before
    public void setUp() throws Exception {
        // A fresh directory per test, so logs and stored files never carry over between tests.
        store = Files.createTempDirectory("devtab-devices").toFile();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) App.instance.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        tab = new DeviceManagerFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
    }

    @After
    public void tearDown() throws Exception {
        // The timer exists only once a send has started.
        if (tab.timer != null) tab.timer.cancel();
        host.pause().stop().destroy();
        // connectedDevices and pendingLogins are static, so without disconnecting and clearing
        // them the next test would start with this test's devices.
        for (Device device : UdpService.connectedDevices.values()) device.disconnect();
        UdpService.connectedDevices.clear();
        UdpService.pendingLogins.clear();
        if (service != null) service.destroy();
        // destroyForcibly followed by waitFor makes sure each process has exited before its log
        // and store files are deleted.
        for (Process process : processes) process.destroyForcibly().waitFor();
        App.fileSending = false;
        // Only direct children are deleted.
        for (File file : store.listFiles()) file.delete();
        store.delete();
    }

    /** Stand-in 127.0.0.n; password "-" is an open device; options: capacity, protocol, locks. */
    private void device(int n, int group, String password, String... options) throws Exception {
        // Runs the device's Java source directly with the current JVM's launcher; arguments are n,
        // the name "Lamp-n", the MAC, the group, the password, "0" and the store path, followed by
        // any options.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/device/DisplayDevice.java", "" + n, "Lamp-" + n, mac(n), "" + group, password, "0",
                store.getPath()));
        command.addAll(List.of(options));
        // stderr is merged into the log, so log(n) sees every line the device prints.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(store, "device-" + n + ".log")).start());
    }

    private String log(int n) {
        try {
            // Until the device has written its log this throws, and the empty string lets await
            // callers keep polling.
            return new String(Files.readAllBytes(new File(store, "device-" + n + ".log").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private static String mac(int n) {
        // The MAC is also the key in treeNodes and connectedDevices; for example n = 21 gives
        // "AA-BB-CC-DD-EE-15".
        return String.format("AA-BB-CC-DD-EE-%02X", n);
    }

    /** UdpService created as the app creates it; waits until the devices are in the tab. */
    private List<Device> connect(int... ns) throws Exception {
        // create() runs the service's onCreate as Android would, which starts discovery.
        service = Robolectric.buildService(UdpService.class).create();
        List<Device> devices = new ArrayList<>();
        for (int n : ns) {
            // The device must be in the tree and its item enabled, which a device waiting for a
            // password does not reach before login; only then is its Device taken from the static
            // map.
            await(() -> tab.treeNodes.containsKey(mac(n)) && ((TreeItem) tab.treeNodes.get(mac(n)).data).enabled, 60000);
            devices.add(UdpService.connectedDevices.get(mac(n)));
        }
        return devices;
    }

    /**
     * Waits with the main looper's clock running along, so that the app's delayed tasks come due as
     * on a phone: a send whose reply overtook its own "sent" mark ends only by its 20 s timeout.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // idleFor advances the looper's clock by 50 ms and runs whatever comes due, so delayed
            // callbacks fire as time passes rather than only when already posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked before the deadline, so a condition that holds at the last
            // moment still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the device processes and the network threads time to answer.
            Thread.sleep(50);
        }
    }

    /** A bound click; ButterKnife's static click guard is re-armed first (a reset looper drops its re-arm). */
    private void click(int id) throws Exception {
        // Reflection sets the static "enabled" field back to true, otherwise a click soon after
        // another could be swallowed.
        Field guard = DebouncingOnClickListener.class.getDeclaredField("enabled");
        guard.setAccessible(true);
        guard.setBoolean(null, true);
        host.get().findViewById(id).performClick();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView bind its rows;
        // without it findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> treeRows() {
        List<String> rows = new ArrayList<>();
        for (TreeModel.TreeNode node : tab.deviceTree.nodes) {
            // Child rows get a two-space prefix, so assertions tell "  Lamp-3" under a group from
            // a top-level "Lamp-2".
            rows.add((node.parent == null ? "" : "  ") + ((TreeItem) node.data).title);
        }
        return rows;
    }

    private void tapTreeRow(String title) throws Exception {
        // The device list is opened first, then rows are matched by title and tapped by adapter
        // position.
        click(R.id.button_devices);
        RecyclerView list = laidOut(tab.deviceListView);
        for (int i = 0; i < tab.deviceTree.nodes.size(); i++) {
            if (((TreeItem) tab.deviceTree.nodes.get(i).data).title.equals(title)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String toast() {
        // Idling first lets toasts posted to the main looper actually show before the latest one
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static MaterialDialog latestDialog() {
        // Returns null when no dialog has been shown at all, which d16 relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** A one-frame picture as EditMediaActivity leaves it: frames written, targets reset. */
    private MediaFile picture(String name, List<Device> targets) throws Exception {
        for (Device device : targets) {
            // A frame file at "pic/<deviceId>/1.bin" under the media folder is needed for each
            // target device, so a group send writes one per device.
            File frame = new File(App.instance.getMediaFolder(), "pic/" + device.deviceId + "/1.bin");
            frame.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3366CC);
            try (FileOutputStream out = new FileOutputStream(frame)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each target's state and counters start at zero, so progress is counted from the
            // start of this send.
            device.state = 0;
            device.resetCounters();
        }
        return new MediaFile(0, "pic", name, 5000, 1);
    }

    /** The editor's result (request 4): the send starts with its progress dialog. */
    private void sendResult(MediaFile file, String... keys) {
        // Request code 4 with "sendfile" and "sendkeys" extras is what the tab handles as a
        // finished edit; the keys are device MACs.
        tab.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("sendfile", file).putExtra("sendkeys", keys));
    }

    /** Sends pictures through the tab, then pulls the playlist until it lists them. */
    private void addItems(Device device, String... names) throws Exception {
        for (String name : names) {
            sendResult(picture(name, List.of(device)), device.deviceId);
            // App.fileSending drops to false once the send has ended, and only then is the next
            // picture sent.
            await(() -> !App.fileSending, 60000);
            Thread.sleep(1500); // the device's announce loop for this send ends after its pause
        }
        // Pulls at most five times: with i counting up from 0, the assert fails on the sixth pass
        // if the playlist is still short.
        for (int i = 0; tab.playlistItems.size() < names.length; i++) {
            assertTrue("playlist timed out", i < 5);
            pullToRefresh();
            await(() -> !tab.mSwipeRefresh.isRefreshing(), 20000);
        }
    }

    private void pullToRefresh() throws Exception {
        // Setting refreshing to true does not call the listener, so the private mListener is read
        // by reflection and invoked as a real pull would invoke it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        tab.mSwipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.mSwipeRefresh)).onRefresh();
    }

    private List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tab.playlistItems.size(); i++) names.add(tab.playlistItems.get(i).getFileName());
        return names;
    }

    @Test
    public void d1DevicesAppearGroupedAndTheFirstIsSelected() throws Exception {
        // With no device yet, the "no device" indication is shown.
        assertEquals(View.VISIBLE, tab.mIndicationNoDevice.getVisibility());
        device(2, 0, "-");
        device(3, 3, "-");
        // Device 4 has a password, so it never becomes enabled; only 2 and 3 are connected, and
        // the test then waits for the not-logged-in group row.
        device(4, 0, "12345678");
        connect(2, 3);
        await(() -> tab.treeNodes.containsKey("group-unlogin"), 30000);
        assertEquals(View.GONE, tab.mIndicationNoDevice.getVisibility());
        List<String> rows = treeRows();
        // Group 0 puts Lamp-2 at top level, while Lamp-3 (group 3) and Lamp-4 (awaiting login)
        // appear as children.
        assertTrue(rows.toString(), rows.contains("Lamp-2") && rows.contains("  Lamp-3") && rows.contains("  Lamp-4"));
        // A child row must directly follow the row of its group.
        assertEquals(rows.indexOf(tab.groupNames[3]) + 1, rows.indexOf("  Lamp-3"));
        assertEquals(rows.indexOf(App.instance.getString(R.string.devices_group_unlogin)) + 1, rows.indexOf("  Lamp-4"));
        assertTrue(tab.selectedDevice != null);
        // The first device is selected on its own, and the devices button shows its title.
        assertEquals(tab.selectedDevice.title, tab.devicesButton.getText().toString());
    }

    @Test
    public void d2ChooseADeviceOrAGroupAndFoldTheGroup() throws Exception {
        device(5, 0, "-");
        device(6, 2, "-");
        connect(5, 6);
        String group = tab.groupNames[2];
        // Tapping a group row both selects the group, keyed "group-2", and folds it, hiding its
        // child; a second tap unfolds it.
        tapTreeRow(group);
        assertFalse(treeRows().contains("  Lamp-6"));
        assertEquals("group-2", tab.selectedDevice.key);
        assertEquals(group, tab.devicesButton.getText().toString());
        // With a group selected, the single-device view is hidden.
        assertEquals(View.GONE, tab.deviceView.getVisibility());
        tapTreeRow(group);
        assertTrue(treeRows().contains("  Lamp-6"));
        tapTreeRow("Lamp-5");
        assertEquals(mac(5), tab.selectedDevice.key);
    }

    @Test
    public void d3LogInWithAnEightBytePassword() throws Exception {
        device(21, 0, "12345678");
        await(() -> log(21).contains(" on "), 30000);
        device(22, 0, "-"); // bound last, it takes the hellos to 127.0.0.255 and passes them on
        await(() -> log(22).contains(" on "), 30000);
        service = Robolectric.buildService(UdpService.class).create();
        await(() -> tab.treeNodes.containsKey(mac(21)) && tab.treeNodes.containsKey(mac(22)), 60000);
        // Selecting a device that needs a password shows the login view rather than the device
        // view.
        tab.selectDevice(mac(21));
        assertEquals(View.VISIBLE, tab.loginView.getVisibility());
        // A 4-character password is refused on the spot with an input tip.
        tab.loginCheckText.setText("1234");
        click(R.id.button_login);
        assertEquals(App.instance.getString(R.string.dialog_logincheck_input_tips), toast());
        // An 8-character but wrong password is sent; the refusal toast names the device, which
        // stays out of connectedDevices.
        tab.loginCheckText.setText("87654321");
        click(R.id.button_login);
        String refused = App.instance.getString(R.string.udpserver_udpcheck_failure, "Lamp-21");
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(UdpService.connectedDevices.containsKey(mac(21)));
        // After the refusal the device is pending login again, so a second attempt can follow.
        await(() -> !UdpService.pendingLogins.isEmpty(), 20000); // asked again
        tab.loginCheckText.setText("12345678");
        click(R.id.button_login);
        connect(21);
        assertEquals(View.GONE, tab.loginView.getVisibility());
        // The correct password connects the device, hides the login view and, with no device left
        // awaiting login, removes the not-logged-in group.
        assertFalse(tab.treeNodes.containsKey("group-unlogin"));
    }

    @Test
    public void d4DisplayOnAndOffForADeviceAndAGroup() throws Exception {
        device(8, 4, "-");
        device(9, 4, "-");
        List<Device> devices = connect(8, 9);
        tab.selectDevice(mac(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the switch's animation
        // The current state is read first, so the switch is flipped to whichever value the device
        // does not have and the test waits for it to change.
        boolean on = devices.get(0).deviceStatus.displayState == 1;
        tab.switchButton.setChecked(!on);
        await(() -> (devices.get(0).deviceStatus.displayState == 1) != on, 15000);
        tab.selectDevice("group-4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // For a group, every member must reach the value opposite to the switch's current state.
        boolean target = !tab.switchButton.isChecked();
        tab.switchButton.setChecked(target);
        for (Device device : devices) await(() -> (device.deviceStatus.displayState == 1) == target, 15000);
    }

    @Test
    public void d5PlaylistShownAndRefreshedByPull() throws Exception {
        device(10, 0, "-");
        Device device = connect(10).get(0);
        addItems(device, "first");
        assertEquals(List.of("first"), playlistNames());
        // Clearing the local list first shows that a pull fetches the playlist from the device
        // again.
        tab.playlistItems.clear();
        pullToRefresh();
        await(() -> !tab.mSwipeRefresh.isRefreshing() && playlistNames().equals(List.of("first")), 20000);
    }

    @Test
    public void d6PlayOneItem() throws Exception {
        device(11, 0, "-");
        Device device = connect(11).get(0);
        addItems(device, "first", "second");
        laidOut(tab.mPlaylistView).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Bit 2 of the playing state marks the playing item; tapping row 1 must set it there and
        // leave it clear on row 0.
        await(() -> (tab.playlistItems.get(1).getPlayingState() & 2) != 0, 15000);
        assertEquals(0, tab.playlistItems.get(0).getPlayingState() & 2);
    }

    @Test
    public void d7EditOneItemAndRefuseBadNames() throws Exception {
        device(12, 0, "-");
        Device device = connect(12).get(0);
        addItems(device, "first");
        laidOut(tab.mPlaylistView).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        MaterialDialog dialog = latestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.name);
        name.setText("");
        // An empty name is refused with a toast and the dialog stays open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(App.instance.getString(R.string.device_playlist_toast_name_null), toast());
        name.setText("abcdefghijklmnopqrstu");
        // A 21-character name is refused as too long, while "renamed" closes the dialog and
        // appears after the next pull.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(App.instance.getString(R.string.device_playlist_toast_name_too_long), toast());
        name.setText("renamed");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        pullToRefresh();
        await(() -> playlistNames().equals(List.of("renamed")), 20000);
    }

    @Test
    public void d8DeleteOneItem() throws Exception {
        device(13, 0, "-");
        Device device = connect(13).get(0);
        addItems(device, "first", "second");
        laidOut(tab.mPlaylistView).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation first; the device's list is then pulled to see that only
        // "second" is left.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        pullToRefresh();
        await(() -> playlistNames().equals(List.of("second")), 20000);
    }

    @Test
    public void d9DragReordersTheRows() throws Exception {
        device(14, 0, "-");
        Device device = connect(14).get(0);
        addItems(device, "first", "second");
        RecyclerView list = laidOut(tab.mPlaylistView);
        // The drag callback is built directly on the tab's adapter; onMove followed by clearView
        // stands for a finished drag of row 0 onto row 1.
        DragCallback drag = new DragCallback(tab.playlistAdapter);
        RecyclerView.ViewHolder row0 = list.findViewHolderForAdapterPosition(0);
        drag.onMove(list, row0, list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, row0);
        assertEquals(List.of("second", "first"), playlistNames());
    }

    @Test
    public void d10SendToADeviceAndToAGroupWithProgress() throws Exception {
        device(15, 5, "-");
        device(16, 5, "-");
        List<Device> devices = connect(15, 16);
        sendResult(picture("solo", List.of(devices.get(0))), mac(15));
        // The progress dialog is already showing when the result handler returns.
        assertTrue(tab.sendDialog.isShowing());
        await(() -> !App.fileSending, 60000);
        assertEquals("100%", tab.sendItems.get(0).progressText);
        // Once the send finishes, the row reads "100%" and the dialog reference is cleared.
        assertNull(tab.sendDialog);
        Thread.sleep(1500);
        sendResult(picture("both", devices), mac(15), mac(16));
        // A send to two devices lists one progress row per device.
        assertEquals(2, tab.sendAdapter.getItemCount());
        await(() -> !App.fileSending, 60000);
        for (int i = 0; i < 2; i++) assertEquals("100%", tab.sendItems.get(i).progressText);
        // The device stores the sent file in the store directory as "<name>.ftlv".
        assertTrue(new File(store, "both.ftlv").exists());
    }

    @Test
    public void d10ASendThatDoesNotFitFailsAndNothingIsStored() throws Exception {
        // The extra option sets the device's capacity, here 0 KiB, so the file cannot fit.
        device(20, 0, "-", "0"); // capacity 0 KiB
        Device device = connect(20).get(0);
        sendResult(picture("full", List.of(device)), mac(20));
        String failed = App.instance.getString(R.string.send_file_failer);
        await(() -> failed.equals(tab.sendItems.get(0).progressText), 60000);
        // On failure the row shows the failure text, the dialog stays open and no file is stored.
        assertTrue(tab.sendDialog.isShowing());
        assertTrue(log(20).contains("no space for full"));
        assertFalse(new File(store, "full.ftlv").exists());
    }

    @Test
    public void d10BASendEndsWhenOneDeviceFailsForGood() throws Exception {
        device(25, 0, "-", "0"); // capacity 0 KiB: every attempt fails
        device(26, 0, "-");
        List<Device> devices = connect(25, 26);
        sendResult(picture("half", devices), mac(25), mac(26));
        String failed = App.instance.getString(R.string.send_file_failer);
        Device full = devices.get(0);
        // the fifth attempt has failed; then the next tick finds the send finished and is the last
        await(() -> full.getSendCount() == 5 && full.getState() > 5 && failed.equals(tab.sendItems.get(0).progressText), 180000);
        Thread.sleep(500);
        // no tick follows: the one that found the send finished has cancelled the timer
        assertThrows(IllegalStateException.class, () -> tab.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        assertTrue(tab.allFinished);
        // The other device's send still completes, so one device's failure does not stop the rest.
        assertEquals("100%", tab.sendItems.get(1).progressText);
    }

    @Test
    public void d11CancelARunningSend() throws Exception {
        device(17, 0, "-");
        Device device = connect(17).get(0);
        sendResult(picture("stopped", List.of(device)), mac(17));
        MaterialDialog sending = tab.sendDialog;
        // The negative button does not cancel at once; it opens a confirmation dialog whose
        // positive button performs the cancel.
        sending.getActionButton(DialogAction.NEGATIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(device.cancelled);
        assertFalse(sending.isShowing());
        assertNull(tab.sendDialog);
        // Cancelling marks the device, dismisses and clears the dialog and ends the app-wide
        // sending flag.
        assertFalse(App.fileSending);
    }

    @Test
    public void d12HideAndShowTheSendDialog() throws Exception {
        device(18, 0, "-");
        Device device = connect(18).get(0);
        sendResult(picture("hidden", List.of(device)), mac(18));
        // The positive button only hides the progress dialog; the send keeps running and tapping
        // the total view shows it again.
        tab.sendDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(tab.sendDialog.isShowing());
        click(R.id.click_total);
        assertTrue(tab.sendDialog.isShowing());
        // The test waits for the send to end before returning.
        await(() -> !App.fileSending, 60000);
    }

    @Test
    public void d13OpenDeviceAndGroupSettings() throws Exception {
        device(19, 6, "-");
        connect(19);
        tab.selectDevice(mac(19));
        click(R.id.button_setting);
        // For a device, settings opens DeviceDetailsActivity with the device's MAC as an extra.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(DeviceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mac(19), intent.getStringExtra("com.xddzkj.rainbowifi.extra.DEVICE_ADDRESS"));
        tab.selectDevice("group-6");
        click(R.id.button_setting);
        intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(GroupDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // For a group, settings opens GroupDetailsActivity with the MACs of its members.
        assertEquals(List.of(mac(19)), List.of(intent.getStringArrayExtra("com.dorvevex.missyou.extra.group.devices")));
    }

    @Test
    public void d14OpenWifiSettings() throws Exception {
        click(R.id.add_device_or_connect_router);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void d15DeviceNoticesAsToastsAndTheLockShade() throws Exception {
        // Options are capacity in KiB, protocol and lock flags.
        device(2, 0, "-", "4096", "3", "0000001"); // protocol 3, the display switch locked
        Device device = connect(2).get(0);
        // A device on protocol 3 produces a version-mismatch toast.
        await(() -> ShadowToast.showedToast(App.instance.getString(R.string.version_not_match)), 15000);
        tab.selectDevice(mac(2));
        // With the display switch locked, a shade covers the switch.
        assertEquals(View.VISIBLE, tab.mSwitchShade.getVisibility());
        ByteBuffer frame = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // The 8-byte little-endian frame has six bytes of header and fields, then at offset 6 a
        // short checksum computed over those first six bytes; the device's reply shows up as the
        // success toast.
        frame.put((byte) 0x68).put((byte) 0x51).putShort((short) 2).put((byte) 0).put((byte) 0);
        device.sendBytesAsync(frame.putShort((short) Checksum.compute(frame.array(), 0, 6)).array());
        String done = App.instance.getString(R.string.setting_success);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void d16AddMediaNeedsALoggedInSelection() throws Exception {
        // With nothing selected, this click must not open anything.
        click(R.id.add_playlist); // nothing selected
        device(27, 0, "12345678");
        service = Robolectric.buildService(UdpService.class).create();
        await(() -> tab.selectedDevice != null && tab.selectedDevice.key.equals(mac(27)), 60000);
        click(R.id.add_playlist); // awaiting login
        // Even with a device selected, none of the clicks shows a dialog while it still awaits
        // login.
        assertNull(latestDialog());
    }
}
