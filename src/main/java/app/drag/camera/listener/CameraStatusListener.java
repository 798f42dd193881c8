package app.drag.camera.listener;

/**
 * Status listener of the older Camera1 screen (CameraView); it reports nothing yet.
 */
public interface CameraStatusListener {
}
