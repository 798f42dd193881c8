package app.drag.camera.state;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorvevex.missyou.camera.CameraView;

/**
 * State machine of the older Camera1 screen: the actions go to the current state's owner.
 */
public abstract class CameraMachine {
    public CameraView cameraView;
    public CameraState state;
    public CameraState pictureTakenState;

    public abstract void capture();

    public abstract void startRecord(Surface surface, float screenRatio);

    public abstract void confirm();

    public abstract void cancel(SurfaceHolder holder, float screenRatio);

    public abstract void switchCamera(SurfaceHolder holder, float screenRatio);
}
