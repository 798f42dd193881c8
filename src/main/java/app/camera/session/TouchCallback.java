package app.camera.session;

import android.hardware.camera2.CameraAccessException;

/**
 * Called by AutoFitTextureView after a touch changed the preview request builder.
 */
public interface TouchCallback {
    void onTouch() throws CameraAccessException;
}
