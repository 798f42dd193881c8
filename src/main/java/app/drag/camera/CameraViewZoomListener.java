/*
 * Passes a click on to the CameraView's zoomListener, read at click time so a later replacement is
 * used; when it is null the click is ignored.
 */
package app.drag.camera;

import com.dorvevex.missyou.camera.CameraView;

import app.drag.camera.listener.CameraEventListener;

public class CameraViewZoomListener implements CameraEventListener{

    public final CameraView cameraView;

    public CameraViewZoomListener(CameraView cameraView){
        this.cameraView = cameraView;
    }

    @Override
    public void onClick() {
        CameraEventListener listener = cameraView.zoomListener;
        if (listener != null) {
            listener.onClick();
        }
    }
}
