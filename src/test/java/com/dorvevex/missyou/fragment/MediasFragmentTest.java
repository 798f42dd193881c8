/*
 * Robolectric tests of the media tab's storage-permission flow and its local list. The file also
 * holds two helpers that the cloud tests reuse: the polling waitUntil and the before hook that
 * re-enables clicks. The permission test drives the hidden RxPermissions fragment by hand, feeding
 * its result callback a refusal and then a grant. The list test seeds the database and the media
 * folder, opens the tab, checks the rows, and deletes one row through its context menu.
 */
package com.dorvevex.missyou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.LocalResource;
import com.tbruyelle.rxpermissions2.RxPermissionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Medias tab: storage permission, local list (M1, M2). */
@RunWith(RobolectricTestRunner.class)
public class MediasFragmentTest {
    /**
     * The order matters: onRequestPermissionsResult receives both entries, but the later grant
     * reports only the first.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Butterknife's click debounce is static: a click left pending by an earlier test must not swallow ours. */
    @Before
    public void enableClicks() throws Exception {
        // Reflection is needed because the field is private; setBoolean takes a null target
        // because the field is static.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polling gives up after 60 seconds, and the final assert then fails the test instead of
        // looping forever.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the work queued on the paused main looper, so posted UI updates
            // happen. It then sleeps 20 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition met on the last pass passes and a
        // timeout fails here.
        assertTrue(done.getAsBoolean());
    }

    static MediasFragment open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MediasFragment fragment = new MediasFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the work posted while the fragment started, before the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    static MediaLocalFragment local(MediasFragment medias) {
        // Child fragments are tagged with the string form of a view id. This lookup finds the
        // local list, or gives null while it has not been added.
        return (MediaLocalFragment) medias.getChildFragmentManager().findFragmentByTag(String.valueOf(R.id.media_local));
    }

    @Test
    public void refusedShowsRetryWhichOpensLocalListOnceGranted() throws Exception {
        MediasFragment medias = open();
        // RxPermissions keeps a headless fragment under the tag RxPermissions in the platform
        // fragment manager; the test calls its result callback itself.
        RxPermissionsFragment asker = (RxPermissionsFragment) medias.getActivity().getFragmentManager().findFragmentByTag("RxPermissions");
        // Request code 1 with both permissions denied: the retry view must show and no local list
        // may be added.
        asker.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, medias.mRequestPermission.getVisibility());
        assertNull(local(medias));

        medias.mRequestPermission.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Grants the permissions in the shadow application before reporting the grant, so any
        // later permission check by the app agrees with the callback.
        shadowOf(App.instance).grantPermissions(STORAGE);
        // This answer lists only the first permission, and the assertions show that is enough to
        // hide the retry view and show the local list.
        asker.onRequestPermissionsResult(2, new String[]{STORAGE[0]}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, medias.mRequestPermission.getVisibility());
        assertTrue(local(medias).isVisible());
    }

    @Test
    public void localListShowsResourcesAndDeletesOne() throws Exception {
        // A frames folder under the app's media folder; the delete step later expects it to be
        // removed along with its row.
        File frames = new File(App.instance.getMediaFolder(), "clip");
        frames.mkdirs();
        File thumbnail = new File(frames, "1.bin");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Seeds two resources straight into the database. The list is expected to number them 1
        // and 2 and to show the second one as a 10 s video.
        App.instance.getDaoSession().getLocalResourceDao().insert(
                new LocalResource("local_1", "clip", thumbnail.getPath(), 0, 3, frames.getPath(), 0, 1, 0));
        App.instance.getDaoSession().getLocalResourceDao().insert(
                new LocalResource("yun_7", "movie", thumbnail.getPath(), 1, 10, "/none/7", 0, 0, 0));
        // Granted before opening, so the tab goes straight to the local list without the
        // permission step.
        shadowOf(App.instance).grantPermissions(STORAGE);
        MediaLocalFragment local = local(open());
        RecyclerView list = local.mMediaFileListView;
        waitUntil(() -> list.getChildCount() == 2);
        View second = list.getChildAt(1);
        assertEquals("2", ((TextView) second.findViewById(R.id.order)).getText().toString());
        assertEquals("Video", ((TextView) second.findViewById(R.id.type)).getText().toString());
        assertEquals("10s", ((TextView) second.findViewById(R.id.duration)).getText().toString());
        assertEquals(View.GONE, local.mEmptyListIndication.getVisibility());

        // Builds a context menu by hand for the first row and fires its first item, which the
        // assertions show deletes that resource.
        ContextMenuBuilder menu = new ContextMenuBuilder(local.getActivity());
        list.getChildAt(0).createContextMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        // After the delete, the remaining row is renumbered 1, one database row is left and the
        // frames folder is gone.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.order)).getText().toString());
        assertEquals(1, App.instance.getDaoSession().getLocalResourceDao().loadAll().size());
        assertFalse(frames.exists());
    }
}
