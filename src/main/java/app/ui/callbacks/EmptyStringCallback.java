package app.ui.callbacks;

import com.dorvevex.missyou.activity.MediaCloudPreviewActivity;

import net.gardanex.ErrorHandler;

/**
 * Drops the generic failure toast (ApiException, timeout and unknown-host texts still show) and
 * ignores the activity it is given.
 */
public class EmptyStringCallback extends ErrorHandler {

  public EmptyStringCallback(MediaCloudPreviewActivity activity)
  {
  }

  @Override
  public void showToast(String message)
  {
  }
}
