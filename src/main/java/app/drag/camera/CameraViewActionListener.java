/*
 * Forwards the confirm and cancel choices on a captured result to the camera view's state machine;
 * cancel also passes the preview surface holder and the screen ratio.
 */
package app.drag.camera;

import com.dorvevex.missyou.camera.CameraView;

import app.drag.camera.listener.CaptureSaveListener;

public class CameraViewActionListener implements CaptureSaveListener{
    public final CameraView cameraView;

    public CameraViewActionListener(CameraView cameraView){
        this.cameraView = cameraView;
    }

    @Override
    public void confirm() {
        cameraView.machine.confirm();
    }

    @Override
    public void cancel() {
        cameraView.machine.cancel(cameraView.surfaceView.getHolder(),
                cameraView.screenRatio);
    }
}
