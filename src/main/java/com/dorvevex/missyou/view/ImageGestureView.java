/*
 * Shows a bitmap through one Matrix that is fitted on load and then moved by touch. Pinches go
 * through the ScaleGestureDetector, which scales the matrix about the gesture focus and keeps
 * currentScale as the running product. onTouchEvent pans by the shift of the average pointer
 * position. setBitmap(Uri) turns the EXIF orientation into an angle for setBitmapWithRotation,
 * which resets the matrix. viewWidth and viewHeight are set in onLayout, which refits a bitmap
 * loaded before layout.
 */
package com.dorvevex.missyou.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.view.ImageGestureBinder;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageGestureView extends AppCompatImageView {
    public float offsetX;

    public int viewWidth;
    public int viewHeight;
    public float lastFocusX;
    public float lastFocusY;
    public int lastPointerCount;


    public final Matrix imageMatrix;
    /**
     * Zero means no fit at a known size has happened yet; onLayout uses that to refit.
     */
    public float currentScale;                 // 当前缩放比例
    public int bitmapRotation;
    public final ScaleGestureDetector scaleDetector;   // 缩放监听

    public ImageGestureView(Context context) {
        this(context, null);
    }

    public ImageGestureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageMatrix = new Matrix();

        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() != null) {
                    float scale = detector.getScaleFactor();
                    // Per-event factors multiply: 1.1 then 0.9 leave 0.99 of the fitted scale.
                    currentScale = currentScale * scale;
                    // Scaling about the focus keeps the point between the fingers fixed on screen.
                    imageMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(imageMatrix);
                }
                // Returning true consumes the factor, so the next one is relative to this event,
                // not to the gesture start.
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
        new ImageGestureBinder(this);
    }

    public Bitmap captureBitmap(){
        // Draws the view as shown, matrix included; before layout the size is 0 and createBitmap
        // throws.
        Bitmap bitmap= Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.draw(canvas);
        return bitmap ;
    }

    public void showBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    /**
     * Rotates about the bitmap center, then scales, then centers, in that order. The fit uses the
     * longer unrotated side. A 4000×3000 bitmap in a 1080 wide view gives a scale of 0.27 and a
     * height of 810, shifted down by (viewHeight - 810) / 2. Before onLayout, viewWidth and
     * viewHeight are 0, so the scale is 0.
     * The first layout of the view then fits the bitmap again.
     */
    public void setBitmapWithRotation(Bitmap bitmap, int rotation) {
        setImageBitmap(bitmap);
        bitmapRotation = rotation;
        imageMatrix.reset();
        // 图片原始宽高
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // 旋转图片
        imageMatrix.postRotate(rotation, bw / 2, bh / 2);
        // 图片的缩放比
        if (bw > bh) {
            currentScale = viewWidth / bw;
        } else {
            currentScale = viewHeight / bh;
        }
        imageMatrix.postScale(currentScale, currentScale);
        imageMatrix.postTranslate((viewWidth - bw * currentScale) / 2, (viewHeight - bh * currentScale) / 2);

        offsetX = 0;
        setImageMatrix(imageMatrix);
    }

    public RectF getBitmapMatrixRectF() {
        // Maps a view-sized rectangle at the origin through the current matrix, giving where it
        // lands on screen.
        RectF rect = new RectF(0, 0, viewWidth, viewHeight);
        imageMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            // Refits a bitmap that got scale 0 from zero view sizes; once a scale is set, layout
            // changes keep the matrix as is.
            if (currentScale == 0 && getDrawable() instanceof BitmapDrawable) {
                setBitmapWithRotation(((BitmapDrawable) getDrawable()).getBitmap(), bitmapRotation);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so a two-finger move both zooms and pans.
        scaleDetector.onTouchEvent(event);

            final int action = event.getAction();
            int pointCount = event.getPointerCount();
            float x = 0;
            float y = 0;
            for (int i = 0; i < pointCount; i++) {
                x += event.getX(i);
                y += event.getY(i);
            }
            x /= pointCount;
            y /= pointCount;
            // Adding or lifting a finger moves the average, so the focus is reset to give that
            // event a delta of 0. For example, a finger at (100, 200) joined by one at (300, 200)
            // moves the average to (200, 200), which would otherwise pan by 100.
            if (pointCount != lastPointerCount) {
                lastFocusX = x;
                lastFocusY = y;
                lastPointerCount = pointCount;
            }
            // getAction is not masked, so pointer down and up events match no case; the count
            // check above covers them.
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // 图片位移
                    float dx = x - lastFocusX;
                    float dy = y - lastFocusY;
                    imageMatrix.postTranslate(dx, dy);
                    setImageMatrix(imageMatrix);
                    lastFocusX = x;
                    lastFocusY = y;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Zero forces a focus reset on the first event of the next touch.
                    lastPointerCount = 0;
                    break;
            }


        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmapWithRotation(bitmap, 0);
    }

    public void setBitmap(Uri uri) throws IOException {
        ContentResolver resolver= getContext().getContentResolver();
        // A null cursor, a missing column or an empty result leave imagePath null.
        Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA },null, null, null);
        String imagePath = null;
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && column >= 0) imagePath = cursor.getString(column);
            cursor.close();
        }
        // A uri with no file path (a document picker or another provider) is read as a stream.
        ExifInterface exif;
        if (imagePath != null) {
            exif = new ExifInterface(imagePath);
        } else {
            try (InputStream in = resolver.openInputStream(uri)) {
                exif = new ExifInterface(in);
            }
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        int rotation = 0;
        // Only plain rotations map to an angle; flipped, transposed, undefined or missing tags
        // give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        // The uri is read again to decode the full bitmap; an IOException from either read reaches
        // the caller.
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
        setBitmapWithRotation(bitmap, rotation);
    }
}
