/*
 * Shows a VideoPlayer's output on a TextureView and lets the user pan with any number of fingers
 * and pinch to zoom. Both gestures fold into one shared transformMatrix, which is pushed to the
 * view after each change. setVideoPath reads the video size and pre-scales that matrix to the
 * video's shape once layout has supplied viewWidth and viewHeight. exportClip maps the view bounds
 * through the same matrix, so each exported frame places the video where it appears on screen; it
 * then draws a numbered overlay on top and writes the results as .bin files. Playback through
 * restartPlayback waits until onSurfaceTextureAvailable has given the player a Surface.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;

import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.libjpeg.Libjpeg;
import com.dorvevex.missyou.lwplayer.FFmpegCmd;
import com.dorvevex.missyou.lwplayer.FFmpegUtil;
import com.dorvevex.missyou.lwplayer.OnLWProgressListener;
import com.dorvevex.missyou.lwplayer.VideoInfo;
import com.dorvevex.missyou.lwplayer.VideoPlayer;

import app.device.TaggedValue;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

public class VideoGestureView extends TextureView implements TextureView.SurfaceTextureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener{
    public VideoPlayer player;
    public CompositeDisposable subscriptions;
    public int viewWidth;
    public int viewHeight;
    /**
     * Video size from VideoInfo, kept as floats so the aspect divisions in setVideoPath are not
     * integer divisions.
     */
    public float videoWidth;
    public float videoHeight;
    /**
     * Set once the player has a Surface; the background work in restartPlayback polls it before
     * playing.
     */
    public boolean surfaceReady = false;
    public final ScaleGestureDetector scaleDetector;
    public final Matrix transformMatrix = new Matrix();
    /**
     * False until the first global layout after setVideoPath; before layout viewWidth and
     * viewHeight may still be 0, so the aspect scaling is deferred.
     */
    public boolean layoutDone = false;
    public String videoPath;
    public VideoInfo videoInfo;
    /**
     * Pointer count of the current gesture; a change re-bases lastFocusX/Y in onTouch, and
     * resetting it to 0 forces a re-base on the next gesture.
     */
    public int touchCount;
    public float lastFocusX;
    public float lastFocusY;
    /**
     * Written by the conversion end callback and read by the export loop on an io thread, hence
     * volatile.
     */
    public volatile boolean convertDone = false;
    public boolean convertStarted;

    public VideoGestureView(Context context) {
        this(context, null);
    }

    public VideoGestureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSurfaceTextureListener(this);
        subscriptions = new CompositeDisposable();
        player = new VideoPlayer();
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    /**
     * Maps the full view rectangle through transformMatrix, giving where the video content
     * currently sits in view coordinates; with the identity matrix this is
     * (0,0)-(viewWidth,viewHeight).
     */
    private RectF getTextureContentRectF(){
        RectF contentRectF = new RectF(0,0, viewWidth, viewHeight);
        transformMatrix.mapRect(contentRectF);
        return contentRectF;
    }

    public void exportClip(int startSecond, int endSecond, int framePerSec, int overlayCount, String outPath) {
        RectF rectF = getTextureContentRectF();
        // Edges are truncated to ints, so a content rect spanning 10.7 to 590.2 becomes 10 to 590.
        final Rect frameRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        // The trailing slash lets frame names be appended directly, as in clipimage/1.jpg.
        String outVideoImagePath = String.format("%s/%s/",App.instance.getMediaFolder(),"clipimage");
        File fileVideoImage = new File(outVideoImagePath);
        if(!fileVideoImage.exists()) {
            // mkdir creates only this last folder, so the media folder must already exist.
            fileVideoImage.mkdir();
        }
        int duration = endSecond-startSecond;
        // Cleared before the conversion starts so the loop cannot see a previous export's end.
        convertDone = false;
        FFmpegCmd.execute(FFmpegUtil.videoToImage(videoPath, startSecond, duration, framePerSec, outVideoImagePath), new FFmpegCmd.OnHandleListener() {
            @Override
            public void onBegin() {
                convertStarted = true;
            }

            @Override
            public void onEnd(int result) {
                convertDone = true;
            }
        });
        // The loop does not wait for onEnd: it polls for each frame file and uses convertDone only
        // to tell a late frame from one that will never come.
        subscriptions.add(Observable.fromCallable(() -> {
            final Matrix matrix = new Matrix();
            matrix.setValues(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
            // Frames are numbered from 1, so this walks 1..duration*framePerSec. For example, 2 s
            // at 15 fps gives endIndex 31 and frames 1..30.
            int endIndex =duration*framePerSec+1;
            // Frame index, also used as the output file name.
            int i = 1;
            while (i<endIndex)
            {
                // Read before the file is looked for, so a frame written just before the end is
                // not taken for a missing one.
                boolean ended = convertDone;
                File fileVideo = new File(outVideoImagePath+i+".jpg");
                if(!fileVideo.exists()) {
                    // wait for the frame; once conversion has ended, reuse the previous frame, or
                    // stop when there is no first frame to reuse
                    if(!ended||i<=1) {
                        if (ended) break;
                        Thread.sleep(1);
                        continue;
                    } else {
                        // The copy is of the finished output for frame i-1, so a gap repeats the
                        // last composed image, overlay included.
                        AppUtils.copyFile(outPath+"/"+(i-1)+".bin",outPath+"/"+i+".bin");
                        i++;
                        continue;
                    }
                }
                Bitmap videoBitmap = BitmapFactory.decodeFile(outVideoImagePath+i+".jpg");
                if (videoBitmap == null) {
                    // Still being written: decoded again after the pause. Once conversion has
                    // ended it never will be, and is handled above as a missing frame.
                    if (ended) fileVideo.delete();
                    Thread.sleep(1);
                    continue;
                }
                // Overlay index cycles 1..overlayCount, never 0. With overlayCount 4, frame 4 uses
                // 4 and frame 5 uses 1. An overlayCount of 0 throws ArithmeticException here.
                int currentImage = i%overlayCount;
                if(currentImage==0)
                    currentImage=overlayCount;
                // Overlays are read from the tempimage folder as <n>.bin; BitmapFactory identifies
                // the format from the content, not the file name.
                Bitmap bitmap = BitmapFactory.decodeFile(String.format("%s/%s/%s.bin",App.instance.getMediaFolder(),"tempimage",currentImage));
                // Output has the view's size: the video is stretched into frameRect and clipped at
                // the canvas edges, then the overlay is drawn last over the whole canvas so it
                // sits on top.
                Bitmap endBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(endBitmap);
                Paint tempPaint = new Paint();
                tempPaint.setAntiAlias(true);
                tempPaint.setColor(Color.BLACK);
                canvas.drawARGB(0,0,0,0);
                canvas.drawBitmap(videoBitmap,null,frameRect,tempPaint);
                Paint paint = new Paint();
                paint.setAlpha(255);
                canvas.drawBitmap(bitmap,null,new Rect(0,0,viewWidth,viewHeight),paint);
                String path = outPath + "/" + i + ".bin";
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                Libjpeg libjpeg = new Libjpeg();
                // i advances only after a frame is written here or copied above, so the outputs in
                // outPath stay consecutive from 1.
                libjpeg.nativeCompressBitmap2(endBitmap, 100, path);
                i++;
            }
            return 0;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            try {
                String clipFolder = String.format("%s/%s/",App.instance.getMediaFolder(),"clipimage");
                File dir = new File(clipFolder);
                AppUtils.deleteRecursively(dir);
            }catch (Exception e){
                Log.d("zqx123", "ResizableVideoView: "+e.getMessage());
            }
            TaggedValue event = new TaggedValue<>();
            event.key = "mergevideo";
            event.label = "VideoGestureView";
            event.value = 0;
            EventBus.getDefault().post(event);
        }));
    }

    public void closePlayer() {
        if (player != null) {
            player.close();
        }
    }

    public void seek(long pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    /**
     * Uses player without a null check, so it must not be called between release and the next
     * onSurfaceTextureAvailable.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        Log.d("zqx", "init: "+path);
        videoInfo = player.getInfo(videoPath);
        videoHeight = videoInfo.getHeight();
        videoWidth = videoInfo.getWidth();
        if(!layoutDone) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("zqx", "onGlobalLayout: ");
                    layoutDone = true;
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float scalex = 1, scaley = 1;
                    // Shrinks one axis by the video's aspect ratio about the view centre: a
                    // 1080x1920 video gives scalex 0.5625 and scaley 1. TextureView stretches
                    // content to the view, so the shown shape matches the video only when the view
                    // is square.
                    if (videoWidth < videoHeight) {
                        scalex = videoWidth / videoHeight;
                    } else {
                        scaley = videoHeight / videoWidth;
                    }
                    // viewWidth / 2 is integer division, so an odd width of 1081 puts the pivot at
                    // 540.
                    transformMatrix.postScale(scalex, scaley, viewWidth / 2, viewHeight / 2);
                    setTransform(transformMatrix);
                }
            });
        } else {
            // Brings the content back to fill the view first, undoing earlier pan, zoom and the
            // previous video's aspect scale so they do not compound.
            resetMatrix();
            float scalex = 1, scaley = 1;
            if (videoWidth < videoHeight) {
                scalex = videoWidth / videoHeight;
            } else {
                scaley = videoHeight / videoWidth;
            }
            transformMatrix.postScale(scalex, scaley, viewWidth / 2, viewHeight / 2);
            setTransform(transformMatrix);
        }
    }

    public boolean isPlaying() {
        // A non-negative play status marks an active session; restartPlayback relies on the same
        // split.
        return player != null && player.getPlayStatus() >= 0;
    }

    public boolean isStopped() {
        return player != null && player.getStopStatus() == 1;
    }

    public void togglePlayPause() {
        if (player != null) {
            player.stopOrPlay();
        }
    }

    public void pausePlayback() {
        if (player != null && player.getPlayStatus() >= 0) {
            player.stopOrPlay();
        }
    }

    /**
     * videoPath must already be set by setVideoPath. The work runs on an io thread, and any
     * exception from the player is swallowed.
     */
    public void restartPlayback() {
        if (player != null && !videoPath.isEmpty()) {
            subscriptions.add(Observable.fromCallable(() -> {
                // Polls every 20 ms until onSurfaceTextureAvailable has run.
                while (!surfaceReady) {
                    Thread.sleep(20);
                }
                try {
                    if (player.getPlayStatus() < 0) {
                        player.playing(videoPath);
                    } else {
                        // An active session is closed, and the loop waits until its status turns
                        // negative, so the new playing call never overlaps the old one.
                        player.close();
                        while (player.getPlayStatus() >= 0) {
                            Thread.sleep(20);
                        }
                        player.playing(videoPath);
                    }
                } catch (Exception e) {
                    // ignore
                }
                return 0;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            }));
        }
    }

    /**
     * Afterwards the guarded calls here do nothing until onSurfaceTextureAvailable creates a new
     * player.
     */
    public void release() {
        if (player != null) {
            player.reset();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Recreates the player if release ran when an earlier surface was destroyed; each
        // SurfaceTexture gets its own new Surface.
        if (player == null) {
            player = new VideoPlayer();
        }
        player.setSurface(new Surface(surface));
        surfaceReady = true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Sizes are refreshed only when the bounds changed; they feed the matrix pivots and the
        // export bitmap size.
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Re-centres the content rect and scales it back to fill the view, composing onto the current
     * matrix rather than replacing it.
     */
    public void resetMatrix(){
        RectF rectF = getTextureContentRectF();
        Log.d("zqx", "resetMatrix: "+rectF);
        // Skips when the content already fills the view exactly.
        if(rectF.left==0&&rectF.top==0&&rectF.width()==viewWidth&&rectF.height()==viewHeight)
            return;
        // Example: in a 600x800 view, content at (100,200)-(400,500) is moved by (50,50) to centre
        // on (300,400), then scaled by 2 and about 2.67 to (0,0)-(600,800).
        float tranX = viewWidth / 2.f - rectF.width() / 2.f - rectF.left;
        float tranY = viewHeight / 2.f - rectF.height() / 2.f - rectF.top;
        transformMatrix.postTranslate(tranX, tranY);
        float scaleX = viewWidth / rectF.width();
        float scaleY = viewHeight / rectF.height();
        transformMatrix.postScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
    }

    public long getCurrentPosition() {
        if (player == null) {
            return 0;
        } else {
            return player.getCurrentPosition();
        }
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setOnPreparedListener(ResizableVideoView.OnPreparedListener onPreparedListener) {
    }

    /**
     * Requires a non-null player, unlike the guarded calls above.
     */
    public void setOnProgressListener(OnLWProgressListener onLWProgressListener) {
        player.setOnProgressListener(onLWProgressListener);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event, so post-multiplying each one
        // compounds into the total zoom, centred on the fingers' focus.
        float scale = detector.getScaleFactor();
        transformMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        applyTransform();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        float[] values = new float[9];
        transformMatrix.getValues(values);
        Timber.d("%s:%s",values[Matrix.MSCALE_X],values[Matrix.MSCALE_Y]);
    }

    /**
     * setTransform stores the matrix, then the superclass's non-public applyTransformMatrix is
     * called by reflection on this view. Lookup or call failures are only printed, and
     * setTransform's effect stays.
     */
    public final void applyTransform(){
        setTransform(transformMatrix);
        try {
            final Method method = getClass().getSuperclass().getDeclaredMethod("applyTransformMatrix");
            method.setAccessible(true);
            method.invoke(VideoGestureView.this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event first; the same move events also pan below, so a
        // pinch both zooms and drags.
        scaleDetector.onTouchEvent(event);

        int pointerCount = event.getPointerCount();
        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < pointerCount; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }

        // Centroid of all pointers: fingers at (100,200) and (300,400) give (200,300).
        final float focusX = sumX / pointerCount;
        final float focusY = sumY / pointerCount;

        // Re-bases the reference when a finger is added or lifted, so the jump in the centroid is
        // not taken as a pan.
        if (pointerCount != touchCount) {
            lastFocusX = focusX;
            lastFocusY = focusY;
            touchCount = pointerCount;
        }

        // getAction is not masked, so pointer down and pointer up fall to default; their pointer
        // count change is already handled above.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touchCount = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans by the centroid's movement since the last event: one finger moving from
                // (100,100) to (110,95) translates by (10,-5).
                final float tranX = focusX - lastFocusX;
                final float tranY = focusY - lastFocusY;
                transformMatrix.postTranslate(tranX,tranY);
                applyTransform();
                lastFocusX = focusX;
                lastFocusY = focusY;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchCount = 0;
                break;
            default:
                break;
        }
        float[] values = new float[9];
        transformMatrix.getValues(values);
        Timber.d("%s:%s",values[Matrix.MTRANS_X],values[Matrix.MTRANS_Y]);
        // Consumes every event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
