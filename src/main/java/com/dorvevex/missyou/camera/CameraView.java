/*
 * Stacks four children in a FrameLayout and exposes them as public fields: the preview surface, an
 * image view for the captured still, a fixed-size focus mark and a fading tip line. It holds the
 * chosen flash mode and pushes it to the camera that CameraInterface has open. onCaptured covers
 * the preview with the still.
 */
package com.dorvevex.missyou.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.drag.camera.CameraInterface;
import app.drag.camera.listener.CameraEventListener;
import app.drag.camera.listener.CameraStatusListener;
import app.drag.camera.state.CameraMachine;

/**
 * Older Camera1 screen (CameraFragment's view; nothing opens it): preview surface, taken photo,
 * focus mark and tip line.
 */
public class CameraView extends FrameLayout {
    /**
     * Codes for flashMode. updateFlashMode maps AUTO and ON to Camera1 modes, and any other value,
     * including the OFF default, to off.
     */
    public static final int FLASH_AUTO = 33;
    public static final int FLASH_ON = 34;
    public static final int FLASH_OFF = 35;

    public CameraMachine machine;
    public final SurfaceView surfaceView;
    public final ImageView photoView;
    public final View focusView;
    public final TipView tipView;
    public float screenRatio;
    public int flashMode = FLASH_OFF;
    public CameraEventListener focusListener;
    public CameraEventListener zoomListener;
    public CameraStatusListener statusListener;

    /**
     * Children are added bottom to top, so the still covers the preview and the tip line draws
     * above everything. The photo and the focus mark start invisible, and the mark is 120 by 120
     * pixels, not dp.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
        photoView = new ImageView(context);
        photoView.setVisibility(INVISIBLE);
        addView(photoView);
        focusView = new View(context);
        focusView.setVisibility(INVISIBLE);
        addView(focusView, new LayoutParams(120, 120));
        tipView = new TipView(context);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    /** Applies flashMode to the open camera. */
    public void updateFlashMode() {
        // With no open camera this does nothing, so a flashMode set earlier takes effect only on a
        // later call.
        Camera camera = CameraInterface.getInstance().camera;
        if (camera == null) {
            return;
        }
        // Camera1 applies changes only through setParameters with the edited copy, so this
        // read-modify-write is needed.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode == FLASH_AUTO ? Camera.Parameters.FLASH_MODE_AUTO
                : flashMode == FLASH_ON ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /** Shows the taken picture; a rotated one is portrait, so it fills the height. */
    public void onCaptured(Bitmap bitmap, boolean rotated) {
        photoView.setScaleType(rotated ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(VISIBLE);
    }

    /** Tip line that fades in, stays and fades out. */
    public static class TipView extends TextView {
        public TipView(Context context) {
            super(context);
        }

        public void setTextWithAnimation(String text) {
            setText(text);
            setAlpha(0f);
            // Fades in over 300 ms. The end action then fades out after a 1 s delay over another
            // 300 ms, so the text shows for about 1.6 s in all.
            animate().alpha(1f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    animate().alpha(0f).setStartDelay(1000).setDuration(300);
                }
            });
        }
    }
}
