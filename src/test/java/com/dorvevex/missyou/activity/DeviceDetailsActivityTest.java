/*
 * Tests the device settings screen against one device process that StandInDevices starts for the
 * whole class. Before each test the app connects to that device and opens DeviceDetailsActivity
 * with the show-device action and the device's id; after each test it disconnects, while the
 * device keeps its settings between tests. Each test drives a control or a MaterialDialog on the
 * screen, then waits with awaitStatus until the device reports the expected setting, or with
 * awaitToast for the result message. The helpers click and submit press a view and let pending
 * work settle, and field finds a view inside the latest dialog's custom view.
 */
package com.dorvevex.missyou.activity;

import static com.dorvevex.missyou.activity.StandInDevices.await;
import static com.dorvevex.missyou.activity.StandInDevices.awaitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.RouterWifiInfo;
import com.dorvevex.missyou.model.RouterWifiInfoDao;
import com.suke.widget.SwitchButton;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import app.device.Device;
import device.protocol.PacketBuilder;

/** Jobs C1-C15: the device settings screen, started as the devices tab starts it, on a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsActivityTest {

    /**
     * PASSWORD has eight characters, the length c12 shows the login dialog accepts.
     */
    private static final String MAC = "AA-BB-CC-DD-EE-07", PASSWORD = "abcd1234";
    private Device device;
    private DeviceDetailsActivity screen;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Started once for the class with number 7, the number c10 later reads the device's log
        // by.
        StandInDevices.start(7, MAC, 0);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        StandInDevices.stopAll();
    }

    @Before
    public void open() throws Exception {
        // connect returns the app-side devices for the MAC; the first one is the one the screen is
        // opened for.
        device = StandInDevices.connect(MAC).get(0);
        // Action and extra key are the strings the screen reads; the device is named by its
        // deviceId.
        Intent intent = new Intent(App.instance, DeviceDetailsActivity.class)
                .setAction("com.xddzkj.rainbowifi.action.SHOW_DEVICE")
                .putExtra("com.xddzkj.rainbowifi.extra.DEVICE_ADDRESS", device.deviceId);
        screen = Robolectric.buildActivity(DeviceDetailsActivity.class, intent).setup().get();
    }

    @After
    public void close() {
        StandInDevices.disconnect();
    }

    /**
     * Followed by await with an always-true condition and a 0 timeout, the same settling step
     * submit and pickTime take after a click.
     */
    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        await(() -> true, 0);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The unchecked cast lets each caller assign to the view type it expects; a wrong type fails
     * only at that assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T field(int id) {
        return (T) dialog().getCustomView().findViewById(id);
    }

    private static void submit(MaterialDialog dialog) throws InterruptedException {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> true, 0);
    }

    /**
     * Waits up to 5000 ms for the latest toast to equal the string; an older toast with the same
     * text would match as well.
     */
    private static void awaitToast(int resId) throws InterruptedException {
        String text = App.instance.getString(resId);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * setProgress alone does not end a drag, so onStopTrackingTouch is called as a finger lift
     * would, which is where the screen is expected to send the value.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void c1ShowsTheDeviceInfo() {
        assertEquals(device.deviceStatus.deviceName, screen.mDeviceName.getText().toString());
        // Firmware, MAC and model come from what the device reports, and the auto-on shade stays
        // hidden.
        assertEquals("Firmware: 1.0.1", screen.mFirmwareVersion.getText().toString());
        assertEquals("MAC: " + MAC, screen.mMacAddress.getText().toString());
        assertEquals("Model: 1", screen.mModel.getText().toString());
        assertEquals(View.GONE, screen.mAutoOnShade.getVisibility());
    }

    @Test
    public void c2Brightness() throws Exception {
        // Progress 2 on the brightness bar reaches the device as brightness 2, and the label then
        // reads 70%.
        release(screen.mBrightSeekBar, 2);
        awaitStatus(device, s -> s.brightness == 2);
        assertEquals("70%", screen.mBrightText.getText().toString());
    }

    @Test
    public void c3AngleBySeekBarAndAngleView() throws Exception {
        // Progress 500 on the angle bar arrives as angle 140, which the angle view holds as 70,
        // half the device value as the later 2 * value check shows.
        release(screen.mAngleSeekBar, 500);
        awaitStatus(device, s -> s.angle == 140);
        View right = screen.mAngleView.findViewById(R.id.right);
        // Holding the right button steps the value up repeatedly; the sleep and wait let it pass
        // 71 before the finger lifts.
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(350);
        await(() -> screen.mAngleView.value > 71, 2000);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        float value = screen.mAngleView.value;
        // The view shows its value with one decimal.
        assertEquals(String.format("%.1f", value), screen.mAngleView.mDisplayValue.getText().toString());
        // On release the value is sent doubled and truncated, so 71.5 arrives as 143.
        awaitStatus(device, s -> s.angle == (int) (2 * value));
    }

    @Test
    public void c3AHoldTakenOverByAParentStopsAndSendsTheAngle() throws Exception {
        release(screen.mAngleSeekBar, 500);
        awaitStatus(device, s -> s.angle == 140);
        View left = screen.mAngleView.findViewById(R.id.left);
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        await(() -> screen.mAngleView.value < 69, 2000);
        // ACTION_CANCEL, as when a parent takes over the gesture, must stop the stepping like a
        // lift: 350 ms later the value is unchanged, and it is still sent.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        float value = screen.mAngleView.value;
        Thread.sleep(350);
        await(() -> true, 0);
        assertEquals(value, screen.mAngleView.value, 0);
        awaitStatus(device, s -> s.angle == (int) (2 * value));
    }

    @Test
    public void c4AutoOn() throws Exception {
        screen.autoOn.toggle(false);
        // Read from the switch after the flip, so the test holds whichever state the device
        // started in.
        int on = screen.autoOn.isChecked() ? 1 : 0;
        awaitStatus(device, s -> s.autoOnEnabled == on);
    }

    @Test
    public void c5OtherControl() throws Exception {
        screen.mOtherControl.toggle(false);
        // Turning other control on sends 1 and leaves a dialog showing.
        awaitStatus(device, s -> s.otherControl == 1);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void c6LightMode() throws Exception {
        // The TC button sets light mode 1 and the HL button sets it back to 0.
        screen.mTCButton.performClick();
        awaitStatus(device, s -> s.lightMode == 1);
        screen.mHLButton.performClick();
        awaitStatus(device, s -> s.lightMode == 0);
    }

    @Test
    public void c7MatchCode() throws Exception {
        click(R.id.match_code);
        // The match ends with the success toast, and the dialog shown while matching is closed.
        awaitToast(R.string.matchcode_success);
        assertFalse(screen.matchCodeDialog.isShowing());
    }

    @Test
    public void c8RenameWithTheWifiName() throws Exception {
        click(R.id.device_name_label);
        ((EditText) field(R.id.text_name)).setText("Hall-7");
        ((CheckBox) field(R.id.check_wifi_change)).setChecked(true);
        // With the Wi-Fi box checked, the rename sets the hotspot name to the same text as the
        // device name.
        submit(dialog());
        awaitStatus(device, s -> s.deviceName.equals("Hall-7") && s.hotspot.equals("Hall-7"));
        assertEquals("Hall-7", screen.mDeviceName.getText().toString());
        awaitToast(R.string.device_manage_dialog_rename_wifi_change);
    }

    @Test
    public void c9FactoryReset() throws Exception {
        // Brightness is first moved off 3, so the reset's return to 3 shows as a change.
        device.sendBytesAsync(PacketBuilder.buildSetBrightness(5));
        awaitStatus(device, s -> s.brightness == 5);
        click(R.id.reset);
        submit(dialog());
        awaitToast(R.string.reset_success);
        awaitStatus(device, s -> s.brightness == 3);
    }

    @Test
    public void c10ClearStorage() throws Exception {
        click(R.id.clear);
        submit(dialog());
        awaitToast(R.string.clear_success);
        // No status field shows a clear, so the device's own log is searched for the command it
        // received.
        assertTrue(StandInDevices.log(7).contains("cmd 0x32"));
    }

    @Test
    public void c11JoinRouterSavedNetworksLongPressDeletes() throws Exception {
        click(R.id.connect_router);
        MaterialDialog dialog = dialog();
        // Submitting with an empty SSID is refused with a toast and the dialog stays open for the
        // fields filled next.
        submit(dialog);
        awaitToast(R.string.multi_device_toast_pls_input_router_ssid);
        ((SwitchButton) field(R.id.router_connect_switchbutton)).toggle(false);
        ((EditText) field(R.id.router_ssid)).setText("Office");
        ((EditText) field(R.id.router_password)).setText("secret99");
        submit(dialog);
        awaitStatus(device, s -> s.routerConnected == 1 && s.routerSsid.equals("Office") && s.routerPassword.equals("secret99"));
        awaitToast(R.string.setting_success);
        // A successful join also saves the network in the DAO, one row.
        assertEquals(1, App.instance.getDaoSession().getRouterWifiInfoDao().count());

        // the SSID field's right drawable lists the saved networks; a long press deletes one
        click(R.id.connect_router);
        EditText ssid = field(R.id.router_ssid);
        // An ACTION_UP one pixel inside the right edge hits the right drawable, which opens the
        // popup of saved networks.
        ssid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ssid.getWidth() - 1, 1, 0));
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
        // A long press on row 0 asks for confirmation; the dialog's positive button deletes the
        // row.
        longClick.onItemLongClick(list, null, 0, 0);
        submit(dialog());
        assertEquals(0, App.instance.getDaoSession().getRouterWifiInfoDao().count());
    }

    @Test
    public void c11AfterADeleteTheSavedNetworksKeepTheirRows() throws Exception {
        RouterWifiInfoDao dao = App.instance.getDaoSession().getRouterWifiInfoDao();
        // Three saved networks; deleting row 0 twice must leave Cellar, and clicking row 0
        // afterwards must fill in Cellar, so the popup's rows follow the DAO after each delete.
        for (String name : new String[]{"Attic", "Barn", "Cellar"}) dao.insert(new RouterWifiInfo(name, name + "-pass"));
        click(R.id.connect_router);
        ((SwitchButton) field(R.id.router_connect_switchbutton)).toggle(false);
        EditText ssid = field(R.id.router_ssid);
        ssid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ssid.getWidth() - 1, 1, 0));
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int i = 0; i < 2; i++) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            submit(dialog());
        }
        assertEquals("Cellar", dao.loadAll().get(0).getSsid());
        assertEquals(1, dao.count());
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals("Cellar", ssid.getText().toString());
    }

    @Test
    public void c12LoginPasswordOfEightBytes() throws Exception {
        click(R.id.set_logincheck);
        MaterialDialog dialog = dialog();
        ((SwitchButton) field(R.id.logincheck_switchbutton)).toggle(false);
        EditText password = field(R.id.logincheck_password);
        password.setText("1234");
        submit(dialog);
        // Four characters are refused with the eight-character toast and the dialog stays open for
        // a second try.
        awaitToast(R.string.all_equel_to_8);
        assertTrue(dialog.isShowing());
        password.setText(PASSWORD);
        submit(dialog);
        // reopened before any status query, the dialog shows what was set
        click(R.id.set_logincheck);
        assertTrue(((SwitchButton) field(R.id.logincheck_switchbutton)).isChecked());
        assertEquals(PASSWORD, ((EditText) field(R.id.logincheck_password)).getText().toString());
        awaitStatus(device, s -> s.loginCheckEnabled == 1 && s.loginPassword.equals(PASSWORD));
        // switched off there with the password it holds, so that the next test's session needs no login
        ((SwitchButton) field(R.id.logincheck_switchbutton)).toggle(false);
        submit(dialog());
        // Left switched off because the device keeps its settings for the next test's session.
        awaitStatus(device, s -> s.loginCheckEnabled == 0);
    }

    @Test
    public void c13GroupAndHost() throws Exception {
        click(R.id.set_group);
        ((Spinner) field(R.id.group_spinner)).setSelection(3);
        SwitchButton host = field(R.id.syn_switchbutton);
        host.toggle(false);
        submit(dialog());
        awaitStatus(device, s -> s.groupIndex == 3 && s.groupEnabled == 1);
    }

    @Test
    public void c14BluetoothSpeaker() throws Exception {
        click(R.id.ble_volume);
        ((SwitchButton) field(R.id.ble_switch)).toggle(false);
        field(R.id.ble_button).performClick();
        // Volume 9 is sent only when the seek bar is released.
        release(field(R.id.volume_seekbar), 9);
        awaitStatus(device, s -> s.bleEnabled == 1 && s.bleVolume == 9);
        awaitToast(R.string.blevolume_tips);
    }

    @Test
    public void c15TimedStartStop() throws Exception {
        click(R.id.timing_onoff);
        MaterialDialog dialog = dialog();
        ((SwitchButton) field(R.id.switchbutton_start)).toggle(false);
        ((SwitchButton) field(R.id.switchbutton_shutdown)).toggle(false);
        pickTime(dialog.getCustomView().findViewById(R.id.time_start), 7, 5);
        pickTime(dialog.getCustomView().findViewById(R.id.time_shutdown), 22, 30);
        submit(dialog);
        // Both switches on, with the start at 7:05 and the stop at 22:30.
        awaitStatus(device, s -> s.startEnabled == 1 && s.startHour == 7 && s.startMinute == 5
                && s.stopEnabled == 1 && s.stopHour == 22 && s.stopMinute == 30);
        click(R.id.timing_onoff);
        // Reopened, the dialog shows the start time zero-padded as 07:05.
        assertEquals("07:05", ((TextView) field(R.id.time_start)).getText().toString());
    }

    /**
     * Opens the time picker from the field, sets hour and minute, and confirms with the positive
     * button so the field takes the picked time.
     */
    private static void pickTime(View time, int hour, int minute) throws InterruptedException {
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true, 0);
    }
}
