/*
 * Carries the capture screen's actions to the shared Camera2Controller: ending a recording, taking
 * a still and starting a recording. It keeps no state of its own, and every step reads and writes
 * the controller's fields, such as the session, the request builders, the capture state and the
 * surfaces. A still starts by sending one preview request with an autofocus trigger on the
 * background handler. Starting a recording closes the current session and builds a new one whose
 * outputs are the preview texture, a YUV reader and the recorder's surface.
 */
package app.camera.capture;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.main.core.camera.listener.CameraActionListener;
import app.camera.session.Camera2Controller;
import app.camera.session.CaptureSessionCallback;
import app.camera.session.ImageAvailableListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraActions implements CameraActionListener {

    /**
     * The fragment argument is not kept; all work goes through Camera2Controller.INSTANCE.
     */
    public CameraActions(Camera2Fragment fragment) {
    }

    @Override
    public void recordTooShort(long duration) {
        // A too-short recording is stopped with false and recordEnd stops with true; that flag is
        // the only difference between the two calls.
        Camera2Controller.INSTANCE.stopRecording(false);
    }

    @Override
    public void recordEnd(long duration) {
        Camera2Controller.INSTANCE.stopRecording(true);
    }

    @Override
    public void recordError() {
    }

    @Override
    public void takePicture() {
        Camera2Controller controller = Camera2Controller.INSTANCE;
        if (controller.isEnabled) {
            // When the controller is disabled nothing happens; otherwise baseDir is created first,
            // with its parents, if it is missing.
            File dir = new File(controller.baseDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Log.e(controller.TAG, "takePicture");
            try {
                Log.e("thread", " takePicture  " + Thread.currentThread().getId());
                if (controller.autoFocusSupported) {
                    controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START);
                }
                // The state is set before the request is submitted, so captureCallback, run on
                // backgroundHandler, already sees STATE_WAITING_LOCK when this request's results
                // arrive.
                controller.captureState = Camera2Controller.STATE_WAITING_LOCK;
                controller.captureSession.capture(controller.previewRequestBuilder.build(),
                        controller.captureCallback, controller.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setZoom(float zoom) {
    }

    @Override
    public void recordStart() {
        Camera2Controller controller = Camera2Controller.INSTANCE;
        if (controller.isEnabled) {
            // The video path is reset even when the checks below return early.
            controller.resetVideoPath();
            if (controller.cameraDevice == null || !controller.textureView.isAvailable()
                    || controller.previewSize == null) {
                return;
            }
            try {
                // The old session is closed first, and startRecording runs before mediaRecorder's
                // surface is read below.
                controller.closeCaptureSession();
                controller.startRecording();
                // The reader takes YUV frames of the preview size and holds at most 2 at once;
                // with a null handler, its listener runs on the calling thread's looper.
                controller.previewReader = ImageReader.newInstance(controller.previewSize.getWidth(), controller.previewSize.getHeight(),
                        ImageFormat.YUV_420_888, 2);
                controller.previewReader.setOnImageAvailableListener(
                        new ImageAvailableListener(controller), null);
                SurfaceTexture texture = controller.textureView.getSurfaceTexture();
                // The texture is sized to the video size, so the preview surface gets frames at
                // the recording resolution.
                texture.setDefaultBufferSize(controller.videoSize.getWidth(), controller.videoSize.getHeight());
                CaptureRequest.Builder recordRequestBuilder
                        = controller.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                List<Surface> surfaces = new ArrayList<>();
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                // The settings are applied first, so the exposure time copied on the next line
                // overrides any value they set.
                controller.applyCaptureSettings(recordRequestBuilder);
                // the recording keeps the exposure time chosen for the preview (setExposureIndex)
                recordRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, controller.previewRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
                recordRequestBuilder.addTarget(previewSurface);
                // Each target added to the request is also put in surfaces, because a request may
                // only target outputs of its own session.
                surfaces.add(controller.previewReader.getSurface());
                recordRequestBuilder.addTarget(controller.previewReader.getSurface());
                Surface recorderSurface = controller.mediaRecorder.getSurface();
                recordRequestBuilder.addTarget(recorderSurface);
                surfaces.add(recorderSurface);

                // keep the current zoom crop in the recording request
                Rect crop = controller.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                if (crop != null) {
                    recordRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
                }

                controller.cameraDevice.createCaptureSession(
                        surfaces,
                        new CaptureSessionCallback(controller, recordRequestBuilder),
                        controller.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
