/*
 * Each animation frame, copies the animated value into the overlay's progress and invalidates the
 * view so the next draw uses it; the animator must yield Float values or the cast throws.
 */
package app.drag.camera;

import android.animation.ValueAnimator;

public class CameraAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final CameraOverlayView overlayView;

    public CameraAnimatorUpdateListener(CameraOverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        overlayView.progress = (Float) animation.getAnimatedValue();
        overlayView.invalidate();
    }
}
