/*
 * Drives the web template editor activity under Robolectric and then calls its JavaScript bridge
 * the way the page would. After each bridge call the main looper is idled. The activity's reaction
 * is then read from the shadow WebView's last loaded URL or last evaluated script. The frame
 * export is followed end to end: the title action starts clipping, and each clip response leads to
 * an N.bin file in the media folder's tempimage directory plus a request for the next frame. The
 * end response finishes the activity with the frame count. waitUntil polls because the frame files
 * appear some time after the bridge call returns.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.Template;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.view.ColorPickerDialog;

/** Web template editor: page, colour and picture calls, and the frames its bridge exports (T4). */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Polls every 20 ms for up to 20 s, idling the main looper each time; the assert after the
     * loop re-checks, so a timeout fails the test rather than returning quietly.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void bridgeCallsPickAndExportTheFrames() throws Exception {
        // Granted before the activity is built, since the test later expects frame files to be
        // written.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Template template = new Template("yun_2", "\u661f\u7a7a", "Night sky", "thumbnail.jpg", "template/template_2/sky",
                2, 20, 3, "index.html", 2, "", 0);
        Intent intent = new Intent(App.instance, WebViewActivity.class).putExtra("com.dorvevex.missyou.extra.TEMPLATE", template);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(activity.webView);
        // The page is expected under the app's external files directory, at the template's folder
        // followed by its page name.
        assertEquals("file://" + activity.getExternalFilesDir(null).getPath() + "/template/template_2/sky/index.html", web.getLastLoadedUrl());
        assertEquals("Night sky", activity.titleView.getText().toString());
        // The bridge object the activity registered under the name androidmethod; the test calls
        // its methods directly instead of from script.
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) web.getJavascriptInterface("androidmethod");

        bridge.SelectColor("");
        shadowOf(Looper.getMainLooper()).idle();
        ((ColorPickerDialog) ShadowDialog.getLatestDialog()).pickListener.onColorPicked(0xFFFF8000);
        // 0xFFFF8000 is opaque orange; the answer to the page holds only the RGB part, in
        // lowercase hex, as #ff8000.
        assertEquals("javascript:selectColorBack('#ff8000')", web.getLastLoadedUrl());

        bridge.SelectPicture("4,3");
        shadowOf(Looper.getMainLooper()).idle();
        // The picture call starts the picker activity for a result; the test answers it with one
        // selected path under the extra the picker returns.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MatisseActivity.class.getName(), picker.getComponent().getClassName());
        Intent picked = new Intent().putStringArrayListExtra("extra_result_selection_path", new ArrayList<>(Collections.singletonList("/sdcard/a.jpg")));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        // The path goes back to the page through evaluateJavascript, not loadUrl, so it is read
        // from getLastEvaluatedJavascript.
        assertEquals("javascript:imageBack('/sdcard/a.jpg')", web.getLastEvaluatedJavascript());

        // The shadow WebView keeps no frame (setFrame goes to its stub provider): give it a width.
        ReflectionHelpers.setField(activity.webView, "mRight", 300);
        // The title action asks the page to start clipping; ClipStartResponse below plays the
        // page's reply.
        activity.findViewById(R.id.title_action).performClick();
        assertEquals("javascript:clipImageStart()", web.getLastEvaluatedJavascript());
        File temp = new File(App.instance.getMediaFolder(), "tempimage");
        bridge.ClipStartResponse(1);
        // Frame 1 counts as done only when both clipImageNext has been loaded and 1.bin has some
        // bytes.
        waitUntil(() -> "javascript:clipImageNext()".equals(web.getLastLoadedUrl()) && new File(temp, "1.bin").length() > 0);
        // Replaces the last loaded URL, so the next wait cannot match the clipImageNext left over
        // from frame 1.
        activity.webView.loadUrl("about:blank");
        // the bridge calls in on its own thread; the page is drawn on the main thread
        List<Thread> drawnOn = new ArrayList<>();
        // A canvas that records the calling thread each time drawing asks isHardwareAccelerated;
        // it returns false so the draw goes on in software.
        activity.canvas = new Canvas(activity.bitmap) {
            @Override
            public boolean isHardwareAccelerated() {
                drawnOn.add(Thread.currentThread());
                return false;
            }
        };
        // ClipResponse is called from a thread of its own and joined, to check that the activity
        // moves the drawing onto the main thread.
        Thread bridgeThread = new Thread(() -> bridge.ClipResponse(2));
        bridgeThread.start();
        bridgeThread.join();
        waitUntil(() -> "javascript:clipImageNext()".equals(web.getLastLoadedUrl()) && new File(temp, "2.bin").length() > 0);
        // Every recorded draw ran on the main looper's thread; the next assert makes sure at least
        // one draw happened, so this check is not vacuous.
        assertEquals(Collections.nCopies(drawnOn.size(), Looper.getMainLooper().getThread()), drawnOn);
        assertTrue(drawnOn.size() > 0);
        // The end response with 2 finishes the activity with RESULT_OK and frames=2 in its result.
        bridge.ClipEndResponse(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("frames", 0));
        Bitmap frame = BitmapFactory.decodeFile(new File(temp, "2.bin").getPath());
        // The last frame decodes as 300 by 300, the width forced on the WebView above.
        assertEquals(300, frame.getWidth());
        assertEquals(300, frame.getHeight());
    }
}
