/*
 * Base fragment that delays its onLazyLoad hook until it is both visible to the user and past
 * onActivityCreated, and runs it at most once per instance. Either event may come first, since
 * each one sets its flag and then checks both.
 */
package app.camera.capture;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class LazyLoadFragment extends Fragment {
    public boolean userVisible;
    public boolean viewCreated;
    public boolean loaded;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        loadIfReady();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        loadIfReady();
    }

    public boolean loadIfReady() {
        if (userVisible && viewCreated && !loaded) {
            onLazyLoad();
            // The flag is set only after the hook returns, so a hook that throws leaves it false
            // and the load can run again later.
            loaded = true;
        } else {
            return false;
        }
        return true;
    }

    public void onLazyLoad() {
    }
}
