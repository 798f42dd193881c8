package app.drag.camera.util;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera1 parameter choices: the smallest size at least minWidth wide with the screen's shape
 * (size width / height within 0.2 of ratio), else the largest of that shape, else the largest.
 */
public class CameraParamHelper {
    private static final CameraParamHelper INSTANCE = new CameraParamHelper();

    public static CameraParamHelper getInstance() {
        return INSTANCE;
    }

    public Camera.Size getPreviewSize(List<Camera.Size> sizes, int minWidth, float ratio) {
        return choose(sizes, minWidth, ratio);
    }

    public Camera.Size getPictureSize(List<Camera.Size> sizes, int minWidth, float ratio) {
        return choose(sizes, minWidth, ratio);
    }

    private Camera.Size choose(List<Camera.Size> sizes, int minWidth, float ratio) {
        List<Camera.Size> sorted = new ArrayList<>(sizes);
        Collections.sort(sorted, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return Integer.compare(a.width, b.width);
            }
        });
        Camera.Size shaped = null;
        for (Camera.Size size : sorted) {
            // sizes are landscape (sensor), ratio is height / width of the portrait screen
            if (Math.abs((float) size.width / size.height - ratio) <= 0.2f) {
                shaped = size;
                if (size.width >= minWidth) {
                    return size;
                }
            }
        }
        return shaped != null ? shaped : sorted.get(sorted.size() - 1);
    }

    public boolean isSupportedFocusMode(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    public boolean isSupportedPictureFormat(List<Integer> formats, int format) {
        return formats != null && formats.contains(format);
    }
}
