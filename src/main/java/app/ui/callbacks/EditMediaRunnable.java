/*
 * Wraps the activity's showProgress call so it can be posted to a handler or thread and run later.
 */
package app.ui.callbacks;

import com.dorvevex.missyou.activity.EditMediaActivity;

public class EditMediaRunnable implements Runnable {
    public final EditMediaActivity activity;

    public EditMediaRunnable(EditMediaActivity activity)
    {
      this.activity = activity;
    }

    @Override
    public void run()
    {
      this.activity.showProgress();
    }
}
