/*
 * A Robolectric test of the local preview. It stores two resources, a three-frame sequence and a
 * 10 s video, and opens the preview on the first of them. It checks the page indicator and the
 * duration text, then plays the sequence and reads the "wyt" log lines to see which frame files
 * were shown. Finally it deletes the current resource and checks the result, the database and the
 * frame folder. waitUntil is package-visible and MediaCloudPreviewActivityTest imports it too.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.fragment.MediasFragmentTest;
import com.dorvevex.missyou.model.LocalResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Local preview: pages, frame playback, delete (M3). */
@RunWith(RobolectricTestRunner.class)
public class MediaLocalPreviewActivityTest {

    @Before
    public void enableClicks() throws Exception {
        new MediasFragmentTest().enableClicks();
    }

    /**
     * Checks the condition every 20 ms and runs the main looper on each pass, for at most 60 s.
     * The final assert turns a timeout into a test failure.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pagesPlaysFramesFromOneAndDeletes() throws Exception {
        File frames = new File(App.instance.getMediaFolder(), "clip");
        frames.mkdirs();
        for (int i = 1; i <= 3; i++) {
            // Each frame file holds a single byte, because the test checks only which paths
            // playback logs, not the images.
            try (FileOutputStream out = new FileOutputStream(new File(frames, i + ".bin"))) {
                out.write(new byte[]{(byte) i});
            }
        }
        LocalResource clip = new LocalResource("local_1", "clip", frames + "/1.bin", 2, 3, frames.getPath(), 0, 3, 0);
        // Only the page indicator and the duration text are checked for this resource.
        LocalResource movie = new LocalResource("yun_7", "movie", frames + "/1.bin", 1, 10, "/none/7.mp4", 0, 0, 0);
        App.instance.getDaoSession().getLocalResourceDao().insert(clip);
        App.instance.getDaoSession().getLocalResourceDao().insert(movie);
        // loadAll returns both inserted rows, and the clip sits at index 0, which is the index
        // passed as the page to show.
        ArrayList<LocalResource> list = new ArrayList<>(App.instance.getDaoSession().getLocalResourceDao().loadAll());
        Intent intent = new Intent(App.instance, MediaLocalPreviewActivity.class)
                .putParcelableArrayListExtra("com.xddzkj.rainbowifi.extra.MEDIA_LIST", list)
                .putExtra("com.xddzkj.rainbowifi.extra.INDEX_TO_SHOW", 0);
        MediaLocalPreviewActivity activity = Robolectric.buildActivity(MediaLocalPreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The indicator reads position plus one over the number of resources.
        assertEquals("1 / 2", activity.mIndicator.getText().toString());

        activity.mViewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", activity.mIndicator.getText().toString());
        assertEquals("10s", activity.mDuration.getText().toString());
        activity.mViewPager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        // The log is cleared so that only the lines from this playback are inspected.
        ShadowLog.clear();
        activity.mPlayAndPause.performClick();
        assertTrue(activity.playing);
        // the last frame stops playback and resets the flag
        waitUntil(() -> !activity.playing);
        List<String> shown = ShadowLog.getLogsForTag("wyt").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(shown.contains("updateImage: " + frames + "/3.bin"));
        // No 0.bin is requested, so playback starts at frame 1.
        assertFalse(shown.contains("updateImage: " + frames + "/0.bin"));

        // Deleting goes through the title action and then the confirm dialog's positive button.
        activity.findViewById(R.id.title_action).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result reports that index 0, the clip, was deleted. One row remains, and the frame
        // folder is removed with it.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("com.xddzkj.rainbowifi.extra.INDEX_DELETED", -1));
        assertEquals(1, App.instance.getDaoSession().getLocalResourceDao().loadAll().size());
        assertFalse(frames.exists());
    }
}
