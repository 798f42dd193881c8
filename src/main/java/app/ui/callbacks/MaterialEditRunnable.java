/*
 * Wraps the activity's showProgress call so it can be posted to a handler or thread and run later.
 */
package app.ui.callbacks;

import com.dorvevex.missyou.activity.MaterialEditActivity;

public class MaterialEditRunnable implements Runnable {
    public final MaterialEditActivity activity;

    public MaterialEditRunnable(MaterialEditActivity activity)
    {
      this.activity = activity;
    }

    @Override
    public void run()
    {
      this.activity.showProgress();
    }
}
