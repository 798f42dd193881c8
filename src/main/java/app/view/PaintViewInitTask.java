/*
 * Gives the PaintView a transparent ARGB_8888 bitmap of its current size and a canvas that draws
 * into it with antialiasing and bitmap filtering forced on. Run it only after layout, because
 * Bitmap.createBitmap rejects a zero width or height.
 */
package app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.dorvevex.missyou.view.PaintView;

public class PaintViewInitTask implements Runnable
{
    public final PaintView view;

    public PaintViewInitTask(PaintView view)
    {
        this.view = view;
    }

    @Override
    public void run()
    {
        view.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.canvas = new Canvas(view.bitmap);
        // Clears no flags and sets ANTI_ALIAS and FILTER_BITMAP on every paint drawn through this
        // canvas.
        view.canvas.setDrawFilter(new PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
        ));
        view.canvas.drawColor(Color.TRANSPARENT);
    }
}
