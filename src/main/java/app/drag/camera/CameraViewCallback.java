/*
 * Events the camera view reports: saved picture, focus touch, zoom, orientation and captured
 * bitmap.
 */
package app.drag.camera;

import android.graphics.Bitmap;

// 拍照回调
public interface CameraViewCallback {
    void onPictureSaved(Bitmap bitmap, String url);
    boolean onFocusTouch(float x, float y);
    void onZoomChanged(int zoom);
    void onOrientationChanged(int orientation);
    void onCaptured(Bitmap bitmap, boolean rotated);
}
