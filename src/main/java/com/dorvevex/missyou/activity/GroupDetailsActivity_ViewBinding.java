/*
 * Binds GroupDetailsActivity's views. The constructor finds each required view by id in source and
 * casts it into the activity's field. For the four clickable views it installs a
 * DebouncingOnClickListener that forwards to target.onClick, and keeps those views in fields here
 * so unbind can detach their listeners. unbind sets the activity's view fields and this object's
 * references to null; calling it a second time throws IllegalStateException.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.suke.widget.SwitchButton;

public class GroupDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which uses the null to detect a repeated call.
   */
  public GroupDetailsActivity target;

  public View timingOnOffView;

  public View bleVolumeView;

  public View connectRouterView;

  public View synCheckView;

  public GroupDetailsActivity_ViewBinding(final GroupDetailsActivity target, View source) {
    this.target = target;

    View view;
    target.mBrightText = Utils.findRequiredViewAsType(source, R.id.bright_text, "field 'mBrightText'", TextView.class);
    target.mBrightSeekBar = Utils.findRequiredViewAsType(source, R.id.bright_seekbar, "field 'mBrightSeekBar'", SeekBar.class);
    target.autoOn = Utils.findRequiredViewAsType(source, R.id.auto_on, "field 'autoOn'", SwitchButton.class);
    // A single lookup feeds both the field and the click listener; the description string names
    // both for the error raised when the id is missing.
    view = Utils.findRequiredView(source, R.id.timing_onoff, "field 'mTimingOnOff' and method 'onClick'");
    target.mTimingOnOff = Utils.castView(view, R.id.timing_onoff, "field 'mTimingOnOff'", TextView.class);
    timingOnOffView = view;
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
    target.mAutoOnShade = Utils.findRequiredView(source, R.id.auto_on_shade, "field 'mAutoOnShade'");
    target.mTimingSwitchShade = Utils.findRequiredView(source, R.id.timing_onoff_shade, "field 'mTimingSwitchShade'");
    target.mVoiceShade = Utils.findRequiredView(source, R.id.volume_shade, "field 'mVoiceShade'");
    // connect_router and syn_check have no field in the activity; they are looked up only to
    // receive clicks.
    view = Utils.findRequiredView(source, R.id.connect_router, "method 'onClick'");
    connectRouterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.syn_check, "method 'onClick'");
    synCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
  }

  @Override
  public void unbind() {
    GroupDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBrightText = null;
    target.mBrightSeekBar = null;
    target.autoOn = null;
    target.mTimingOnOff = null;
    target.mBleVolume = null;
    target.mAutoOnShade = null;
    target.mTimingSwitchShade = null;
    target.mVoiceShade = null;

    // Detaching the listeners drops the anonymous listener objects that hold target.
    timingOnOffView.setOnClickListener(null);
    timingOnOffView = null;
    bleVolumeView.setOnClickListener(null);
    bleVolumeView = null;
    connectRouterView.setOnClickListener(null);
    connectRouterView = null;
    synCheckView.setOnClickListener(null);
    synCheckView = null;
  }
}
