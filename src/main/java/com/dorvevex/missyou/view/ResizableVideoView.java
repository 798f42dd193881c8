/*
 * Plays a video on a TextureView, lets the user pan, pinch-zoom and mirror it through one shared
 * Matrix, and exports the framed area as per-device square images. initVideo reads the video size
 * and, on the next layout pass, scales transformMatrix so the picture covers either a target size
 * or the default circle; touch, scale and flip handlers then post their changes onto that same
 * matrix and push it to the view with applyMatrix. exportClips turns the device layout and the
 * current matrix into one destination rectangle per device, starts FFmpeg frame extraction into a
 * temporary folder, and launches three clipFrames workers on io threads over thirds of the frame
 * range. Extraction and the workers run side by side and coordinate only through the frame files,
 * framesReady and framesWritten. buildDeviceBitmaps prepares the shaded overlay templates that
 * clipFrames draws over circular frames, and playback waits for onSurfaceTextureAvailable to set
 * surfaceReady.
 */
package com.dorvevex.missyou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

import app.device.JpgBinTool;
import device.protocol.DeviceRect;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself in the constructor as its own surface listener, scale-gesture listener and
 * touch listener, so all three callbacks act on the same fields.
 */
public class ResizableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    //视频路径
    public String videoPath;
    //播放器实例
    public VideoPlayer player;
    //图片变换矩阵
    public final Matrix transformMatrix = new Matrix();
    //宽度
    public int viewWidth;
    //高度
    public int viewHeight;

    /**
     * Set from VideoInfo in initVideo; clipFrames uses them as the translation that brings a
     * mirrored frame back into range.
     */
    public float videoWidth;
    public float videoHeight;
    /**
     * Width divided by height, e.g. 1920 x 1080 gives about 1.78; used by the layout callback in
     * initVideo to keep the video's proportions while scaling.
     */
    public float videoAspectRatio;
    //缩放手势
    public final ScaleGestureDetector scaleDetector;
    /**
     * Focus point of the previous touch event, reset whenever the number of fingers changes so a
     * finger landing or lifting does not make the picture jump.
     */
    public float lastTouchX;
    public float lastTouchY;
    public int pointerCount;
    //Surface 是否可用
    public boolean surfaceReady = false;
    //水平翻转
    public boolean flippedHorizontally;
    //垂直翻转
    public boolean flippedVertically;
    public float offsetX;
    public float offsetY;
    /**
     * Radius of the default circle the video is scaled to cover when no target size has been set;
     * computed in onLayout.
     */
    public float circleRadius;
    /**
     * Zero until setVideoSize is called; while either target is zero, initVideo scales to the
     * circle instead.
     */
    public float targetWidth = 0;
    public VideoInfo videoInfo;
    public float targetHeight = 0;


    /**
     * Side in pixels of every per-device output bitmap and overlay template; also the numerator of
     * the view-to-output scale in exportClips and buildDeviceBitmaps.
     */
    public static float targetSize = 672.0F;

    /**
     * Set by setVideoSize; while it is 0, onLayout takes the radius from half the golden side
     * instead.
     */
    public float defaultRadius = 0;
    /**
     * Holds the subscriptions of the clipFrames workers and of startPlayback.
     */
    public CompositeDisposable taskRunner;
    /**
     * Device circles with id, x, y, size and type; exportClips measures their positions against
     * the view, and buildDeviceBitmaps lays them out at output scale.
     */
    public DeviceRect[] devices;
    /**
     * Set to true once FFmpeg reports that frame extraction has begun.
     */
    public boolean extracting;


    /**
     * Overlay template per device id, drawn over each circular frame; rebuilt by setDevices and
     * setDrawStyle and left empty when fewer than two devices are given.
     */
    public HashMap<String, Bitmap> deviceBitmaps = new HashMap<>();

    /**
     * When true, clipFrames writes the whole scaled frame square, with no circle mask and no
     * template.
     */
    public boolean squareFrames = false;


    /**
     * Turns extracted frames from..to (inclusive) into one .bin file per device per frame. Frames
     * are read as tmpFolder + index + ".jpg" and may not exist yet, since extraction runs at the
     * same time; the loop then waits 1 ms and checks again. The loop returns early once
     * App.exportCancelled is set.
     * Once extraction has ended, a frame that cannot be decoded is deleted and so padded like a
     * missing one, from the previous frame once some worker has written it (framesWritten); with
     * no first frame there is nothing to pad from and the worker ends.
     */
    public final void clipFrames(int from, final int to, String tmpFolder, HashMap<String, Rect> coordinate, String binFolder, JpgBinTool jpgBinTool, int quality) {
        Log.d("dbg quality","pictureHandle: "+quality);
        // The callable runs on an io thread and its result is discarded; an exception ends this
        // worker, leaving the rest of its range unwritten, and is only logged.
        taskRunner.add(Observable.fromCallable(() -> {
            int frameIndex = from;
            Matrix flipMatrix = new Matrix();
            //数组实际上是一个矩阵
            float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
            flipMatrix.setValues(values);
            //翻转
            if (flippedVertically) {
                values[Matrix.MSCALE_Y] = -1f;
                flipMatrix.setValues(values);
                flipMatrix.postTranslate(0, videoHeight);
            } //翻转
            // Same for the horizontal flag set by flipHorizontal, using videoWidth.
            if (flippedHorizontally) {
                values[Matrix.MSCALE_X] = -1f;
                flipMatrix.setValues(values);
                flipMatrix.postTranslate(videoWidth, 0);
            }
            //保存
            while (frameIndex <= to) {

                // Checked on every pass, including while waiting for a frame, so a cancelled
                // export stops without waiting for extraction to finish.
                if (App.exportCancelled) {
                    return 0;
                }
                // Read before the file is looked for, so a frame written just before the end is
                // not taken for a missing one.
                boolean ended = framesReady;
                //是否存在 特定格式图片
                if (new File(tmpFolder + frameIndex + ".jpg").exists()) {
                    // 压缩过的图片
                    Bitmap frameBitmap = BitmapFactory.decodeFile(tmpFolder + frameIndex + ".jpg");
                    if (frameBitmap == null) {
                        Log.d("dbg", "clipFrames: bitmap is null");
                        // Still being written: decoded again after the pause. Once extraction
                        // has ended it never will be, and is padded below as a missing frame.
                        if (ended) new File(tmpFolder + frameIndex + ".jpg").delete();
                        Thread.sleep(1);
                        continue;
                    }
                    //图片矩阵变换
                    Bitmap transformedBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), flipMatrix, true);
                    for (DeviceRect device : devices) {
                        // Filled in by exportClips: where the whole frame lands inside this
                        // device's output square, usually reaching well past its edges so only the
                        // part over the device stays visible.
                        Rect rect = coordinate.get(device.id);
                        Bitmap template = deviceBitmaps.get(device.id);
                        // Each device gets a new transparent square of targetSize, the only thing
                        // later encoded to its .bin file.
                        Bitmap clippedBitmap = Bitmap.createBitmap((int) targetSize, (int) targetSize
                                , Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(clippedBitmap);
                        Paint paint = new Paint();
                        // An opaque black disk is drawn first; with SRC_IN the frame then keeps
                        // colour only where the disk is, so everything outside the circle stays
                        // transparent.
                        if (!squareFrames) {
                            paint.setAntiAlias(true);
                            paint.setColor(Color.BLACK);
                            canvas.drawARGB(0, 0, 0, 0);
                            canvas.drawCircle(targetSize / 2f, targetSize / 2f, targetSize / 2f, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            // A null source rectangle scales the whole frame into rect, which may
                            // extend outside the bitmap.
                            canvas.drawBitmap(transformedBitmap, null, rect, paint);
                            // The template is stretched from -1 to targetSize + 2, so it slightly
                            // overlaps every edge of the circle it shades.
                            if (template != null) {
                                Paint templatePaint = new Paint();
                                templatePaint.setAlpha(255);
                                canvas.drawBitmap(template, null, new Rect(-1, -1, (int) targetSize + 2, (int) targetSize + 2), templatePaint);
                            }
                        } else {
                            Paint framePaint = new Paint();
                            //不透明度
                            framePaint.setAlpha(255);
                            canvas.drawBitmap(transformedBitmap, null, rect, framePaint);
                        }
                        // The per-device folders under binFolder are created by exportClips before
                        // any worker starts.
                        String binPath = binFolder + device.id + "/" + frameIndex + ".bin";
                        File binFile = new File(binPath);
                        //CREATE
                        if (!binFile.exists()) {
                            binFile.createNewFile();
                        }
                        Log.d("dbg123", "pictureHandle: " + quality);
                        if (jpgBinTool == null) {
                            // With no JpgBinTool, the native encoder writes the bitmap at quality
                            // to binPath.
                            new Libjpeg().nativeCompressBitmap2(clippedBitmap,//目标
                                    quality,       //压缩级别
                                    binPath//输出路径
                            );
                        } else {
                            // Encoding goes through the JpgBinTool whose map exportClips built for
                            // targetSize squares.
                            jpgBinTool.saveJpeg(clippedBitmap, binPath, quality);
                        }
                    }
                    // Recorded only after every device's file for this frame exists, so a worker
                    // padding the next frame always copies complete files.
                    framesWritten.add(frameIndex);
                    frameIndex++;
                } else if (ended && !new File(tmpFolder + "1.jpg").exists()) {
                    return 0;
                } else if (ended && framesWritten.contains(frameIndex - 1)) {
                    //压缩保存完成----》（第一帧格式）
                    //转移 为每一个设备
                    for (DeviceRect device : devices) {
                        // Pads a missing frame from the previous one for each device. Example: if
                        // extraction ended after 30 frames and this worker's range is 167..250, it
                        // sleeps until the middle worker has padded up to 166, then copies 166.bin
                        // to 167.bin, 167.bin to 168.bin, and so on.
                        AppUtils.copyFile(binFolder + device.id + "/" + (frameIndex - 1) + ".bin", binFolder + device.id + "/" + frameIndex + ".bin");
                    }
                    framesWritten.add(frameIndex);
                    frameIndex++;
                }
                // Pause between passes, also while waiting for a frame that another worker or
                // FFmpeg has not produced yet.
                Thread.sleep(1);
            }
            return 0;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {

                }
                , throwable -> {
                    // Failures are only logged; the caller learns nothing from this callback.
                    Log.d("dbg", "clipFrames: " + throwable.getMessage());
                }));


    }

    /**
     * Set by the extraction's onEnd and read by the workers on io threads, hence volatile;
     * exportClips clears it before extraction starts.
     */
    public volatile boolean framesReady = false;
    /** Frames whose .bin files are written for every device, by any of the three workers. */
    public final Set<Integer> framesWritten = ConcurrentHashMap.newKeySet();

    /**
     * Starts an export and returns at once; initVideo must have set videoPath and layout must be
     * done, since the view size and transformMatrix fix the coordinates. Frames are numbered from
     * 1 to (endSecond - startSecond) * fps, and progress shows through framesWritten, framesReady
     * and App.audioExtracted.
     */
    public void exportClips(int startSecond, int endSecond, int fps, JpgBinTool jpgBinTool, boolean highQuality) {
        // With no devices there is nothing to crop into, so no files are created.
        if (devices == null || devices.length == 0) {
            return;
        }
        // The map must exist before the workers start, since they call saveJpeg with it.
        if (jpgBinTool != null) {
            jpgBinTool.buildMap((int) targetSize, (int) targetSize);
        }
        //默认左上坐标 最大 圆尺寸
        int minX = devices[0].x;
        int minY = devices[0].y;
        int maxX = devices[0].x + devices[0].size;
        int maxY = devices[0].y + devices[0].size;
        //1 获取 尺寸 2倍 截图尺寸
        // Every device's output is targetSize square, so this maps view pixels to output pixels
        // using the first device's size; e.g. size 336 gives 672 / 336 = 2.0. Devices of a
        // different size are scaled by the same factor.
        float scale = targetSize / devices[0].size;
        for (DeviceRect item : devices) {
            //我们采集到所有元素的坐标位置
            minX = Math.min(minX, item.x);
            minY = Math.min(minY, item.y);
            maxX = Math.max(maxX, item.x + item.size);
            maxY = Math.max(maxY, item.y + item.size);
        }
        // Top-left corner of the device group when it is centred in the view; e.g. a 1080-wide
        // view and a group spanning 600 gives left 240.
        int left = (getWidth() - (maxX - minX)) / 2;
        int top = (getHeight() - (maxY - minY)) / 2;
        //源 video 素材 工作空间
        RectF videoRectF = getTextureContentRectF();
        float sourceLeft = videoRectF.left;
        float sourceTop = videoRectF.top;
        float sourceWidth = videoRectF.width() * scale;
        float sourceHeight = videoRectF.height() * scale;
        HashMap<String, Rect> coordinate = new HashMap<>();
        //建立coords
        for (DeviceRect item : devices) {
            // Offset of the scaled frame's top-left corner from this device's circle, in output
            // pixels: the circle sits at view position left + item.x - minX. With sourceLeft
            // -100, item.x 50, minX 0, left 20 and scale 2 this gives (-100 - 50 - 20) * 2 = -340,
            // so the frame starts 340 px left of the output edge.
            int sourceLeftX = (int) ((sourceLeft - (item.x - minX) - left) * scale);
            int sourceLeftY = (int) ((sourceTop - (item.y - minY) - top) * scale);
            // The frame's full extent in output pixels, placed relative to this device's circle.
            Rect coord = new Rect(
                    sourceLeftX,
                    sourceLeftY,
                    (int) (sourceLeftX + sourceWidth),
                    (int) (sourceLeftY + sourceHeight));
            coordinate.put(item.id, coord);
        }

        String tmpFolder = null;
        // Old frames must go because the workers take any existing index.jpg as ready.
        try {
            tmpFolder = String.format("%s/%s/", App.instance.getMediaFolder(), "clipvideo");
            // 清理缓存
            AppUtils.deleteRecursively(new File(tmpFolder));
        } catch (Exception e) {
            Log.d("dbg123", "ResizableVideoView: " + e.getMessage());
        }
        // Computed again outside the try so tmpFolder is set even when the first attempt threw.
        tmpFolder = String.format("%s/%s/", App.instance.getMediaFolder(), "clipvideo");

        File subFolder = new File(tmpFolder);
        if (!subFolder.exists()) subFolder.mkdirs();
        String binFolder = String.format("%s/%s/", App.instance.getMediaFolder(), "clipimage");
        //创建 bin yuanfile
        File rootFolder = new File(binFolder);
        if (!rootFolder.exists()) rootFolder.mkdirs();
        // One folder per device id, matching the paths clipFrames builds.
        for (DeviceRect device : devices) {
            //创建子文件夹 bin yuan file 文件
            File deviceFolder = new File(binFolder + device.id + "/");
            if (!deviceFolder.exists()) deviceFolder.mkdirs();
        }
        File audioFolder = App.instance.getAudioFolder();
        if (!audioFolder.exists()) audioFolder.mkdirs();
        // Emptied so only this export's audio.wav is present.
        AppUtils.deleteFilesIn(audioFolder);
        String audioPath = String.format("%s/%s", audioFolder, "audio.wav");
        //ffmpeg = fileframe
        framesReady = false;
        framesWritten.clear();
        App.audioExtracted = false;
        // Extracts the chosen seconds at fps frames per second into tmpFolder, the files the
        // workers wait for; clipFrames is started right after this call.
        FFmpegCmd.execute(FFmpegUtil.videoToImage(videoPath, startSecond, endSecond - startSecond, fps, tmpFolder), new FFmpegCmd.OnHandleListener() {
            @Override
            public void onBegin() {
                extracting = true;
            }

            @Override
            public void onEnd(int result) {
                // Set whatever the result, so after a failed extraction the workers pad from what
                // exists or stop.
                framesReady = true;

                // A cancelled export skips the audio step.
                if (App.exportCancelled) {
                    return;
                }
                // Audio for the same time range at 44100 Hz; App.audioExtracted becomes true in
                // its onEnd whatever the result.
                FFmpegCmd.execute(FFmpegUtil.extractAudio(videoPath, startSecond, endSecond - startSecond, 44100, audioPath), new FFmpegCmd.OnHandleListener() {
                    @Override
                    public void onBegin() {

                    }

                    @Override
                    public void onEnd(int result) {
                        App.audioExtracted = true;
                    }
                });
            }
        });

        // E.g. 10 seconds at 25 fps gives 250 frames.
        int frameCount = (endSecond - startSecond) * fps;
        // Quality 68 is used for highQuality, 50 otherwise.
        int quality = highQuality ? 68 : 50;
        //承担  progress
        int rangeStart = 1;
        // The split gives three contiguous ranges; for 250 frames they are 1..83, 84..166 and
        // 167..250. With fewer than three frames a range can be empty, e.g. 2 frames gives 1..0,
        // 1..1 and 2..2, and an empty range writes nothing.
        int rangeEnd = frameCount / 3;
        clipFrames(rangeStart, rangeEnd, tmpFolder, coordinate, binFolder, jpgBinTool, quality);
        rangeStart = rangeEnd + 1;
        rangeEnd = frameCount * 2 / 3;
        clipFrames(rangeStart, rangeEnd, tmpFolder, coordinate, binFolder, jpgBinTool, quality);
        rangeStart = rangeEnd + 1;
        rangeEnd = frameCount;
        clipFrames(rangeStart, rangeEnd, tmpFolder, coordinate, binFolder, jpgBinTool, quality);


    }

    public ResizableVideoView(Context context) {
        this(context, null);
    }

    public ResizableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The player is created here; onSurfaceTextureAvailable only makes a new one after release has
     * cleared it.
     */
    public ResizableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 设置 Surface
        setSurfaceTextureListener(this);

        taskRunner = new CompositeDisposable();

        //播放器实例化
        player = new VideoPlayer();
        //图片 步长测量
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);

    }

    /**
     * Runs its body only when the bounds changed; setVideoSize must come before this layout for
     * defaultRadius to be used, and initVideo's layout callback reads circleRadius and the view
     * size stored here.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // 初始化默认圆尺寸参数
            // 初始化默认圆尺寸参数
            circleRadius = defaultRadius > 0 ? defaultRadius : (float) (App.instance.getGoldenSide() / 2.0);
            // These offsets centre the square that holds the circle of
            // diameter circleRadius * 2.
            offsetX = (viewWidth - circleRadius * 2) / 2;
            offsetY = (viewHeight - circleRadius * 2) / 2;
            Log.d("dbg123", "onLayout: " + circleRadius * 2);
        }
    }

    /**
     * 获取裁剪前的资源
     */
    private RectF getTextureContentRectF() {
        //这个对象可以对四个顶点一起进行平移、放缩、旋转、错切等操作
        RectF videoRect = new RectF(0, 0, viewWidth, viewHeight);
        //mapRect返回结果是一个布尔值，表示这个变换是否产生了旋转或者错切，如果没有的话一般做法之一就是再去调用一下rectF.set(src)。
        transformMatrix.mapRect(videoRect);
        return videoRect;
    }


    /**
     * 缩放结束以后
     *
     * @param detector
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        // 只需调用Matrix的getValues，获取返回值。再根据Matrix的源码，里面有9个value。那么9个会分别对应什么呢？
        float[] matrixValues = new float[9];
        transformMatrix.getValues(matrixValues);
        Timber.d("%s:%s", matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSCALE_Y]);


    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int pointerCount = event.getPointerCount();
        //取得中心 移动以后的位置
        float totalX = 0;
        float totalY = 0;
        //平均化坐标
        for (int i = 0; i < pointerCount; i++) {
            totalX += event.getX(i);
            totalY += event.getY(i);
        }
        //块体中心
        float focusX = totalX / pointerCount;
        float focusY = totalY / pointerCount;
        //视觉当前点以后 重新拖动布局
        if (pointerCount != this.pointerCount) {//lastX lastY = previous
            lastTouchX = focusX;
            lastTouchY = focusY;
            this.pointerCount = pointerCount;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // 计算位移差
                //拖动 变量值--》 平移变换
                float dx = focusX - lastTouchX;
                float dy = focusY - lastTouchY;

                // 应用平移变换
                transformMatrix.postTranslate(dx, dy);
                applyMatrix();
                //恢复
                lastTouchX = focusX;
                lastTouchY = focusY;
                break;
            // UP falls through to CANCEL; clearing the count makes the next event reset the last
            // point.
            case MotionEvent.ACTION_UP:
                //中建停止拖动
            case MotionEvent.ACTION_CANCEL:
                this.pointerCount = 0;
                break;
        }
        // 只需调用Matrix的getValues，获取返回值。再根据Matrix的源码，里面有9个value。那么9个会分别对应什么呢？MTRANS_

        float[] matrixValues = new float[9];
        transformMatrix.getValues(matrixValues);
        Timber.d("%s:%s", matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
        return true;
    }

    /**
     * 关闭播放器
     */
    public void releasePlayer() {
        if (player != null) {
            player.close();
        }
    }

    /**
     * defaultRadius is half the shorter side, computed in int; e.g. 1081x721 gives 360.
     */
    public void setVideoSize(int width, int height) {
        if (width > height) {
            defaultRadius = height / 2;
        } else {
            defaultRadius = width / 2;
        }
        // Non-zero targets make initVideo's layout callback scale to these dimensions instead of
        // to the circle.
        this.targetWidth = width;
        this.targetHeight = height;

    }


    /**
     * Draws all device circles on one canvas at output scale, shades their edges and cuts out one
     * targetSize circle per device. Type 0 devices get the outer-shade mask and the rest get the
     * inner-shade mask. Null or fewer than two devices give an empty map, so clipFrames then draws
     * no template.
     */
    public final HashMap<String, Bitmap> buildDeviceBitmaps(DeviceRect[] deviceRects) {
        HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
        if (deviceRects == null || deviceRects.length < 2) {
            return bitmapHashMap;
        }
        //不支持 block size 不同
        //默认左上坐标 最大 圆尺寸
        int minX = deviceRects[0].x;
        int minY = deviceRects[0].y;
        int maxX = deviceRects[0].x + deviceRects[0].size;
        int maxY = deviceRects[0].y + deviceRects[0].size;
        for (DeviceRect item : deviceRects) {
            //我们采集到所有元素的坐标位置
            minX = Math.min(minX, item.x);
            minY = Math.min(minY, item.y);
            maxX = Math.max(maxX, item.x + item.size);
            maxY = Math.max(maxY, item.y + item.size);
        }
        int imgWidth = maxX - minX;
        int imgHeight = maxY - minY;
        // Same factor as in exportClips; e.g. first size 336 gives 2.0, so a device at x 400 with
        // minX 100 is drawn at 600.
        double drawScale = targetSize / deviceRects[0].size;
        DeviceRect[] drawDevices = new DeviceRect[deviceRects.length];
        int index = 0;
        for (DeviceRect device : deviceRects) {
            int deviceX = (int) ((device.x - minX) * drawScale);
            int deviceY = (int) ((device.y - minY) * drawScale);
            int deviceSize = (int) (device.size * drawScale);
            drawDevices[index] = new DeviceRect(device.id, deviceX, deviceY, deviceSize, device.type);
            index++;
        }
        // Covers the whole group at output scale: opaque black everywhere except the holes punched
        // below.
        Bitmap alphaMask = Bitmap.createBitmap((int) (imgWidth * drawScale), (int) (imgHeight * drawScale), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(alphaMask);
        maskCanvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        // SRC writes the transparent colour over the black instead of blending, which is what
        // punches the holes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        for (DeviceRect device : drawDevices) {
            int r = device.size / 2;
            // A type 0 hole is shrunk by feather; e.g. size 672 and feather 30 give radius 306,
            // leaving a 30-pixel black ring at the circle's edge.
            if (device.type == 0) {
                //反一下
                maskCanvas.drawCircle(device.x + r, device.y + r, r - feather, paint);
            } else {
                maskCanvas.drawCircle(device.x + r, device.y + r, r, paint);
            }
        }
        Bitmap outerShade;
        // Built-in shading: feather one-pixel rings from the edge inward, alpha falling
        // quadratically from maxAlpha to about minAlpha. With feather 30 (200 and 10), ring 0 has
        // alpha 200 and ring 15 has 190 * 225 / 900 + 10 = 57 in integer arithmetic.
        if (showBorder) {
            int pixel = (int) targetSize;
            outerShade = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(outerShade);
            shadowCanvas.drawColor(Color.TRANSPARENT);
            Paint shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setAntiAlias(false);
            shadowPaint.setStrokeWidth(1.0f);
            int r = pixel / 2;
            int maxAlpha;
            int minAlpha;
            // The alpha range depends on feather: 20 gives 210 to 10, 30 or 40 give 200 to 10, any
            // other value 220 to 30.
            if (feather == 20) {
                maxAlpha = 210;
                minAlpha = 10;
            } else if (feather == 30 || feather == 40) {
                maxAlpha = 200;
                minAlpha = 10;
            } else {
                maxAlpha = 220;
                minAlpha = 30;
            }
            //由外向内按平方递减
            for (int i = 0; i < feather; i++) {
                int d = i - feather;
                int alpha = (maxAlpha - minAlpha) * d * d / (feather * feather) + minAlpha;
                shadowPaint.setColor(Color.argb(alpha, 10, 10, 10));
                shadowCanvas.drawCircle(r, r, r - i, shadowPaint);
            }
        } else {
            outerShade = createShadow((int) (targetSize), true);
        }
        // Starts as a copy of the black mask, then each type 0 device gets the targetSize shade
        // square at its top-left, which lines up with the circle when the device's scaled size
        // equals targetSize.
        Bitmap outerShadeMask = Bitmap.createBitmap((int) (imgWidth * drawScale), (int) (imgHeight * drawScale), Bitmap.Config.ARGB_8888);
        Canvas outerShadeCanvas = new Canvas(outerShadeMask);
        outerShadeCanvas.drawColor(Color.TRANSPARENT);
        outerShadeCanvas.drawBitmap(alphaMask, 0, 0, null);
        //局部迭代 no_need
        for (DeviceRect device : drawDevices) {
            if (device.type == 0) {
                //反一下
                outerShadeCanvas.drawBitmap(outerShade, device.x, device.y, null);
            }
        }


        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.BLACK);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        for (DeviceRect device : drawDevices) {
            if (device.type == 0) {
                int r = device.size / 2;
                int step = 2;
                // Refills each type 0 centre with opaque black out to 2 pixels past the shrunken
                // hole, covering the innermost shade rings.
                outerShadeCanvas.drawCircle(device.x + r, device.y + r, (r - feather) + step, clearPaint);
            }
        }
        new Libjpeg().transparentBitmap(outerShadeMask);

        // Second shade, with alpha rising linearly inward from minAlpha; with feather 30 the step
        // is 190 / 30, so ring 15 gets 15 * 6.33 + 10 = 105.
        Bitmap innerShade;
        if (showBorder) {
            int pixel = (int) targetSize;
            innerShade = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(innerShade);
            shadowCanvas.drawColor(Color.TRANSPARENT);
            Paint shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setAntiAlias(false);
            shadowPaint.setStrokeWidth(1.0f);
            int maxAlpha;
            int minAlpha;
            if (feather == 20) {
                maxAlpha = 210;
                minAlpha = 10;
            } else if (feather == 30 || feather == 40) {
                maxAlpha = 200;
                minAlpha = 10;
            } else {
                maxAlpha = 220;
                minAlpha = 30;
            }
            //由外向内线性递增
            double alphaStep = (maxAlpha - minAlpha) / (double) feather;
            int r = pixel / 2;
            for (int i = 0; i < feather; i++) {
                shadowPaint.setColor(Color.argb((int) (i * alphaStep + minAlpha), 10, 10, 10));
                shadowCanvas.drawCircle(r, r, r - i, shadowPaint);
            }
        } else {
            innerShade = createShadow((int) (targetSize), false);
        }
        // Built like the outer mask, from the same black base with the shade drawn at type 0
        // positions.
        Bitmap innerShadeMask = Bitmap.createBitmap((int) (imgWidth * drawScale), (int) (imgHeight * drawScale), Bitmap.Config.ARGB_8888);
        Canvas innerShadeCanvas = new Canvas(innerShadeMask);
        innerShadeCanvas.drawColor(Color.TRANSPARENT);
        innerShadeCanvas.drawBitmap(alphaMask, 0, 0, null);
        //局部迭代 no_need
        for (DeviceRect device : drawDevices) {
            if (device.type == 0) {
                //反一下
                innerShadeCanvas.drawBitmap(innerShade, device.x, device.y, null);
            }
        }
        Paint innerClearPaint = new Paint();
        innerClearPaint.setColor(Color.BLACK);
        innerClearPaint.setStyle(Paint.Style.FILL);
        innerClearPaint.setAntiAlias(false);
        innerClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        for (DeviceRect device : drawDevices) {
            if (device.type == 0) {
                int r = device.size / 2;
                // This centre fill is moved 1 pixel down and reaches 4 pixels past the shrunken
                // hole, more than the outer mask's 2.
                innerShadeCanvas.drawCircle(device.x + r, device.y + r + 1, (r - feather) + 4, innerClearPaint);
                //画边遮罩
            }
        }
        // The rectangle shifts the whole mask by -x, -y at its own size, so the device's area
        // lands at the output origin unscaled before cropCircle cuts the circle.
        for (DeviceRect device : drawDevices) {
            Bitmap target;
            if (device.type == 0) {
                target = cropCircle(new Rect(-device.x, -device.y, -device.x + (int) (imgWidth * drawScale), -device.y + (int) (imgHeight * drawScale)), outerShadeMask);
                bitmapHashMap.put(device.id, target);
            } else {
                target = cropCircle(new Rect(-device.x, -device.y, -device.x + (int) (imgWidth * drawScale), -device.y + (int) (imgHeight * drawScale)), innerShadeMask);
                bitmapHashMap.put(device.id, target);
            }
        }
        return bitmapHashMap;
    }

    /**
     * Width in output pixels of the shade rings and how far type 0 holes are shrunk; changed
     * through setDrawStyle.
     */
    public int feather = 30;

    /**
     * 制作阴影
     *
     * @param pixel   尺寸
     * @param outside 是否外侧羽化
     * @return
     */
    public final Bitmap createShadow(int pixel, boolean outside) {
        Bitmap shadowBitmap = null;
        if (outside) {  //外侧 有蒙版
            shadowBitmap = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shadowBitmap);
            canvas.drawColor(Color.TRANSPARENT); // 背景为透明
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(false);
            paint.setStrokeWidth(1.0f);
            int r = pixel / 2;
            for (int i = 0; i < feather; i++) {
                int alpha = (int) (250d / (feather * feather) * (i - feather) * (i - feather) - 80);
                if (alpha < 0) {
                    alpha = 0;
                }
                paint.setColor(Color.argb(alpha, 10, 10, 10));
                canvas.drawCircle(r, r, r - i, paint);
            }
        } else {
            shadowBitmap = Bitmap.createBitmap(pixel, pixel, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shadowBitmap);
            canvas.drawColor(Color.TRANSPARENT); // 背景为透明
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(false);
            paint.setStrokeWidth(1.0f);
            int r = pixel / 2;
            for (int i = 0; i < feather; i++) {
                int alpha = (int) (220d - (220d / (feather * feather) * (i - feather) * (i - feather)));
                paint.setColor(Color.argb(alpha, 10, 10, 10));
                canvas.drawCircle(r, r, r - i, paint);
            }

        }

        return shadowBitmap;
    }

    /**
     * Returns a targetSize square that is transparent outside an inscribed circle; element is
     * scaled into clip, which may extend past the square, and SRC_IN keeps it only inside the
     * disk.
     */
    public final Bitmap cropCircle(Rect clip, Bitmap element) {
        Bitmap output = Bitmap.createBitmap((int) targetSize,
                (int) targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(targetSize / 2f, targetSize / 2f, targetSize / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(element, null, clip, paint);
        return output;

    }


    /**
     * 创建播放地址
     */
    public void initVideo(String path) {
        Log.d("dbg", "init: " + path);
        videoPath = path;
        videoInfo = player.getInfo(videoPath);
        videoHeight = videoInfo.getHeight();
        videoWidth = videoInfo.getWidth();

        videoAspectRatio = videoWidth / videoHeight;
        Log.d("dbg123", "init: " + String.format("%s-%s", videoWidth, videoHeight));
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 确保只调用一次
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float scaleX = 1f, scaleY = 1f;
                //发生 宽高变化

                Log.d("dbg 333", "onGlobalLayout: " + videoWidth + "-" + videoHeight);
                //源素材 和 target 源素 进行比较,不论 target 压缩 因子
                if (targetWidth != 0 && targetHeight != 0) {

                    // If the target is relatively wider than the video, the width is fitted and
                    // the height follows the aspect ratio; otherwise the height is fitted. E.g.
                    // target 720 x 720 with 1920 x 1080 video goes to the else branch, giving
                    // displayed content of 1280 x 720 that covers the target.
                    if (targetWidth / videoWidth > targetHeight / videoHeight) {
                        /**
                         * 采集区域 > target
                         */
                        //原图 和 surface similar状态
                        //原确定原图 宽 --》新的 高
                        scaleX = targetWidth / viewWidth;
                        scaleY = (targetWidth / videoAspectRatio) / viewHeight;

                    } else {
                        /**      *采集区域 < target    *
                         */
                        scaleY = targetHeight / viewHeight;
                        scaleX = (targetHeight * videoAspectRatio) / viewWidth;
                    }
                } else {
                    //video view(resize)
                    if (videoWidth < videoHeight) {
                        /**
                         * width diff(width override)
                         */
                        scaleX = (circleRadius * 2) / viewWidth;
                        scaleY = (circleRadius * 2 / videoAspectRatio) / viewHeight;

                    } else {   //原撑满 surface <
                        scaleY = (circleRadius * 2) / viewHeight;
                        scaleX = (circleRadius * 2 * videoAspectRatio) / viewWidth;
                    }
                }
                Log.d("dbg123", "onGlobalLayout: " + String.format("%f-%f", scaleX, scaleY));
                //视图最大范围拉到裁剪所需要
                //source surface
                transformMatrix.postScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
                setTransform(transformMatrix);
            }
        });
    }

    public interface OnPreparedListener {


    }

    /**
     * Chooses between the built-in ring shading and createShadow in buildDeviceBitmaps.
     */
    public boolean showBorder = false;

    /**
     * Templates are rebuilt at once only if devices are already set; otherwise setDevices uses the
     * new values later.
     */
    public void setDrawStyle(boolean showBorder, int feather) {
        this.showBorder = showBorder;
        this.feather = feather;
        if (devices != null && devices.length > 0) {
            deviceBitmaps = buildDeviceBitmaps(devices);
        }

    }

    public boolean isPlaying() {
        // Same test as startPlayback: a status of 0 or more counts as active.
        return player != null && player.getPlayStatus() >= 0;

    }

    public boolean isStopped() {
        return player != null && player.getStopStatus() == 1;
    }

    /**
     * 开关按钮
     */
    public void togglePlay() {
        if (player != null) {
            player.stopOrPlay();
        }
    }

    /**
     * After this the player is null until onSurfaceTextureAvailable creates a new one; the null
     * checks in the other player methods depend on that.
     */
    public void release() {
        if (player != null) {
            player.reset();
            player = null;
        }
    }

    /**
     * 开启播放
     */
    public void startPlayback() {
        if (player != null && !videoPath.isEmpty()) {
            taskRunner.add(Observable.fromCallable(() -> {
                // 等待 Surface 可用
                while (!surfaceReady) {
                    Thread.sleep(20);
                }
                try {
                    if (player.getPlayStatus() < 0) {
                        player.playing(videoPath);
                    } else {
                        player.close();
                        while (player.getPlayStatus() >= 0) {
                            Thread.sleep(20);
                        }
                        player.playing(videoPath);
                    }
                } catch (Exception ignored) {

                }
                return 0;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
            }));
        }

    }


    /**
     * Seek到制定位置
     */
    public void seekTo(long time) {
        if (player != null) {
            player.seekTo(time);
        }
    }

    public long getCurrentPosition() {
        if (player == null) {
            return 0l;
        }
        return player.getCurrentPosition();
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * 设置上下翻转
     */
    public void flipVertical() {
        // Toggles the flag clipFrames reads, negates the y scale and moves the picture by its
        // height so it mirrors in place; e.g. content spanning -250..750 becomes -1250..-250 after
        // negation and returns to -250..750 after the shift.
        flippedVertically = !flippedVertically;
        RectF videoRectF = getTextureContentRectF();
        //上下翻转
        float[] values = new float[9];
        transformMatrix.getValues(values);
        values[Matrix.MSCALE_Y] *= -1;
        transformMatrix.setValues(values);
        //上下翻转，翻转和平移结合
        transformMatrix.postTranslate(0, videoRectF.height() * (values[Matrix.MSCALE_Y] < 0 ? 1 : -1));
        applyMatrix();
    }

    /**
     * 设置左右翻转
     */
    public void flipHorizontal() {
        // Same as flipVertical on the x axis, using the content width measured before the flip.
        flippedHorizontally = !flippedHorizontally;
        RectF videoRectF = getTextureContentRectF();
        //左右翻转
        float[] values = new float[9];
        transformMatrix.getValues(values);
        values[Matrix.MSCALE_X] *= -1;
        transformMatrix.setValues(values);
        //左右翻转，翻转和平移结合
        transformMatrix.postTranslate(videoRectF.width() * (values[Matrix.MSCALE_X] < 0 ? 1 : -1), 0);
        applyMatrix();
    }

    /**
     * 图片移动和缩放
     */
    public final void applyMatrix() {
        setTransform(transformMatrix);
        try {
            Method method = this.getClass().getSuperclass().getDeclaredMethod("applyTransformMatrix");
            method.setAccessible(true);
            method.invoke(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        //图片中心位置  磨成图片真实百分比
        transformMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
        applyMatrix();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player == null) {
            player = new VideoPlayer();
        }
        player.setSurface(new Surface(surface));
        surfaceReady = true;


    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Also used by exportClips and setDrawStyle, so the templates and crop rectangles always
     * follow the last array set here.
     */
    public void setDevices(DeviceRect[] devices) {
        this.devices = devices;
        deviceBitmaps = buildDeviceBitmaps(devices);
    }


    public void setOnPreparedListener(OnPreparedListener listener) {


    }

    /**
     * Passed straight to the player, so it must be called while a player exists.
     */
    public void setOnProgressListener(OnLWProgressListener listener) {

        player.setOnProgressListener(listener);
    }

}
