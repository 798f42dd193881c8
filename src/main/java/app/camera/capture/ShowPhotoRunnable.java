/*
 * Switches the camera screen from capturing to reviewing a still: the given bitmap appears in
 * mPhoto and the capture button gives way to the confirm buttons. It changes views, so it has to
 * run on the UI thread.
 */
package app.camera.capture;

import android.graphics.Bitmap;
import android.view.View;

import com.dorvevex.missyou.fragment.Camera2Fragment;

public class ShowPhotoRunnable implements Runnable {
    public final Camera2Fragment fragment;
    public final Bitmap photo;

    public ShowPhotoRunnable(Camera2Fragment fragment, Bitmap photo) {
        this.fragment = fragment;
        this.photo = photo;
    }

    @Override
    public void run() {
        fragment.mPhoto.setImageBitmap(photo);
        fragment.mPhoto.setVisibility(View.VISIBLE);
        fragment.mCaptureLayout.hideCaptureButton();
        fragment.mCaptureLayout.showConfirmButtons();
    }
}
