/*
 * Fills Camera2Fragment's six view fields from a root view by id, and unbind nulls them again.
 * Each lookup requires the view to exist with the given type and passes a field description for
 * its error message. unbind may be called only once.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.VideoView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.camera.CaptureLayout;
import com.dorvevex.missyou.camera.camera2.AutoFitTextureView;
import com.dorvevex.missyou.view.EHorizontalSelectedView;

public class Camera2Fragment_ViewBinding implements Unbinder {
    public Camera2Fragment target;

    public Camera2Fragment_ViewBinding(Camera2Fragment target, View source) {
        this.target = target;

        // The quoted field name is only used in the error message when the view is missing or has
        // the wrong type.
        target.mTextureView = Utils.findRequiredViewAsType(source, R.id.textureView, "field 'mTextureView'", AutoFitTextureView.class);
        target.mCaptureLayout = Utils.findRequiredViewAsType(source, R.id.capture_layout, "field " +
                "'mCaptureLayout'", CaptureLayout.class);
        target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_preview, "field " +
                "'mVideoView'", VideoView.class);
        target.mPhoto = Utils.findRequiredViewAsType(source, R.id.image_photo, "field 'mPhoto'",
                ImageView.class);
        target.whiteBalancePicker = Utils.findRequiredViewAsType(source, R.id.picker_whitebalance,
                "field 'whiteBalancePicker'", NumberPicker.class);
        target.exposurePicker = Utils.findRequiredViewAsType(source, R.id.picker_exposure,
                "field 'exposurePicker'",
                EHorizontalSelectedView.class);
    }

    @Override
    public void unbind() {
        Camera2Fragment target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTextureView = null;
        target.mCaptureLayout = null;
        target.mVideoView = null;
        target.mPhoto = null;
        target.whiteBalancePicker = null;
        target.exposurePicker = null;
    }
}
