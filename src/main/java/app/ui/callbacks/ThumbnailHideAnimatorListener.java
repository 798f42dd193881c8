package app.ui.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.dorvevex.missyou.activity.MediaCloudPreviewActivity;

public class ThumbnailHideAnimatorListener extends AnimatorListenerAdapter {
    public final MediaCloudPreviewActivity activity;

    public ThumbnailHideAnimatorListener(MediaCloudPreviewActivity activity)
    {
      this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
      // onAnimationEnd also fires after a cancel, so the thumbnail is hidden either way.
      this.activity.mThumbnail.setVisibility(View.GONE);
    }
}
