/*
 * Binds the views of an edit-video layout into fields of EditVideoMediaFragment and routes taps on
 * four of them to the fragment's doClick. The constructor looks up every view by id in the given
 * root view. The four View fields are kept only so that unbind can later remove their click
 * listeners. unbind must follow construction and may run once; it nulls the fragment's fields and
 * detaches every listener.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableVideoView;
import com.suke.widget.SwitchButton;

public class EditVideoMediaFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value is how a second unbind call is detected.
   */
  public EditVideoMediaFragment target;

  /**
   * Play/pause is the only view here that is both assigned to a fragment field and given a click
   * listener.
   */
  public View viewPlayAndPause;

  public View viewSymmetryX;

  public View viewSymmetryY;

  public View viewDrawText;

  public EditVideoMediaFragment_ViewBinding(final EditVideoMediaFragment target, View source) {
    this.target = target;

    View view;
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", ResizableVideoView.class);
    target.mPlayDuration = Utils.findRequiredViewAsType(source, R.id.play_duration, "field 'mPlayDuration'", TextView.class);
    // The description string goes into the exception message if the id is not found, so it names
    // both the field and the handler that needed the view.
    view = Utils.findRequiredView(source, R.id.play_and_pause, "field 'mPlayAndPause' and method 'doClick'");
    target.mPlayAndPause = Utils.castView(view, R.id.play_and_pause, "field 'mPlayAndPause'", ImageButton.class);
    viewPlayAndPause = view;
    // ButterKnife's debouncing listener drops a repeated tap that arrives before the previous one
    // has been dispatched, so doClick runs at most once per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doClick(clickedView);
      }
    });
    target.mDurationEditor = Utils.findRequiredViewAsType(source, R.id.duration_editor, "field 'mDurationEditor'", RangeBar.class);
    target.mStartTimeText = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTimeText'", TextView.class);
    target.mEndTimeText = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTimeText'", TextView.class);
    target.mCircleView = Utils.findRequiredViewAsType(source, R.id.circle_view, "field 'mCircleView'", CircleBorderView.class);
    target.mPlayingIndicatorContainer = Utils.findRequiredViewAsType(source, R.id.playing_indicator_container, "field 'mPlayingIndicatorContainer'", LinearLayout.class);
    target.mPlayingIndicator = Utils.findRequiredViewAsType(source, R.id.playing_indicator, "field 'mPlayingIndicator'", LinearLayout.class);
    target.mBlurLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout, "field 'mBlurLayout'", LinearLayout.class);
    target.mBlurMarkLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout_mark, "field 'mBlurMarkLayout'", LinearLayout.class);
    target.mBlurSpinner = Utils.findRequiredViewAsType(source, R.id.blur_spinner, "field 'mBlurSpinner'", Spinner.class);
    target.qualitySwitch = Utils.findRequiredViewAsType(source, R.id.quality_switch, "field 'qualitySwitch'", SwitchButton.class);
    target.qualityMarkLayout = Utils.findRequiredViewAsType(source, R.id.quality_layout_mark, "field 'qualityMarkLayout'", LinearLayout.class);
    // The two symmetry buttons and the draw-text view have no fragment field; the listener is
    // their only binding, and the View is kept here just for unbind.
    view = Utils.findRequiredView(source, R.id.symmetry_x, "method 'doClick'");
    viewSymmetryX = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.symmetry_y, "method 'doClick'");
    viewSymmetryY = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.drawtext, "method 'doClick'");
    viewDrawText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.doClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    EditVideoMediaFragment target = this.target;
    // A second unbind fails fast instead of clearing fields that may already belong to a new
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mPlayDuration = null;
    target.mPlayAndPause = null;
    target.mDurationEditor = null;
    target.mStartTimeText = null;
    target.mEndTimeText = null;
    target.mCircleView = null;
    target.mPlayingIndicatorContainer = null;
    target.mPlayingIndicator = null;
    target.mBlurLayout = null;
    target.mBlurMarkLayout = null;
    target.mBlurSpinner = null;
    target.qualitySwitch = null;
    target.qualityMarkLayout = null;

    // Clearing each listener drops the anonymous object that captured the fragment, so the views
    // no longer reference it.
    viewPlayAndPause.setOnClickListener(null);
    viewPlayAndPause = null;
    viewSymmetryX.setOnClickListener(null);
    viewSymmetryX = null;
    viewSymmetryY.setOnClickListener(null);
    viewSymmetryY = null;
    viewDrawText.setOnClickListener(null);
    viewDrawText = null;
  }
}
