package app.drag.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.dorvevex.missyou.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

/** Camera1 manager with registered cameras: which camera it opens, and where a tap focuses. */
@RunWith(RobolectricTestRunner.class)
public class CameraInterfaceTest {

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Front camera listed first, then two back ones: it starts on the main back camera and switches to the front one. */
    @Test
    public void opensTheMainCameraOfEachFacing() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraInterface manager = new CameraInterface();
        assertEquals(1, manager.cameraId);
        manager.switchCamera(null, 0.5f);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** A tap in the bottom-right corner focuses on an area that stays inside the camera's -1000..1000. */
    @Test
    public void cornerTapFocusesInsideTheRange() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraInterface manager = new CameraInterface();
        manager.openCamera(0);
        Camera.Parameters parameters = manager.camera.getParameters();
        Shadows.shadowOf(parameters).setMaxNumFocusAreas(1);
        manager.camera.setParameters(parameters);
        DisplayMetrics metrics = App.instance.getResources().getDisplayMetrics();
        manager.handleFocus(App.instance, metrics.widthPixels, metrics.heightPixels, new CameraInterface.FocusHolder() {
        });
        assertEquals(new Rect(700, 700, 1000, 1000), manager.camera.getParameters().getFocusAreas().get(0).rect);
    }
}
