package app.ui.callbacks;

import com.dorvevex.missyou.activity.MainActivity;
import com.dorvevex.missyou.model.PackageInfo;

import d.a.a.b_2;
import d.a.a.f_2;

import java.io.IOException;

// Requests the storage permissions, then downloads the package file.
public class DownloadPermissionCallback implements f_2.k_2 {
    public final MainActivity mainActivity;
    public final PackageInfo packageInfo;

    @Override
    public void a(f_2 dialog, b_2 action)
    {
      MainActivity activity = this.mainActivity;
      // The download goes ahead only when both storage permissions are granted.
      d.k.a.d_2 permissionRequester = new d.k.a.d_2(this.mainActivity);
      String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
      activity.subscriptions.c(permissionRequester.a(permissions).b(new g.a.p.b_2<Boolean>()
      {
        @Override
        public void a(Boolean granted)
        {
          // A denial does nothing, and a failed download is only printed.
          if (granted.booleanValue()) {
            try
            {
              // path is appended right after the host's trailing slash, so it must not start with
              // a slash.
              MainActivity.downloadApplicationOf(mainActivity, new StringBuilder().append("https://www.app-host.example/").append(packageInfo.path).toString());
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

    public DownloadPermissionCallback(MainActivity paramMainActivity, PackageInfo paramPackageInfo)
    {
      this.mainActivity = paramMainActivity;
      this.packageInfo = paramPackageInfo;
    }
}
