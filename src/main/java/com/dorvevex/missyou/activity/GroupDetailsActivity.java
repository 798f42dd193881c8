/*
 * Lets the user adjust a group of connected devices at once: brightness, automatic power-on, timed
 * start and shutdown, router Wi-Fi and a BLE volume setting. It also checks that all the devices
 * hold the same files. onCreate turns the IP strings from the intent into Device objects taken
 * from UdpService.connectedDevices, then fills the controls from a host device: the first with
 * groupEnabled 1, or else the first in the list. Each change is built by PacketBuilder, sent with
 * sendBytesAsync and written into the cached deviceStatus; BLE commands go to the host only.
 * EventBus registration runs from onCreate to onDestroy and feeds onBusEvent.
 */
package com.dorvevex.missyou.activity;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import common.util.ToastUtils;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.model.RouterWifiInfo;
import com.dorvevex.missyou.model.RouterWifiInfoDao;
import com.suke.widget.SwitchButton;

import app.ui.callbacks.BaseActivity;
import app.device.Device;
import app.device.TaggedValue;
import device.protocol.DeviceConfig;
import device.protocol.PacketBuilder;
import device.protocol.ProtocolState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

public class GroupDetailsActivity extends BaseActivity {

    /**
     * View fields are assigned by GroupDetailsActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate, so they are null before then.
     */
    public TextView mBrightText;
    public SeekBar mBrightSeekBar;
    public SwitchButton autoOn;

    public TextView mTimingOnOff;
    public TextView mBleVolume;
    public View mAutoOnShade;
    public View mTimingSwitchShade;
    public View mVoiceShade;

    /**
     * Group members resolved in onCreate; every broadcast loop below walks this list.
     */
    public List<Device> devices = new ArrayList<>();
    /**
     * Set when the BLE button asks the host for its volume and cleared when the BLE switch is
     * toggled; onBusEvent shows a notice for 'blevolume' events only while it is true.
     */
    public boolean awaitingBleVolume = false;
    /**
     * Recomputed at the start of onCreate and of each dialog method, so it follows the devices'
     * current groupEnabled values rather than a choice fixed at launch.
     */
    public Device hostDevice = null;

    public void onviewClick(View v) {

    }

    /**
     * Handles the four views wired in GroupDetailsActivity_ViewBinding. Router setup is refused
     * while App.isFileSendBusy() reports a transfer in progress.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_router:
                if (App.isFileSendBusy()) {
                    return;
                }
                showJoinRouterDialog(GroupDetailsActivity.this);
                break;
            case R.id.syn_check:
                // Counts devices with groupEnabled 1 and keeps the file list of the last one
                // found. Exactly one host is required, so zero or several hosts end the check with
                // a toast before any comparison.
                int hostCount = 0;
                List<ProtocolState> hostList = new ArrayList<ProtocolState>();
                for (Device device : this.devices) {
                    if (device.deviceStatus.groupEnabled == 1) {
                        hostCount += 1;
                        hostList = device.fileList;
                        continue;
                    }
                }
                if (hostCount == 0) {
                    ToastUtils.showToast(R.string.group_details_syn_nohost);
                    break;
                }
                if (hostCount > 1) {
                    ToastUtils.showToast(R.string.group_details_syn_somehost);
                    break;
                }
                // Compare every device's file list with the host's
                // Lists are compared index by index, so equal files in a different order count as
                // a mismatch. The host is compared against its own list, which always matches. The
                // first mismatch found is shown and ends the check; success is shown only if every
                // device matches.
                for (Device device : this.devices) {
                    // A size mismatch is reported by device name and a timestamp mismatch by the
                    // differing file's name. Example: host files [a, b] and device files [a] give
                    // the file-count message for that device.
                    String message = null;
                    if (device.fileList.size() == hostList.size()) {
                        for (int i = 0; i < hostList.size(); ++i) {
                            if (!device.fileList.get(i).stamp.equals(hostList.get(i).stamp)) {
                                message = getResources().getString(R.string.group_details_syn_filetime, device.fileList.get(i).name);
                                break;
                            }
                        }
                    } else {
                        message = getResources().getString(R.string.group_details_syn_filecount, device.deviceStatus.deviceName);
                    }
                    if (message != null) {
                        ToastUtils.showText(message);
                        return;
                    }
                }
                ToastUtils.showToast(R.string.group_details_syn_success);
                return;
            case R.id.timing_onoff:
                showTimingDialog(GroupDetailsActivity.this);
                break;
            case R.id.ble_volume:
                showBleVolumeDialog(GroupDetailsActivity.this);
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        // Choose the selected devices
        String[] ips = getIntent().getStringArrayExtra("com.dorvevex.missyou.extra.group.devices");
        HashMap<String, Device> connectedDevices = UdpService.connectedDevices;
        // IPs that are not currently connected are dropped without notice, so devices may hold
        // fewer entries than ips.
        for (String ip : ips) {
            if (connectedDevices.containsKey(ip)) {
                this.devices.add(connectedDevices.get(ip));
            }
        }

        // Binding needs the layout set above and must come before the listeners below, which use
        // the bound fields.
        ButterKnife.bind(this);

        // Register to EventBus
        EventBus.getDefault().register(this);
        mBrightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows 50 + progress × 10 percent, so progress 0 reads 50% and progress
                // 3 reads 80%; the raw progress, not the percentage, is what gets sent.
                mBrightText.setText(String.format("%d%%", 50 + progress * 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @SuppressLint("LongLogTag")
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is sent only when the drag ends, as one shared packet to each device,
                // so intermediate positions only update the label.
                byte[] packet = PacketBuilder.buildSetBrightness(seekBar.getProgress());
                for (Device device : devices) {
                    device.sendBytesAsync(packet);
                }
            }
        });
        autoOn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                for (Device device : devices) {
                    DeviceConfig config = device.deviceStatus;
                    // Only devices whose cached autoOnEnabled differs receive a packet. Each
                    // packet repeats that device's own cached start and stop settings, so only the
                    // auto-on flag changes.
                    if ((isChecked ? 1 : 0) != config.autoOnEnabled) {
                        // buildTiming takes these in order: the auto-on flag, shutdown enable,
                        // start enable, shutdown hour, shutdown minute, start hour and start
                        // minute.
                        device.sendBytesAsync(
                                PacketBuilder.buildTiming(
                                        isChecked ? 1 : 0,
                                        config.stopEnabled,
                                        config.startEnabled,
                                        config.stopHour,
                                        config.stopMinute,
                                        config.startHour,
                                        config.startMinute
                                )
                        );
                        // Updating the cache after sending keeps a later toggle back from being
                        // skipped by the comparison above.
                        device.deviceStatus.autoOnEnabled = isChecked ? 1 : 0;
                    }
                }
            }
        });

        // Prefer the host device (role 1), else the first device
        this.hostDevice = null;
        for (Device device : this.devices) {
            if (device.deviceStatus.groupEnabled == 1) {
                this.hostDevice = device;
                break;
            }
        }
        if (this.hostDevice == null) {
            this.hostDevice = this.devices.get(0);
        }
        // The controls show the host's cached values; other devices may differ, and nothing is
        // sent until the user changes a control.
        DeviceConfig config = this.hostDevice.deviceStatus;

        int brightLevel = config.brightness;
        this.mBrightText.setText(String.format("%d%%", 50 + brightLevel * 10));
        this.mBrightSeekBar.setProgress(brightLevel);
        this.autoOn.setChecked(config.autoOnEnabled == 1);

        // Shades are only ever made visible here; when a flag is not 1, the layout's own
        // visibility is left in place.
        if (config.autoOnShade == 1) mAutoOnShade.setVisibility(View.VISIBLE);
        if (config.timingShade == 1) mTimingSwitchShade.setVisibility(View.VISIBLE);
        if (config.voiceShade == 1) mVoiceShade.setVisibility(View.VISIBLE);
    }

    //多设备连接路由器
    @SuppressLint({"ClickableViewAccessibility", "LongLogTag"})
    public void showJoinRouterDialog(final Context context) {
        // Host selection repeats here so the dialog is filled from the current host.
        this.hostDevice=null;
        for (Device device : this.devices) {
            if (device.deviceStatus.groupEnabled == 1) {
                this.hostDevice = device;
                break;
            }
        }
        if (this.hostDevice == null) {
            this.hostDevice = this.devices.get(0);
        }
        // DAO for saved networks: the history popup reads and deletes from it, and a successful
        // submit inserts into it.
        final RouterWifiInfoDao routerWifiInfoDao = App.instance.getDaoSession().getRouterWifiInfoDao();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.multi_device_dialog_join_to_router_title);
        builder.customView(R.layout.dialog_join_to_router, true);
        builder.positiveText(R.string.all_submit);
        builder.negativeText(R.string.all_cancel);
        MaterialDialog dialog = builder.build();

        final SwitchButton connectSwitch = (SwitchButton) dialog.getCustomView().findViewById(R.id.router_connect_switchbutton);
        final EditText passwordField = (EditText) dialog.getCustomView().findViewById(R.id.router_password);
        final EditText ssidField = (EditText) dialog.getCustomView().findViewById(R.id.router_ssid);

        connectSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Both fields follow the switch: editable with colorWhiteMain text when on,
                // disabled with colorWhiteMainAlpha50 when off.
                boolean enabled = false;
                if (isChecked) {
                    passwordField.setEnabled(true);
                    enabled = true;
                    passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMain));
                } else {
                    passwordField.setEnabled(false);
                    passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
                }
                ssidField.setEnabled(enabled);
                ssidField.setTextColor(getResources().getColor(enabled ? R.color.colorWhiteMain : R.color.colorWhiteMainAlpha50));
            }
        });

        //点击下拉，显示历史列表
        ssidField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Reacts only on ACTION_UP and only when the touch lands over the right-hand
                // compound drawable (index 2 of getCompoundDrawables). Example: a field width of
                // 600 and a drawable width of 48 open the list for x ≥ 552.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int fieldWidth = ssidField.getWidth();
                    float eventX = event.getX();
                    int drawableWidth = ssidField.getCompoundDrawables()[2].getBounds().width();
                    if (eventX >= fieldWidth - drawableWidth) {
                        final List<RouterWifiInfo> wifiInfos;
                        QueryBuilder<RouterWifiInfo> routerWifiInfoQueryBuilder = routerWifiInfoDao
                                .queryBuilder()
                                .orderAsc(RouterWifiInfoDao.Properties.Ssid);
                        // Loaded fresh on every tap and sorted by SSID, so entries saved or
                        // deleted earlier show up at once.
                        wifiInfos = routerWifiInfoQueryBuilder.list();
                        if (wifiInfos.size()<=0) {
                            // With no saved networks the touch is not consumed, and normal
                            // text-field handling goes on.
                            return false;
                        }
                        // labels is the adapter's backing list and stays index-aligned with
                        // wifiInfos, so one position addresses both.
                        final List<String> labels = new ArrayList<String>(wifiInfos.size());
                        for (int i = 0; i < wifiInfos.size(); ++i) {
                            labels.add(String.format("%s / %s",
                                    wifiInfos.get(i).getSsid(), wifiInfos.get(i).getPassword()));
                        }
                        final ListPopupWindow popup = new ListPopupWindow(context);
                        popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
                        popup.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
                        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String ssid = wifiInfos.get(position).getSsid();
                                String password = wifiInfos.get(position).getPassword();
                                //还要获取密码
                                ssidField.setText(ssid);
                                // The cursor is moved to the end of each filled-in value.
                                ssidField.setSelection(ssid.length());
                                passwordField.setText(password);
                                passwordField.setSelection(password.length());
                                popup.dismiss();
                            }
                        });
                        popup.setAnchorView(ssidField);
                        popup.setModal(true);
                        popup.show();
                        // getListView is read after show(), once the popup has created its list.
                        ListView listView = popup.getListView();
                        if (listView != null) {
                            // Long press asks to delete the saved network
                            listView.setOnItemLongClickListener((parent, itemView, position, id) -> {
                                MaterialDialog.Builder deleteBuilder = new MaterialDialog.Builder(context);
                                deleteBuilder.content(R.string.multi_device_dialog_item_delete_title);
                                deleteBuilder.positiveText(R.string.all_submit);
                                deleteBuilder.negativeText(R.string.all_cancel);
                                deleteBuilder.onPositive((deleteDialog, which) -> {
                                    // Removes the row from the database and the same position from
                                    // both in-memory lists, then refreshes the adapter; the popup
                                    // closes when the last entry is gone.
                                    routerWifiInfoDao.delete(wifiInfos.get(position));
                                    wifiInfos.remove(position);
                                    labels.remove(position);
                                    ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
                                    if (labels.size() == 0) {
                                        popup.dismiss();
                                    }
                                });
                                deleteBuilder.show();
                                return true;
                            });
                        }
                        // Consuming the touch keeps the tap on the icon from also being handled by
                        // the text field.
                        return true;
                    }
                }
                return false;
            }
        });

        // Replacing the button's click listener means the dialog closes only through the explicit
        // dismiss below, so a failed check leaves it open with the user's input.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = ssidField.getText().toString();
                String password = passwordField.getText().toString();
                final boolean wifiEnabled = connectSwitch.isChecked();
                // Both SSID and password must be non-empty, even when the switch is off.
                if (ssid.equals("")) {
                    ToastUtils.showToast(R.string.multi_device_toast_pls_input_router_ssid);
                    return;
                }
                if (password.equals("")) {
                    ToastUtils.showToast(R.string.multi_device_toast_pls_input_router_password);
                    return;
                }

                // One packet, carrying the switch state as 1 or 0, is sent to every device, and
                // each cached status is updated to match.
                byte[] packet = PacketBuilder.buildWifiChange(connectSwitch.isChecked()?1:0, ssid, password);
                for (Device device : devices) {
                    device.sendBytesAsync(packet);
                    device.deviceStatus.routerConnected=connectSwitch.isChecked()?1:0;
                    device.deviceStatus.routerSsid=ssid;
                    device.deviceStatus.routerPassword=password;
                }
                ToastUtils.showNotice(R.string.setting_success);
                dialog.dismiss();
                // Save the network unless this ssid/password pair is already stored
                boolean shouldInsert = true;
                QueryBuilder<RouterWifiInfo> routerWifiInfoQueryBuilder = routerWifiInfoDao
                        .queryBuilder()
                        .where(RouterWifiInfoDao.Properties.Ssid.eq(ssid));
                List<RouterWifiInfo> wifiInfos = routerWifiInfoQueryBuilder.build().list();
                // Example: with (Home, a) stored, submitting (Home, a) inserts nothing, while
                // (Home, b) adds a second row for the same SSID.
                if (wifiInfos.size() > 0) {
                    for (int i = 0; i < wifiInfos.size(); ++i) {
                        if (wifiInfos.get(i).getPassword().equals(password)) {
                            shouldInsert = false;
                            break;
                        }
                    }
                }

                if (shouldInsert) {
                    routerWifiInfoDao.insert(new RouterWifiInfo(ssid, password));
                }
            }
        });

        // The fields start from the host's cached router settings.
        ssidField.setText(this.hostDevice.deviceStatus.routerSsid);
        passwordField.setText(this.hostDevice.deviceStatus.routerPassword);
        connectSwitch.setChecked(this.hostDevice.deviceStatus.routerConnected==1);
        // The disabled look is applied directly here instead of through the switch listener.
        if (!connectSwitch.isChecked()) {
            passwordField.setEnabled(false);
            passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
            ssidField.setEnabled(false);
            ssidField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
        }
        dialog.show();
    }

    /**
     * Takes a snapshot of the host's timing into finals. They seed the fields and are always the
     * initial time of each TimePickerDialog, even after the user has picked another time in this
     * dialog.
     */
    public void showTimingDialog(final Context context) {
        this.hostDevice=null;
        for (Device device : this.devices) {
            if (device.deviceStatus.groupEnabled == 1) {
                this.hostDevice = device;
                break;
            }
        }
        if (this.hostDevice == null) {
            this.hostDevice = this.devices.get(0);
        }
        DeviceConfig config = this.hostDevice.deviceStatus;

        final int startEnabled = config.startEnabled;
        final int shutdownEnabled = config.stopEnabled;
        final int startHour = config.startHour;
        final int startMinute = config.startMinute;
        final int shutdownHour = config.stopHour;
        final int shutdownMinute = config.stopMinute;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.device_details_timingonoff);
        builder.customView(R.layout.dialog_timing_onoff, true);
        builder.positiveText(R.string.all_submit);
        builder.negativeText(R.string.all_cancel);
        MaterialDialog dialog = builder.build();

        final SwitchButton startSwitch = (SwitchButton) dialog.getCustomView().findViewById(R.id.switchbutton_start);
        final SwitchButton shutdownSwitch = (SwitchButton) dialog.getCustomView().findViewById(R.id.switchbutton_shutdown);
        final TextView startTimeView = (TextView) dialog.getCustomView().findViewById(R.id.time_start);
        final TextView shutdownTimeView = (TextView) dialog.getCustomView().findViewById(R.id.time_shutdown);
        final View startShade = dialog.getCustomView().findViewById(R.id.shade_start);
        final View shutdownShade = dialog.getCustomView().findViewById(R.id.shade_shutdown);

        // Each switch hides its shade and makes its time clickable when on, and does the reverse
        // when off.
        startSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    startShade.setVisibility(View.GONE);
                    startTimeView.setClickable(true);
                } else {
                    startShade.setVisibility(View.VISIBLE);
                    startTimeView.setClickable(false);
                }
            }
        });

        shutdownSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    shutdownShade.setVisibility(View.GONE);
                    shutdownTimeView.setClickable(true);
                } else {
                    shutdownShade.setVisibility(View.VISIBLE);
                    shutdownTimeView.setClickable(false);
                }
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new TimePickerDialog(GroupDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The round trip through 'H:m' pads the picked time; for example, 7 and 5
                        // become '7:5' and then '07:05'.
                        Date date = ToastUtils.parseDate(hourOfDay+":"+minute, "H:m");
                        startTimeView.setText(ToastUtils.formatDate(date, "HH:mm"));
                    }
                }, startHour, startMinute, true)).show();
            }
        });

        shutdownTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new TimePickerDialog(GroupDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Date date = ToastUtils.parseDate(hourOfDay+":"+minute, "H:m");
                        shutdownTimeView.setText(ToastUtils.formatDate(date, "HH:mm"));
                    }
                }, shutdownHour, shutdownMinute, true)).show();
            }
        });

        // Overriding the button's listener leaves closing to the dismiss at the end of this
        // handler.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the times back from the label text, which is always written as HH:mm, then
                // splits out hours and minutes with 'H' and 'm'; '07:05' gives 7 and 5.
                Date startDate = ToastUtils.parseDate((String) startTimeView.getText(), "HH:mm");
                Date shutdownDate = ToastUtils.parseDate((String) shutdownTimeView.getText(), "HH:mm");

                int newStartEnabled = startSwitch.isChecked() ? 1 : 0;
                int newShutdownEnabled = shutdownSwitch.isChecked() ? 1 : 0;

                int newStartHour = Integer.parseInt(ToastUtils.formatDate(startDate, "H"));
                int newStartMinute = Integer.parseInt(ToastUtils.formatDate(startDate, "m"));
                int newShutdownHour = Integer.parseInt(ToastUtils.formatDate(shutdownDate, "H"));
                int newShutdownMinute = Integer.parseInt(ToastUtils.formatDate(shutdownDate, "m"));

                // The timing fields are shared across the group, but each packet carries that
                // device's own cached autoOnEnabled, so its auto-on setting is not overwritten.
                // Times are sent even when their switch is off.
                for (Device device : devices) {
                    byte[] packet = PacketBuilder.buildTiming(device.deviceStatus.autoOnEnabled, newShutdownEnabled, newStartEnabled, newShutdownHour, newShutdownMinute, newStartHour, newStartMinute);
                    device.sendBytesAsync(packet);
                    device.deviceStatus.startEnabled = newStartEnabled;
                    device.deviceStatus.startHour = newStartHour;
                    device.deviceStatus.startMinute = newStartMinute;
                    device.deviceStatus.stopEnabled = newShutdownEnabled;
                    device.deviceStatus.stopHour = newShutdownHour;
                    device.deviceStatus.stopMinute = newShutdownMinute;

                }

                dialog.dismiss();
            }
        });

        // The initial switch, shade and clickability states mirror the host snapshot.
        startSwitch.setChecked(startEnabled == 1);
        shutdownSwitch.setChecked(shutdownEnabled == 1);
        startShade.setVisibility(startEnabled == 1 ? View.GONE : View.VISIBLE);
        shutdownShade.setVisibility(shutdownEnabled == 1 ? View.GONE : View.VISIBLE);
        startTimeView.setClickable(startEnabled == 1);
        shutdownTimeView.setClickable(shutdownEnabled == 1);

        // Example: startHour 9 and startMinute 0 make '9:0', which is shown as '09:00'.
        String timeStartStr = startHour +":"+startMinute;
        startTimeView.setText(ToastUtils.formatDate(ToastUtils.parseDate(timeStartStr, "H:m"), "HH:mm"));
        String timeShutdownStr = shutdownHour +":"+shutdownMinute;
        shutdownTimeView.setText(ToastUtils.formatDate(ToastUtils.parseDate(timeShutdownStr, "H:m"), "HH:mm"));
        dialog.show();
    }


    /**
     * BLE settings are read from and sent to the host only; other group members are not touched.
     * The dialog has no action buttons and closes by cancel or by a touch outside it.
     */
    public void showBleVolumeDialog(final Context context) {
        this.hostDevice=null;
        for (Device device : this.devices) {
            if (device.deviceStatus.groupEnabled == 1) {
                this.hostDevice = device;
                break;
            }
        }
        if (this.hostDevice == null) {
            this.hostDevice = this.devices.get(0);
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.device_details_blevolume);
        builder.customView(R.layout.dialog_blevolume, true);
        builder.cancelable(true);
        builder.canceledOnTouchOutside(true);
        MaterialDialog dialog = builder.build();

        final View shade = dialog.getCustomView().findViewById(R.id.blevolume_shade);
        final SwitchButton bleSwitch = (SwitchButton) dialog.getCustomView().findViewById(R.id.ble_switch);
        final Button bleButton = (Button) dialog.getCustomView().findViewById(R.id.ble_button);

        bleSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Toggling ends any pending volume request. buildBleSetting(1, 0) enables and (0,
                // 0) disables, and the cached bleEnabled is updated to match.
                awaitingBleVolume = false;
                if (isChecked) {
                    shade.setVisibility(View.GONE);
                    bleButton.setEnabled(true);
                    hostDevice.sendBytesAsync(PacketBuilder.buildBleSetting(1, 0));
                    hostDevice.deviceStatus.bleEnabled = 1;
                } else {
                    shade.setVisibility(View.VISIBLE);
                    bleButton.setEnabled(false);
                    hostDevice.sendBytesAsync(PacketBuilder.buildBleSetting(0, 0));
                    hostDevice.deviceStatus.bleEnabled = 0;
                }
            }
        });

        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends buildBleSetting(2, 0) and arms the flag so a following 'blevolume' event
                // shows a notice. The flag stays set afterwards, so later such events also show it
                // until the switch is toggled.
                awaitingBleVolume = true;
                hostDevice.sendBytesAsync(PacketBuilder.buildBleSetting(2, 0));
            }
        });

        // Seeded from the host's cached bleEnabled.
        bleSwitch.setChecked(this.hostDevice.deviceStatus.bleEnabled==1);
        shade.setVisibility(this.hostDevice.deviceStatus.bleEnabled==1 ? View.GONE : View.VISIBLE);
        bleButton.setEnabled(this.hostDevice.deviceStatus.bleEnabled==1);

        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(TaggedValue event) {
        // Delivered on the main thread, so the notice can be shown directly. Events with other
        // keys, or that arrive while no volume request is pending, are ignored.
        if (event.key.equals("blevolume") && this.awaitingBleVolume) {
            ToastUtils.showNotice(R.string.blevolume_tips);
        }
    }
}
