/*
 * FFmpegCmd cancel listener. When finish is called, it posts to the main activity's UI thread and
 * hides the fragment's progress dialog.
 */
package app.camera.capture;

import android.app.Dialog;

import com.dorvevex.missyou.fragment.DeviceManagerFragment;
import com.dorvevex.missyou.lwplayer.FFmpegCmd;

public class HideDialogCancelListener implements FFmpegCmd.OnCancelListener {
    public final DeviceManagerFragment fragment;

    public HideDialogCancelListener(DeviceManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        fragment.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is read inside the posted task, so the one current when the task runs
                // is hidden; null means there is nothing to hide.
                Dialog dialog = fragment.progressDialog;
                if (dialog != null) {
                    dialog.hide();
                }
            }
        });
    }
}
