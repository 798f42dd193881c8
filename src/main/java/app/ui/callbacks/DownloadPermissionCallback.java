/*
 * The permission result arrives asynchronously; its subscription is kept in
 * mainActivity.subscriptions, and the download starts only inside that result.
 */
package app.ui.callbacks;

import app.net.ApiClient;

import com.dorvevex.missyou.activity.MainActivity;
import com.dorvevex.missyou.model.PackageInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;

// Requests the storage permissions, then downloads the package file.
public class DownloadPermissionCallback implements MaterialDialog.SingleButtonCallback {
    public final MainActivity mainActivity;
    public final PackageInfo packageInfo;

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action)
    {
      RxPermissions permissionRequester = new RxPermissions(this.mainActivity);
      String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
      mainActivity.subscriptions.add(permissionRequester.request(permissions).subscribe(new Consumer<Boolean>()
      {
        @Override
        public void accept(Boolean granted)
        {
          // RxPermissions emits true only when every requested permission is granted; a denial
          // ends here with no message.
          if (granted.booleanValue()) {
            try
            {
              // The URL is packageInfo.path appended to a fixed base and passed through
              // ApiClient.serverUrl; an IOException from the download call is only printed.
              MainActivity.downloadApplicationOf(mainActivity, ApiClient.serverUrl(new StringBuilder().append("https://www.app-host.example/").append(packageInfo.path).toString()));
              return;
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
      }));
    }

    public DownloadPermissionCallback(MainActivity mainActivity, PackageInfo packageInfo)
    {
      this.mainActivity = mainActivity;
      this.packageInfo = packageInfo;
    }
}
