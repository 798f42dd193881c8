/*
 * The constructor looks up the view with id camera as a CameraView, then throws a
 * NullPointerException through throw null. unbind throws IllegalStateException on every call.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.camera.CameraView;

public class CameraFragment_ViewBinding implements Unbinder {
    public CameraFragment_ViewBinding(CameraFragment fragment, View source) {
        CameraView cameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field " +
                "'cameraView'", CameraView.class);
        throw null;
    }

    @Override
    public void unbind() {
        throw new IllegalStateException("Bindings already cleared.");
    }
}
