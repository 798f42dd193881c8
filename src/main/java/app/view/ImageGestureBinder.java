/*
 * Implements ViewBinder by holding an ImageGestureView fixed at construction.
 */
package app.view;

import com.dorvevex.missyou.view.ImageGestureView;

import app.drag.ViewBinder;

public final class ImageGestureBinder implements ViewBinder {

    private final ImageGestureView view;

    public ImageGestureBinder(ImageGestureView view)
    {
        this.view = view;
    }
}
