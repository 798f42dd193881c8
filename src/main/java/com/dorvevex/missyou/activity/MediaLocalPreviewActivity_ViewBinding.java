/*
 * Connects MediaLocalPreviewActivity's view fields to views under source, and sends clicks on the
 * play/pause button and the title action to the activity's onClick; unbind reverses all of it. The
 * constructor needs the layout already set on source, and unbind may run only once.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.TitleBarWithBack;

public class MediaLocalPreviewActivity_ViewBinding implements Unbinder {
  public MediaLocalPreviewActivity target;

  public View titleActionView;

  public View playAndPauseView;

  public MediaLocalPreviewActivity_ViewBinding(final MediaLocalPreviewActivity target, View source) {
    this.target = target;

    View view;
    // Throws an exception naming the field from the description if the id is missing or the view
    // has a different type.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mType = Utils.findRequiredViewAsType(source, R.id.type, "field 'mType'", TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mIndicator'", TextView.class);
    // This view both fills a field and gets a click listener, so it is looked up once and then
    // cast separately.
    view = Utils.findRequiredView(source, R.id.play_and_pause, "field 'mPlayAndPause' and method 'onClick'");
    target.mPlayAndPause = Utils.castView(view, R.id.play_and_pause, "field 'mPlayAndPause'", ImageButton.class);
    // Kept so that unbind can remove its listener.
    playAndPauseView = view;
    // DebouncingOnClickListener collapses rapid repeated clicks before forwarding to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", TitleBarWithBack.class);
    // title_action only gets a listener; no field is assigned for it.
    view = Utils.findRequiredView(source, R.id.title_action, "method 'onClick'");
    titleActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MediaLocalPreviewActivity target = this.target;
    // Because the first unbind nulls target, a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mType = null;
    target.mDuration = null;
    target.mIndicator = null;
    target.mPlayAndPause = null;
    target.titleBar = null;

    // Removing the listeners drops the anonymous instances that hold target.
    playAndPauseView.setOnClickListener(null);
    playAndPauseView = null;
    titleActionView.setOnClickListener(null);
    titleActionView = null;
  }
}
