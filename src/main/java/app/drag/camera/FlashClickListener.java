package app.drag.camera;

import android.view.View;

import com.dorvevex.missyou.camera.CameraView;

public class FlashClickListener implements View.OnClickListener{

    public final CameraView cameraView;

    public FlashClickListener(CameraView cameraView){
        this.cameraView = cameraView;
    }

    @Override
    public void onClick(View v) {
        // flashMode cycles 33, 34, 35 and back to 33. A value below 33 rises by one per click.
        cameraView.flashMode++;
        if (cameraView.flashMode > 35){
            cameraView.flashMode = 33;
        }
        cameraView.updateFlashMode();
    }
}
