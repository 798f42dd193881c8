package app.drag.camera.listener;

/**
 * Capture button of the older Camera1 screen (CameraOverlayView).
 */
public interface CameraActionListener {
    void onCapture();

    void onRecordStart();

    void onRecordEnd(long time);

    void onRecordTooShort(long time);

    void onZoom(float zoom);

    void onRecordError();
}
