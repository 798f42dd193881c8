package app.drag.camera.listener;

/**
 * Focus / zoom button clicks of the older Camera1 screen.
 */
public interface CameraEventListener {
    void onClick();
}
