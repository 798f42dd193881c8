// Stand-in for the material RangeBar library's RangeBar (com.appyvet.materialrangebar.RangeBar):
// a bar of ticks from tickStart to tickEnd (step tickInterval) with a left and a right pin, or
// only the right pin when mrb_rangeBar is false. Pins are dragged by touch or set by index/value;
// every pin change through touch or a setRangePins.../setSeekPin... call is reported to the
// OnRangeBarChangeListener with the pin indices and their tick values as text.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dorvevex.missyou.R;

public class RangeBar extends View {
    private static final String TAG = "RangeBar";

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    // Text shown on the pin at a tick.
    public interface OnRangeBarTextListener {
        String getPinValue(RangeBar rangeBar, int tickIndex);
    }

    private float tickStart;
    private float tickEnd;
    private float tickInterval;
    private final boolean rangeBar;
    private int leftIndex;
    private int rightIndex;
    private OnRangeBarChangeListener listener;
    private OnRangeBarTextListener textListener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pinRadius;
    private final float sideMargin;
    // The pin being dragged: 0 none, 1 left, 2 right.
    private int dragged;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_mrb_tickStart, 0);
        tickEnd = a.getFloat(R.styleable.RangeBar_mrb_tickEnd, 10);
        tickInterval = a.getFloat(R.styleable.RangeBar_mrb_tickInterval, 1);
        rangeBar = a.getBoolean(R.styleable.RangeBar_mrb_rangeBar, true);
        a.recycle();
        leftIndex = 0;
        rightIndex = getTickCount() - 1;

        pinRadius = dp(8);
        sideMargin = dp(16);
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        rangePaint.setColor(hasAccent && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT ? accent.data : 0xFF2196F3);
        rangePaint.setStrokeWidth(dp(3));
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(dp(2));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private int getTickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval) + 1);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setPinTextListener(OnRangeBarTextListener textListener) {
        this.textListener = textListener;
        invalidate();
    }

    // New last tick; the pins go back to the whole range.
    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        leftIndex = 0;
        rightIndex = getTickCount() - 1;
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    // Indices outside the ticks are refused (logged, nothing changes).
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        int last = getTickCount() - 1;
        // Out-of-range indices only log a warning and return here, whereas the library's RangeBar
        // throws IllegalArgumentException for them.
        if (leftPinIndex < 0 || leftPinIndex > last || rightPinIndex < 0 || rightPinIndex > last) {
            Log.w(TAG, "pins " + leftPinIndex + ".." + rightPinIndex + " outside 0.." + last);
            return;
        }
        leftIndex = rangeBar ? leftPinIndex : 0;
        rightIndex = rightPinIndex;
        invalidate();
        notifyChange();
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // A value off the ticks is rounded to an index and then meets the check above, so it is
        // logged and ignored, unlike the library, which throws for a value outside
        // tickStart..tickEnd; with ticks 0 to 10 at step 1, a value of 10.4 rounds to index 10 and
        // is still taken here.
        setRangePinsByIndices(indexOf(leftPinValue), indexOf(rightPinValue));
    }

    // Moves the right (seek) pin.
    public void setSeekPinByValue(float pinValue) {
        setRangePinsByIndices(leftIndex, indexOf(pinValue));
    }

    private int indexOf(float value) {
        return Math.round((value - tickStart) / tickInterval);
    }

    // The tick value as text: whole numbers without a fraction.
    private String valueOf(int index) {
        float value = tickStart + index * tickInterval;
        return value == (long) value ? Long.toString((long) value) : Float.toString(value);
    }

    private void notifyChange() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + sideMargin;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - sideMargin;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        return last == 0 ? trackLeft() : trackLeft() + (trackRight() - trackLeft()) * index / last;
    }

    private int indexAt(float x) {
        int last = getTickCount() - 1;
        float width = trackRight() - trackLeft();
        int index = width <= 0 ? 0 : Math.round((x - trackLeft()) / width * last);
        return Math.max(0, Math.min(last, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(200) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) dp(56) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - dp(16);
        float left = xOf(leftIndex);
        float right = xOf(rightIndex);
        rangePaint.setAlpha(isEnabled() ? 255 : 128);
        canvas.drawLine(trackLeft(), y, trackRight(), y, trackPaint);
        canvas.drawLine(left, y, right, y, rangePaint);
        if (rangeBar) {
            drawPin(canvas, leftIndex, left, y);
        }
        drawPin(canvas, rightIndex, right, y);
    }

    private void drawPin(Canvas canvas, int index, float x, float y) {
        canvas.drawCircle(x, y, pinRadius, rangePaint);
        String text = textListener != null ? textListener.getPinValue(this, index) : valueOf(index);
        canvas.drawText(text, x, y - pinRadius - dp(6), textPaint);
    }

    // A touch takes the nearer pin and drags it tick by tick; the pins may meet but not cross.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!rangeBar) {
                    dragged = 2;
                } else {
                    float toLeft = Math.abs(x - xOf(leftIndex));
                    float toRight = Math.abs(x - xOf(rightIndex));
                    dragged = toLeft < toRight || (toLeft == toRight && x < xOf(leftIndex)) ? 1 : 2;
                }
                disallowParentIntercept(true);
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = 0;
                disallowParentIntercept(false);
                return true;
            default:
                return true;
        }
    }

    private void moveDragged(float x) {
        int index = indexAt(x);
        if (dragged == 1 && Math.min(index, rightIndex) != leftIndex) {
            leftIndex = Math.min(index, rightIndex);
        } else if (dragged == 2 && (rangeBar ? Math.max(index, leftIndex) : index) != rightIndex) {
            rightIndex = rangeBar ? Math.max(index, leftIndex) : index;
        } else {
            return;
        }
        invalidate();
        notifyChange();
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
