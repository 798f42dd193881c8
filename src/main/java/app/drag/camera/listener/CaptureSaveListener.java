package app.drag.camera.listener;

/**
 * Confirm / cancel of a result on the older Camera1 screen.
 */
public interface CaptureSaveListener {
    void confirm();

    void cancel();
}
