package app.camera.capture;

import com.dorvevex.missyou.fragment.Camera2Fragment;
import com.dorvevex.missyou.view.EHorizontalSelectedView;

import app.camera.session.Camera2Controller;

/**
 * Exposure picker: the chosen index is the exposure time of the preview request.
 */
public class ExposureRollingListener implements EHorizontalSelectedView.OnModeSelectedListener {

    public ExposureRollingListener(Camera2Fragment fragment) {
    }

    @Override
    public void onRolling(int index) {
        Camera2Controller.INSTANCE.setExposureIndex(index);
    }
}
