package app.ui.callbacks;

import com.dorvevex.missyou.activity.MediaCloudPreviewActivity;

import net.gardanex.ErrorHandler;

/**
 * Drops every message and ignores the activity it is given.
 */
public class EmptyStringCallback extends ErrorHandler {

  public EmptyStringCallback(MediaCloudPreviewActivity paramAnonymousMediaCloudPreviewActivity)
  {
  }

  @Override
  public void showToast(String paramAnonymousString)
  {
  }
}
