/*
 * Shows one decoded frame, then moves the playback indicator and the elapsed-time label to match
 * the fragment's currentFrame out of totalFrames.
 */
package app.camera.capture;

import android.graphics.Bitmap;

import com.dorvevex.missyou.fragment.EditImageVideoFragment;

public class PlaybackProgressRunnable implements Runnable {
    public final EditImageVideoFragment fragment;
    public final Bitmap bitmap;
    public final int totalFrames;

    public PlaybackProgressRunnable(EditImageVideoFragment fragment, Bitmap bitmap, int totalFrames) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.totalFrames = totalFrames;
    }

    @Override
    public void run() {
        fragment.imageView.showBitmap(bitmap);
        // The float cast keeps the fraction: frame 30 of 120 with a maximum width of 400 gives
        // 0.25 × 400 = 100.
        fragment.mPlayingIndicator.setTranslationX((float) fragment.currentFrame / totalFrames * fragment.indicatorMaxWidth);
        // The elapsed value is the same fraction times (endTick − startTick), truncated to an int
        // before formatting; for example, 0.25 × 8000 gives 2000.
        fragment.mPlayDuration.setText(fragment.formatTime((float) (int) (((double) fragment.currentFrame / totalFrames) * (fragment.endTick - fragment.startTick))));
    }
}
