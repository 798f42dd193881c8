package app.drag.camera.state;

import app.drag.camera.CameraInterface;

/**
 * Preview state of the older Camera1 screen; its capture callback leads to the taken picture.
 */
public class PreviewState {
    public CameraMachine machine;

    public PreviewState(CameraMachine machine) {
        this.machine = machine;
    }

    public class CaptureResultCallback implements CameraInterface.CaptureCallback {
        public final PreviewState outer = PreviewState.this;
    }
}
