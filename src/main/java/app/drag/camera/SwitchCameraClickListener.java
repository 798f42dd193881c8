/*
 * A click switches between front and back cameras through the state machine, restarting on the
 * view's surface holder with its screen ratio.
 */
package app.drag.camera;

import android.view.View;

import com.dorvevex.missyou.camera.CameraView;

public class SwitchCameraClickListener implements View.OnClickListener{

    public final CameraView cameraView;

    public SwitchCameraClickListener(CameraView cameraView){
        this.cameraView = cameraView;
    }


    @Override
    public void onClick(View v) {
        cameraView.machine.switchCamera(cameraView.surfaceView.getHolder(), cameraView.screenRatio);
    }
}
