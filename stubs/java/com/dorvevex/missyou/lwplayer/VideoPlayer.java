package com.dorvevex.missyou.lwplayer;

import android.view.Surface;

/**
 * Stand-in for the app's native video renderer (its library is not available here). It draws
 * nothing: it reads the file's real frame rate and duration and paces one progress callback per
 * frame, obeying pause, seek and close. The end of the stream is reported with frames -1.
 */
public class VideoPlayer {
    private volatile int playStatus = -1;
    private volatile boolean paused;
    private volatile boolean closing;
    private volatile long seekSecond = -1;
    private volatile long position;
    private Surface surface;
    private OnLWProgressListener listener;

    public VideoInfo getInfo(String path) {
        return new VideoInfo(path);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOnProgressListener(OnLWProgressListener listener) {
        this.listener = listener;
    }

    /** Blocks until the stream ends or close() is called. */
    public void playing(String path) throws InterruptedException {
        VideoInfo info = getInfo(path);
        double fps = info.getFps() > 0 ? info.getFps() : 25;
        long total = (long) (info.getDuration() * fps);
        long periodMs = (long) (1000 / fps);
        closing = false;
        paused = false;
        playStatus = 0;
        long frame = 0;
        try {
            while (!closing && frame < total) {
                if (seekSecond >= 0) {
                    frame = (long) (seekSecond * fps);
                    seekSecond = -1;
                }
                if (paused) {
                    Thread.sleep(20);
                    continue;
                }
                position = (long) (frame * 1000 / fps);
                if (listener != null) {
                    listener.onProgress(position, (int) frame);
                }
                frame++;
                Thread.sleep(periodMs);
            }
            if (!closing && listener != null) {
                listener.onProgress(position, -1);
            }
        } finally {
            playStatus = -1;
        }
    }

    /** -1 idle or closed, 0 playing. */
    public int getPlayStatus() {
        return playStatus;
    }

    /** 1 while paused. */
    public int getStopStatus() {
        return paused ? 1 : 0;
    }

    public void stopOrPlay() {
        if (playStatus >= 0) {
            paused = !paused;
        }
    }

    /** In seconds. */
    public void seekTo(long seconds) {
        seekSecond = Math.max(seconds, 0);
    }

    public long getCurrentPosition() {
        return position;
    }

    public void close() {
        closing = true;
    }

    public void reset() {
        close();
        surface = null;
        listener = null;
    }
}
