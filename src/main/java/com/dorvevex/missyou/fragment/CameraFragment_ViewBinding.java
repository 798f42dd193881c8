package com.dorvevex.missyou.fragment;

import android.view.View;

import butterknife.Unbinder;

import app.clickguard.c_2;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.camera.CameraView;

public class CameraFragment_ViewBinding implements Unbinder {
    public CameraFragment_ViewBinding(CameraFragment fragment, View source) {
        CameraView cameraView = c_2.b(source, R.id.camera, "field " +
                "'cameraView'", CameraView.class);
        throw null;
    }

    @Override
    public void a() {
        throw new IllegalStateException("Bindings already cleared.");
    }
}
