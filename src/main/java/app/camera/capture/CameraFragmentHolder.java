package app.camera.capture;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.main.core.camera.listener.FragmentAwareListener;

/**
 * Holds the camera fragment so listener code can reach it.
 */
public class CameraFragmentHolder implements FragmentAwareListener {
    public final Camera2Fragment fragment;

    public CameraFragmentHolder(Camera2Fragment fragment) {
        this.fragment = fragment;
    }
}
