/*
 * Reserves and paints gaps between the cells of a RecyclerView grid with one drawable.
 * getItemOffsets reserves a right gap of its intrinsic width and a bottom gap of its intrinsic
 * height, and onDraw fills those same gaps; both ask lastColumn to drop the right gap.
 */
package app.common.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid divider: the drawable's intrinsic width and height are the gaps right of and below each
 * cell (none right of the last column), drawn with the drawable.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Non-grid managers count as one column, so every cell is a last column and gets only a
        // bottom gap.
        return manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    }

    private boolean lastColumn(View view, RecyclerView parent) {
        int spans = spanCount(parent);
        // With 3 spans, positions 2, 5 and 8 leave remainder 2 and count as the last column.
        return parent.getChildAdapterPosition(view) % spans == spans - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, lastColumn(view, parent) ? 0 : divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int width = lastColumn(child, parent) ? 0 : divider.getIntrinsicWidth();
            // below the cell, including the corner gap
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + width, child.getBottom() + divider.getIntrinsicHeight());
            divider.draw(c);
            if (width > 0) {
                // Covers only the cell's height; the corner below was painted by the bottom strip.
                divider.setBounds(child.getRight(), child.getTop(), child.getRight() + width, child.getBottom());
                divider.draw(c);
            }
        }
    }
}
