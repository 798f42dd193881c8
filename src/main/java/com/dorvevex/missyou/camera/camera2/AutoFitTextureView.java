/*
 * Camera preview surface that adds only a TouchCallback field for its owner to set; this class has
 * no sizing or touch handling of its own.
 */
package com.dorvevex.missyou.camera.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import app.camera.session.TouchCallback;

/**
 * Camera preview; Camera2Controller sizes it (its parent is a ConstraintLayout).
 */
public class AutoFitTextureView extends TextureView {
    public TouchCallback touchCallback;

    public AutoFitTextureView(Context context) {
        // Passes a null attribute set, so both constructors end in the same super call.
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }
}
