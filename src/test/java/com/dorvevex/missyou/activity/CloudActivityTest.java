/*
 * Checks that CloudActivity lists the resources stored in the DAO and, when one row is tapped,
 * finishes with RESULT_OK and that LocalResource in its result intent.
 */
package com.dorvevex.missyou.activity;

import static com.dorvevex.missyou.activity.MediaLocalPreviewActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.fragment.CloudListFragment;
import com.dorvevex.missyou.model.LocalResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a stored resource returns it to the caller (M7). */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {

    @Test
    public void tappedResourceIsTheResult() throws Exception {
        // Two stored resources; the test expects both rows listed, with the one named movie at
        // position 1.
        App.instance.getDaoSession().getLocalResourceDao().insert(new LocalResource("local_1", "clip", "", 0, 3, "/none/clip", 0, 1, 0));
        App.instance.getDaoSession().getLocalResourceDao().insert(new LocalResource("yun_7", "movie", "", 1, 10, "/none/7", 0, 0, 0));
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        CloudListFragment list = (CloudListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cloud_list);
        // The list fills asynchronously, so the test waits for both rows before tapping.
        waitUntil(() -> list.mMediaListView.getChildCount() == 2);
        list.mMediaListView.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra key must be the one CloudActivity writes the picked resource under.
        LocalResource picked = shadowOf(activity).getResultIntent().getParcelableExtra("com.dorvevex.3ddisplay.extra.MEDIA_FILE");
        assertEquals("movie", picked.getName());
    }
}
