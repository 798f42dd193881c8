/*
 * Gates entry to MainActivity on fine location permission. If the activity is not the root of its
 * task, it closes at once. Otherwise it opens MainActivity directly when the permission is already
 * granted; if not, it shows a non-cancelable dialog whose submit button requests the permission
 * through RxPermissions and whose quit button finishes. A denial also finishes, so MainActivity
 * opens only when the permission is held or granted.
 */
package com.dorvevex.missyou.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Entry screen that asks for fine location permission before opening MainActivity.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Holds the permission subscription so onDestroy can dispose of it. It is created only after
     * the task-root check passes, hence the null check in onDestroy.
     */
    public CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        if (!isTaskRoot()) {
            finish();
            return;
        }

        this.disposables = new CompositeDisposable();
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.launcher_dialog_grant_permission_title);
            builder.content(R.string.launcher_dialog_grant_permission_content);
            builder.negativeText(R.string.all_quit);
            builder.positiveText(R.string.all_submit);
            // The dialog cannot be dismissed by back or by a touch outside it, so one of the two
            // buttons must be chosen.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.onPositive((dialog, which) -> disposables.add
                    (new RxPermissions(this).request("android.permission.ACCESS_FINE_LOCATION")
                            .subscribe(granted -> {
                                if (!granted) {
                                    finish();
                                } else {
                                    openMainActivity();
                                }
                            })));
            builder.onNegative((dialog, which) ->
                    finish());
            builder.show();
        } else {
            openMainActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.disposables != null) this.disposables.dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky full screen
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }

    /**
     * Finishing right after startActivity removes this screen from the back stack; the fade
     * transition is set just after that.
     */
    public void openMainActivity() {
        Intent i = new Intent(LauncherActivity.this, MainActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
