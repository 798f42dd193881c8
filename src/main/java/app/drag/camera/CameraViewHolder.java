/*
 * Gives handleFocus a route to a CameraView so it can hide that view's focus indicator.
 */
package app.drag.camera;

import com.dorvevex.missyou.camera.CameraView;

public class CameraViewHolder implements CameraInterface.FocusHolder {
    public final CameraView cameraView;

    public CameraViewHolder(CameraView cameraView) {
       this.cameraView = cameraView;
    }
}
