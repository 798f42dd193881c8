/*
 * Binds the cloud preview layout's views into MediaCloudPreviewActivity's fields. It routes clicks
 * on the save and close views to the activity's doClick, which branches on the view id. unbind
 * undoes this once: it nulls the activity fields and removes both click listeners.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

/**
 * Holds the one activity it was built for. A null target marks a binding that has already been
 * unbound.
 */
public class MediaCloudPreviewActivity_ViewBinding implements Unbinder {
  public MediaCloudPreviewActivity target;

  /**
   * The save and close views are kept so unbind can detach their listeners without searching the
   * hierarchy again.
   */
  public View saveView;

  public View closeView;

  /**
   * source is the root view searched. Every lookup is required, so a missing id or a view of the
   * wrong class throws here instead of leaving a null field.
   */
  public MediaCloudPreviewActivity_ViewBinding(final MediaCloudPreviewActivity target,
      View source) {
    this.target = target;

    View view;
    // These views are bound as fields only and get no click handling.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", VideoView.class);
    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'mThumbnail'", ImageView.class);
    target.mNotWifiIndicationView = Utils.findRequiredViewAsType(source, R.id.not_wifi_indication_view, "field 'mNotWifiIndicationView'", LinearLayout.class);
    target.mNotWifiIndicationText = Utils.findRequiredViewAsType(source, R.id.not_wifi_indication_text, "field 'mNotWifiIndicationText'", TextView.class);
    target.mNotWifiIndicationAction = Utils.findRequiredViewAsType(source, R.id.not_wifi_indication_action, "field 'mNotWifiIndicationAction'", TextView.class);
    target.mDownloadingView = Utils.findRequiredViewAsType(source, R.id.downloading_view, "field 'mDownloadingView'", RelativeLayout.class);
    target.mDownloadingProgress = Utils.findRequiredViewAsType(source, R.id.downloading_progress, "field 'mDownloadingProgress'", ProgressBar.class);
    target.mDownloadingProgressText = Utils.findRequiredViewAsType(source, R.id.downloading_progress_text, "field 'mDownloadingProgressText'", TextView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mPriceView = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPriceView'", TextView.class);
    target.mVideoProgress = Utils.findRequiredViewAsType(source, R.id.video_progress, "field 'mVideoProgress'", ProgressBar.class);
    // One lookup supplies both the mSave field and the click target. The activity changes its
    // label once it knows the video is already saved.
    view = Utils.findRequiredView(source, R.id.save, "field 'mSave' and method 'doClick'");
    target.mSave = Utils.castView(view, R.id.save, "field 'mSave'", TextView.class);
    saveView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks, so a single press cannot save
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    // Close has no field, only a listener. doClick sends it straight to finish.
    view = Utils.findRequiredView(source, R.id.close, "method 'doClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MediaCloudPreviewActivity target = this.target;
    // A second unbind throws. target is nulled first, so the binding counts as cleared even if a
    // later step fails.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.mThumbnail = null;
    target.mNotWifiIndicationView = null;
    target.mNotWifiIndicationText = null;
    target.mNotWifiIndicationAction = null;
    target.mDownloadingView = null;
    target.mDownloadingProgress = null;
    target.mDownloadingProgressText = null;
    target.mName = null;
    target.mDuration = null;
    target.mPriceView = null;
    target.mVideoProgress = null;
    target.mSave = null;

    // Detaching the listeners drops the anonymous classes that capture target, so the views stop
    // keeping the activity reachable.
    saveView.setOnClickListener(null);
    saveView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
