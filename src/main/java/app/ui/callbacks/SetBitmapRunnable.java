/*
 * Sets the bitmap on the activity's templatePlayView when run; since it changes a view, it has to
 * run on the UI thread.
 */
package app.ui.callbacks;

import android.graphics.Bitmap;

import com.dorvevex.missyou.activity.MaterialEditActivity;

public class SetBitmapRunnable implements Runnable {
    public final MaterialEditActivity activity;
    public final Bitmap bitmap;

    public SetBitmapRunnable(MaterialEditActivity activity, Bitmap bitmap)
    {
      this.activity = activity;
      this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
      this.activity.templatePlayView.setImageBitmap(this.bitmap);
    }
}
