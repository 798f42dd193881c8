package app.drag.camera;

import android.content.Context;
import android.view.View;

import app.drag.camera.listener.CameraActionListener;

/**
 * Capture button of the older Camera1 screen; its animators set progress and state.
 */
public class CameraOverlayView extends View {
    public CameraActionListener actionListener;
    public int state;
    public float progress;

    public CameraOverlayView(Context context) {
        super(context);
    }
}
