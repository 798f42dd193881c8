/*
 * Switches the camera screen to reviewing a recording: the video view is revealed and the capture
 * button is replaced by the confirm buttons. It then starts playing the file at videoPath; as it
 * changes views, it has to run on the UI thread.
 */
package app.camera.capture;

import android.view.View;

import com.dorvevex.missyou.fragment.Camera2Fragment;

public class ShowVideoRunnable implements Runnable {
    public final Camera2Fragment fragment;
    public final String videoPath;

    public ShowVideoRunnable(Camera2Fragment fragment, String videoPath) {
        this.fragment = fragment;
        this.videoPath = videoPath;
    }

    @Override
    public void run() {
        fragment.mVideoView.setVisibility(View.VISIBLE);
        fragment.mCaptureLayout.hideCaptureButton();
        fragment.mCaptureLayout.showConfirmButtons();
        fragment.playVideo(videoPath);
    }
}
