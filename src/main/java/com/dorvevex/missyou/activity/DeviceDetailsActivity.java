/*
 * Shows the state of one networked light device and turns each setting change into a command
 * packet sent with sendBytesAsync. onCreate finds the device in UdpService.connectedDevices by the
 * address in the launching intent, wires the inline controls, and fills them from the cached
 * DeviceConfig and ItemInfo. onClick opens one dialog per setting. Each dialog reads its starting
 * values from device.deviceStatus and, on submit, sends a packet and writes the new values back
 * into that same cached object, which later controls and dialogs read. Replies arrive on the main
 * thread as TaggedValue events through onBusEvent, which shows result toasts and closes the match
 * code dialog; the activity registers on the default EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.dorvevex.missyou.activity;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.utils.ToastUtils;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import app.device.Device;
import app.device.TaggedValue;
import com.dorvevex.missyou.model.RouterWifiInfo;
import com.dorvevex.missyou.model.RouterWifiInfoDao;
import device.protocol.Checksum;
import device.protocol.DeviceConfig;
import device.protocol.ItemInfo;
import device.protocol.PacketBuilder;
import app.ui.callbacks.BaseActivity;
import app.util.ByteUtils;
import com.dorvevex.missyou.view.AngleView;
import com.suke.widget.SwitchButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.greendao.query.QueryBuilder;

public class DeviceDetailsActivity extends BaseActivity {

	/**
	 * Overlay views that onCreate makes visible when the matching shade flag in DeviceConfig is 1;
	 * for any other flag value onCreate leaves their visibility as it is.
	 */
	public View mSyncShade;
	public View mRemoteShade;
	public View mRouterShade;
	public TextView mMatchCode;
	public View mVoiceShade;
	public View mAutoOnShade;
	/**
	 * mHLButton and mTCButton stand for light modes 0 and 1, both in mRadioGroup's listener and
	 * when onCreate checks one of them.
	 */
	public RadioButton mHLButton;
	public RadioButton mTCButton;
	public View mTimingSwitchShade;
	/**
	 * mAngleView and mAngleSeekBar show the same stored angle on two scales; the conversions are
	 * in the angle handlers and in onCreate.
	 */
	public AngleView mAngleView;
	public SeekBar mBrightSeekBar;
	public TextView mBrightText;
	public SeekBar mAngleSeekBar;
	public TextView mDeviceName;
	public TextView mFirmwareVersion;
	public TextView mMacAddress;
	public TextView mCapacity;
	public TextView mModel;
	public TextView mStatus;
	public TextView mHotspot;
	public TextView mGrouping;
	public TextView mTimingOnOff;
	public SwitchButton mOtherControl;
	public TextView mBleVolume;
	public SwipeRefreshLayout mSwipeRefresh;
	public RadioGroup mRadioGroup;
	public SwitchButton autoOn;

	/**
	 * The device whose settings are shown. It is null when the intent carries no show-device
	 * action or the address has no connected entry, and the handlers return early in that case.
	 * Its deviceStatus acts as the local cache of the device's settings.
	 */
	public Device device;
	/**
	 * Set by the BLE dialog's button and cleared by its switch; onBusEvent shows the volume toast
	 * for a "blevolume" event only while this is true.
	 */
	public boolean bleVolumeRequested = false;
	/**
	 * Holds the activity so that anonymous listeners, where this refers to the listener, can still
	 * build dialogs.
	 */
	public Context activityContext;
	/**
	 * Kept so that onBusEvent can close the match code dialog when the device reports a result.
	 */
	public MaterialDialog matchCodeDialog;
	/**
	 * Address taken from the intent extra and used as the key into UdpService.connectedDevices.
	 */
	public String deviceAddress;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_details);
		ButterKnife.bind(this);

		activityContext = this;

		// The pull-to-refresh gesture is disabled, and nothing in this activity enables it again.
		mSwipeRefresh.setEnabled(false);

		final Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    // Only the show-device action selects a device. Any other action, a missing
                    // action or a missing intent leaves device null, so the screen is never
                    // filled.
                    case "com.xddzkj.rainbowifi.action.SHOW_DEVICE":
                        deviceAddress = intent.getStringExtra("com.xddzkj.rainbowifi.extra.DEVICE_ADDRESS");
                        // A matching action without the address extra is treated as a programming
                        // error and stops the activity at once.
                        if (deviceAddress == null) {
                            throw new NullPointerException("Device address should not be null!");
                        }
                        device = UdpService.connectedDevices.get(deviceAddress);
                        break;
                    default:
                        break;
                }
            }
        }

		mBrightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each progress step adds 10% to a 50% base: progress 0 shows 50%, progress 3
				// shows 80%, progress 5 shows 100%.
				mBrightText.setText(String.format("%d%%", progress*10+50));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			@SuppressLint("LongLogTag")
			public void onStopTrackingTouch(SeekBar seekBar)
			{
                // The value is sent only on release, so a drag sends one packet while the label
                // above follows every step.
                int value = seekBar.getProgress();
				if (device == null) {
					return;
				}
				byte[] packet = PacketBuilder.buildSetBrightness(value);
				device.sendBytesAsync(packet);

			}
		});
		mAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b)
			{
				// Seek bar progress is offset by 360 and halved for the dial: progress 360 shows
				// 0, progress 200 shows -80.
				mAngleView.setValue((i-360)/2.0f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			@SuppressLint("LongLogTag")
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (device == null) {
					return;
				}
				// The signed offset is wrapped into a non-negative device value: progress 200
				// gives -160, which becomes 560, while progress 500 gives 140 unchanged.
				int value = seekBar.getProgress()-360;
				if (value < 0) {
					value += 720;
				}
				byte[] packet = PacketBuilder.buildSetAngle(value);
				device.sendBytesAsync(packet);
				// The cache is updated right after sending without waiting for a reply, so later
				// reads of deviceStatus.angle return the requested value.
				device.deviceStatus.angle = value;
			}
		});

		// Dial changes use the same encoding from the other side: a dial value of -80.0 becomes
		// -160 and then 560. The int cast truncates toward zero, so -80.3 also gives -160.
		mAngleView.setOnValueChangeListener(f -> {
            if (device == null)
                return;
            int value = (int) (2.0f * f);
            if (value < 0)
                value += 720;
            byte[] packet = PacketBuilder.buildSetAngle(value);
            device.sendBytesAsync(packet);
            device.deviceStatus.angle = value;
        });

		autoOn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (device == null) {
                    return;
                }
                // Nothing is sent when the new state equals the cached flag, so setting the switch
                // from the stored config does not resend it.
                if ((isChecked ? 1 : 0) == device.deviceStatus.autoOnEnabled) {
                    return;
                }
                DeviceConfig config = device.deviceStatus;
                // The timing packet carries every timing setting at once, so the cached start and
                // stop values are resent unchanged and only the auto-on flag is replaced. The
                // argument order is auto-on, stop enabled, start enabled, stop hour, stop minute,
                // start hour, start minute.
                byte[] packet = PacketBuilder.buildTiming(isChecked ? 1 : 0, config.stopEnabled,
                        config.startEnabled, config.stopHour, config.stopMinute, config.startHour, config.startMinute);
                device.sendBytesAsync(packet);
                device.deviceStatus.autoOnEnabled = isChecked ? 1 : 0;
            }
        });

		mOtherControl.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked)
			{
				if (device == null)
				{
					return;
				}

				// Seven-byte little-endian frame: two header bytes, a short equal to the payload
				// length (1), one payload byte, then a two-byte checksum.
				ByteBuffer buffer = ByteBuffer.allocate(7);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put((byte) 104);
				buffer.put((byte) 6);
				buffer.putShort((short) 1);

				buffer.put((byte) (isChecked ? 1 : 0));
				// The checksum covers the first five bytes, header plus payload, and fills the
				// last two bytes of the array.
				int sum = Checksum.compute(buffer.array(), 0, 5);
				buffer.putShort((short)sum);
				byte[] content = buffer.array();
				device.sendBytesAsync(content);

				device.deviceStatus.otherControl = isChecked ? 1 : 0;

				// The tip appears only when the setting is turned on.
				if (isChecked)
				{
					new MaterialDialog.Builder(activityContext)
							.content(R.string.device_details_other_control_tip)
							.negativeText(R.string.all_ok)
							.show();
				}
			}
		});

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				if (device == null) {
					return;
				}
				// The checked id is compared with the ids of the two buttons. Any other id, such
				// as -1 when the group is cleared, sends nothing.
				if (i == mHLButton.getId()) {
                    byte[] packet = PacketBuilder.buildSetLightMode(0);
                    device.sendBytesAsync(packet);
                    device.deviceStatus.lightMode = 0;
                } else if (i == mTCButton.getId()) {
                    byte[] packet = PacketBuilder.buildSetLightMode(1);
                    device.sendBytesAsync(packet);
                    device.deviceStatus.lightMode = 1;
                }
			}
		});

		// This registration pairs with the unregister in onDestroy; onBusEvent receives events
		// only between the two.
		EventBus.getDefault().register(this);

		int lightMode;
		int brightness;
		int angle;
		ItemInfo info;
		DeviceConfig config;

		// With no device, every label and control keeps what the layout gave it.
		if (device != null) {
            config = device.deviceStatus;
            info = device.deviceInfo;
            brightness = config.brightness;
            mBrightText.setText(String.format("%d%%", brightness * 10 + 50));
            mBrightSeekBar.setProgress(brightness);

            // Stored angles above 360 are mapped back to negative offsets for display: 560 becomes
            // -160, which gives dial value -80.0 and seek progress 200. A stored 360 is kept as is
            // and lands at progress 720.
            angle = config.angle;
            if (angle > 360)
                angle -= 720;

            Log.d("xyz DeviceDetails", "onCreate: :" + config.autoOnEnabled);
            autoOn.setChecked(config.autoOnEnabled == 1);
            mAngleView.setValue(angle/2.0f);
            mAngleSeekBar.setProgress(angle+360);
            mDeviceName.setText(config.deviceName);
            // Three version digits are packed into one number: 215 shows as 2.1.5, and 1023 shows
            // as 10.2.3 because only the last two places are split off.
            mFirmwareVersion.setText(getResources().getString(R.string.device_details_firmware_code,
                    (info.firmwareVersion / 100) + "." + (info.firmwareVersion % 100 / 10) + "." + (info.firmwareVersion % 10)));

            mMacAddress.setText(getResources().getString(R.string.device_details_mac_address, config.macAddress));
            // Percentage with one decimal, for example 30 used of 120 gives 25.0. The arithmetic
            // is done in double, so a zero total yields NaN or Infinity text instead of an
            // exception.
            mCapacity.setText(getResources().getString(R.string.device_details_capacity,
                    String.format("%.1f", config.capacityUsed * 100.0D / config.capacityTotal)));
            mModel.setText(getResources().getString(R.string.device_details_device_model, config.model));
            // The status line shows the raw lightValue number.
            mStatus.setText(getResources().getString(R.string.device_details_device_status,""+device.lightValue));
            mHotspot.setText(getResources().getString(R.string.device_details_hotspot, device.deviceStatus.hotspot));

			mOtherControl.setChecked(config.otherControl == 1);
			// Each shade flag equal to 1 reveals its overlay. Nothing in this block hides a shade.
			if (config.autoOnShade == 1)
			{
				mAutoOnShade.setVisibility(View.VISIBLE);
			}
			if (config.timingShade == 1)
			{
				mTimingSwitchShade.setVisibility(View.VISIBLE);
			}
            if (config.routerShade == 1)
            {
                mRouterShade.setVisibility(View.VISIBLE);
            }
            if (config.syncShade == 1)
            {
                mSyncShade.setVisibility(View.VISIBLE);
            }
            if (config.remoteShade == 1)
            {
                mRemoteShade.setVisibility(View.VISIBLE);
            }
            if (config.voiceShade == 1)
            {
                mVoiceShade.setVisibility(View.VISIBLE);
            }

            lightMode = config.lightMode;
            // A light mode other than 0 or 1 leaves both buttons unchecked.
            switch(lightMode) {
                case 0:
                    mHLButton.setChecked(true);
                    break;
                case 1:
                    mTCButton.setChecked(true);
                    break;
            }
        }
        
    }

	/**
	 * Click handler for the settings rows, dispatched by view id, that does nothing while device
	 * is null. Most actions are refused silently while App.isFileSendBusy() returns true, but the
	 * match code and timing dialogs open regardless.
	 */
	public void onClick(View view)
	{

		if (device == null) {
			return;
		}
		// Read once here and used only by the volume case.
		DeviceConfig status = device.deviceStatus;
		switch (view.getId())
		{
			case R.id.clear:
				if (App.isFileSendBusy()) {
					return;
				}

				showClearDialog(this);
				break;
			case R.id.connect_router:
                if (App.isFileSendBusy())
                {
                    return;
                }

                showConnectRouterDialog(this);
                break;
            case R.id.set_logincheck:
                if (App.isFileSendBusy())
                {
                    return;
                }

                showLoginCheckDialog(this);
                break;
            case R.id.set_group:
                if (App.isFileSendBusy())
                {
                    return;
                }

                showGroupDialog(this);
                break;
			case R.id.ble_volume:
                if (App.isFileSendBusy())
                {
                    return;
                }
                // When a group is selected (index above 0) and group sync is not enabled, a
                // warning is shown instead of the dialog. Index 0, no group, always passes.
                if (status.groupIndex > 0 && status.groupEnabled != 1) {
                    ToastUtils.showWarning(R.string.device_details_toast_voice_nothost);
                    return;
                }
                showBleVolumeDialog(this);
				break;
			case R.id.reset:
				if (App.isFileSendBusy()) {
					return;
				}
				showResetDialog(this);
				break;
			case R.id.match_code:
				showMatchCodeDialog(this);
				break;
			case R.id.device_name_label:
				if (App.isFileSendBusy()) {
					return;
				}

				showRenameDialog(this);
				break;
			case R.id.timing_onoff:
				showTimingDialog(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens a dialog that cannot be cancelled and starts matching as soon as it is built.
	 */
	public void showMatchCodeDialog(Context context) {
		if (device == null) {
			return;
		}

		// Action 0 is sent right away, before the dialog appears. Action 1, from the dialog's
		// button, is the only other matching packet sent here.
		byte[] packet = PacketBuilder.buildMatchCode(0);
		device.sendBytesAsync(packet);
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_details_matchcode)
				.content(R.string.dialog_matchcode_tips)
				.cancelable(false)
				.positiveText(R.string.dialog_matchcode_cancel);

		// Stored in the field so onBusEvent can dismiss it when a result arrives; each call
		// replaces the previous reference.
		matchCodeDialog = builder.build();

		// Because this listener replaces the button's default handling, the dialog closes only
		// through the explicit dismiss below or through onBusEvent.
		matchCodeDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (device != null)
				{
					byte[] packet = PacketBuilder.buildMatchCode(1);
					device.sendBytesAsync(packet);
				}
				matchCodeDialog.dismiss();
			}
		});
		matchCodeDialog.show();
	}

	/**
	 * Renames the device. While the name field is empty, the dialog stays open and shows a
	 * warning.
	 */
	public void showRenameDialog(Context context) {
		if (device == null) {
			return;
		}

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_manage_dialog_rename_title)
				.customView(R.layout.dialog_modify_name, true)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel)
				.cancelable(true);

		final MaterialDialog dialog = builder.build();
		final EditText nameField = (EditText) dialog.getCustomView().findViewById(R.id.text_name);
		final CheckBox wifiChangeCheck = (CheckBox) dialog.getCustomView().findViewById(R.id.check_wifi_change);
		nameField.setText(device.deviceStatus.deviceName);

		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = nameField.getText().toString();
				// getText().toString() is never null, so only the empty check decides.
				if (name != null && !name.isEmpty())
				{
					boolean changeWifi = wifiChangeCheck.isChecked();
					// 32-byte frame: four header bytes with payload length 26, the 25-byte name
					// field, one wifi-change flag byte, then a two-byte checksum over the first 30
					// bytes.
					ByteBuffer buffer = ByteBuffer.allocate(32);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.put((byte) 104);
					buffer.put((byte) 22);
					buffer.putShort((short) 26);
					try
					{
						// name is sent in a fixed 25 byte field, at most 24 bytes of it used
						byte[] nameBytes = ByteUtils.utf8Truncate(name, 24);
						byte[] namebuf = new byte[25];
						int copyLen = nameBytes.length > 24 ? 24 : nameBytes.length;
						System.arraycopy(nameBytes, 0, namebuf, 0, copyLen);
						buffer.put(namebuf);
						buffer.put((byte) (changeWifi ? 1 : 0));
					} catch (Exception e)
					{
						Log.e("Send", "DeviceNameSetting: " + e.getMessage());
					}

					int sum = Checksum.compute(buffer.array(), 0, 30);
					buffer.putShort((short) sum);
					byte[] content = buffer.array();
					device.sendBytesAsync(content);
					// The visible label changes at once; the cached deviceStatus.deviceName keeps
					// its previous value here.
					mDeviceName.setText(name);
					// This toast only confirms that the wifi-change flag was sent with the name.
					if (changeWifi)
					{
						ToastUtils.showSuccess(R.string.device_manage_dialog_rename_wifi_change);
					}
					dialog.dismiss();
					return;
				}
				ToastUtils.showWarning(R.string.device_playlist_toast_name_null);
			}
		});
		dialog.show();
	}

	/**
	 * Asks for confirmation and then sends the reset command; the success toast comes later from a
	 * "devicereset" event.
	 */
	public void showResetDialog(Context context) {
		if (device == null) {
			return;
		}

		final MaterialDialog.Builder builder =  new MaterialDialog.Builder(context)
				.title(R.string.device_details_reset)
				.content(R.string.dialog_reset_tips)
				.cancelable(false)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		final MaterialDialog dialog = builder.build();
		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (device != null) {
                    int payload = (byte)0x55;

                    // Same seven-byte frame as the other-control switch, carrying the single reset
                    // payload byte, with the checksum over the first five bytes.
                    ByteBuffer buffer = ByteBuffer.allocate(7);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put((byte) 104);
                    buffer.put((byte) 25);
                    buffer.putShort((short) 1);
                    buffer.put((byte) payload);
                    int checksum = Checksum.compute(buffer.array(), 0, 5);
                    buffer.putShort((short)checksum);
                    byte[] content = buffer.array();
                    device.sendBytesAsync(content);

                }
				// The dialog closes even if device has become null and nothing was sent.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showClearDialog(Context context) {
		if (device == null) {
			return;
		}

		// The confirmation text includes the cached device name.
		String content = context.getResources().getString(R.string.dialog_clear_tips, device.deviceStatus.deviceName);
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_details_clear)
				.content(content)
				.cancelable(false)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		final MaterialDialog dialog = builder.build();
		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (device != null)
				{
					// Success is reported later by a "deviceclear" event, not here.
					byte[] packet = PacketBuilder.buildDelete(1, 0);
					device.sendBytesAsync(packet);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@SuppressLint({"ClickableViewAccessibility", "LongLogTag"})
	public void showConnectRouterDialog(final Context context) {
		if (device == null) {
			return;
		}

		// The DAO is captured by the touch, delete and submit lambdas below.
		RouterWifiInfoDao routerWifiInfoDao = App.instance.getDaoSession().getRouterWifiInfoDao();
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.multi_device_dialog_join_to_router_title)
				.customView(R.layout.dialog_join_to_router, true)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		final MaterialDialog dialog = builder.build();

		final SwitchButton connectSwitchButton = (SwitchButton) dialog.getCustomView().findViewById(R.id.router_connect_switchbutton);
		final EditText passwordField = (EditText) dialog.getCustomView().findViewById(R.id.router_password);
		final EditText ssidField = (EditText) dialog.getCustomView().findViewById(R.id.router_ssid);

        // The switch only enables or dims the two fields; submit reads its state again.
        connectSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{
			@Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    passwordField.setEnabled(true);
                    passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMain));
					ssidField.setEnabled(true);
					ssidField.setTextColor(getResources().getColor(R.color.colorWhiteMain));
                } else {
                    passwordField.setEnabled(false);
                    passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
					ssidField.setEnabled(false);
					ssidField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
				}
            }
        });

		// a tap on the right drawable of the SSID field lists the saved networks
		ssidField.setOnTouchListener((v , event) ->
		{
			// Only the finger lifting inside the rightmost drawable's width, measured from the
			// field's right edge, counts. For a 300 px wide field with a 48 px drawable, that is x
			// from 252 up.
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				if(event.getX()>=ssidField.getWidth()-ssidField.getCompoundDrawables()[2].getBounds().width())
				{
					QueryBuilder<RouterWifiInfo> qb = routerWifiInfoDao.queryBuilder();
					qb.orderAsc(RouterWifiInfoDao.Properties.Ssid);

					// Saved pairs are sorted by SSID. range and data share indexes, and both the
					// item click and the delete handler rely on that.
					List<RouterWifiInfo> range = qb.list();

					if (range.size() > 0)
					{
						List<String> data = new ArrayList<>(range.size());

						for (int i = 0; i < range.size(); i++)
						{
							// Each row shows the SSID and the password separated by " / ".
							data.add(String.format("%s / %s", range.get(i).getSsid(), range.get(i).getPassword()));
						}

						ListPopupWindow listPopupWindow = new ListPopupWindow(context);
						listPopupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
						listPopupWindow.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, data));
						listPopupWindow.setOnItemClickListener((adapterView , view , i , l) ->
						{
							String ssid = range.get(i).getSsid();
							String password = range.get(i).getPassword();

							ssidField.setText(ssid);
							// Both cursors are placed at the end of the filled text.
							ssidField.setSelection(ssid.length());
							passwordField.setText(password);
							passwordField.setSelection(password.length());

							listPopupWindow.dismiss();

						});

						listPopupWindow.setAnchorView(ssidField);
						listPopupWindow.setModal(true);
						listPopupWindow.show();

						ListView lv = listPopupWindow.getListView();

						if (lv != null)
						{
							// getListView returns null until the popup is showing, so the
							// long-click listener is attached after show and behind this null
							// check.
							lv.setOnItemLongClickListener((adapterView , itemView , position , id) ->
									confirmDeleteRouterWifi(context, routerWifiInfoDao, range, data, lv, listPopupWindow, adapterView, itemView, position, id));
						}

						// The event is consumed only when the list opened. A tap elsewhere in the
						// field, or on an empty saved list, reaches the EditText as usual.
						return true;
					}
				}
			}

			return false;
		});

		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener((v) ->
		{
			String ssid = ssidField.getText().toString();
			String password = passwordField.getText().toString();

			boolean isChecked = connectSwitchButton.isChecked();

			// Both fields are required even when the switch is off.
			if (ssid.equals(""))
			{
				ToastUtils.showWarning(R.string.multi_device_toast_pls_input_router_ssid);
				return;
			}

			if (password.equals(""))
			{
				ToastUtils.showWarning(R.string.multi_device_toast_pls_input_router_password);
				return;
			}

			if (device != null)
			{
				byte[] packet = PacketBuilder.buildWifiChange(isChecked?1:0, ssid, password );
				device.sendBytesAsync(packet);

				// The cached router settings are updated right after sending, so the next dialog
				// opens with them.
				device.deviceStatus.routerConnected = isChecked?1:0;
				device.deviceStatus.routerSsid = ssid;
				device.deviceStatus.routerPassword = password;

				ToastUtils.showSuccess(R.string.setting_success);
			}

			// The dialog closes before the database work below. The pair is saved even when no
			// packet was sent.
			dialog.dismiss();

			QueryBuilder<RouterWifiInfo> queryBuilder = routerWifiInfoDao.queryBuilder();
			queryBuilder.where(RouterWifiInfoDao.Properties.Ssid.eq(ssid));

			// A pair is stored only if no saved row has both this SSID and this password. The same
			// SSID with a new password becomes an extra row.
			List<RouterWifiInfo> range = queryBuilder.build().list();
			if (range.size() > 0)
			{
				for (int i = 0; i < range.size(); i++)
				{
					if (range.get(i).getPassword().equals(password))
					{
						return;
					}
				}
			}

			routerWifiInfoDao.insert(new RouterWifiInfo(ssid, password));
		});

		// The starting values are applied after the listeners are attached.
		ssidField.setText(device.deviceStatus.routerSsid);
		passwordField.setText(device.deviceStatus.routerPassword);
		connectSwitchButton.setChecked(device.deviceStatus.routerConnected == 1);

		// Disabling the fields here covers an unchecked switch whether or not setChecked passed
		// the change to the listener.
		if (!connectSwitchButton.isChecked()) {
			passwordField.setEnabled(false);
			passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
			ssidField.setEnabled(false);
			ssidField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
		}

		dialog.show();
	}

	@SuppressLint("WrongConstant")
	public void showLoginCheckDialog(final Context context) {
		if (device == null) {
			return;
		}
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.multi_device_dialog_logincheck_title)
				.customView(R.layout.dialog_set_logincheck, true)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		final MaterialDialog dialog = builder.build();

		final SwitchButton connectSwitchButton = (SwitchButton) dialog.getCustomView().findViewById(R.id.logincheck_switchbutton);
		final EditText passwordField = (EditText) dialog.getCustomView().findViewById(R.id.logincheck_password);
		connectSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked)
			{
				if (isChecked)
				{
					passwordField.setEnabled(true);
					passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMain));
				} else
				{
					passwordField.setEnabled(false);
					passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
				}
			}
		});

		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String password = passwordField.getText().toString();
				// The length is counted in bytes: "abcd1234" passes, and so do four two-byte
				// characters, which also make 8.
				int length = password.getBytes(Charset.forName("UTF-8")).length;
				if (length != 8)
				{
					ToastUtils.showWarning(context.getResources().getString(R.string.all_equel_to_8));
					return;
				}
				if (device != null)
				{
					boolean isChecked = connectSwitchButton.isChecked();
					// 16-byte frame: four header bytes with payload length 10, one enabled byte, a
					// 9-byte password field, then a two-byte checksum over the first 14 bytes.
					ByteBuffer buffer = ByteBuffer.allocate(16);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.put((byte) 104);
					buffer.put((byte) 5);
					buffer.putShort((short) 10);
					byte checkEnabled = (byte) (isChecked ? 1 : 0);
					buffer.put(checkEnabled);
					// At most 8 bytes are copied, so the ninth byte of the field stays zero.
					byte[] pwdbuf = new byte[9];
					try
					{
						byte[] bytes = password.getBytes("UTF-8");
						int copyLen = bytes.length > 8? 8 : bytes.length;
						System.arraycopy(bytes, 0, pwdbuf, 0, copyLen);
						buffer.put(pwdbuf);

					} catch (Exception e)
					{
						Log.e("Send", "UdpCheck: " + e.getMessage());
					}

					int sum = Checksum.compute(buffer.array(), 0, 14);
					buffer.putShort((short)sum);
					byte[] content = buffer.array();
					device.sendBytesAsync(content);
					// The cache is updated so the next dialog opens with these values.
					device.deviceStatus.loginCheckEnabled = checkEnabled;
					device.deviceStatus.loginPassword = password;
				}
				dialog.dismiss();

			}
		});

		passwordField.setText(device.deviceStatus.loginPassword);
		connectSwitchButton.setChecked(device.deviceStatus.loginCheckEnabled == 1);
		if (!connectSwitchButton.isChecked()) {
			passwordField.setEnabled(false);
			passwordField.setTextColor(getResources().getColor(R.color.colorWhiteMainAlpha50));
		}
		dialog.show();
	}


	@SuppressLint("WrongConstant")
	public void showGroupDialog(final Context context) {
		if (device == null)
		{
			return;
		}

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_details_group)
				.customView(R.layout.dialog_set_group, true)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);


		final MaterialDialog dialog = builder.build();
		final SwitchButton synSwitchButton = (SwitchButton) dialog.getCustomView().findViewById(R.id.syn_switchbutton);
		final Spinner groupSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.group_spinner);
		final RelativeLayout switchView = (RelativeLayout) dialog.getCustomView().findViewById(R.id.switch_view);

		String[] groupnames = getResources().getStringArray(R.array.groupname);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner_select,groupnames);
		adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Index 0 hides the sync switch; every other index shows it.
				switchView.setVisibility(i == 0?View.INVISIBLE:View.VISIBLE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		groupSpinner.setAdapter(adapter);
		// Starts at 0; the stored index is applied further down, after the submit handler is
		// attached.
		groupSpinner.setSelection(0);

		synSwitchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {

			}
		});

		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(view ->
		{
			int groupIndex = groupSpinner.getSelectedItemPosition();
			if (device != null)
			{
				// Index 0 always sends sync disabled, whatever the hidden switch shows.
				if (groupIndex == 0)
				{
					device.deviceStatus.groupEnabled = 0;
				}else {
					device.deviceStatus.groupEnabled = synSwitchButton.isChecked()?1:0;
				}
				// The cache is written first, and the packet reads its two values back from it.
				device.deviceStatus.groupIndex = groupIndex;
				int index = device.deviceStatus.groupIndex;
				int enabled = device.deviceStatus.groupEnabled;
				// Eight-byte frame: header with payload length 2, the group index byte and the
				// enabled byte, then a checksum over the first 6 bytes.
				ByteBuffer buffer = ByteBuffer.allocate(8);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put((byte) 104);
				buffer.put((byte) 81);
				buffer.putShort((short) 2);

				// The index is cast to one byte, so only indexes 0 to 255 arrive unchanged.
				buffer.put((byte) index);
				buffer.put((byte) (enabled));
				int sum = Checksum.compute(buffer.array(), 0, 6);
				buffer.putShort((short) sum);
				byte[] content = buffer.array();
				device.sendBytesAsync(content);
			}
			dialog.dismiss();
		});

		// The stored index replaces the 0 set above once the dialog is filled.
		groupSpinner.setSelection(device.deviceStatus.groupIndex);
		synSwitchButton.setChecked(device.deviceStatus.groupEnabled == 1);
		if (groupSpinner.getSelectedItemPosition() == 0)
		{
			switchView.setVisibility(View.INVISIBLE);
		}else {
			switchView.setVisibility(View.VISIBLE);
		}
		dialog.show();
	}


	/**
	 * Controls BLE state and volume. Each control sends its packet at once, and there is no submit
	 * button.
	 */
	public void showBleVolumeDialog(final Context context) {
		if (device == null) {
			return;
		}

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_details_blevolume)
				.customView(R.layout.dialog_blevolume, true)
				.autoDismiss(true)
				.cancelable(true);

		final MaterialDialog dialog = builder.build();
		final View shade = dialog.getCustomView().findViewById(R.id.blevolume_shade);

		final SwitchButton connectButton = (SwitchButton) dialog.getCustomView().findViewById(R.id.ble_switch);
		final Button bleButton = (Button) dialog.getCustomView().findViewById(R.id.ble_button);

		final SeekBar volumeSeekBar = (SeekBar) dialog.getCustomView().findViewById(R.id.volume_seekbar);
		final TextView volumeLabel =  (TextView) dialog.getCustomView().findViewById(R.id.volume_label);

		// The seek bar and its label start from the cached volume.
		volumeSeekBar.setProgress(device.deviceStatus.bleVolume);
		volumeLabel.setText(""+device.deviceStatus.bleVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				volumeLabel.setText(""+progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The volume is sent only when the drag ends; the label follows every step.
				int value = seekBar.getProgress();
				if (device == null)
				{
					return;
				}

				// The BLE setting actions used here are: 3 with the volume value, 1 and 0 from the
				// switch on and off, and 2 from the button.
				byte[] message =  PacketBuilder.buildBleSetting(3, value);
				device.sendBytesAsync(message);

				device.deviceStatus.bleVolume = value;
			}
		});
		connectButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked)
			{
				// Any toggle clears a pending volume request, so a later "blevolume" event shows
				// no toast until the button is pressed again.
				bleVolumeRequested = false;
				if (isChecked) {
					// Enabling hides the shade and enables the button; disabling reverses both.
					shade.setVisibility(View.GONE);
					bleButton.setEnabled(true);
					byte[] message = PacketBuilder.buildBleSetting(1, 0);
					device.sendBytesAsync(message);
					device.deviceStatus.bleEnabled = 1;
				} else {
					shade.setVisibility(View.VISIBLE);
					bleButton.setEnabled(false);
					byte[] message = PacketBuilder.buildBleSetting(0, 0);
					device.sendBytesAsync(message);
					device.deviceStatus.bleEnabled = 0;
				}
			}
		});

		bleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The flag is set before the packet is sent, so the reply event already finds it
				// true.
				bleVolumeRequested = true;
				byte[] message = PacketBuilder.buildBleSetting(2, 0);
				device.sendBytesAsync(message);
			}
		});

		// The starting state is applied after the listeners. Shade and button are set directly so
		// they match the switch whether or not setChecked calls the listener.
		boolean connected = device.deviceStatus.bleEnabled == 1;
		connectButton.setChecked(connected);
		shade.setVisibility(connected ? View.GONE : View.VISIBLE);
		bleButton.setEnabled(connected);

		dialog.show();
	}

	/**
	 * Asks before deleting a saved router pair from the popup, and returns true so the long click
	 * is consumed and no item click follows.
	 */
	public static boolean confirmDeleteRouterWifi(Context context, RouterWifiInfoDao routerWifiInfoDao, List<RouterWifiInfo> range, List<String> data, ListView lv, ListPopupWindow listPopupWindow, AdapterView<?> adapterView, View view, int position, long id)
	{
		MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(context)
				.content(R.string.multi_device_dialog_item_delete_title)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		alertDialogBuilder.onPositive((dialog1, which) ->
		{
			// Removing the same position from range and data keeps the two lists aligned, and the
			// entity removed from range is the row deleted from the database.
			routerWifiInfoDao.delete(range.remove(position));
			// The ArrayAdapter was built on data itself, so after the removal notifyDataSetChanged
			// is enough to refresh the rows.
			data.remove(position);
			((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
			// When the last pair is deleted, the popup closes.
			if (data.size() == 0)
			{
				listPopupWindow.dismiss();
			}
		});

		alertDialogBuilder.show();

		// true is returned at once, before the user answers; the deletion happens only in the
		// positive callback.
		return true;
	}

	/**
	 * Edits the scheduled switch-on and switch-off times.
	 */
	public void showTimingDialog(Context context) {
		if (device == null) {
			return;
		}
		DeviceConfig deviceStatus = device.deviceStatus;
		// Snapshot of the cached timing values, used for the starting switch states and texts and
		// as the time picker defaults.
		final int tempStartEnabled = deviceStatus.startEnabled;
		final int tempStopEnabled = deviceStatus.stopEnabled;
		final int tempStartHour = deviceStatus.startHour;
		final int tempStartMinute = deviceStatus.startMinute;
		final int tempStopHour = deviceStatus.stopHour;
		final int tempStopMinute = deviceStatus.stopMinute;
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.device_details_timingonoff)
				.customView(R.layout.dialog_timing_onoff, true)
				.positiveText(R.string.all_submit)
				.negativeText(R.string.all_cancel);

		final MaterialDialog dialog = builder.build();
		final SwitchButton switchStart = (SwitchButton) dialog.getCustomView().findViewById(R.id.switchbutton_start);
		final SwitchButton switchShutdown = (SwitchButton) dialog.getCustomView().findViewById(R.id.switchbutton_shutdown);
		final TextView timeStart = (TextView) dialog.getCustomView().findViewById(R.id.time_start);
		final TextView timeShutdown = (TextView) dialog.getCustomView().findViewById(R.id.time_shutdown);
		final View timeStartShade = dialog.getCustomView().findViewById(R.id.shade_start);
		final View timeShutdownShade = dialog.getCustomView().findViewById(R.id.shade_shutdown);

		switchStart.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked)
			{
				// The shade and clickability follow the switch, so a disabled time cannot be
				// picked.
				if (isChecked)
				{
					timeStartShade.setVisibility(View.GONE);
					timeStart.setClickable(true);
				} else
				{
					timeStartShade.setVisibility(View.VISIBLE);
					timeStart.setClickable(false);
				}
			}
		});

		switchShutdown.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked)
			{
				if (isChecked)
				{
					timeShutdownShade.setVisibility(View.GONE);
					timeShutdown.setClickable(true);
				} else
				{
					timeShutdownShade.setVisibility(View.VISIBLE);
					timeShutdown.setClickable(false);
				}
			}
		});

		timeStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens at the stored time, not at a time picked earlier in the
				// same dialog.
				new TimePickerDialog(DeviceDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Hour and minute are joined as "H:m" and reformatted with padding: 7 and
						// 5 become "07:05".
						Date date = ToastUtils.parseDate(hourOfDay+":"+minute,"H:m");
						timeStart.setText(ToastUtils.formatDate(date,"HH:mm"));
					}
						},tempStartHour, tempStartMinute, true).show();
			}
		});
		timeShutdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(DeviceDetailsActivity.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						Date date = ToastUtils.parseDate(hourOfDay+":"+minute,"H:m");
						timeShutdown.setText(ToastUtils.formatDate(date,"HH:mm"));
					}
						},tempStopHour, tempStopMinute, true).show();
			}
		});

		dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// On submit the shown texts decide the times. They are parsed as "HH:mm" and split
				// back into numbers, so "07:05" gives hour 7 and minute 5.
				String startText = (String) timeStart.getText();
				String stopText = (String) timeShutdown.getText();
				Date startDate = ToastUtils.parseDate(startText, "HH:mm");
				Date stopDate = ToastUtils.parseDate(stopText, "HH:mm");

				int startEnabled = switchStart.isChecked()?1:0;
				int shutdownEnabled = switchShutdown.isChecked()?1:0;
				int startHour = Integer.parseInt(ToastUtils.formatDate(startDate, "H"));
				int startMinute = Integer.parseInt(ToastUtils.formatDate(startDate, "m"));
				int shutdownHour = Integer.parseInt(ToastUtils.formatDate(stopDate, "H"));
				int shutdownMinute = Integer.parseInt(ToastUtils.formatDate(stopDate, "m"));

				if (device != null) {
                    // The cached auto-on flag is sent unchanged alongside the new times.
                    byte[] content = PacketBuilder.buildTiming(device.deviceStatus.autoOnEnabled,
                            shutdownEnabled, startEnabled,        // 开关灯开关
                            shutdownHour, shutdownMinute, startHour, startMinute
                    );
                    device.sendBytesAsync(content);

                    device.deviceStatus.startEnabled = startEnabled;
                    device.deviceStatus.startHour = startHour;
                    device.deviceStatus.startMinute = startMinute;

                    device.deviceStatus.stopEnabled = shutdownEnabled;
                    device.deviceStatus.stopHour = shutdownHour;
                    device.deviceStatus.stopMinute = shutdownMinute;
                }

				dialog.dismiss();
			}
		});
		// The starting states are applied after the listeners; shades and clickability are set
		// directly to match them.
		switchStart.setChecked(tempStartEnabled==1);
		switchShutdown.setChecked(tempStopEnabled==1);

		timeStartShade.setVisibility(tempStartEnabled==1?View.GONE:View.VISIBLE);
        timeShutdownShade.setVisibility(tempStopEnabled==1?View.GONE: View.VISIBLE);
        timeStart.setClickable(tempStartEnabled==1);
        timeShutdown.setClickable(tempStopEnabled==1);
		// Stored times are shown padded, for example 22 and 0 as "22:00".
		timeStart.setText(ToastUtils.formatDate(ToastUtils.parseDate(tempStartHour+":"+tempStartMinute,"H:m"),"HH:mm"));
		timeShutdown.setText(ToastUtils.formatDate(ToastUtils.parseDate(tempStopHour+":"+tempStopMinute,"H:m"),"HH:mm"));

		dialog.show();
	}


	// EventBus subscriber
	@Subscribe(threadMode = ThreadMode.MAIN) @SuppressLint("WrongConstant")
	public void onBusEvent(TaggedValue value) {
		// The tag selects the reaction; unknown tags are ignored.
		String tag = value.key;
		switch(tag) {
			case "deviceclear":
				ToastUtils.showSuccess(R.string.clear_success);
				break;
			case "blevolume":
				// The toast appears only for a reading asked for with the dialog's button.
				if (bleVolumeRequested) {
					ToastUtils.showSuccess(R.string.blevolume_tips);
				}
				break;
			case "devicereset":
				ToastUtils.showSuccess(R.string.reset_success);
				break;
			case "matchcode":
				// Status 0 is ignored and leaves the dialog open. Status 2 reports success and any
				// other non-zero value reports failure; both close the dialog.
				int status = (int) value.value;
				if (status == 0)
				{
					break;
				}

				if (matchCodeDialog != null)
				{
					if (matchCodeDialog.isShowing())
					{
						matchCodeDialog.dismiss();
					}
				}
				// Both outcomes use the warning toast style.
				ToastUtils.showWarning(getString(status==2 ? R.string.matchcode_success:R.string.matchcode_failed));
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}

	public void onviewClick(View view) {}
}
