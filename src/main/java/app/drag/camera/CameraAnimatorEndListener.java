/*
 * When the animation ends, it asks the overlay's action listener to capture and then sets the
 * overlay state to 5, so the capture call comes before the state change.
 */
package app.drag.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class CameraAnimatorEndListener extends AnimatorListenerAdapter {
    public final CameraOverlayView overlayView;

    public CameraAnimatorEndListener(CameraOverlayView overlayView){
        this.overlayView = overlayView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        overlayView.actionListener.onCapture();
        overlayView.state = 5;
    }
}
