package app.main.core.camera.listener;

/**
 * Confirm / cancel buttons CaptureLayout shows after a photo or video.
 */
public interface CaptureSaveListener {
    void save();

    void cancel();
}
