/*
 * Builds LauncherActivity from a main-launcher intent and checks each way out of it: confirming
 * the permission dialog and answering the location request, quitting from the dialog, starting
 * when not task root, and starting with the permission already granted. Each test reads the
 * outcome from Robolectric's record of started activities, the latest dialog and the finishing
 * flag.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** S1: the launch permission dialog (grant / quit) and the direct start when granted. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The permission whose grant state decides whether the dialog is shown.
     */
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * A launcher intent naming the activity class, as the home screen would send; build alone does
     * not create the activity.
     */
    private static ActivityController<LauncherActivity> build() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(App.instance, LauncherActivity.class.getName());
        return Robolectric.buildActivity(LauncherActivity.class, intent);
    }

    private LauncherActivity launch() {
        return build().setup().get();
    }

    @Test
    public void grantOpensMainWithFade() {
        LauncherActivity launcher = launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming asks for the permission; the request goes through a fragment tagged
        // "RxPermissions".
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // the system answers the request: granted
        shadowOf(App.instance).grantPermissions(FINE);
        android.app.Fragment asker = launcher.getFragmentManager().findFragmentByTag("RxPermissions");
        // The grant is recorded first, then the result is delivered to that fragment by hand with
        // request code 1, so the permission state and the reported result agree.
        asker.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(launcher);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Main is opened with the fade_in enter animation, and the launcher finishes.
        assertEquals(R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void quitCloses() {
        LauncherActivity launcher = launch();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(launcher.isFinishing());
        // Quitting finishes without starting another activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void notTheTaskRootOnlyFinishes() {
        ActivityController<LauncherActivity> controller = build();
        // The flag is set before setup so it is in place when the activity is created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        LauncherActivity launcher = controller.setup().get();
        assertTrue(launcher.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Destroys the already finished activity to end its lifecycle.
        controller.destroy();
    }

    @Test
    public void grantedOpensMainAtOnce() {
        // With the permission held before launch, no dialog appears and Main opens at once.
        shadowOf(App.instance).grantPermissions(FINE);
        LauncherActivity launcher = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
