/*
 * Wires DeviceDetailsActivity to its inflated layout. The constructor looks up each view in source
 * by id, stores it in the activity's field, and hooks nine clickable views to the activity's
 * single onClick(View); unbind() undoes all of it. The constructor must run once the layout is
 * present in source. unbind() may be called only once, after which the activity holds no view
 * references and no view keeps a listener that points back to the activity.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.AngleView;
import com.suke.widget.SwitchButton;

/**
 * Binds the views and click handlers of DeviceDetailsActivity. The clickable views are kept in
 * fields so unbind() can detach their listeners.
 */
public class DeviceDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(), which relies on that to refuse a second call.
   */
  public DeviceDetailsActivity target;

  public View matchCodeView;

  public View timingOnoffView;

  public View bleVolumeView;

  public View setGroupView;

  public View clearView;

  public View connectRouterView;

  public View setLogincheckView;

  public View resetView;

  public View deviceNameLabelView;

  /**
   * Each lookup throws when the id is absent from source or the view has another type. A layout
   * change that drops or retypes a view therefore fails here, at bind time, with the quoted field
   * name in the message.
   */
  public DeviceDetailsActivity_ViewBinding(final DeviceDetailsActivity target, View source) {
    this.target = target;

    // Reused for each click-bound view; it carries the view through the lookup, the typed field,
    // the saved reference and the listener.
    View view;
    // Shade views are stored as plain View, so any view type in the layout fits.
    target.mSyncShade = Utils.findRequiredView(source, R.id.sync_shade, "field 'mSyncShade'");
    target.mRemoteShade = Utils.findRequiredView(source, R.id.remote_shade, "field 'mRemoteShade'");
    target.mRouterShade = Utils.findRequiredView(source, R.id.router_shade, "field 'mRouterShade'");
    target.mVoiceShade = Utils.findRequiredView(source, R.id.volume_shade, "field 'mVoiceShade'");
    target.mAutoOnShade = Utils.findRequiredView(source, R.id.auto_on_shade, "field 'mAutoOnShade'");
    // The class argument checks the view's type, so a mismatch throws here rather than at a later
    // cast.
    target.mHLButton = Utils.findRequiredViewAsType(source, R.id.light_mode_hl, "field 'mHLButton'", RadioButton.class);
    target.mTCButton = Utils.findRequiredViewAsType(source, R.id.light_mode_tc, "field 'mTCButton'", RadioButton.class);
    target.mTimingSwitchShade = Utils.findRequiredView(source, R.id.timing_onoff_shade, "field 'mTimingSwitchShade'");
    target.mAngleView = Utils.findRequiredViewAsType(source, R.id.angle_view, "field 'mAngleView'", AngleView.class);
    target.mBrightSeekBar = Utils.findRequiredViewAsType(source, R.id.bright_seekbar, "field 'mBrightSeekBar'", SeekBar.class);
    target.mBrightText = Utils.findRequiredViewAsType(source, R.id.bright_text, "field 'mBrightText'", TextView.class);
    target.mAngleSeekBar = Utils.findRequiredViewAsType(source, R.id.angle_seekbar, "field 'mAngleSeekBar'", SeekBar.class);
    target.mDeviceName = Utils.findRequiredViewAsType(source, R.id.device_name, "field 'mDeviceName'", TextView.class);
    target.mFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.firmware_version, "field 'mFirmwareVersion'", TextView.class);
    target.mMacAddress = Utils.findRequiredViewAsType(source, R.id.mac_address, "field 'mMacAddress'", TextView.class);
    target.mCapacity = Utils.findRequiredViewAsType(source, R.id.capacity, "field 'mCapacity'", TextView.class);
    target.mModel = Utils.findRequiredViewAsType(source, R.id.model, "field 'mModel'", TextView.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", TextView.class);
    target.mHotspot = Utils.findRequiredViewAsType(source, R.id.hotspot, "field 'mHotspot'", TextView.class);
    target.mOtherControl = Utils.findRequiredViewAsType(source, R.id.other_control, "field 'mOtherControl'", SwitchButton.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.light_mode, "field 'mRadioGroup'", RadioGroup.class);
    target.autoOn = Utils.findRequiredViewAsType(source, R.id.auto_on, "field 'autoOn'", SwitchButton.class);
    // The description names both the field and the method, so an error message tells which binding
    // broke.
    view = Utils.findRequiredView(source, R.id.match_code, "field 'mMatchCode' and method 'onClick'");
    // castView types the view that was already found for the field, with no second lookup.
    target.mMatchCode = Utils.castView(view, R.id.match_code, "field 'mMatchCode'", TextView.class);
    // Saved so that unbind() can remove this listener.
    matchCodeView = view;
    // The debouncing listener ignores a tap that arrives before the previous tap has been handled.
    // All nine click bindings call the same target.onClick, which gets the tapped view to tell
    // them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.timing_onoff, "field 'mTimingOnOff' and method 'onClick'");
    target.mTimingOnOff = Utils.castView(view, R.id.timing_onoff, "field 'mTimingOnOff'", TextView.class);
    timingOnoffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.ble_volume, "field 'mBleVolume' and method 'onClick'");
    target.mBleVolume = Utils.castView(view, R.id.ble_volume, "field 'mBleVolume'", TextView.class);
    bleVolumeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.set_group, "field 'mGrouping' and method 'onClick'");
    target.mGrouping = Utils.castView(view, R.id.set_group, "field 'mGrouping'", TextView.class);
    setGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    // Views bound only for a click have no activity field and are kept only here.
    view = Utils.findRequiredView(source, R.id.clear, "method 'onClick'");
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.connect_router, "method 'onClick'");
    connectRouterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.set_logincheck, "method 'onClick'");
    setLogincheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.reset, "method 'onClick'");
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    // The label takes the click, while the name text above is bound without a listener.
    view = Utils.findRequiredView(source, R.id.device_name_label, "method 'onClick'");
    deviceNameLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
  }

  @Override
  public void unbind() {
    DeviceDetailsActivity target = this.target;
    // A second unbind() ends here, because the first one set the field to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields stops the activity from holding the views of the destroyed layout.
    target.mSyncShade = null;
    target.mRemoteShade = null;
    target.mRouterShade = null;
    target.mVoiceShade = null;
    target.mAutoOnShade = null;
    target.mHLButton = null;
    target.mTCButton = null;
    target.mTimingSwitchShade = null;
    target.mAngleView = null;
    target.mBrightSeekBar = null;
    target.mBrightText = null;
    target.mAngleSeekBar = null;
    target.mDeviceName = null;
    target.mFirmwareVersion = null;
    target.mMacAddress = null;
    target.mCapacity = null;
    target.mModel = null;
    target.mStatus = null;
    target.mHotspot = null;
    target.mOtherControl = null;
    target.mSwipeRefresh = null;
    target.mRadioGroup = null;
    target.autoOn = null;
    target.mMatchCode = null;
    target.mTimingOnOff = null;
    target.mBleVolume = null;
    target.mGrouping = null;

    // Each listener is an anonymous class that captured target, so detaching it removes the view's
    // path back to the activity. These fields are non-null here, because the constructor either
    // set them all or threw.
    matchCodeView.setOnClickListener(null);
    matchCodeView = null;
    timingOnoffView.setOnClickListener(null);
    timingOnoffView = null;
    bleVolumeView.setOnClickListener(null);
    bleVolumeView = null;
    setGroupView.setOnClickListener(null);
    setGroupView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    connectRouterView.setOnClickListener(null);
    connectRouterView = null;
    setLogincheckView.setOnClickListener(null);
    setLogincheckView = null;
    resetView.setOnClickListener(null);
    resetView = null;
    deviceNameLabelView.setOnClickListener(null);
    deviceNameLabelView = null;
  }
}
