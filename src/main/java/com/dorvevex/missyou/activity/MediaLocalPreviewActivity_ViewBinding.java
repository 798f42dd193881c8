package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import app.clickguard.b_2;
import app.clickguard.c_2;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.TitleBarWithBack;

public class MediaLocalPreviewActivity_ViewBinding implements Unbinder {
  public MediaLocalPreviewActivity target;

  public View titleActionView;

  public View playAndPauseView;

  /**
   * play_and_pause is bound both as a field and as a click target; title_action gets only a click
   * handler. Both clicks go to target.onClick, which switches on the view id.
   */
  public MediaLocalPreviewActivity_ViewBinding(final MediaLocalPreviewActivity target, View source) {
    this.target = target;

    View view;
    target.mViewPager = c_2.b(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mType = c_2.b(source, R.id.type, "field 'mType'", TextView.class);
    target.mDuration = c_2.b(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mIndicator = c_2.b(source, R.id.indicator, "field 'mIndicator'", TextView.class);
    view = c_2.a(source, R.id.play_and_pause, "field 'mPlayAndPause' and method 'onClick'");
    target.mPlayAndPause = c_2.a(view, R.id.play_and_pause, "field 'mPlayAndPause'", ImageButton.class);
    playAndPauseView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
    target.titleBar = c_2.b(source, R.id.title_bar, "field 'titleBar'", TitleBarWithBack.class);
    view = c_2.a(source, R.id.title_action, "method 'onClick'");
    titleActionView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void a(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  /**
   * Clearing twice throws, because target is nulled on the first call. Listeners are detached so
   * the views stop referencing the activity.
   */
  @Override
  public void a() {
    MediaLocalPreviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mType = null;
    target.mDuration = null;
    target.mIndicator = null;
    target.mPlayAndPause = null;
    target.titleBar = null;

    playAndPauseView.setOnClickListener(null);
    playAndPauseView = null;
    titleActionView.setOnClickListener(null);
    titleActionView = null;
  }
}
