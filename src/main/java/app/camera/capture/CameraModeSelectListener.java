package app.camera.capture;

import com.dorvevex.missyou.fragment.Camera2Fragment;
import com.dorvevex.missyou.view.EHorizontalSelectedView;

/**
 * Receives mode selections from the horizontal selected view.
 */
public class CameraModeSelectListener implements EHorizontalSelectedView.OnModeSelectedListener {

    public CameraModeSelectListener(Camera2Fragment fragment) {
    }
}
