/*
 * Drives the camera fragment inside a plain FragmentActivity under Robolectric. One shadow camera
 * is added to the CameraManager, and a fresh Camera2Controller is put into its INSTANCE field
 * before each test. Session records the last repeating request, the last still request and the
 * still's callback instead of running a camera. Tests therefore deliver capture results themselves
 * and then idle the controller's background looper. Jpeg makes every still image hand back the
 * fixed JPEG bytes. open brings the preview up and waits for the default exposure pick. Helpers
 * then simulate taps, long presses timed on the fake clock, and recordings whose file gets shadow
 * metadata. Session's fields are static, so tests set repeating to null when they need to see a
 * new preview request.
 */
package com.dorvevex.missyou.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.camera.session.Camera2Controller;

/** Camera tab (K1-K7) with a registered camera; the test plays the device's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Camera2FragmentTest.Session.class, Camera2FragmentTest.Jpeg.class})
public class Camera2FragmentTest {
    // Bytes of a black 40x30 JPEG; every still the device delivers and every fake recording file
    // holds exactly these bytes.
    static final byte[] JPEG = jpeg();

    static byte[] jpeg() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Made with ImageIO on the host JVM, apart from Android graphics.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // Rethrown as an error so the static field initialiser needs no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Capture session of the device: keeps the requests (delivers no results; the test does). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so they outlive a shadow instance; each new request of a kind replaces the one
         * before it.
         */
        static CaptureRequest repeating, captured;
        static CameraCaptureSession.CaptureCallback callback;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler handler) {
            repeating = request;
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler handler) {
            captured = request;
            callback = cb;
            return 1;
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** A JPEG image of the still reader holds the device's bytes in plane 0. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Jpeg extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object self;

        @Implementation
        protected Image.Plane[] getPlanes() {
            // The plane is built by reflection, with the image as its enclosing instance, two int
            // arguments of 0 and a buffer wrapping JPEG; every call makes a new plane and buffer.
            Class<?> plane = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object p = ReflectionHelpers.callConstructor(plane, ClassParameter.from(self.getClass(), self), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(JPEG)));
            return new Image.Plane[]{(Image.Plane) p};
        }
    }

    /** A recorder whose stop throws, as a device's does when stop comes right after start. */
    @Implements(MediaRecorder.class)
    public static class FailingStop extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /** MediaStore below API 29: an entry's file is the one its DATA column names. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * The DATA column of the last insert; openFile opens that path whatever URI it is given.
         */
        String data;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            data = values.getAsString(MediaStore.MediaColumns.DATA);
            // Every insert gets id 1 under the table URI it was given.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(data);
            // Creates the parent folders first, so a path into a folder that does not yet exist
            // still opens.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row updated for any update; nothing is stored.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Serves no rows; the test reads data directly instead of querying.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    Camera2Fragment fragment;
    // Set to the new Camera2Controller.INSTANCE in open; tests read its state and call its
    // callbacks directly.
    Camera2Controller controller;
    // Kept so a test can pause and stop the screen.
    ActivityController<FragmentActivity> screen;

    // Polls every 20 ms for up to 20 s, idling the main looper each time; the assert after the
    // loop fails the test on a timeout.
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // Three passes, so work that is posted while the looper idles also runs before the test
    // checks.
    void idleCamera() {
        for (int i = 0; i < 3; i++) {
            shadowOf(controller.backgroundHandler.getLooper()).idle();
        }
    }

    static void touch(View v, int action) {
        // Down and event times are 0 and the position is (0,0); only the action changes between
        // calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void later(long ms) {
        // Advances the main looper's fake clock by ms and runs what falls due, which is how a long
        // press is timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** K1: the camera tab opens the preview session once the texture is there. */
    /** The test camera; without an ISO range if iso is false. */
    static CameraCharacteristics camera(boolean iso) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(chars);
        // JPEG (0x21) offers 4000x3000, and the second size, added without a format, offers
        // 1280x960, which open expects as the preview size.
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB = JPEG */, new Size(4000, 3000)).addOutputSize(new Size(1280, 960)).build());
        // Orientation 90 shows up later as the JPEG orientation of each still request.
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 4});
        if (iso) {
            // The sensitivity range is set only when iso is true.
            sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        }
        // Exposure from 100,000 ns to 1,000,000,000 ns, that is 0.1 ms to 1 s.
        sc.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        // Compensation from -4 to 4 in steps of 1/2, that is -2 to +2 EV.
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        return chars;
    }

    @Before
    public void open() throws Exception {
        Context app = App.instance;
        // The camera is registered before the controller and the fragment are made.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera(true));
        // A new controller for each test, set as INSTANCE, so no capture state carries over from
        // one test to the next.
        controller = Camera2Controller.INSTANCE = new Camera2Controller();

        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        fragment = new Camera2Fragment();
        // commitNow adds the fragment at once, so its texture view exists before the texture is
        // set on it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SurfaceTexture texture = new SurfaceTexture(0);
        fragment.mTextureView.setSurfaceTexture(texture);
        // No real surface ever becomes available, so the listener is called by hand with a 480x640
        // size.
        fragment.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idleCamera();
        // 1280x960 is chosen; 4000x3000 is offered only for JPEG.
        assertEquals(new Size(1280, 960), controller.previewSize);
        // The preview runs with auto exposure off, which is why the exposure time carried in the
        // request is what the tests check.
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF), Session.repeating.get(CaptureRequest.CONTROL_AE_MODE));
        // the screen then picks the exposure nearest 41.8 ms (index 33 of this camera's 100)
        waitUntil(() -> fragment.exposurePicker.selectNum == 33);
        // Once the pick is applied, the repeating preview request carries the time at index 33.
        assertEquals(controller.exposureTimes.get(33), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    /** Tap, the device focuses and sends the JPEG, which is shown. */
    void takePhoto() throws Exception {
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        // The tap sets captureState to 1; the two results below bring it back to 0.
        assertEquals(1, controller.captureState);
        // The first result reports AF focused-locked and AE converged; after it the still request
        // has been sent, checked here by its JPEG orientation of 90.
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());
        assertEquals(Integer.valueOf(90), Session.captured.get(CaptureRequest.JPEG_ORIENTATION));
        // An empty result completes the still and ends the capture state.
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder().build());
        assertEquals(0, controller.captureState);
        Surface surface = controller.captureImageReader.getSurface();
        // Posts one empty frame to the still reader's surface so that an image arrives; its planes
        // come from the Jpeg shadow.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idleCamera();
        // The photo is shown some time after the image arrives, hence waitUntil.
        waitUntil(() -> fragment.mPhoto.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.confirmButton.getVisibility());
    }

    /** Long press for ms of (clock) time, then release; returns the recording's file. */
    File record(long ms) throws Exception {
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        // After 600 ms of fake clock the press has started a recording; the background looper then
        // runs the start.
        later(600);
        idleCamera();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(controller.mediaRecorder).getState());
        // the recording keeps the exposure picked on the screen
        assertEquals(controller.exposureTimes.get(fragment.exposurePicker.selectNum), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        File video = new File(controller.videoPath);
        // No real recorder writes the file, so it gets the JPEG bytes and shadow metadata of
        // 1280x960 with a duration of ms.
        Files.write(video.toPath(), JPEG);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // The press is held for ms more before release: 500 gives a recording that is discarded,
        // and 3000 one that is kept.
        later(ms);
        // Cleared so a test can see whether a new preview request is sent after the recording.
        Session.repeating = null;
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    /** Name of the one entry of a gallery table. */
    static String galleryName(Uri table) {
        try (Cursor c = App.instance.getContentResolver().query(table, null, null, null, null)) {
            // Asserts exactly one row and returns its DISPLAY_NAME.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    /** K2 + K4: the photo is written, shown and confirmed into the gallery. */
    @Test
    public void photoIsConfirmedIntoGallery() throws Exception {
        takePhoto();
        // The photo is written as pic.jpg in PICTURE_DIR, holding the device's bytes unchanged.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(app.camera.session.StorageConfig.PICTURE_DIR + "pic.jpg").toPath()));
        fragment.mCaptureLayout.confirmButton.performClick();
        // Only the pic_ prefix of the gallery name is checked.
        assertTrue(galleryName(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).startsWith("pic_"));
        assertEquals(View.INVISIBLE, fragment.mPhoto.getVisibility());
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.captureButton.getVisibility());
    }

    /** K3 + K4: a recording is kept, shown and confirmed into the gallery. */
    @Test
    public void videoIsKeptAndConfirmed() throws Exception {
        File video = record(3000);
        assertFalse(controller.isRecording);
        waitUntil(() -> fragment.mVideoView.getVisibility() == View.VISIBLE);
        fragment.mCaptureLayout.confirmButton.performClick();
        // Confirming moves the file: the gallery entry carries its name and the original file is
        // gone.
        assertEquals(video.getName(), galleryName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertFalse(video.exists());
    }

    /** K3: released too soon, the recording is discarded and the preview comes back. */
    @Test
    public void tooShortVideoIsDiscarded() throws Exception {
        // At 500 ms the file is deleted, a tip is shown, the video view stays hidden and the
        // preview comes back.
        File video = record(500);
        idleCamera();
        assertFalse(video.exists());
        assertEquals(fragment.getString(R.string.camera_record_too_short), fragment.mCaptureLayout.tipView.getText().toString());
        assertEquals(View.INVISIBLE, fragment.mVideoView.getVisibility());
        // repeating is non-null again only because a new preview request was sent after record
        // cleared it.
        assertTrue(Session.repeating != null && !controller.isRecording);
    }

    /** K5: cancel drops the photo and reopens the preview, on the camera thread already running. */
    @Test
    public void cancelReturnsToPreview() throws Exception {
        takePhoto();
        // Cleared so the reopened preview shows up as a new repeating request.
        Session.repeating = null;
        // Kept to check that cancel reuses the running background thread instead of starting
        // another.
        HandlerThread thread = controller.backgroundThread;
        fragment.mCaptureLayout.cancelButton.performClick();
        idleCamera();
        assertEquals(View.INVISIBLE, fragment.mPhoto.getVisibility());
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.captureButton.getVisibility());
        assertTrue(Session.repeating != null);
        assertSame(thread, controller.backgroundThread);
    }

    /** K2: results without an AF state (partial ones too) give one still for one tap. */
    @Test
    public void resultsWithoutAfStateTakeOnePhoto() {
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        // A partial result with no AF state already sends the still; the completed result after it
        // must not send a second one.
        controller.captureCallback.onCaptureProgressed(controller.captureSession, Session.repeating, TotalCaptureResultBuilder.newBuilder().build());
        CaptureRequest still = Session.captured;
        assertEquals(Integer.valueOf(90), still.get(CaptureRequest.JPEG_ORIENTATION));
        controller.captureCallback.onCaptureCompleted(controller.captureSession, Session.repeating, TotalCaptureResultBuilder.newBuilder().build());
        assertSame(still, Session.captured);
    }

    /** K3: holds while the camera is disconnected record nothing: a short one is discarded, a long one shows no video. */
    @Test
    public void holdsWithoutCameraRecordNothing() {
        // The camera is reported disconnected before both holds.
        controller.cameraStateCallback.onDisconnected(controller.cameraDevice);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        // 800 ms is still reported as too short, even though 600 ms starts a recording when a
        // camera is present.
        later(800);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        assertEquals(fragment.getString(R.string.camera_record_too_short), fragment.mCaptureLayout.tipView.getText().toString());
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        // A 3000 ms hold without a camera shows no video and leaves the capture button visible.
        later(3000);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, fragment.mVideoView.getVisibility());
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.captureButton.getVisibility());
        assertFalse(controller.isRecording);
    }

    /** J1b: stopped right after recording starts (the recorder's stop throws), the screen still releases the camera. */
    @Test
    @Config(shadows = FailingStop.class)
    public void stopWhileRecordingReleasesTheCamera() {
        // With FailingStop the recorder's stop throws; pausing and stopping the screen must still
        // end the background thread and drop the still reader.
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        later(600);
        idleCamera();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(controller.mediaRecorder).getState());
        HandlerThread thread = controller.backgroundThread;
        screen.pause().stop();
        assertFalse(thread.isAlive());
        assertNull(controller.captureImageReader);
    }

    /** K1: a camera without an ISO range (an optional key) still gets its 100 exposure times. */
    @Test
    public void cameraWithoutIsoRangeHasExposureTimes() throws Exception {
        CameraManager cameras = (CameraManager) App.instance.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 is replaced by one with no ISO range before a new controller reads it.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).addCamera("0", camera(false));
        controller = Camera2Controller.INSTANCE = new Camera2Controller();
        // init and attach are called directly with the fragment's context and its texture view.
        controller.init(fragment.getContext(), fragment.mTextureView);
        controller.attach(fragment);
        assertEquals(100, controller.exposureTimes.size());
        assertEquals(Long.valueOf(1_336_633L), controller.exposureTimes.get(0));
    }

    /** K4 below API 29: the gallery entry's own file (in DCIM) holds the recording after the save. */
    @Test
    public void videoIsConfirmedIntoGalleryBelowApi29() throws Exception {
        MediaStandIn media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        File video = record(3000);
        waitUntil(() -> fragment.mVideoView.getVisibility() == View.VISIBLE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only around the confirm click and restored in finally, so the
        // rest of the run sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            fragment.mCaptureLayout.confirmButton.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The file named in the DATA column holds the recording's bytes (JPEG here), and the
        // temporary recording is gone.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(media.data).toPath()));
        assertFalse(video.exists());
    }

    /** K6: dragging the exposure picker one step changes the exposure time of the preview and the photo. */
    @Test
    public void exposurePickerSetsExposureTime() {
        View picker = fragment.exposurePicker;
        // A move from 2 steps to 0.9 steps, about 1.1 step widths to the left, moves the pick from
        // 33 to 34.
        float step = picker.getWidth() / 5f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * step, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, step * 0.9f, 5, 0));
        assertEquals(34, fragment.exposurePicker.selectNum);
        assertEquals(controller.exposureTimes.get(34), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // a photo, and the preview after it, keep the chosen exposure
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        // This result reports only AF focused-locked, with no AE state; the still is still sent
        // with the time at index 34.
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).build());
        assertEquals(controller.exposureTimes.get(34), Session.captured.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        // After the still completes, the preview that comes back keeps index 34.
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder().build());
        assertEquals(controller.exposureTimes.get(34), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    /** K7: the white-balance picker offers 2500K..9000K from 5000K; a change leaves the preview as it was. */
    @Test
    public void whiteBalancePickerKeepsThePreview() {
        // The picker starts on 5000K.
        assertEquals("5000K", fragment.whiteBalancePicker.getDisplayedValues()[fragment.whiteBalancePicker.getValue()]);
        CaptureRequest before = Session.repeating;
        // The second argument is true, so the change is reported to the picker's listener as a
        // user scroll would be.
        ReflectionHelpers.callInstanceMethod(fragment.whiteBalancePicker, "setValueInternal",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
        assertEquals("2500K", fragment.whiteBalancePicker.getDisplayedValues()[0]);
        // The same request object means the change sent no new preview request.
        assertSame(before, Session.repeating);
    }
}
