/*
 * Robolectric tests of the cloud media fragment, run against a local HTTP content server that each
 * test starts from sample content in a temporary folder. The app finds the server through the
 * missyou.server system property. Each test opens the fragment in a bare activity and polls with
 * the shared waitUntil helper until the categories or videos arrive, then checks views and fields.
 * The after hook stops whichever server is current and clears the property, so every test gets its
 * own server and port.
 */
package com.dorvevex.missyou.fragment;

import static com.dorvevex.missyou.fragment.MediasFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import server.ContentServer;

/** Cloud side of the Medias tab against the stand-in server (M4, M5, server down). */
@RunWith(RobolectricTestRunner.class)
public class MediaCloudFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    public HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Calls the other test class's before hook directly, because that hook does not run for
        // this class; it re-enables the static click debounce so the retry test's performClick is
        // not swallowed.
        new MediasFragmentTest().enableClicks();
        ContentServer.sample(folder.getRoot());
        serve();
    }

    public void serve() throws Exception {
        // Port 0 lets the system choose a free port. The key path is relative to the working
        // directory. The server-down test calls serve() a second time to bring the server back.
        server = ContentServer.start(folder.getRoot(), 0, new File("stubs/server/private_key.der"));
        // Set only after start, so the URL carries the port that was really bound, not 0.
        System.setProperty("missyou.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 closes at once. In the server-down test, server by now points to the
        // instance that serve() restarted, so that is the one stopped here.
        server.stop(0);
        System.clearProperty("missyou.server");
    }

    public static MediaCloudFragment open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MediaCloudFragment fragment = new MediaCloudFragment();
        // commitNow attaches the fragment synchronously so its views exist on return; the tests
        // still wait for its content, which loads later.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    public static MediaCloudListFragment firstPage(MediaCloudFragment cloud) throws InterruptedException {
        // Waits in two stages: first for tabs and a first child page, then for that page to hold
        // videos and bound rows. get(0) relies on the first child fragment being a list page.
        waitUntil(() -> cloud.mCategoriesLayout.getTabCount() > 0 && !cloud.getChildFragmentManager().getFragments().isEmpty());
        MediaCloudListFragment page = (MediaCloudListFragment) cloud.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> page.videos.size() > 0 && page.mMediaListView.getChildCount() > 0);
        return page;
    }

    @Test
    public void categoriesBecomeTabs() throws Exception {
        MediaCloudFragment cloud = open();
        waitUntil(() -> cloud.mCategoriesLayout.getTabCount() == 2);
        assertEquals("Nature", cloud.mCategoriesLayout.getTabAt(0).getText().toString());
        assertEquals("City", cloud.mCategoriesLayout.getTabAt(1).getText().toString());
        assertEquals(View.GONE, cloud.mIndication.getVisibility());
        assertFalse(App.appTag.isEmpty());
    }

    @Test
    public void categoryVideosArePagedByRefresh() throws Exception {
        MediaCloudListFragment page = firstPage(open());
        // The sample gives 18 videos on the first page; one refresh brings the total to 20, sets
        // endReached and includes id 20.
        assertEquals(18, page.videos.size());
        View first = page.mMediaListView.getChildAt(0);
        assertEquals("Forest 1", ((TextView) first.findViewById(R.id.description)).getText().toString());
        assertEquals("10s", ((TextView) first.findViewById(R.id.duration)).getText().toString());

        // The refresh listener is private to SwipeRefreshLayout, so reflection reads it and
        // onRefresh is called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.mRefresh)).onRefresh();
        // Waits for both the extra videos and the spinner stopping, so the assertions see a
        // finished load.
        waitUntil(() -> page.videos.size() == 20 && !page.mRefresh.isRefreshing());
        assertTrue(page.videos.stream().anyMatch(v -> v.id == 20));
        assertTrue(page.endReached);
    }

    @Test
    public void pageThatArrivesAfterItsViewIsGoneIsKept() throws Exception {
        MediaCloudFragment cloud = open();
        MediaCloudListFragment page = firstPage(cloud);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.mRefresh)).onRefresh();
        // Detaching the parent tears down the page's views while the refresh is still in flight.
        // The null mRefresh confirms the view is gone before the answer lands, and the later size
        // check shows the result is still kept.
        cloud.getParentFragmentManager().beginTransaction().detach(cloud).commitNow();
        assertNull(page.mRefresh);
        waitUntil(() -> page.videos.size() == 20);
        assertTrue(page.endReached);
    }

    @Test
    public void serverDownShowsRetryThatLoadsAgain() throws Exception {
        // Stopping the server before opening makes the first category request fail.
        server.stop(0);
        MediaCloudFragment cloud = open();
        String retry = App.instance.getString(R.string.all_indication_network_error_click_for_retry);
        waitUntil(() -> retry.equals(cloud.mIndication.getText().toString()));
        assertEquals(View.VISIBLE, cloud.mIndication.getVisibility());

        // The new server gets a new port and a new property value, so the test expects the retry
        // click to read the property again.
        serve();
        cloud.mIndication.performClick();
        waitUntil(() -> cloud.mCategoriesLayout.getTabCount() == 2);
    }
}
