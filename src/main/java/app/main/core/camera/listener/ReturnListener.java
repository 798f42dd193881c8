package app.main.core.camera.listener;

/**
 * Return listener of CaptureLayout (the holder of the camera screen; no callback of its own).
 */
public interface ReturnListener {
}
