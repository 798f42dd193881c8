package app.camera.session;

/**
 * The screen the controller reports to (Camera2Fragment); ImageSaver and stopRecording cast it back.
 */
public interface CameraCallback {
}
