/*
 * Implements ViewBinder by keeping a ResizableImageView given at construction, which never
 * changes.
 */
package app.view;

import com.dorvevex.missyou.view.ResizableImageView;

import app.drag.ViewBinder;

public final class ResizableImageBinder implements ViewBinder {

    private final ResizableImageView view;

    public ResizableImageBinder(ResizableImageView view)
    {
        this.view = view;
    }

}
