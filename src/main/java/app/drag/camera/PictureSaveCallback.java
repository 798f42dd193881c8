/*
 * Decodes the captured picture bytes, rotates them upright for the camera in use and hands the
 * bitmap to the camera view, then moves the state machine to its picture-taken state.
 */
package app.drag.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import app.drag.camera.state.PreviewState;

public class PictureSaveCallback implements Camera.PictureCallback {

  public final CameraInterface cameraManager;
  public final CameraInterface.CaptureCallback listener;

  public PictureSaveCallback(CameraInterface cameraManager,
      CameraInterface.CaptureCallback listener) {
    this.cameraManager = cameraManager;
    this.listener = listener;
  }

  @Override public void onPictureTaken(byte[] data, Camera camera) {

    Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    Matrix matrix = new Matrix();
    // Back camera: rotate by orientation. Front camera: rotate by 360 minus orientation, then
    // mirror horizontally, e.g. orientation 90 gives 270. Any other id leaves the bitmap
    // unrotated.
    if(cameraManager.cameraId == cameraManager.backCameraId){
      matrix.setRotate(cameraManager.orientation);
    }else if(cameraManager.cameraId == cameraManager.frontCameraId){
      matrix.setRotate(360 - cameraManager.orientation);
      matrix.postScale(-1, 1);
    }

    Bitmap rotatedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(),
        cameraBitmap.getHeight(), matrix, true);
    // listener must be a PreviewState.CaptureResultCallback or the casts below throw; when it is
    // null the bitmap is built but the view is not told and the state does not change.
    if (listener != null) {
      boolean rotated = false;
      if( cameraManager.orientation == 90 ||
              cameraManager.orientation == 270){
        // 如果是旋转过的，宽在界面上是高，高是宽
        rotated = true;
      }
      ((PreviewState.CaptureResultCallback) listener).outer.machine.
              cameraView.onCaptured(rotatedBitmap, rotated);
      ((PreviewState.CaptureResultCallback) listener).outer.machine.state = ((PreviewState.CaptureResultCallback) listener).outer.machine.pictureTakenState;
    }
  }
}
