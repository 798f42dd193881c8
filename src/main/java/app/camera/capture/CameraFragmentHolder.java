/*
 * Holds the camera fragment as a ReturnListener; the class body declares no methods.
 */
package app.camera.capture;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.main.core.camera.listener.ReturnListener;

public class CameraFragmentHolder implements ReturnListener {
    public final Camera2Fragment fragment;

    public CameraFragmentHolder(Camera2Fragment fragment) {
        this.fragment = fragment;
    }
}
