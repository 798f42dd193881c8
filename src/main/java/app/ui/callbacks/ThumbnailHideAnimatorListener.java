package app.ui.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.dorvevex.missyou.activity.MediaCloudPreviewActivity;

public class ThumbnailHideAnimatorListener extends AnimatorListenerAdapter {
    public final MediaCloudPreviewActivity activity;

    public ThumbnailHideAnimatorListener(MediaCloudPreviewActivity paramMediaCloudPreviewActivity)
    {
      this.activity = paramMediaCloudPreviewActivity;
    }

    @Override
    public void onAnimationEnd(Animator paramAnimator)
    {
      // 8 is View.GONE. onAnimationEnd also fires after a cancel, so the thumbnail is hidden
      // either way.
      this.activity.mThumbnail.setVisibility(8);
    }
}
