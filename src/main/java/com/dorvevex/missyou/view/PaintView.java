/*
 * View that lets the user draw the current text along finger paths. onTouchEvent builds a Path
 * from down to up, and onDraw shows the stroke in progress with the live paint. On up, the stroke
 * is frozen with a copy of the paint and appended to the shared list. redraw rebuilds the
 * offscreen bitmap from that whole list, so undo and clear only edit the list and then call
 * redraw. saveBitmap writes that same bitmap to a file. redraw does nothing until canvas has been
 * set.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvevex.missyou.activity.EditMediaActivity;

import app.view.PaintViewInitTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Draws the current text along each finger path. Finished strokes are kept in
 * EditMediaActivity.sharedPaintStrokes (for undo, and for the editors' overlays) and drawn into
 * bitmap, which PaintViewInitTask creates once the view has its size.
 */
public class PaintView extends View {

    /** One finished stroke: the text drawn along the path with the paint of that moment. */
    public static class PaintStroke {
        public String text;
        public Path path;
        public Paint paint;

        public PaintStroke(String text, Path path, Paint paint) {
            this.text = text;
            this.path = path;
            this.paint = paint;
        }
    }

    public Bitmap bitmap;
    public Canvas canvas;
    /**
     * A static list owned by EditMediaActivity, so every PaintView instance reads and edits the
     * same strokes.
     */
    public final LinkedList<PaintStroke> strokes = EditMediaActivity.sharedPaintStrokes;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With empty text nothing is drawn along the path, although the stroke is still recorded on
     * up.
     */
    public String text = "";
    public Path path;
    public Typeface typeface = Typeface.DEFAULT;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(75);
        paint.setStyle(Paint.Style.FILL);
        // Creating a view empties the shared list, discarding strokes left by an earlier
        // PaintView.
        strokes.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // post runs tasks in order, so PaintViewInitTask runs before redraw. A zero width or
            // height skips both steps.
            post(new PaintViewInitTask(this));
            post(this::redraw);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    public void setPaintTextSize(int size) {
        paint.setTextSize(size);
    }

    public void setPaintTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    /** 0 bold, 1 bold italic left, 2 bold italic right, 3 italic left, 4 italic right, 5 normal. */
    public void setPaintTypefaceStyle(int styleId) {
        // Example: styleId 1 gives fake bold with skew 0.25, and styleId 4 gives no bold with skew
        // -0.25. An id outside 0..5 gets no skew.
        paint.setFakeBoldText(styleId <= 2);
        float[] skews = {0f, 0.25f, -0.25f, 0.25f, -0.25f, 0f};
        paint.setTextSkewX(styleId >= 0 && styleId < skews.length ? skews[styleId] : 0f);
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Already-drawn strokes cannot be erased one by one from the bitmap, so redraw
            // repaints the remaining list from scratch.
            strokes.removeLast();
            redraw();
        }
    }

    public void clear() {
        strokes.clear();
        redraw();
    }

    /** Writes the drawing as a PNG (keeps the transparency) to dir/name. */
    public void saveBitmap(String dir, String name) {
        // Nothing is written until a bitmap exists.
        if (bitmap == null) {
            return;
        }
        // try-with-resources closes the stream even if compress throws. An IOException is only
        // printed, so the caller gets no failure signal.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void redraw() {
        // redraw can be called before layout, for example by undo; it then does nothing.
        if (canvas == null) {
            return;
        }
        // Erasing to transparent first makes removed strokes disappear and gives the saved PNG an
        // alpha background.
        bitmap.eraseColor(Color.TRANSPARENT);
        for (PaintStroke stroke : strokes) {
            canvas.drawTextOnPath(stroke.text, stroke.path, 0f, 0f, stroke.paint);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new path, dropping any unfinished one.
                path = new Path();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (path != null) {
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path != null) {
                    path.lineTo(x, y);
                    // The paint is copied so later colour, size, style or typeface changes do not
                    // alter strokes already made.
                    strokes.add(new PaintStroke(text, path, new Paint(paint)));
                    path = null;
                    redraw();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is discarded without adding a stroke.
                path = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        // The live stroke is drawn over the bitmap with the current paint until up commits it.
        if (path != null) {
            canvas.drawTextOnPath(text, path, 0f, 0f, paint);
        }
    }
}
