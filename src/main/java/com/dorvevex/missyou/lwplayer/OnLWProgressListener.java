package com.dorvevex.missyou.lwplayer;

/**
 * Called by VideoPlayer once per rendered frame; a negative frames value marks the end of the
 * stream.
 */
public interface OnLWProgressListener {
    void onProgress(long currentTime, int frames);
}
