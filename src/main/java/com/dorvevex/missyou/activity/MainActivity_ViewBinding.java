/*
 * Connects MainActivity's view fields to views in the inflated layout and routes clicks on the
 * help view to MainActivity.doClick through a debouncing listener. unbind clears those fields and
 * the listener, and a second unbind throws IllegalStateException.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class MainActivity_ViewBinding implements Unbinder {
  public MainActivity target;

  public View helpView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mNavigationBar = Utils.findRequiredViewAsType(source, R.id.nvg_bar_main, "field 'mNavigationBar'", RadioGroup.class);
    target.mDevices = Utils.findRequiredViewAsType(source, R.id.devices, "field 'mDevices'", RadioButton.class);
    target.mDesign = Utils.findRequiredViewAsType(source, R.id.design, "field 'mDesign'", RadioButton.class);
    view = Utils.findRequiredView(source, R.id.help, "field 'mHelp' and method 'doClick'");
    target.mHelp = Utils.castView(view, R.id.help, "field 'mHelp'", TextView.class);
    // The help view is kept so that unbind can remove its click listener.
    helpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doClick(view);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // target is set to null below, so a null here means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigationBar = null;
    target.mDevices = null;
    target.mDesign = null;
    target.mHelp = null;

    helpView.setOnClickListener(null);
    helpView = null;
  }
}
