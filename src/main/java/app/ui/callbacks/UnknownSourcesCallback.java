/*
 * A dialog button press opens the system settings screen for letting this app install packages
 * from unknown sources.
 */
package app.ui.callbacks;

import android.content.Intent;
import android.net.Uri;

import com.dorvevex.missyou.activity.MainActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class UnknownSourcesCallback implements MaterialDialog.SingleButtonCallback {
    public final MainActivity mainActivity;

    public UnknownSourcesCallback(MainActivity mainActivity) {
      this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action)
    {
      // The package: URI limits the settings screen to this one app rather than the full list.
      Uri data = Uri.parse(new StringBuilder().append("package:").append("com.dorvevex.missyou").toString());
      Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", data);
      // The result comes back to MainActivity.onActivityResult with request code 10086.
      this.mainActivity.startActivityForResult(intent, 10086);
    }
}
