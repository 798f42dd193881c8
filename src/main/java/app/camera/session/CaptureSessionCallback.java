package app.camera.session;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

/**
 * Record session: once configured, repeats the record request and starts the prepared recorder.
 */
public class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final Camera2Controller controller;
    public final CaptureRequest.Builder builder;

    public CaptureSessionCallback(Camera2Controller controller, CaptureRequest.Builder builder) {
        this.controller = controller;
        this.builder = builder;
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession session) {
        if (controller.cameraDevice == null) {
            return;
        }
        controller.captureSession = session;
        // the record request is now the one exposure and white balance changes go to
        controller.previewRequestBuilder = builder;
        try {
            session.setRepeatingRequest(builder.build(), controller.captureCallback, controller.backgroundHandler);
            controller.mediaRecorder.start();
            controller.isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
    }
}
