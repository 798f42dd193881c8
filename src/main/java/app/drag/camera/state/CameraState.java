package app.drag.camera.state;

/**
 * A state of the older Camera1 screen's machine (preview, picture taken, recording ...).
 */
public interface CameraState {
    void stopRecord(boolean tooShort, long time);

    void zoom(float zoom, int type);
}
