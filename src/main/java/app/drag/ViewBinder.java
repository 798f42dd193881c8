package app.drag;

/**
 * Marker for the small helpers that hold one view (ImageGestureBinder, ResizableImageBinder).
 */
public interface ViewBinder {
}
