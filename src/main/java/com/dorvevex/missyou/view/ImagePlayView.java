/*
 * Plays frame files 1.bin, 2.bin and so on from dataDir by decoding each with Glide at the view
 * width and drawing it into the surface. setData stores the directory and frame count. play starts
 * an RxJava interval whose ticks load frames on the io scheduler; past the last frame it calls
 * stop. stop posts the play button reset to the main thread, disposes the timer and redraws frame
 * 1 on a new thread. The listener is kept as PlayStateListener but cast to PreviewPlaybackListener
 * when called.
 */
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

import app.view.ImagePlaySurfaceCallback;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ImagePlayView extends SurfaceView {

    public SurfaceHolder holder;
    public String dataDir;
    public int frameCount;
    public Disposable playTimer;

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
        Timber.d("set data");

        // Only the directory is checked; a missing frame file later shows up as an
        // ExecutionException from updateImage, which callers print.
        if (!new File(dataDir).exists()) throw new FileNotFoundException("file not found: " + dataDir);
        this.dataDir = dataDir;
        this.frameCount = frameCount;
    }

    public interface PlayStateListener {
    }

    public void setOnPlayStateChangedListener(PlayStateListener listener) {
        this.stateListener = listener;
    }

    public final void updateImage(long frame) throws InterruptedException, ExecutionException {
        // Frame numbers map straight to file names, starting at 1 in both play and stop.
        String path = dataDir + "/" + frame + ".bin";
        Log.d("wyt", "updateImage: " + path);
        int size = getWidth();

        // get() blocks until the decode ends, so callers run this off the main thread, as play and
        // loadFrameAsync do.
        Drawable drawable = Glide.with(this)
                .load(path)
                .override(size, size)
                .submit()
                .get();
        // lockCanvas returns null while the surface is not ready; the frame is then skipped.
        Canvas canvas = holder.lockCanvas();

        if (canvas != null && drawable != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            canvas.drawBitmap(bitmap, 0, 0, null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Casts the context to MediaLocalPreviewActivity, so this view works only inside that
     * activity. The UI reset is posted to the main thread; the timer is cancelled and frame 1 is
     * redrawn in the background.
     */
    public void stop() {
        if (stateListener != null) {
            // Reset the play button on the main thread
            Observable.just(0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(i -> {
                        MediaLocalPreviewActivity activity = (MediaLocalPreviewActivity) getContext();
                        activity.playing = false;
                        activity.mPlayAndPause.setImageResource(R.drawable.image_play);
                    });
        }
        if (playTimer != null) {
            playTimer.dispose();
        }
        // Goes back to the first frame; a thread is used because updateImage blocks.
        loadFrameAsync(1);
    }

    public void play(int fps) {
        if (stateListener != null) ((PreviewPlaybackListener) stateListener).onPlayStart();
        // The period is 1000 / fps whole milliseconds: 25 fps gives 40 ms and 30 gives 33, while
        // fps 0 throws on the division. The first tick comes after one period.
        playTimer = Observable.interval(1000 / fps, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(frame -> {
                    // Files 1 to frameCount are shown (tick 0 shows 1.bin). Reaching frameCount stops playback.
                    if (frame < frameCount) {
                        if (stateListener != null) {
                            // UI Callback
                            Observable.just(0)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(i -> ((PreviewPlaybackListener)stateListener).onFrameUpdate(frame));
                        }
                        try {
                            updateImage(frame + 1);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // stop disposes this timer from inside its own tick, so no later ticks
                        // arrive.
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
        // The width spec is used for both dimensions, so the surface is square and matches the
        // width-by-width decode.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
