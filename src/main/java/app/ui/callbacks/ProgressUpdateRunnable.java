/*
 * Shows one frame bitmap in the activity's image player and sets the progress bar to currentFrame
 * as a percentage of maxProgress.
 */
package app.ui.callbacks;

import android.graphics.Bitmap;

import com.dorvevex.missyou.activity.MaterialEditActivity;

public class ProgressUpdateRunnable implements Runnable {
    public final MaterialEditActivity activity;
    public final Bitmap bitmap;
    public final int maxProgress;

    public ProgressUpdateRunnable(MaterialEditActivity activity, Bitmap bitmap, int maxProgress)
    {
      this.activity = activity;
      this.bitmap = bitmap;
      this.maxProgress = maxProgress;
    }

    @Override
    public void run()
    {
      this.activity.imagePlayView.showBitmap(this.bitmap);
      // Integer math on currentFrame read at run time: 30 with maxProgress 120 gives 3000 / 120 =
      // 25; maxProgress must not be 0.
      this.activity.playProgress.setProgress(100 * this.activity.currentFrame / this.maxProgress);
    }
}
