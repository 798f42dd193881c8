/*
 * Lets the user place a photo inside a circular window by pinch-zooming, dragging and mirroring
 * it, then turns that placement into compressed round frames, one per device. Gestures, flips and
 * setRotatedBitmap all edit one imageMatrix. getImageRectF maps the bitmap through that matrix,
 * and clipToCircle and splitAndSaveClips convert the resulting screen rectangle into a draw
 * rectangle inside a templateSize square for each DeviceRect. setDevices has to run first so that
 * circleInfos and the per-device overlay templates exist; with no devices, both export methods
 * return at once. Frame sequences are encoded by three background processPieces workers, which
 * share piecesWritten to fill gaps in the source frames.
 */
package com.dorvevex.missyou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.libjpeg.Libjpeg;

import app.device.JpgBinTool;
import device.protocol.DeviceRect;
import app.view.ResizableImageBinder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResizableImageView extends AppCompatImageView {

    /**
     * The pinch listener, onTouchEvent, both flip methods and setRotatedBitmap all change this one
     * transform. The export methods read it through getImageRectF, so what is saved matches what
     * is shown.
     */
    public final Matrix imageMatrix = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    /**
     * Pointer count and averaged touch position from the previous event. onTouchEvent resets them
     * whenever the count changes, so adding or lifting a finger does not make the image jump.
     */
    public int lastPointerCount;
    public float lastFocusX, lastFocusY;
    /**
     * Edges of the circular window in view pixels, set in onLayout; constrainTranslation keeps the
     * image covering this square.
     */
    public float minX, minY, maxX, maxY;
    /**
     * Window radius in view pixels, chosen in onLayout and used by setRotatedBitmap to size the
     * image.
     */
    public float radius;
    public boolean limitBounds = true;
    /**
     * Unrotated size of the bitmap passed to setRotatedBitmap. getImageRectF maps this rectangle,
     * and the export flip matrices shift by it; both values stay 0 until a bitmap is set.
     */
    public float bitmapWidth;
    public float bitmapHeight;
    public float offsetX;
    /**
     * Toggled by flipVertical and flipHorizontal. The export methods read these flags to mirror
     * each decoded frame before cropping, apart from the on-screen matrix.
     */
    public boolean flipVertical = false;
    public boolean flipHorizontal = false;
    /**
     * Set by setRotatedBitmap, then multiplied by every pinch step, so it holds the product of all
     * pinch factors since the last bitmap.
     */
    public float scale;
    /** 基准缩放 = 圆形直径 / 图片短边 */
    public float fitScale;
    public int viewHeight;
    public int viewWidth;
    /**
     * Device circles in view pixel units, each given by the x and y of its top-left corner plus a
     * size. An empty array makes both export methods do nothing.
     */
    public DeviceRect[] circleInfos = new DeviceRect[]{};
    /**
     * Overlay bitmaps keyed by device id, rebuilt by setDevices and setRingMode. A missing key
     * yields null, and that frame gets no overlay.
     */
    public HashMap<String, Bitmap> templateBitmaps = new HashMap<>();
    /** Output frames written for every device, by any of the three processPieces workers. */
    public final Set<Integer> piecesWritten = ConcurrentHashMap.newKeySet();
    public boolean squareFrames = false;
    /**
     * Side in pixels of every exported frame and overlay template. The field is static, so
     * changing it affects every instance.
     */
    public static float templateSize=672f;

    /** 由 setRadiusAndSize 设置，大于 0 时布局使用该半径 */
    public float defaultRadius = 0;
    public float maxWidth = 0;
    public float maxHeight = 0;
    /** true: 模板圆环按圆环数量分档做 alpha 渐变；false: 使用 createGradientCircle 生成的圆环 */
    public boolean ringMode = false;
    /**
     * Number of 1-pixel shade rings drawn per template, and also the number of pixels by which
     * type 0 holes shrink.
     */
    public int ringCount = 30;

    /**
     * Collects the subscriptions of the frame workers started by processPieces.
     */
    public CompositeDisposable asyncTasks = new CompositeDisposable();

    /**
     * Exports a frame range: each source frame is mirrored according to the flip flags, cropped
     * for every device and written as clipimage/<id>/<n>.bin. The work is split across three
     * processPieces calls that subscribe on the io scheduler, so this method returns before any
     * frame is written; piecesWritten shows progress.
     */
    public void splitAndSaveClips(String source, int start, int maxCount, int fps, JpgBinTool jpgBinTool, boolean highQuality){
        if (this.circleInfos==null||this.circleInfos.length==0){
            return;
        }

        if (jpgBinTool!=null){
            jpgBinTool.buildMap((int)templateSize,(int)templateSize);
        }

        DeviceRect firstDevice=this.circleInfos[0];
        int minX=firstDevice.x;
        int minY=firstDevice.y;
        int maxX=firstDevice.x+firstDevice.size;
        int maxY=firstDevice.y+firstDevice.size;
        // Output pixels per view pixel, taken from the first device. For example, a 224-pixel
        // device with templateSize 672 gives 3.
        float scaleW=templateSize/firstDevice.size;



        // Bounding box of all device circles. The first device seeds it, so visiting it again in
        // the loop changes nothing.
        for (DeviceRect device:this.circleInfos){
            minX=Math.min(minX,device.x);
            minY=Math.min(minY,device.y);
            maxX=Math.max(maxX,device.x+device.size);
            maxY=Math.max(maxY,device.y+device.size);
        }

        // Centres that box in the view. A 1000-pixel-wide view with a 448-pixel-wide box gives
        // paddingX 276, so a device's top-left is taken to lie at device.x + paddingX on screen.
        int paddingX=(getWidth()-(maxX-minX))/2;
        int paddingY=(getHeight()-(maxY-minY))/2;

        RectF imageRectF=getImageRectF();

        float left=imageRectF.left;
        float top=imageRectF.top;
        // Only the size is scaled here; the position is converted per device below.
        float width=imageRectF.width()*scaleW;
        float height=imageRectF.height()*scaleW;

        HashMap<String,Rect> rects=new HashMap<>();

        for (DeviceRect device:this.circleInfos){
            // Image origin relative to the device corner, in output pixels. Image left 200,
            // device.x 0, paddingX 276 and scaleW 3 give vx = (200 - 0 - 276) * 3 = -228, so the
            // photo starts 228 pixels left of the output square.
            int vx=(int)((left-device.x-paddingX)*scaleW);
            int vy=(int)((top-device.y-paddingY)*scaleW);
            Rect rect=new Rect(vx,vy,(int)(vx+width),(int)(vy+height));
            rects.put(device.id,rect);
        }

        // The audio folder is created if missing and emptied before this export's frames are
        // written.
        File audioFolder = App.instance.getAudioFolder();

        if (!audioFolder.exists()) {
            audioFolder.mkdirs();
        }
        AppUtils.deleteFilesIn(audioFolder);

        // Output layout is <media folder>/clipimage/<device id>/<frame>.bin. Each device folder is
        // made before any worker starts writing.
        String clipFolder = String.format("%s/%s/",App.instance.getMediaFolder(), "clipimage");
        File target=new File(clipFolder);
        if (!target.exists()){
            target.mkdir();
        }

        for (DeviceRect rect: this.circleInfos){
            File deviceFolder=new File(new StringBuilder().append(clipFolder)
                    .append(rect.id)
                    .append("/")
                    .toString());
            if (!deviceFolder.exists()){
                deviceFolder.mkdirs();
            }
        }



        // Output frames run from 1 to endIndex. startIndex shifts the source lookup by start
        // seconds of output at fps frames per second.
        int endIndex=(maxCount-start)*fps;
        int startIndex=start*fps;



        int imageQuality = highQuality ? 68 : 50;

        // Three consecutive ranges: endIndex 300 gives 1–100, 101–200 and 201–300. Each worker
        // maps output frame i to source frame (startIndex + i) * 20 / fps.
        int third=endIndex/3;
        // Cleared first, so marks from an earlier export cannot let a worker copy a stale previous
        // frame.
        piecesWritten.clear();
        processPieces(startIndex,1,third,20,fps,source,rects,clipFolder,jpgBinTool,imageQuality);

        processPieces(startIndex,third+1,endIndex*2/3,20,fps,source,rects,clipFolder,jpgBinTool,imageQuality);

        processPieces(startIndex,endIndex*2/3+1,endIndex,20,fps,source,rects,clipFolder,jpgBinTool,imageQuality);

    }


    /**
     * Crops the single image at path input for every device using the current on-screen placement,
     * and writes it synchronously as clipimage/<id>/1.bin. It uses the same rectangle math as
     * splitAndSaveClips.
     */
    public void clipToCircle(JpgBinTool jpgBinTool, String input, boolean highQuality) {
        if (this.circleInfos==null||this.circleInfos.length==0)
            return;

        if (jpgBinTool!=null){
            jpgBinTool.buildMap((int)templateSize,(int)templateSize);
        }

        DeviceRect firstDevice=this.circleInfos[0];
        int minX=firstDevice.x;
        int minY=firstDevice.y;
        int maxX=firstDevice.x+firstDevice.size;
        int maxY=firstDevice.y+firstDevice.size;
        float scaleW=templateSize/firstDevice.size;

        Log.d("dbg", "clipToCircle: scale"+scaleW);


        for (DeviceRect device:this.circleInfos){
            minX=Math.min(minX,device.x);
            minY=Math.min(minY,device.y);
            maxX=Math.max(maxX,device.x+device.size);
            maxY=Math.max(maxY,device.y+device.size);
        }

        int paddingX=(getWidth()-(maxX-minX))/2;
        int paddingY=(getHeight()-(maxY-minY))/2;

        Bitmap inputBitmap = BitmapFactory.decodeFile(input);
        RectF imageRectF=getImageRectF();

        float left=imageRectF.left;
        float top=imageRectF.top;
        float width=imageRectF.width()*scaleW;
        float height=imageRectF.height()*scaleW;

        HashMap<String,Rect> rects=new HashMap<>();

        for (DeviceRect device:this.circleInfos){
            int vx=(int)((left-device.x-paddingX)*scaleW);
            int vy=(int)((top-device.y-paddingY)*scaleW);
            Rect rect=new Rect(vx,vy,(int)(vx+width),(int)(vy+height));
            rects.put(device.id,rect);
        }


        int imageQuality = highQuality ? 68 : 50;


        String clipFolder = String.format("%s/%s/",App.instance.getMediaFolder(), "clipimage");
        File target=new File(clipFolder);
        if (!target.exists()){
            target.mkdirs();
        }

        for (DeviceRect rect: this.circleInfos){
            File deviceFolder=new File(new StringBuilder().append(clipFolder)
                    .append(rect.id)
                    .append("/")
                    .toString());
            if (!deviceFolder.exists()){
                deviceFolder.mkdirs();
            }
        }

        // Mirrors the decoded image to match the flip flags. Mirroring keeps the width and height,
        // so the rects computed above still line up.
        Matrix matrix = new Matrix();
        float[] values = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        matrix.setValues(values);
        if (flipVertical) {
            values[Matrix.MSCALE_Y] = -1f;
            matrix.setValues(values);
            matrix.postTranslate(0, bitmapHeight);
        }

        if (flipHorizontal) {
            values[Matrix.MSCALE_X] = -1f;
            matrix.setValues(values);
            matrix.postTranslate(bitmapWidth, 0);
        }
        inputBitmap = Bitmap.createBitmap(inputBitmap,0,0,inputBitmap.getWidth(),inputBitmap.getHeight(),matrix,true);

        for (DeviceRect device : this.circleInfos){

            // Each device gets the photo drawn at its own rect, masked to the circle and covered
            // with its template.
            Bitmap circleBitmap = cropCircleWithOverlay(rects.get(device.id), inputBitmap, this.templateBitmaps.get(device.id));

            // The single image is written as frame 1, the same name as the first frame of
            // splitAndSaveClips.
            String output = new StringBuilder().append(clipFolder)
                    .append(device.id)
                    .append("/")
                    .append(1)
                    .append(".bin")
                    .toString();

            File outputFile = new File(output);
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Without a jpgBinTool, the native Libjpeg encoder writes the file instead.
            if (jpgBinTool==null){
                new Libjpeg().nativeCompressBitmap2(circleBitmap, imageQuality, output);
            }else {
                jpgBinTool.saveJpeg(circleBitmap,output,imageQuality);
            }

        }

    }



    public ResizableImageView(Context context) {
        this(context,null);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The MATRIX scale type makes the view draw its drawable through the matrix passed to
        // setImageMatrix, which is what lets imageMatrix move and zoom the photo.
        setScaleType(ScaleType.MATRIX);

        // Each pinch step scales around the gesture focus, then runs the bounds check before the
        // matrix is applied, so the clamped position is what gets drawn.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With no drawable, the event is still consumed but nothing changes.
                if (getDrawable()==null){
                    return true;
                }

                float scaleFactor = detector.getScaleFactor();
                scale *= scaleFactor;
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

                constrainTranslation();
                setImageMatrix(imageMatrix);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });

        new ResizableImageBinder(this);

    }

    /**
     * Screen rectangle of the current drawable: its intrinsic size mapped through imageMatrix. It
     * is empty when there is no drawable.
     */
    private RectF getBitmapMatrixRectF() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Builds a size-by-size bitmap of ringCount concentric 1-pixel dark rings, drawn from the edge
     * inward, whose alpha follows a parabola in the ring index. With outerShade the edge is
     * darkest and fades inward; otherwise alpha rises from 0 at the edge toward 220 inside.
     */
    public final Bitmap createGradientCircle(int size, boolean outerShade) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(false);
        paint.setStrokeWidth(1);

        float centerX = size / 2;
        float centerY = size / 2;

        int radius = size / 2;

        for (int i = 0; i < ringCount; i++) {
            int alpha;
            if (outerShade) {
                // With ringCount 30, ring 0 gets 250 - 80 = 170 and ring 12 gets 250 * 324 / 900 -
                // 80 = 10. From ring 13 on the value truncates to 0 or is clamped up to 0.
                double beta = 250.0 / (ringCount * ringCount) * (i - ringCount) * (i - ringCount) - 80.0;
                if (beta < 0) beta = 0;
                alpha = (int) beta;
            } else {
                // With ringCount 30, ring 0 gets 0 and ring 29 gets 220 - 220 / 900 = 219.75,
                // truncated to 219.
                alpha = (int) (220 - (220.0 / (ringCount * ringCount)) * (i - ringCount) * (i - ringCount));
            }
            paint.setColor(Color.argb(alpha, 10, 10, 10));
            canvas.drawCircle(centerX, centerY, radius - i, paint);
        }

        return bitmap;
    }

    /**
     * Returns a templateSize square in which the bitmap, stretched into rect, shows only inside
     * the inscribed circle; everything outside stays transparent.
     */
    public final Bitmap cropCircle(Rect rect, Bitmap bitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap((int) templateSize, (int) templateSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        canvas.drawCircle(templateSize / 2f, templateSize / 2f, templateSize / 2f, paint);

        // SRC_IN keeps the drawn bitmap only where the black circle already has alpha, which is
        // what cuts the photo to a circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        return outputBitmap;
    }

    /**
     * 先切圆的一部分，然后画上模板的一部分
     * @param rect 裁剪框
     * @param bitmap 源图片
     * @param otherBitmap 模板的bitmap
     * @return bitmap
     */
    public final Bitmap cropCircleWithOverlay(Rect rect, Bitmap bitmap, Bitmap otherBitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap((int) templateSize, (int) templateSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();

        // With squareFrames the full rect is drawn with no circle mask and no template overlay.
        if (squareFrames) {
            paint.setAlpha(255);
            canvas.drawBitmap(bitmap, null, rect, paint);
        } else {
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
            canvas.drawCircle(templateSize / 2f, templateSize / 2f, templateSize / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, null, rect, paint);
            // The template is drawn afterwards with normal blending, on top of the masked photo.
            if (otherBitmap!=null){
                Paint alphaPaint=new Paint();
                alphaPaint.setAlpha(255);
                // The destination runs from -1 to templateSize + 2, so the template is stretched 3
                // pixels wider and taller than the frame and covers its outermost pixels.
                canvas.drawBitmap(otherBitmap,null,new Rect(-1,-1, (int)templateSize+2, (int)templateSize+2),alphaPaint);
            }
        }

        return outputBitmap;
    }

    /**
     * Shifts the image so it covers the window square from minX,minY to maxX,maxY, testing each
     * edge in turn. With minX 100 and maxX 500, an image spanning 120–700 moves by -20. If the
     * image is narrower than the window, the right-edge test runs last and wins, aligning its
     * right edge to maxX.
     */
    public final void constrainTranslation() {
        if (!limitBounds) {
            return;
        }

        RectF rectF = getBitmapMatrixRectF();
        float dx = 0f, dy = 0f;

        if (rectF.left >= minX) {
            dx = minX - rectF.left;
        }
        if (rectF.right <= maxX) {
            dx = maxX - rectF.right;
        }
        if (rectF.top >= minY) {
            dy = minY - rectF.top;
        }
        if (rectF.bottom <= maxY) {
            dy = maxY - rectF.bottom;
        }

        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Sets the window radius to half the shorter side using integer division (301 by 400 gives
     * 150), and stores the container size that setRotatedBitmap fits the image to. onLayout reads
     * defaultRadius only on its next layout that reports a change.
     */
    public void setRadiusAndSize(int width, int height) {
        defaultRadius = width > height ? height / 2 : width / 2;
        maxWidth = width;
        maxHeight = height;
    }

    public void showBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setLimitBounds(boolean limitBounds) {
        this.limitBounds = limitBounds;
    }

    /**
     * Replaces the devices and rebuilds their templates at once. Fewer than two devices yield an
     * empty template map, so frames get no overlay.
     */
    public void setDevices(DeviceRect[] devices) {
        this.circleInfos = devices;
        this.templateBitmaps = createTemplates(devices);
    }

    /**
     * 设置圆环渐变模式与圆环数量，并重建模板
     * @param enabled 是否使用分档 alpha 渐变
     * @param count   圆环数量，默认 30
     */
    public void setRingMode(boolean enabled, int count) {
        this.ringMode = enabled;
        this.ringCount = count;
        // Templates are rebuilt only when devices already exist; otherwise the new ring settings
        // take effect at the next setDevices.
        if (this.circleInfos != null && this.circleInfos.length != 0) {
            this.templateBitmaps = createTemplates(this.circleInfos);
        }
    }

    // 按各设备圆的位置生成每个设备的遮罩模板
    public final HashMap<String,Bitmap> createTemplates(DeviceRect[] devices){

        // Builds one templateSize overlay per device. A canvas covering all devices in output
        // pixels is painted black with a hole per device, shade rings are added around type 0
        // holes, and each device's square is then cut out as a circle. It needs at least two
        // devices; otherwise the map is empty.
        HashMap<String,Bitmap> result=new HashMap<>();

        if (devices==null||devices.length<2)
            return result;

        int minX, minY, maxX, maxY, width, height;
        minX=devices[0].x;
        minY=devices[0].y;
        maxX=devices[0].x+devices[0].size;
        maxY=devices[0].y+devices[0].size;
        for (DeviceRect device : devices) {
            minX=Math.min(minX,device.x);
            minY=Math.min(minY,device.y);
            maxX=Math.max(maxX,device.x+device.size);
            maxY=Math.max(maxY,device.y+device.size);
        }
        width=maxX-minX;
        height=maxY-minY;

        // Output pixels per device unit, from the first device: size 224 gives 3, so that device
        // scales to exactly templateSize.
        double scale=templateSize/devices[0].size;

        // Positions are shifted so the box starts at 0,0 and then scaled. For example, x 300 with
        // minX 76 and scale 3 becomes 672.
        DeviceRect[] scaledDevices=new DeviceRect[devices.length];
        int index=0;
        for (DeviceRect device:devices){
            scaledDevices[index++]=new DeviceRect(device.id,
                    (int)((device.x-minX)*scale),
                    (int)((device.y-minY)*scale),
                    (int)((device.size)*scale),
                    device.type);
        }

        // Shared mask covering every device's scaled box; each template is later cut from a copy
        // of it.
        Bitmap mask = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        // mask is opaque black with a transparent hole per device. SRC with colour 0 writes
        // transparent pixels instead of blending. Holes for type 0 shrink by ringCount pixels to
        // leave room for the ring.
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        for (DeviceRect device : scaledDevices){

            int rr = device.size / 2;

            if (device.type==0){
                canvas.drawCircle(device.x + rr, device.y + rr,
                        rr-ringCount, paint);
            }else {
                canvas.drawCircle(device.x + rr, device.y + rr,
                        rr, paint);
            }
        }

        Bitmap outerShade;
        // Used below to fill each type 0 circle back to radius rr - border + 2. It is 10 for the
        // gradient rings and ringCount - 1 in ring mode.
        int border=10;
        Log.d("dbg123", "createTemplate1: "+ringMode);
        if (ringMode) {
            int innerSize = (int) templateSize;
            outerShade = Bitmap.createBitmap(innerSize, innerSize, Bitmap.Config.ARGB_8888);
            Canvas ringCanvas = new Canvas(outerShade);
            ringCanvas.drawColor(Color.TRANSPARENT);
            Paint ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setAntiAlias(false);
            ringPaint.setStrokeWidth(1);
            int alphaStart=30;
            int alphaEnd = 220;
            switch (ringCount){
                case 40:
                case 30:
                    alphaStart=10;
                    alphaEnd = 200;
                    break;
                case 20:
                    alphaStart=10;
                    alphaEnd = 210;
                    break;
                default:
                    alphaStart=30;
                    alphaEnd = 220;
                    break;
            }
            float centerX = innerSize / 2;
            float centerY = innerSize / 2;
            int radius = innerSize / 2;
            for (int i = 0; i < ringCount; i++) {
                // Integer parabola from alphaEnd at the edge to alphaStart inside. With 30 rings
                // and limits 10 and 200, ring 0 gets 900 * 190 / 900 + 10 = 200 and ring 29 gets
                // 190 / 900 + 10 = 10.
                int beta = (i - ringCount) * (i - ringCount) * (alphaEnd - alphaStart) / (ringCount * ringCount) + alphaStart;
                ringPaint.setColor(Color.argb(beta, 10, 10, 10));
                ringCanvas.drawCircle(centerX, centerY, radius - i, ringPaint);
            }
            border = ringCount-1;
        } else {
            outerShade = createGradientCircle((int) templateSize, true);
        }

        // The mask with the outer ring bitmap placed at each type 0 device's top-left. That bitmap
        // is templateSize square, so it lines up with devices that scale to that size.
        Bitmap outerShadeMask = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
        final Canvas outerShadeCanvas=new Canvas(outerShadeMask);
        outerShadeCanvas.drawColor(Color.TRANSPARENT);
        outerShadeCanvas.drawBitmap(mask,0,0,null);
        for (DeviceRect device : scaledDevices){
            if (device.type!=0)
                continue;
            outerShadeCanvas.drawBitmap(outerShade,device.x,device.y,null);
        }

        Paint clearPaint=new Paint();
        clearPaint.setColor(Color.BLACK);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setAntiAlias(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        for (DeviceRect device:scaledDevices){
            if (device.type!=0)
                continue;

            int rr=device.size/2;
            // Paints the circle interior back to opaque black with SRC. With rr 336 and border 29
            // the fill has radius 309, so only the band from 309 to 336 keeps its rings.
            outerShadeCanvas.drawCircle(device.x+rr,device.y+rr,rr-border+2,clearPaint);
        }

        new Libjpeg().transparentBitmap(outerShadeMask);

        Log.d("dbg123", "createTemplate2: "+ringMode);
        Bitmap innerShade;
        if (ringMode) {
            int wedgeSize = (int) templateSize;
            innerShade = Bitmap.createBitmap(wedgeSize, wedgeSize, Bitmap.Config.ARGB_8888);
            Canvas ringCanvas = new Canvas(innerShade);
            ringCanvas.drawColor(Color.TRANSPARENT);
            Paint ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setAntiAlias(false);
            ringPaint.setStrokeWidth(1);
            int alphaStart = 30;
            int alphaEnd = 220;
            switch (ringCount){
                case 40:
                case 30:
                    alphaStart=10;
                    alphaEnd = 200;
                    break;
                case 20:
                    alphaStart=10;
                    alphaEnd = 210;
                    break;
                default:
                    alphaStart=30;
                    alphaEnd = 220;
                    break;
            }

            // Linear ramp from alphaStart at the edge. With 30 rings and limits 10 and 200 the
            // step is 6.33, so ring 29 gets 193.67, truncated to 193.
            double ringStep = (alphaEnd - alphaStart) / (double)ringCount;
            float centerX = wedgeSize / 2;
            float centerY = wedgeSize / 2;
            int radius = wedgeSize / 2;

            for (int i = 0; i < ringCount; i++) {
                double alpha = ringStep * i + alphaStart;
                ringPaint.setColor(Color.argb((int) alpha, 10, 10, 10));
                ringCanvas.drawCircle(centerX, centerY, radius - i, ringPaint);
            }
        } else {
            innerShade = createGradientCircle((int) templateSize, false);
        }

        // The same mask, this time with the inner ring bitmap set at each type 0 device.
        Bitmap innerShadeMask = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
        Canvas innerShadeCanvas = new Canvas(innerShadeMask);
        innerShadeCanvas.drawColor(Color.TRANSPARENT);
        innerShadeCanvas.drawBitmap(mask,0,0,null);

        for (DeviceRect device:scaledDevices){
            if (device.type!=0){
                continue;
            }

            innerShadeCanvas.drawBitmap(innerShade,device.x,device.y,null);
        }


        Paint innerClearPaint = new Paint();
        innerClearPaint.setColor(Color.BLACK);
        innerClearPaint.setStyle(Paint.Style.FILL);
        innerClearPaint.setAntiAlias(false);
        innerClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        for (DeviceRect device:scaledDevices){
            if (device.type!=0){
                continue;
            }

            int rr = device.size / 2;
            // Fill radius is rr - ringCount + 4, centred one pixel below the circle centre. With
            // rr 336 and 30 rings it is 310, leaving the rings visible only outside it.
            innerShadeCanvas.drawCircle(device.x + rr, device.y + rr+1, rr - ringCount + 4, innerClearPaint);
        }

        for (DeviceRect device:scaledDevices){
            // Type 0 devices take outerShadeMask and all other types take innerShadeMask.
            Bitmap cropBitmap = (device.type != 0)?innerShadeMask:outerShadeMask;
            // The whole mask is drawn offset by the device's position, so the device's square
            // lands at 0,0 of the output. A device at scaled x 672 draws the mask from x -672.
            Bitmap croppedBitmap = cropCircle(
                    new Rect(-device.x, -device.y,
                            -device.x + ((int) (width * scale)),
                            -device.y + ((int) (height * scale))),
                    cropBitmap);
            result.put(device.id,croppedBitmap);
        }

        return result;
    }

    // 处理图片列表的方法
    public final void processPieces(int startIndex, int from, int to, int picCount, int fps, String source, HashMap<String, Rect> rects, String clipFolder, JpgBinTool jpgBinTool, int imageQuality) {
        // Worker that fills output frames from..to in order, for every device, on the io
        // scheduler. Frame i reads source frame (startIndex + i) * picCount / fps, so with
        // picCount 20 and fps 30, frames 3 and 4 both read source frame 2. A missing or unreadable
        // source frame is filled by copying frame i - 1 once piecesWritten shows it, whichever
        // worker wrote it; otherwise the loop keeps waiting.
        Log.d("dbg quality", "pictureHandle: "+imageQuality);
        asyncTasks.add(Observable.fromCallable(() -> {
                    int i = from;
                    // Built once on the worker thread from the flip flags as they stand when it
                    // starts, so flipping during an export does not change this worker's output.
                    Matrix matrix = new Matrix();
                    float[] values = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
                    matrix.setValues(values);
                    if (flipVertical) {
                        values[Matrix.MSCALE_Y] = -1f;
                        matrix.setValues(values);
                        matrix.postTranslate(0, bitmapHeight);
                    }

                    if (flipHorizontal) {
                        values[Matrix.MSCALE_X] = -1f;
                        matrix.setValues(values);
                        matrix.postTranslate(bitmapWidth, 0);
                    }
                    // 源帧文件尚未生成时不前进，继续等待重试
                    // A source frame that cannot be decoded is taken as missing from then on.
                    int unreadable = -1;
                    while (i <= to) {
                        // Checked on every pass, so a cancelled export stops within one frame or
                        // one 1 ms wait. The returned 0 is ignored by the subscriber.
                        if (App.exportCancelled){
                            return 0;
                        }

                        int index = (startIndex + i)*picCount/fps;
                        String filePath = source + "/" + index + ".bin";
                        File file = new File(filePath);
                        // A source index marked unreadable is treated as absent, so it goes down
                        // the copy path.
                        if (file.exists() && index != unreadable) {

                            Bitmap inputBitmap = BitmapFactory.decodeFile(source + "/" + index + ".bin");
                            // Only one index is remembered; a later unreadable frame replaces it.
                            // The continue skips the sleep and retries at once.
                            if (inputBitmap == null) {
                                unreadable = index;
                                continue;
                            }

                            inputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);

                            for (DeviceRect device : circleInfos) {
                                Bitmap circleBitmap = cropCircleWithOverlay(rects.get(device.id), inputBitmap, templateBitmaps.get(device.id));
                                String output = new StringBuilder().append(clipFolder)
                                        .append(device.id)
                                        .append("/")
                                        .append(i)
                                        .append(".bin")
                                        .toString();
                                File outputFile = new File(output);
                                if (!outputFile.exists()) {
                                    outputFile.createNewFile();
                                }
                                if (jpgBinTool == null) {
                                    new Libjpeg().nativeCompressBitmap2(circleBitmap, imageQuality, output);
                                } else {
                                    jpgBinTool.saveJpeg(circleBitmap, output, imageQuality);
                                }
                            }
                            // Marked only after every device file for frame i has been written, so
                            // a worker that copies from frame i finds them all in place.
                            piecesWritten.add(i);
                            i++;
                        } else if (i > 1 && piecesWritten.contains(i - 1)) {
                            // The previous frame may be another worker's last one: copied once written.
                            for (DeviceRect device : circleInfos) {
                                AppUtils.copyFile(new StringBuilder().append(clipFolder)
                                        .append(device.id).append("/")
                                        .append(i - 1)
                                        .append(".bin")
                                        .toString(), clipFolder + device.id + "/" + i + ".bin");
                            }
                            piecesWritten.add(i);
                            i++;
                        }
                        // Sleeps 1 ms per pass, which also paces the loop while neither branch can
                        // advance i.
                        Thread.sleep(1L);
                    }

                    return 0;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {

                        })
        );
    }

    /**
     * Mirrors the on-screen image top to bottom in place and toggles flipVertical for export.
     * Negating the y scale flips the image about its top edge, and the shift by its height moves
     * it back. Scale 2, top 100 and drawable height 300 span 100–700, become -500–100 after
     * negation, and return to 100–700 after +600.
     */
    public void flipVertical(){
        if (getDrawable() == null ) {
           return;
        }
        
        flipVertical = !flipVertical;
        RectF rectF = getBitmapMatrixRectF();
        float[] values = new float[9];
        imageMatrix.getValues(values);
        values[Matrix.MSCALE_Y] *= -1f;
        imageMatrix.setValues(values);
        imageMatrix.postTranslate(0, rectF.height() * (values[Matrix.MSCALE_Y] < 0 ? 1 : -1));
        constrainTranslation();
        this.setImageMatrix(imageMatrix);
    }

    public void flipHorizontal(){
        if (getDrawable() == null)
            return;

        flipHorizontal = !flipHorizontal;
        RectF rectF = getBitmapMatrixRectF();
        float[] values = new float[9];
        imageMatrix.getValues(values);
        values[Matrix.MSCALE_X] *= -1f;
        imageMatrix.setValues(values);
        // When the new x scale is negative, the image now sits left of its old left edge and moves
        // right by its width; a second flip negates the scale again and moves it back left.
        imageMatrix.postTranslate(rectF.width() * (values[Matrix.MSCALE_X] < 0 ? 1 : -1), 0);
        constrainTranslation();
        this.setImageMatrix(imageMatrix);
    }

    /**
     * Screen rectangle of the bitmap: its stored unrotated size mapped through imageMatrix,
     * including rotation and flips. Before any bitmap is set, it is an empty rectangle at the
     * matrix origin.
     */
    public RectF getImageRectF(){
        RectF rectF = new RectF(0, 0, bitmapWidth, bitmapHeight);
        // 计算图片当前的边界
        imageMatrix.mapRect(rectF);

        return rectF;
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            // Uses defaultRadius when set, else half of 0.618 of the shorter view side. A 1080 by
            // 1920 view gives 333.72, so minX is 206.28 and maxX is 873.72. It is recomputed only
            // on a layout that reports a change.
            radius = defaultRadius > 0 ? defaultRadius : (float) (Math.min(getWidth(), getHeight())*0.618/2.0);

            minX = (viewWidth - radius * 2f) / 2f;
            minY = (viewHeight - radius * 2f) / 2f;

            maxX = minX + radius * 2f;
            maxY = minY + radius * 2f;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first. The pan below still runs during a pinch,
        // moving the image by the shift of the averaged fingers.
        scaleDetector.onTouchEvent(event);

        int pointerCount = event.getPointerCount();
        float focusX = 0;
        float focusY = 0;
        for (int i = 0; i < pointerCount; i++) {
            focusX += event.getX(i);
            focusY += event.getY(i);
        }
        focusX /= pointerCount;
        focusY /= pointerCount;

        // Adding or lifting a finger makes the average jump, so the reference point is reset and
        // that event moves nothing.
        if (pointerCount != lastPointerCount) {
            lastFocusX = focusX;
            lastFocusY = focusY;
            lastPointerCount = pointerCount;
        }

        // getAction is used unmasked. ACTION_MOVE carries no pointer index, so it still matches
        // with several fingers, while secondary pointer up and down events are handled only by the
        // count check above.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;
                imageMatrix.postTranslate(dx, dy);

                constrainTranslation();

                setImageMatrix(imageMatrix);

                lastFocusX = focusX;
                lastFocusY = focusY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the next touch starts from a fresh focus point.
                lastPointerCount = 0;
                break;
        }

        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * 不旋转，直接设置 Bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        setRotatedBitmap(bitmap, 0);
    }

    /**
     * 设置 Bitmap，按 rotationDegrees 以图片中心旋转，缩放后在视图中居中显示。
     */
    public void setRotatedBitmap(Bitmap bitmap, int rotationDegrees) {
        // Starts from an identity matrix, discarding earlier zoom, pan and flips, although the
        // flipVertical and flipHorizontal fields keep their values.
        setImageBitmap(bitmap);
        imageMatrix.reset();

        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        bitmapWidth = bw;
        bitmapHeight = bh;

        // 先以原图中心旋转
        imageMatrix.postRotate(rotationDegrees, bw / 2f, bh / 2f);

        // 按短边对齐圆直径计算基准缩放
        fitScale = 2f * this.radius / Math.min(bw, bh);
        // Without bounds limits, the base scale is halved.
        if (!limitBounds) {
            fitScale = 0.5f * fitScale;
        }

        // 设置了容器宽高时取两边比值中的较大者，否则按长边对齐圆直径
        float maxDim = Math.max(bw, bh);
        // With a container size set, the larger of the two ratios makes the image cover it;
        // otherwise the long side matches the circle diameter. Radius 333.72 and a 4000 by 3000
        // bitmap give 667.44 / 4000 ≈ 0.167. This relies on radius from onLayout, which is 0
        // before the first layout.
        this.scale = (maxWidth != 0 && maxHeight != 0) ? Math.max(maxWidth / bw, maxHeight / bh) : (2f * this.radius / maxDim);
        Timber.d("mRadius: %s, mRatio: %s, bitmapWidth: %s, bitmapHeight: %s", radius, this.scale, bitmapWidth, bitmapHeight);

        imageMatrix.postScale(this.scale, this.scale);

        // 居中：图片中心与视图中心对齐
        float tx = (viewWidth - bw * this.scale) / 2f;
        // Rotation was about the image centre, which stays fixed, and scaling about the origin
        // moves that centre to bw*scale/2, bh*scale/2. These offsets therefore centre the image in
        // the view at any rotation angle. viewWidth and viewHeight come from onLayout.
        float ty = (viewHeight - bh * this.scale) / 2f;
        imageMatrix.postTranslate(tx, ty);

        offsetX = 0f;
        setImageMatrix(imageMatrix);
    }

    /**
     * 从 Uri 设置图片：用 EXIF 读朝向并解码 Bitmap，再走 {@link #setRotatedBitmap(Bitmap, int)}。
     */
    public void setBitmap(Uri uri) throws IOException {
        // Asks the content resolver for a file path through the DATA column; the cursor is closed
        // whether or not a path is found.
        Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA},
                null,
                null,
                null);
        String imagePath = null;
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst() && column >= 0) imagePath = cursor.getString(column);
            cursor.close();
        }

        // A uri with no file path (a document picker or another provider) is read as a stream.
        ExifInterface exifInterface;
        if (imagePath != null) {
            exifInterface = new ExifInterface(imagePath);
        } else {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                exifInterface = new ExifInterface(in);
            }
        }
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        int rotationAngle = 0;
        // Only the three rotation tags are handled; mirrored or undefined orientations leave the
        // angle at 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }

        // The bitmap is decoded through the resolver, apart from the EXIF read, and then rotated
        // through the matrix rather than by copying pixels.
        Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
        setRotatedBitmap(originalBitmap, rotationAngle);
    }


}
