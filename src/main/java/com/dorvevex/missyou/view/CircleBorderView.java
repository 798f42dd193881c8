/*
 * Renders a view-sized bitmap and copies it to the screen in onDraw. With no circles, the bitmap
 * is a translucent gray sheet with a transparent circle of radius App.instance.getGoldenSide() / 2
 * at the view center, ringed by a dashed border. With circles, it holds only their dashed
 * outlines, placed as a block centered in the view. A one-shot layout listener builds the bitmap
 * once the size is known. rebuildBitmap and setOverlays rebuild it from the paints and radius that
 * the listener set.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import device.protocol.DeviceRect;

import java.util.LinkedList;

public class CircleBorderView extends View {
    public float radius;
    public Bitmap bitmap;
    /**
     * Empty rather than null by default, so the single-circle branch is taken until setCircles
     * supplies entries; a null array takes the same branch.
     */
    public DeviceRect[] circles = new DeviceRect[0];
    public Paint fillPaint;
    public Paint borderPaint;
    public int contentWidth;
    public int contentHeight;
    public LinkedList<PaintView.PaintStroke> overlays = new LinkedList<>();

    public CircleBorderView(Context context) {
        this(context, null);
    }

    public CircleBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The bitmap needs getWidth() and getHeight(), which are 0 before layout; the listener
        // removes itself, so later size changes need rebuildBitmap.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                fillPaint = new Paint();
                fillPaint.setColor(Color.TRANSPARENT);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setAntiAlias(true);
                // SRC replaces pixels instead of blending, so drawing a transparent circle punches
                // a clear window through the gray drawn first.
                fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                borderPaint = new Paint();
                borderPaint.setColor(getResources().getColor(R.color.lightGray));
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.circle_stroke));
                borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
                borderPaint.setAntiAlias(true);
                radius = (float) (App.instance.getGoldenSide() / 2.0);

                if (circles == null || circles.length == 0) {

                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.parseColor("#882B2B2B"));
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, fillPaint);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, borderPaint);
                } else {
                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // Centers the content block: a 1080 wide view with contentWidth 800 gives
                    // offsetX 140; odd differences lose half a pixel to integer division.
                    int offsetX = (getWidth() - contentWidth) / 2;
                    int offsetY = (getHeight() - contentHeight) / 2;

                    for (DeviceRect circle : circles) {

                        // Rects are top-left plus size: x 100 and size 60 give centerX 100 + 30 +
                        // 140 = 270 and radius 30.
                        int centerX = circle.x + circle.size / 2 + offsetX;
                        int centerY = circle.y + circle.size / 2 + offsetY;
                        int radius = circle.size / 2;
                        canvas.drawCircle(centerX, centerY, radius, borderPaint);
                    }
                }
            }
        });
    }

    /**
     * Reads radius and the paints set at first layout, so call it only after that; it always draws
     * the single-circle form, even when circles are set.
     */
    public void setOverlays(LinkedList<PaintView.PaintStroke> overlays) {
        this.overlays = overlays;
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#882B2B2B"));
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, fillPaint);
        if (!this.overlays.isEmpty()) {
            for (PaintView.PaintStroke stroke : this.overlays) {
                // Text sits above the cleared window and below the dashed ring drawn next.
                canvas.drawTextOnPath(stroke.text, stroke.path, 0f ,0f, stroke.paint);
            }
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, borderPaint);
        invalidate();
    }

    /**
     * Does not redraw: the data shows at the first layout, or later after rebuildBitmap.
     */
    public void setCircles(DeviceRect[] circles, int contentWidth, int contentHeight) {
        this.circles = circles;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.DITHER_FLAG);
        // Only copies the prepared bitmap; visible changes need a method that replaces bitmap and
        // calls invalidate.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Repeats the layout listener's build for new circles or a new size, then invalidates; strokes
     * from setOverlays are not redrawn.
     */
    public void rebuildBitmap() {
        fillPaint = new Paint();
        fillPaint.setColor(Color.TRANSPARENT);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.lightGray));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.circle_stroke));
        borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        borderPaint.setAntiAlias(true);
        radius = (float) (App.instance.getGoldenSide() / 2.0);
        if (circles == null || circles.length == 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor("#882B2B2B"));
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, fillPaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, borderPaint);
        } else {
            Log.d("wyt", "refresh: " + getWidth() + " " + getHeight());
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int offsetX = (getWidth() - contentWidth) / 2;
            int offsetY = (getHeight() - contentHeight) / 2;

            for (DeviceRect circle : circles) {

                int centerX = circle.x + circle.size / 2 + offsetX;
                int centerY = circle.y + circle.size / 2 + offsetY;
                int radius = circle.size / 2;
                canvas.drawCircle(centerX, centerY, radius, borderPaint);
            }
        }
        invalidate();
    }
}
