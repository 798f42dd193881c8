/*
 * Wires the views of the material editing screen into the fields of MaterialEditActivity and
 * routes clicks on the save, material and template views to its single doClick handler. The
 * constructor performs every lookup once, against the inflated root. unbind reverses that work: it
 * clears the activity fields, detaches the three click listeners and drops its own view
 * references. It may run only once per binding.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.ImageGestureView;
import com.dorvevex.missyou.view.VideoGestureView;

/**
 * Holds the one activity it was built for. A null target marks a binding that has already been
 * unbound.
 */
public class MaterialEditActivity_ViewBinding implements Unbinder {
  public MaterialEditActivity target;

  /**
   * Kept so unbind can detach the listener from the same view without searching the hierarchy
   * again.
   */
  public View saveView;

  public View materialSelectorView;

  public View templateSelectorView;

  /**
   * source is the root view that is searched. Each required lookup throws if the id is absent or
   * the view is not of the requested class, so the layout and these fields must stay in step.
   */
  public MaterialEditActivity_ViewBinding(final MaterialEditActivity target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click listener. The description string only feeds
    // the error message that is thrown when the view is missing.
    view = Utils.findRequiredView(source, R.id.title_action, "field 'saveButton' and method 'doClick'");
    target.saveButton = Utils.castView(view, R.id.title_action, "field 'saveButton'", Button.class);
    saveView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks, so doClick sees one tap rather
    // than several for the same press.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.material_selector, "field 'materialTextView' and method 'doClick'");
    target.materialTextView = Utils.castView(view, R.id.material_selector, "field 'materialTextView'", TextView.class);
    materialSelectorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.template_selector, "field 'templateTextView' and method 'doClick'");
    target.templateTextView = Utils.castView(view, R.id.template_selector, "field 'templateTextView'", TextView.class);
    templateSelectorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    // The remaining views are bound as fields only and get no click handling here.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.view_video_play, "field 'videoView'", VideoGestureView.class);
    target.imagePlayView = Utils.findRequiredViewAsType(source, R.id.view_image_play, "field 'imagePlayView'", ImageGestureView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.view_image, "field 'imageView'", ImageGestureView.class);
    target.templatePlayView = Utils.findRequiredViewAsType(source, R.id.view_template_play, "field 'templatePlayView'", ImageView.class);
    target.rangeBarView = Utils.findRequiredViewAsType(source, R.id.rangebar_view, "field 'rangeBarView'", ConstraintLayout.class);
    target.playProgress = Utils.findRequiredViewAsType(source, R.id.play_progress, "field 'playProgress'", ProgressBar.class);
    target.startTextView = Utils.findRequiredViewAsType(source, R.id.text_starttime, "field 'startTextView'", TextView.class);
    target.endTextView = Utils.findRequiredViewAsType(source, R.id.text_endtime, "field 'endTextView'", TextView.class);
    target.mDurationEditor = Utils.findRequiredViewAsType(source, R.id.duration_editor, "field 'mDurationEditor'", RangeBar.class);
  }

  @Override
  public void unbind() {
    MaterialEditActivity target = this.target;
    // A second unbind throws instead of silently doing nothing. target is nulled before the fields
    // are cleared, so even a partly failed unbind counts as done.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.saveButton = null;
    target.materialTextView = null;
    target.templateTextView = null;
    target.videoView = null;
    target.imagePlayView = null;
    target.imageView = null;
    target.templatePlayView = null;
    target.rangeBarView = null;
    target.playProgress = null;
    target.startTextView = null;
    target.endTextView = null;
    target.mDurationEditor = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer keep the activity reachable.
    saveView.setOnClickListener(null);
    saveView = null;
    materialSelectorView.setOnClickListener(null);
    materialSelectorView = null;
    templateSelectorView.setOnClickListener(null);
    templateSelectorView = null;
  }
}
