/*
 * Binds sixteen view fields of DeviceManagerFragment and routes clicks on eight views to its
 * single doClick(View) handler. The constructor looks up every view by id and throws if one is
 * missing or of the wrong type. unbind clears the fields, then detaches each click listener and
 * drops its view. Both run on the UI thread, and the binding can be unbound only once.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.suke.widget.SwitchButton;

public class DeviceManagerFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, which lets a second call detect that the bindings are already
   * cleared.
   */
  public DeviceManagerFragment target;

  /**
   * Each clickable view is kept in its own field so that unbind() can remove its listener later.
   */
  public View viewButtonDevices;

  public View viewButtonSetting;

  public View viewDevice;

  public View viewHelp;

  public View viewAddPlaylist;

  public View viewAddDeviceOrConnectRouter;

  public View viewButtonLogin;

  public View viewClickTotal;

  @UiThread
  public DeviceManagerFragment_ViewBinding(final DeviceManagerFragment target, View source) {
    this.target = target;

    View view;
    // Four views, button_devices, button_setting, view_device and help, are both fields and click
    // sources. Each is found as a plain view first so the same reference can be cast, stored and
    // given a listener.
    view = Utils.findRequiredView(source, R.id.button_devices, "field 'devicesButton' and method 'doClick'");
    target.devicesButton = Utils.castView(view, R.id.button_devices, "field 'devicesButton'", Button.class);
    viewButtonDevices = view;
    // Every click passes the clicked view to doClick, so doClick must tell the sources apart by
    // that view. ButterKnife's debouncing listener drops further clicks until the main thread has
    // run its re-enable post, and all such listeners share that flag.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_setting, "field 'settingButton' and method 'doClick'");
    target.settingButton = Utils.castView(view, R.id.button_setting, "field 'settingButton'", Button.class);
    viewButtonSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    // Views with no click handling are looked up and cast in one step.
    target.switchButton = Utils.findRequiredViewAsType(source, R.id.switchbutton_power, "field 'switchButton'", SwitchButton.class);
    view = Utils.findRequiredView(source, R.id.view_device, "field 'deviceView' and method 'doClick'");
    target.deviceView = Utils.castView(view, R.id.view_device, "field 'deviceView'", ConstraintLayout.class);
    viewDevice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    target.deviceListView = Utils.findRequiredViewAsType(source, R.id.devicelist, "field 'deviceListView'", RecyclerView.class);
    target.mIndicationNoDevice = Utils.findRequiredViewAsType(source, R.id.indication_no_device, "field 'mIndicationNoDevice'", LinearLayout.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
    target.mPlaylistView = Utils.findRequiredViewAsType(source, R.id.playlist, "field 'mPlaylistView'", RecyclerView.class);
    target.loginView = Utils.findRequiredViewAsType(source, R.id.login_view, "field 'loginView'", ConstraintLayout.class);
    target.loginCheckText = Utils.findRequiredViewAsType(source, R.id.logincheck_password, "field 'loginCheckText'", EditText.class);
    target.loginCheckTitle = Utils.findRequiredViewAsType(source, R.id.logincheck_title, "field 'loginCheckTitle'", TextView.class);
    target.playlistHeader = Utils.findRequiredViewAsType(source, R.id.item_playlist, "field 'playlistHeader'", RelativeLayout.class);
    target.mProgressTotal = Utils.findRequiredViewAsType(source, R.id.progress_total, "field 'mProgressTotal'", ProgressBar.class);
    target.mTextTotal = Utils.findRequiredViewAsType(source, R.id.text_total, "field 'mTextTotal'", TextView.class);
    // Kept as a plain View, so no cast can fail here.
    target.mSwitchShade = Utils.findRequiredView(source, R.id.switch_shade, "field 'mSwitchShade'");
    view = Utils.findRequiredView(source, R.id.help, "field 'mHelp' and method 'doClick'");
    target.mHelp = Utils.castView(view, R.id.help, "field 'mHelp'", TextView.class);
    viewHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    // add_playlist, add_device_or_connect_router, button_login and click_total only take clicks.
    // The fragment has no field for them, so this binding holds their only reference.
    view = Utils.findRequiredView(source, R.id.add_playlist, "method 'doClick'");
    viewAddPlaylist = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_device_or_connect_router, "method 'doClick'");
    viewAddDeviceOrConnectRouter = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_login, "method 'doClick'");
    viewButtonLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.click_total, "method 'doClick'");
    viewClickTotal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceManagerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared first, in the same order they were bound.
    target.devicesButton = null;
    target.settingButton = null;
    target.switchButton = null;
    target.deviceView = null;
    target.deviceListView = null;
    target.mIndicationNoDevice = null;
    target.mSwipeRefresh = null;
    target.mPlaylistView = null;
    target.loginView = null;
    target.loginCheckText = null;
    target.loginCheckTitle = null;
    target.playlistHeader = null;
    target.mProgressTotal = null;
    target.mTextTotal = null;
    target.mSwitchShade = null;
    target.mHelp = null;

    // Removing each listener stops late clicks from calling doClick on a fragment whose view
    // fields are now null.
    viewButtonDevices.setOnClickListener(null);
    viewButtonDevices = null;
    viewButtonSetting.setOnClickListener(null);
    viewButtonSetting = null;
    viewDevice.setOnClickListener(null);
    viewDevice = null;
    viewHelp.setOnClickListener(null);
    viewHelp = null;
    viewAddPlaylist.setOnClickListener(null);
    viewAddPlaylist = null;
    viewAddDeviceOrConnectRouter.setOnClickListener(null);
    viewAddDeviceOrConnectRouter = null;
    viewButtonLogin.setOnClickListener(null);
    viewButtonLogin = null;
    viewClickTotal.setOnClickListener(null);
    viewClickTotal = null;
  }
}
