/*
 * A Robolectric test of the cloud video preview against a local HTTP content server. Setup enables
 * clicks the way MediasFragmentTest does, writes sample content into a temporary folder and starts
 * ContentServer on it. It then points the app at the server through the missyou.server system
 * property, which teardown clears again. The test opens the preview from the first item of the
 * cloud list and fakes a mobile network so the preview asks before downloading. It then checks the
 * download, the save into the database, and the unsave when the same item is opened again.
 */
package com.dorvevex.missyou.activity;

import static com.dorvevex.missyou.activity.MediaLocalPreviewActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.fragment.MediaCloudFragment;
import com.dorvevex.missyou.fragment.MediaCloudFragmentTest;
import com.dorvevex.missyou.fragment.MediasFragmentTest;
import com.dorvevex.missyou.fragment.MediaCloudListFragment;
import com.dorvevex.missyou.model.LocalResource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import server.ContentServer;

/** Cloud video preview: download over getvideo on mobile data, save and unsave (M6). */
@RunWith(RobolectricTestRunner.class)
public class MediaCloudPreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public HttpServer server;

    @Before
    public void startServer() throws Exception {
        new MediasFragmentTest().enableClicks();
        ContentServer.sample(folder.getRoot());
        // Port 0 lets the system choose a free port, and the real port is read back from
        // getAddress for the property.
        server = ContentServer.start(folder.getRoot(), 0, new File("stubs/server/private_key.der"));
        System.setProperty("missyou.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("missyou.server");
    }

    @Test
    public void downloadsSavesAndUnsaves() throws Exception {
        MediaCloudFragment cloud = MediaCloudFragmentTest.open();
        MediaCloudListFragment page = MediaCloudFragmentTest.firstPage(cloud);
        page.mMediaListView.getChildAt(0).findViewById(R.id.media).performClick();
        Intent intent = shadowOf(cloud.getActivity()).getNextStartedActivity();
        ConnectivityManager connectivity = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, rather than Wi-Fi, is what makes the preview show the
        // not-Wi-Fi prompt instead of downloading straight away.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        MediaCloudPreviewActivity preview = Robolectric.buildActivity(MediaCloudPreviewActivity.class, intent).setup().get();
        waitUntil(() -> preview.mNotWifiIndicationView.getVisibility() == View.VISIBLE);
        // The file is 64 * 1024 = 65536 bytes, and with one decimal place that shows as 0.1 MB.
        assertTrue(preview.mNotWifiIndicationText.getText().toString().contains("0.1 MB"));
        preview.mNotWifiIndicationAction.performClick();
        // The wait ends only when the downloading view is hidden and the cache file holds all
        // 65536 bytes.
        waitUntil(() -> preview.mDownloadingView.getVisibility() == View.GONE && preview.cacheFile.length() == 64 * 1024);
        assertEquals("100.0%", preview.mDownloadingProgressText.getText().toString());
        assertEquals(Uri.fromFile(preview.cacheFile).toString(), shadowOf(preview.mVideoView).getVideoURIString());

        // Saving closes the preview, stores the cloud file with id 1 and adds a LocalResource that
        // points at the cache file.
        preview.mSave.performClick();
        assertTrue(preview.isFinishing());
        assertNotNull(App.instance.getDaoSession().getCloudFileDao().load(1L));
        LocalResource saved = App.instance.getDaoSession().getLocalResourceDao().loadAll().get(0);
        assertEquals("yun_1", saved.getFileId());
        assertEquals(preview.cacheFile.getPath(), saved.getLocation_url());

        // Opening the same item again shows the delete label on the save button, because it is
        // already stored.
        MediaCloudPreviewActivity again = Robolectric.buildActivity(MediaCloudPreviewActivity.class, intent).setup().get();
        assertEquals(App.instance.getString(R.string.media_cloud_preview_delete_from_local), again.mSave.getText().toString());
        waitUntil(() -> again.mDownloadingView.getVisibility() == View.GONE);
        again.mSave.performClick();
        // The main looper is run so that any work posted by the click finishes before the row is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(App.instance.getDaoSession().getCloudFileDao().load(1L));
    }
}
