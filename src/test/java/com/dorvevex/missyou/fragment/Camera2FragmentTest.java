package com.dorvevex.missyou.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
    static final byte[] JPEG = jpeg();

    static byte[] jpeg() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Capture session of the device: keeps the requests (delivers no results; the test does). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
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
            Class<?> plane = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object p = ReflectionHelpers.callConstructor(plane, ClassParameter.from(self.getClass(), self), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(JPEG)));
            return new Image.Plane[]{(Image.Plane) p};
        }
    }

    Camera2Fragment fragment;
    Camera2Controller controller;

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void idleCamera() {
        for (int i = 0; i < 3; i++) {
            shadowOf(controller.backgroundHandler.getLooper()).idle();
        }
    }

    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** K1: the camera tab opens the preview session once the texture is there. */
    @Before
    public void open() throws Exception {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(chars);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* BLOB = JPEG */, new Size(4000, 3000)).addOutputSize(new Size(1280, 960)).build());
        sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 4});
        sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        sc.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
        Context app = App.instance;
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
        controller = Camera2Controller.INSTANCE = new Camera2Controller();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Camera2Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SurfaceTexture texture = new SurfaceTexture(0);
        fragment.mTextureView.setSurfaceTexture(texture);
        fragment.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idleCamera();
        assertEquals(new Size(1280, 960), controller.previewSize);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF), Session.repeating.get(CaptureRequest.CONTROL_AE_MODE));
        // the screen then picks the exposure nearest 41.8 ms (index 33 of this camera's 100)
        waitUntil(() -> fragment.exposurePicker.selectNum == 33);
        assertEquals(controller.exposureTimes.get(33), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    /** Tap, the device focuses and sends the JPEG, which is shown. */
    void takePhoto() throws Exception {
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        assertEquals(1, controller.captureState);
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());
        assertEquals(Integer.valueOf(90), Session.captured.get(CaptureRequest.JPEG_ORIENTATION));
        Session.callback.onCaptureCompleted(controller.captureSession, Session.captured, TotalCaptureResultBuilder.newBuilder().build());
        assertEquals(0, controller.captureState);
        Surface surface = controller.captureImageReader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idleCamera();
        waitUntil(() -> fragment.mPhoto.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.confirmButton.getVisibility());
    }

    /** Long press for ms of (clock) time, then release; returns the recording's file. */
    File record(long ms) throws Exception {
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_DOWN);
        later(600);
        idleCamera();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(controller.mediaRecorder).getState());
        File video = new File(controller.videoPath);
        Files.write(video.toPath(), JPEG);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        later(ms);
        Session.repeating = null;
        touch(fragment.mCaptureLayout.captureButton, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    /** Name of the one entry of a gallery table. */
    static String galleryName(Uri table) {
        try (Cursor c = App.instance.getContentResolver().query(table, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    /** K2 + K4: the photo is written, shown and confirmed into the gallery. */
    @Test
    public void photoIsConfirmedIntoGallery() throws Exception {
        takePhoto();
        assertArrayEquals(JPEG, Files.readAllBytes(new File(app.camera.session.StorageConfig.PICTURE_DIR + "pic.jpg").toPath()));
        fragment.mCaptureLayout.confirmButton.performClick();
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
        assertEquals(video.getName(), galleryName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertFalse(video.exists());
    }

    /** K3: released too soon, the recording is discarded and the preview comes back. */
    @Test
    public void tooShortVideoIsDiscarded() throws Exception {
        File video = record(500);
        idleCamera();
        assertFalse(video.exists());
        assertEquals(fragment.getString(R.string.camera_record_too_short), fragment.mCaptureLayout.tipView.getText().toString());
        assertEquals(View.INVISIBLE, fragment.mVideoView.getVisibility());
        assertTrue(Session.repeating != null && !controller.isRecording);
    }

    /** K5: cancel drops the photo and reopens the preview. */
    @Test
    public void cancelReturnsToPreview() throws Exception {
        takePhoto();
        Session.repeating = null;
        fragment.mCaptureLayout.cancelButton.performClick();
        idleCamera();
        assertEquals(View.INVISIBLE, fragment.mPhoto.getVisibility());
        assertEquals(View.VISIBLE, fragment.mCaptureLayout.captureButton.getVisibility());
        assertTrue(Session.repeating != null);
    }

    /** K6: dragging the exposure picker one step changes the exposure time of the preview. */
    @Test
    public void exposurePickerSetsExposureTime() {
        View picker = fragment.exposurePicker;
        float step = picker.getWidth() / 5f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * step, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, step * 0.9f, 5, 0));
        assertEquals(34, fragment.exposurePicker.selectNum);
        assertEquals(controller.exposureTimes.get(34), Session.repeating.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    /** K7: the white-balance picker offers 2500K..9000K from 5000K; a change leaves the preview as it was. */
    @Test
    public void whiteBalancePickerKeepsThePreview() {
        assertEquals("5000K", fragment.whiteBalancePicker.getDisplayedValues()[fragment.whiteBalancePicker.getValue()]);
        CaptureRequest before = Session.repeating;
        ReflectionHelpers.callInstanceMethod(fragment.whiteBalancePicker, "setValueInternal",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
        assertEquals("2500K", fragment.whiteBalancePicker.getDisplayedValues()[0]);
        assertSame(before, Session.repeating);
    }
}
