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
        // flashMode cycles FLASH_AUTO, FLASH_ON, FLASH_OFF and back to FLASH_AUTO. A value below
        // FLASH_AUTO rises by one per click.
        cameraView.flashMode++;
        if (cameraView.flashMode > CameraView.FLASH_OFF){
            cameraView.flashMode = CameraView.FLASH_AUTO;
        }
        cameraView.updateFlashMode();
    }
}
