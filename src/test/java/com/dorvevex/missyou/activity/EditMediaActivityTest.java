/*
 * Drives EditMediaActivity end to end under Robolectric. Each test registers devices in
 * UdpService.connectedDevices, writes input pictures or ffmpeg-made videos into a work folder,
 * starts the activity with the extras built by intent, and waits until its content fragment is
 * resumed. Sending confirms the name dialog, reads the MediaFile returned in the result intent and
 * checks its type, duration and frame count. It then waits for each device's frame files under
 * clipimage to decode as SIZE by SIZE pictures, because cutting and audio extraction finish in the
 * background after the result is set.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.fragment.EditImageMediaFragment;
import com.dorvevex.missyou.fragment.EditVideoMediaFragment;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.ResizableVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.device.Device;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** The three editors and draw-text, started as the devices tab starts EditMediaActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditMediaActivityTest {
    /**
     * Pixel size given to every device; each cut frame must decode to exactly this width and
     * height, 240 by 240.
     */
    private static final int SIZE = 240;
    /**
     * Input folder under the app's files directory; pictures are named 1.bin, 2.bin and so on, and
     * the videos are written here too.
     */
    private File work;

    @Before
    public void setUp() {
        // Grants storage writing before any activity starts, so the editors can save their output.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // connectedDevices is static, so devices left by an earlier test are removed before this
        // test registers its own.
        UdpService.connectedDevices.clear();
        // Resets the shared export flag so a cancel left by an earlier test cannot stop this one's
        // export.
        App.exportCancelled = false;
        work = new File(App.instance.getFilesDir(), "input");
        work.mkdirs();
    }

    /**
     * Registers a device under id with the shared pixel size, a maximum frame rate of 20 and a
     * grid position such as "1-2". The rate of 20 is what turns 3 s of video into 60 frames below.
     */
    private void device(String id, String grid) {
        Device device = new Device();
        device.deviceId = id;
        device.deviceStatus.pixelSize = SIZE;
        device.deviceStatus.maxFrameRate = 20;
        device.deviceStatus.gridPosition = grid;
        UdpService.connectedDevices.put(id, device);
    }

    /**
     * Polls done for up to 60 s, idling the main looper and sleeping 20 ms between checks; the
     * final assert fails the test on timeout.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Wall-clock time: the looper's clock does not move while it is only idled.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the launch intent with the device ids, media name "clip", type, frame count, path and
     * address extras under their keys as they stand, and also sets the path as the data URI.
     */
    private static Intent intent(int type, String path, int frames, String... ids) {
        return new Intent(App.instance, EditMediaActivity.class)
                .putExtra("com.dorvevex.missyou.extra.devices", ids)
                .putExtra("com.3ddisplay.extra.MEDIA_NAME", "clip")
                .putExtra("com.missyou.extra.MEDIA_TYPE", type)
                .putExtra("com.missyou.extra.MEDIA_FRAMES", frames)
                .putExtra("com.3ddisplay.extra.MEDIA_PATH", path)
                .putExtra("com.3display.extra.DEVICE_ADDRESS", "127.0.0.1")
                .setData(Uri.fromFile(new File(path)));
    }

    private EditMediaActivity start(int type, String path, int frames, String... ids) throws InterruptedException {
        EditMediaActivity activity = Robolectric.buildActivity(EditMediaActivity.class, intent(type, path, frames, ids)).setup().get();
        // The fragment is only set after the media has loaded off the main thread, so start waits
        // until it exists and is resumed.
        waitUntil(() -> activity.contentFragment != null && activity.contentFragment.isResumed());
        return activity;
    }

    /**
     * Clicking send opens the name dialog and idling shows it. The positive button is pressed
     * without typing, so the name checked later as "clip" is the one from the intent extra.
     */
    private static void submitName(EditMediaActivity activity) {
        activity.mSend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects RESULT_OK and returns the MediaFile stored under "sendfile"; it fails if the editor
     * refused the media.
     */
    private MediaFile send(EditMediaActivity activity) {
        submitName(activity);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return result.getParcelableExtra("sendfile");
    }

    /**
     * Writes a single-colour picture as JPEG at quality 90, whatever the file's extension.
     */
    private static void picture(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A test-pattern video with a 440 Hz tone, made by ffmpeg. */
    private File video(String seconds) throws Exception {
        // -y lets ffmpeg overwrite an earlier video of the same name; the 320x240 test pattern
        // runs at 25 fps, and both streams are cut to seconds by -t.
        File video = new File(work, "video.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", seconds, "-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-c:a", "aac",
                video.getPath()).inheritIO().start();
        // A failed encode fails the test here rather than later inside the editor.
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    /** A test-pattern video whose picture ends after 1 s while its 440 Hz tone runs 3 s. */
    private File shortPictureVideo() throws Exception {
        File video = new File(work, "short-picture.mp4");
        // Here each input carries its own duration instead of -t, so the output keeps the 3 s tone
        // after the 1 s picture.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-c:a", "aac",
                video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    /** Whether a frame-cutting worker of ResizableVideoView is still running. */
    private static boolean framesBeingCut() {
        // Looks at every live thread's stack for a frame in ResizableVideoView whose method name
        // contains clipFrames; substring matching also catches methods whose names only embed it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ResizableVideoView.class.getName()) && frame.getMethodName().contains("clipFrames")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Output frame n of a device, numbered from 1, under clipimage/<id>/ in the media folder.
     */
    private static File clip(String id, int n) {
        return new File(App.instance.getMediaFolder(), "clipimage/" + id + "/" + n + ".bin");
    }

    /** Frames 1..count of the device become SIZE x SIZE pictures, and there are no others. */
    private static void assertFrames(String id, int count) throws InterruptedException {
        // Each frame is awaited separately because workers write them in the background, and a
        // file may exist before it decodes.
        for (int i = 1; i <= count; i++) {
            String path = clip(id, i).getPath();
            waitUntil(() -> {
                Bitmap frame = BitmapFactory.decodeFile(path);
                return frame != null && frame.getWidth() == SIZE && frame.getHeight() == SIZE;
            });
        }
        // The folder must hold exactly count files, so any frame beyond the range fails the test.
        assertEquals(count, new File(App.instance.getMediaFolder(), "clipimage/" + id).list().length);
    }

    /**
     * Every send stores into folder clipimage under the intent's name "clip"; the duration is in
     * milliseconds.
     */
    private static void assertMedia(MediaFile file, int type, int durationMs, int frames) {
        assertEquals(type, file.getFileType());
        assertEquals("clipimage", file.getFolderName());
        assertEquals("clip", file.getMediaName());
        assertEquals(durationMs, file.getPlayDuration());
        assertEquals(frames, file.getFrameCount());
    }

    @Test
    public void pictureIsCutForTwoDevices() throws Exception {
        device("AA-01", "1-1");
        device("AA-02", "1-2");
        // One 800 by 600 picture must become a 240 by 240 frame for each of the two devices.
        picture(new File(work, "1.bin"), 800, 600, Color.RED);
        EditMediaActivity activity = start(0, work.getPath(), 1, "AA-01", "AA-02");
        MediaFile file = send(activity);
        // A single picture comes back with one frame and a 10 000 ms play duration.
        assertMedia(file, 0, 10_000, 1);
        assertFrames("AA-01", 1);
        assertFrames("AA-02", 1);
    }

    @Test
    public void leftBeforeTheMediaIsLoadedAddsNoEditor() throws Exception {
        // Every IO-scheduler task queues on this TestScheduler and runs only when triggerActions
        // is called.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            device("AA-01", "1-1");
            picture(new File(work, "1.bin"), 800, 600, Color.RED);
            ActivityController<EditMediaActivity> controller =
                    Robolectric.buildActivity(EditMediaActivity.class, intent(0, work.getPath(), 1, "AA-01")).setup();
            // The activity is destroyed while the load is still queued; running the load
            // afterwards must not attach an editor.
            controller.pause().stop().destroy();
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(controller.get().contentFragment);
        } finally {
            // Restores the default schedulers so later tests run their IO work normally.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void videoIsCutIntoFramesAndAudio() throws Exception {
        device("AA-01", "1-1");
        EditMediaActivity activity = start(1, video("3").getPath(), 0, "AA-01");
        MediaFile file = send(activity);
        // Worked numbers: 3 s at the devices' 20 fps gives 60 frames and 3000 ms, and the input
        // type 1 comes back as type 2.
        assertMedia(file, 2, 3000, 60);
        assertFrames("AA-01", 60);
        waitUntil(() -> App.audioExtracted);
        // The extracted audio must be larger than 44100 bytes, well beyond an empty or header-only
        // file.
        assertTrue(new File(App.instance.getAudioFolder(), "audio.wav").length() > 44100);
    }

    @Test
    public void videoWhosePictureEndsBeforeItsSoundIsPaddedAndARangeWithNoPictureEnds() throws Exception {
        device("AA-01", "1-1");
        File video = shortPictureVideo();
        // Although the picture stops at 1 s, the full clip still yields 3000 ms and 60 frames, so
        // the 2 s without picture are filled.
        MediaFile file = send(start(1, video.getPath(), 0, "AA-01"));
        assertMedia(file, 2, 3000, 60);
        assertFrames("AA-01", 60);

        EditMediaActivity activity = start(1, video.getPath(), 0, "AA-01");
        ((EditVideoMediaFragment) activity.contentFragment).mDurationEditor.setRangePinsByValue(2, 3);
        // That 1 s range gives 1000 ms and 20 frames at 20 fps, and the send still ends normally.
        assertMedia(send(activity), 2, 1000, 20);
        // Lets the audio extraction and frame cutting of both sends end before the test returns,
        // so they do not overlap the next test.
        waitUntil(() -> App.audioExtracted && !framesBeingCut());
    }

    @Test
    public void tooShortVideoIsRefusedAndTheEditorStaysOpen() throws Exception {
        device("AA-01", "1-1");
        // A 0.6 s video is below the editor's minimum length.
        EditMediaActivity activity = start(1, video("0.6").getPath(), 0, "AA-01");
        submitName(activity);
        assertEquals(App.instance.getString(R.string.edit_video_media_indication_video_min_length),
                ShadowToast.getTextOfLatestToast());
        // A refused send leaves the activity open and sets no OK result.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void frameSequenceIsResampledTo15Fps() throws Exception {
        device("AA-01", "1-1");
        device("AA-02", "1-2");
        for (int i = 1; i <= 40; i++) {
            // The red channel i*6 runs from 6 to 240, inside 0..255, so each of the 40 source
            // pictures differs.
            picture(new File(work, i + ".bin"), 320, 320, Color.rgb(i * 6, 0, 0));
        }
        EditMediaActivity activity = start(2, work.getPath(), 40, "AA-01", "AA-02");
        MediaFile file = send(activity);
        // 40 source frames become 30 output frames over 2000 ms, which is 15 fps.
        assertMedia(file, 2, 2000, 30);
        assertFrames("AA-01", 30);
        assertFrames("AA-02", 30);
    }

    @Test
    public void frameSequenceWithMissingFramesIsPaddedFromThePreviousOne() throws Exception {
        device("AA-01", "1-1");
        device("AA-02", "1-2");
        // Output frame 8 takes source frame 10, and output frame 11, the first of the second
        // worker's range, takes source frame 14.
        for (int i = 1; i <= 40; i++) {
            // Without sources 10 and 14, both affected output frames must copy the output frame
            // before them.
            if (i != 10 && i != 14) {
                picture(new File(work, i + ".bin"), 320, 320, Color.rgb(i * 6, 0, 0));
            }
        }
        EditMediaActivity activity = start(2, work.getPath(), 40, "AA-01", "AA-02");
        send(activity);
        assertFrames("AA-01", 30);
        assertFrames("AA-02", 30);
        // Equal bytes for output frames 7 and 8 on AA-01 show the gap was filled from the previous
        // output frame.
        assertTrue(Arrays.equals(Files.readAllBytes(clip("AA-01", 7).toPath()), Files.readAllBytes(clip("AA-01", 8).toPath())));
        // The same holds on AA-02 for frames 10 and 11, where the frame copied lies outside the
        // second worker's own range.
        assertTrue(Arrays.equals(Files.readAllBytes(clip("AA-02", 10).toPath()), Files.readAllBytes(clip("AA-02", 11).toPath())));
    }

    @Test
    public void drawnTextComesBackOntoThePicture() throws Exception {
        device("AA-01", "1-1");
        picture(new File(work, "1.bin"), 800, 600, Color.BLUE);
        EditMediaActivity activity = start(0, work.getPath(), 1, "AA-01");
        // The draw-text button starts PaintsActivity for a result; that request intent is reused
        // to build the activity directly.
        activity.findViewById(R.id.drawtext).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        PaintsActivity paints = Robolectric.buildActivity(PaintsActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) paints.findViewById(R.id.edit_text)).setText("Hello there");
        View paintView = paints.findViewById(R.id.view_paint);
        // A drag from (10,100) through (150,120) to (300,140) over 100 ms, sent to the paint view
        // as down, move and up events.
        long t = SystemClock.uptimeMillis();
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 120, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 140, 0));
        // The title action saves the drawing; tempimage/1.bin must hold data before the result is
        // handed back.
        paints.findViewById(R.id.title_action).performClick();
        assertTrue(new File(App.instance.getMediaFolder(), "tempimage/1.bin").length() > 0);
        // Hands PaintsActivity's result back to the editor with the original request, as if that
        // activity had returned.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(paints).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        EditImageMediaFragment fragment = (EditImageMediaFragment) activity.contentFragment;
        // The drawn text comes back as exactly one overlay on the picture view, carrying the typed
        // text.
        assertEquals(1, fragment.mCircleView.overlays.size());
        assertEquals("Hello there", fragment.mCircleView.overlays.getFirst().text);
    }
}
