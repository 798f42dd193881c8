/*
 * Sends playback errors of the stored VideoView to MediaPreviewAdapter.onVideoError along with the
 * player and error codes.
 */
package app.ui.callbacks;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.dorvevex.missyou.activity.MediaLocalPreviewActivity;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    private final VideoView videoView;

    public VideoErrorListener(final VideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        MediaLocalPreviewActivity.MediaPreviewAdapter.onVideoError(this.videoView, mediaPlayer, what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
