package com.dorvevex.missyou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.MediaLocalPreviewActivity;
import com.dorvevex.missyou.activity.MediaLocalPreviewActivity.PreviewPlaybackListener;

import shared.device.app.ImageRequests;
import app.view.ImagePlaySurfaceCallback;

import d.d.a.c_2;

import g.a.e_2;
import g.a.n.b_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Plays numbered frame files "<dataDir>/<frame>.bin" onto a surface.
 */
public class ImagePlayView extends SurfaceView {

    public SurfaceHolder holder;
    public String dataDir;
    public int frameCount;
    public b_2 playTimer;

    public PlayStateListener stateListener;

    public ImagePlayView(Context context) {
        this(context, null);
    }

    public ImagePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImagePlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        holder = getHolder();
        holder.addCallback(new ImagePlaySurfaceCallback(this));
        setFocusable(true);
        setKeepScreenOn(true);
        setFocusableInTouchMode(true);
    }


    public void setData(String dataDir, int frameCount) throws FileNotFoundException {
        n.a.a_2.c.a("set data", new Object[0]);

        if (!new File(dataDir).exists()) throw new FileNotFoundException("file not found: " + dataDir);
        this.dataDir = dataDir;
        this.frameCount = frameCount;
    }

    public interface PlayStateListener {
    }

    public void setOnPlayStateChangedListener(PlayStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Blocks on get(), so it must run off the main thread. Callers use the timer callback or a new
     * thread.
     */
    public final void updateImage(long frame) throws InterruptedException, ExecutionException {
        String path = dataDir + "/" + frame + ".bin";
        Log.d("wyt", "updateImage: " + path);
        int size = getWidth();

        Drawable drawable = (Drawable) ((ImageRequests) c_2.a(this))
                .a(path)
                .a(size, size)
                .h()
                .get();
        // lockCanvas() returns null while the surface is not ready, and the frame is then skipped.
        Canvas canvas = holder.lockCanvas();

        if (canvas != null && drawable != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            canvas.drawBitmap(bitmap, 0, 0, null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Casts the context to MediaLocalPreviewActivity, so this view works only inside that
     * activity. The UI reset is posted to the main thread; the timer is cancelled and frame 0 is
     * redrawn in the background.
     */
    public void stop() {
        if (stateListener != null) {
            // Reset the play button on the main thread
            e_2.b(0)
                    .a(g.a.m.b.a_2.a())
                    .b(i -> {
                        MediaLocalPreviewActivity activity = (MediaLocalPreviewActivity) getContext();
                        activity.isPlaying = false;
                        activity.mPlayAndPause.setImageResource(R.drawable.image_play);
                    });
        }
        if (playTimer != null) {
            playTimer.a();
        }
        loadFrameAsync(0);
    }

    public void play(int fps) {
        if (stateListener != null) ((PreviewPlaybackListener) stateListener).onPlayStart();
        // The period is 1000 / fps ms in integer math: 25 fps gives 40 ms. fps 0 throws
        // ArithmeticException.
        playTimer = e_2.a(1000 / fps, TimeUnit.MILLISECONDS)
                .a(g.a.s.b_2.b())
                .b(frame -> {
                    // Frames 0 to frameCount - 1 are shown. Reaching frameCount stops playback.
                    if (frame < frameCount) {
                        if (stateListener != null) {
                            // UI Callback
                            e_2.b(0)
                                    .a(g.a.m.b.a_2.a())
                                    .b(i -> ((PreviewPlaybackListener)stateListener).onFrameUpdate(frame));
                        }
                        try {
                            updateImage(frame);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        stop();
                    }
                });
    }

    public void loadFrameAsync(int index) {
        new Thread(() -> {
            try {
                updateImage(index);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width spec for both dimensions so the view is square, matching the size × size
        // frame request.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
