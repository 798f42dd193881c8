/*
 * Runs job C16 against devices 8 and 9, started and connected through StandInDevices. Device 9 is
 * first made group host with a raw frame, then GroupDetailsActivity is opened for both MAC
 * addresses. After each setting is changed on the screen, the test waits until both devices report
 * a matching DeviceConfig, so the order of the steps also checks that later writes keep earlier
 * values. The Bluetooth switch is checked on each device separately, and the sync button is
 * checked last by its toast.
 */
package com.dorvevex.missyou.activity;

import static com.dorvevex.missyou.activity.StandInDevices.await;
import static com.dorvevex.missyou.activity.StandInDevices.awaitStatus;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.suke.widget.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.Predicate;

import app.device.Device;
import device.protocol.Checksum;
import device.protocol.DeviceConfig;

/** Job C16: the group settings screen acts on two stand-in devices; Bluetooth on the host only. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsActivityTest {

    private static final String MAC8 = "AA-BB-CC-DD-EE-08", MAC9 = "AA-BB-CC-DD-EE-09";

    @After
    public void close() throws Exception {
        // Connections are closed before the devices are stopped.
        StandInDevices.disconnect();
        StandInDevices.stopAll();
    }

    /**
     * Clicks the view with id and returns the dialog ShadowDialog saw last, which must be the one
     * this click opened.
     */
    private static MaterialDialog openDialog(GroupDetailsActivity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        await(() -> true, 0);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void awaitBoth(List<Device> devices, Predicate<DeviceConfig> expected) throws InterruptedException {
        // Waits for each device in turn until its reported status satisfies expected.
        for (Device device : devices) awaitStatus(device, expected);
    }

    @Test
    public void c16GroupSettings() throws Exception {
        StandInDevices.start(8, MAC8, 1);
        StandInDevices.start(9, MAC9, 1);
        List<Device> devices = StandInDevices.connect(MAC8, MAC9);
        Device member = devices.get(0), host = devices.get(1);
        // device 9 becomes the group's host (the device settings screen's 0x51 frame)
        ByteBuffer frame = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Byte layout: 0x68, 0x51, a little-endian length of 2, then two payload bytes of 1. The
        // checksum over bytes 0 to 5 is then written as a short into bytes 6 and 7, filling the
        // 8-byte buffer exactly.
        frame.put((byte) 0x68).put((byte) 0x51).putShort((short) 2).put((byte) 1).put((byte) 1);
        host.sendBytesAsync(frame.putShort((short) Checksum.compute(frame.array(), 0, 6)).array());
        // The host must report group mode before the screen is opened.
        awaitStatus(host, s -> s.groupEnabled == 1);

        Intent intent = new Intent(App.instance, GroupDetailsActivity.class)
                .putExtra("com.dorvevex.missyou.extra.group.devices", new String[]{MAC8, MAC9});
        GroupDetailsActivity screen = Robolectric.buildActivity(GroupDetailsActivity.class, intent).setup().get();

        // setProgress alone does not raise onStopTrackingTouch, so the listener is called by hand
        // to make the screen send brightness 1.
        screen.mBrightSeekBar.setProgress(1);
        shadowOf(screen.mBrightSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(screen.mBrightSeekBar);
        screen.autoOn.toggle(false);
        // Brightness and auto-on are awaited together, on both devices.
        awaitBoth(devices, s -> s.brightness == 1 && s.autoOnEnabled == 1);
        MaterialDialog timing = openDialog(screen, R.id.timing_onoff);
        ((SwitchButton) timing.getCustomView().findViewById(R.id.switchbutton_start)).toggle(false);
        ((TextView) timing.getCustomView().findViewById(R.id.time_start)).setText("06:45");
        timing.getActionButton(DialogAction.POSITIVE).performClick();
        // autoOnEnabled is checked again, so the timing write must keep the earlier auto-on
        // setting.
        awaitBoth(devices, s -> s.startEnabled == 1 && s.startHour == 6 && s.startMinute == 45 && s.autoOnEnabled == 1);
        MaterialDialog router = openDialog(screen, R.id.connect_router);
        ((SwitchButton) router.getCustomView().findViewById(R.id.router_connect_switchbutton)).toggle(false);
        ((EditText) router.getCustomView().findViewById(R.id.router_ssid)).setText("Hall");
        ((EditText) router.getCustomView().findViewById(R.id.router_password)).setText("secret88");
        router.getActionButton(DialogAction.POSITIVE).performClick();
        // The router write is confirmed by the connected flag and the SSID each device reports;
        // the password is not read back.
        awaitBoth(devices, s -> s.routerConnected == 1 && s.routerSsid.equals("Hall"));

        MaterialDialog ble = openDialog(screen, R.id.ble_volume);
        ((SwitchButton) ble.getCustomView().findViewById(R.id.ble_switch)).toggle(false);
        awaitStatus(host, s -> s.bleEnabled == 1);
        // awaitStatus with an always-true test returns the member's current status, whose
        // Bluetooth flag must stay 0.
        assertEquals(0, awaitStatus(member, s -> true).bleEnabled);

        screen.findViewById(R.id.syn_check).performClick();
        // Sync passes when its success toast appears within 5000.
        await(() -> App.instance.getString(R.string.group_details_syn_success).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
