package app.main.core.camera.listener;

/**
 * Capture button of CaptureLayout: tap, long press (record start), release (record end, kept),
 * release too soon (discarded), zoom drag, record error.
 */
public interface CameraActionListener {
    void takePicture();

    void recordStart();

    void recordEnd(long duration);

    void recordTooShort(long duration);

    void setZoom(float zoom);

    void recordError();
}
