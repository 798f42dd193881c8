/*
 * Custom View that draws a list of strings in one row around selectNum and turns horizontal drags
 * into selection changes. onTouchEvent adds drag distance to offset and shifts selectNum by whole
 * item widths once offset passes half a width. It calls the listener only when the index actually
 * changed. onDraw lays items out from selectNum plus offset, so the two fields move together. Any
 * event other than down or move resets offset, snapping the row back onto the selection.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal picker: seeSize values visible, the selected one in the middle; dragging rolls
 * the selection one value per item width and reports it.
 */
public class EHorizontalSelectedView extends View {

    public interface OnModeSelectedListener {
        void onRolling(int index);
    }

    public List<String> data = new ArrayList<>();
    public int selectNum;
    public int seeSize = 5;
    public OnModeSelectedListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float downX;
    /**
     * Pixel shift of the row during a drag; it only exceeds half an item width at the first or
     * last item, where selectNum cannot move further.
     */
    public float offset;

    public EHorizontalSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<String> data) {
        this.data = data;
        invalidate();
    }

    public void setSelectNum(int selectNum) {
        this.selectNum = selectNum;
        invalidate();
    }

    public void setSeeSize(int seeSize) {
        this.seeSize = seeSize;
        invalidate();
    }

    public void setOnRollingListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With width 500 and seeSize 5, each item is 100 px wide.
        float itemWidth = getWidth() / (float) seeSize;
        // ascent is negative, so subtracting half of descent+ascent puts the text's vertical
        // centre on the view's middle.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < data.size(); i++) {
            // Example with width 500, item width 100, selectNum 2 and offset 0: item 2 is at
            // x=250, item 0 at 50 and item 4 at 450.
            float x = getWidth() / 2f + (i - selectNum) * itemWidth + offset;
            // Items more than one width beyond either edge are skipped.
            if (x < -itemWidth || x > getWidth() + itemWidth) {
                continue;
            }
            paint.setColor(i == selectNum ? Color.YELLOW : Color.WHITE);
            canvas.drawText(data.get(i), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemWidth = getWidth() / (float) seeSize;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // downX is advanced on every move, so only the distance since the previous event
                // is added.
                offset += event.getX() - downX;
                downX = event.getX();
                int old = selectNum;
                // Dragging right past half a width selects the previous item and takes back a full
                // width. For example, offset 60 with width 100 becomes selectNum-1 and offset -40.
                while (offset > itemWidth / 2 && selectNum > 0) {
                    selectNum--;
                    offset -= itemWidth;
                }
                while (offset < -itemWidth / 2 && selectNum < data.size() - 1) {
                    selectNum++;
                    offset += itemWidth;
                }
                // Fires once per move event with the final index, even if several steps were taken
                // in that event.
                if (selectNum != old && listener != null) {
                    listener.onRolling(selectNum);
                }
                break;
            default:
                offset = 0;
                break;
        }
        invalidate();
        return true;
    }
}
