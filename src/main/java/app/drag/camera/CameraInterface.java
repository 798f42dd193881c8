/*
 * Drives one shared android.hardware.Camera through a lazily built singleton. The constructor
 * records the first back and front camera indexes and selects the back one. startCamera opens it
 * if none is open, and doStartPreview then sets preview and picture sizes, focus mode and picture
 * format, attaches the surface and starts the preview with this object receiving frames.
 * handleFocus turns a touch point into a focus area and runs auto focus, retrying on failure.
 * switchCamera toggles the id, tears down with doDestroyCamera and reopens, so camera is null
 * between release and the next successful open.
 */
package app.drag.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.drag.camera.listener.CameraStatusListener;
import app.drag.camera.util.CameraParamHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraInterface implements Camera.PreviewCallback {

    /**
     * The open camera; null until openCamera succeeds and again after doDestroyCamera releases it.
     */
    public Camera camera;
    /**
     * Latest preview frame handed to onPreviewFrame; each new frame replaces the reference.
     */
    public byte[] previewBuffer;

    /**
     * Read back from the camera after doStartPreview applies its settings, so it holds the values
     * the camera reports rather than the ones requested.
     */
    public Camera.Parameters cameraParameters;

    public MediaRecorder mediaRecorder;
    /**
     * Set true once doStartPreview starts the preview and false when doDestroyCamera stops it.
     */
    public boolean previewing = false;
    public int orientation;
    /**
     * Index that openCamera is given; switchCamera toggles it between backCameraId and
     * frontCameraId.
     */
    public int cameraId = -1;
    /**
     * First front-facing and back-facing camera indexes; each stays -1 when no camera has that
     * facing.
     */
    public int frontCameraId = -1;
    public int backCameraId = -1;
    /**
     * Angle derived from the last accelerometer reading, always 0, 90, 180 or 270.
     */
    public int deviceRotation;
    /**
     * Angle the rotate icons were last animated to; comparing it with deviceRotation keeps an
     * unchanged reading from starting an animation.
     */
    public int lastRotation;
    /**
     * Passed to setDisplayOrientation at each preview start; the constructor sets 90.
     */
    public int displayOrientation;
    /**
     * Preview size chosen by doStartPreview, saved when it is applied to the camera.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * A negative value means unset; the first doStartPreview call stores its screenProp here and
     * later calls leave it unchanged.
     */
    public float screenRatio = -1;
    public int focusRetryCount = 0;
    public int frameCount;
    public ImageView rotateIconView2;

    public boolean sensorOrientationChanged = false;
    public Bitmap capturedBitmap = null;

    /**
     * Count of consecutive failed auto focus passes in handleFocus; reset to 0 when focusing ends.
     */
    public int focusRetries;
    public String currentPath;

    public String photoPath;
    public String videoPath;
    public int bitRate = 1600 * 1000;
    /**
     * volatile so a thread that reads the field before taking the lock in getInstance sees a fully
     * built object.
     */
    public static volatile CameraInterface instance;

    public ImageView rotateIconView;

    /**
     * Enumerates every camera, so the first getInstance call pays for querying camera info.
     */
    public CameraInterface() {
        deviceRotation = 0;
        displayOrientation = 90;
        lastRotation = 0;
        frameCount = 0;

        // The listener is created but never registered with a sensor manager.
        new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                int sensorType = event.sensor.getType();
                // Only accelerometer events count; values[0] and values[1] are the acceleration
                // along the device's x and y axes.
                if(Sensor.TYPE_ACCELEROMETER != sensorType){
                    return;
                }
                float[] values = event.values;
                float ax = values[0];
                float ay = values[1];
                // The axis with the larger magnitude decides, with thresholds 4 on x and 7 on y.
                // Example: ax = 6, ay = 2 gives 270; ax = 1, ay = -8 gives 180; ax = 3, ay = 2
                // stays inside ±4 and gives 0.
                if( Math.abs( ax ) > Math.abs( ay )) {
                    if( ax > 4 ){
                        deviceRotation = 270;
                    }else if( ax < -4 ){
                        deviceRotation = 90;
                    }else{
                        deviceRotation = 0;
                    }
                }else{
                    if( ay > 7 ){
                        deviceRotation = 0;
                    }else if( ay < -7 ){
                        deviceRotation = 180;
                    }else{
                        deviceRotation = 0;
                    }
                }
                // With no first icon view there is nothing to rotate; doDestroyCamera clears both
                // views.
                if(rotateIconView == null){
                    return;
                }
                // Returning on an unchanged angle keeps every accelerometer event from restarting
                // the animation.
                if(lastRotation == deviceRotation){
                    return;
                }

                // Each pair handled below turns the icons by 90 degrees, e.g. 0 to 90 animates
                // from 0 to -90; a pair not listed keeps endRotation 0, so 90 to 270 animates from
                // -90 to 0.
                float startRotation = 0;
                float endRotation = 0;

                // 旋转UI
                switch (lastRotation) {
                    case 0:
                        switch (deviceRotation) {
                            case 90:
                                startRotation = 0;
                                endRotation = -90;
                                break;
                            case 270:
                                startRotation = 0;
                                endRotation = 90;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 180:
                        startRotation = 180;
                        switch (deviceRotation) {
                            case 90:
                                endRotation = 270;
                                break;
                            case 270:
                                endRotation = 90;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 90:
                        startRotation = -90;
                        switch (deviceRotation) {
                            case 180:
                                endRotation = -180;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 270:
                        startRotation = 90;
                        switch (deviceRotation) {
                            case 180:
                                endRotation = 180;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Both icon views get the same start and end angles and run together for 500 ms.
                ObjectAnimator first = ObjectAnimator.ofFloat(CameraInterface.this.rotateIconView, "rotation", new float[]{startRotation, endRotation});
                ObjectAnimator second = ObjectAnimator.ofFloat(CameraInterface.this.rotateIconView2, "rotation", new float[]{startRotation, endRotation});
                AnimatorSet set = new AnimatorSet();
                set.playTogether(first, second);
                set.setDuration(500);
                set.start();
                // Stored once the animation starts, so the next reading is compared with the angle
                // the icons are turning to.
                lastRotation = deviceRotation;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        focusRetries = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        // The ids kept are camera indexes. When several cameras share a facing, the first one (the
        // main camera) is kept.
        for(int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, info);
            int facing = info.facing;
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && this.frontCameraId < 0) {
                    this.frontCameraId = i;
                }
            } else if (this.backCameraId < 0) {
                this.backCameraId = i;
            }
        }

        // The back camera is the default; with no back camera cameraId stays -1.
        this.cameraId = this.backCameraId;
        this.currentPath = "";
    }

    /**
     * Maps the touch point into the camera's -1000..1000 area space, builds a 300 by 300 area
     * around it, switches to auto focus and retries failed passes before restoring the previous
     * mode. holder must be a CameraViewHolder, because it is cast to one to hide its focus view.
     */
    public void handleFocus(final Context context, final float x, final float y, final FocusHolder holder) {
        if (this.camera == null) {
            return;
        }
        Camera.Parameters parameters = this.camera.getParameters();
        int areaSize = 300;
        // x is divided by AppUtils.displayWidth(context) and y by the display's heightPixels, then
        // stretched to -1000..1000. Example: x = 540 over 1080 gives centerX 0, so left = -150 and
        // the area spans -150..150.
        int centerX = (int) (x / b.u.AppUtils.displayWidth(context) * 2000.0F - 1000.0F);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int centerY = (int) (y / metrics.heightPixels * 2000.0F - 1000.0F);
        int halfSize = areaSize / 2;
        // Focus area coordinates are clamped so the whole area stays in the camera range
        // -1000..1000.
        int left = centerX - halfSize;
        // Example: a touch at the right edge gives centerX = 1000 and left = 850, clamped to 700
        // so the right side ends at 1000; at the left edge left = -1150 is clamped to -1000.
        if (left > 1000 - areaSize) {
            left = 1000 - areaSize;
        } else if (left < -1000) {
            left = -1000;
        }
        int top = centerY - halfSize;
        if (top > 1000 - areaSize) {
            top = 1000 - areaSize;
        } else if (top < -1000) {
            top = -1000;
        }

        RectF focusRectF = new RectF(left, top, left + areaSize, top + areaSize);
        // The corners are already whole numbers, so rounding leaves them as computed.
        Rect focusRect = new Rect(Math.round(focusRectF.left), Math.round(focusRectF.top), Math.round(focusRectF.right), Math.round(focusRectF.bottom));
        // Any focus pass still running is cancelled before the new area is set.
        this.camera.cancelAutoFocus();
        // When the camera supports no focus areas, only the focus view is hidden and no auto focus
        // runs.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            // 800 lies in the Camera.Area weight range of 1..1000; with a single area there is no
            // other area to weigh it against.
            focusAreas.add(new Camera.Area(focusRect, 800));
            parameters.setFocusAreas(focusAreas);
            final String previousFocusMode = parameters.getFocusMode();

            try {
                // Auto mode is set for this pass only; the callback puts the earlier mode back on
                // success and on failure.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                this.camera.setParameters(parameters);
                this.camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focusCamera) {
                        // focusRetries is checked before it is incremented, so failures at counts
                        // 0 through 10 each retry: at most 11 retries, then the else branch ends
                        // focusing.
                        if (!success && CameraInterface.this.focusRetries <= 10) {
                            ++CameraInterface.this.focusRetries;
                            // The mode is put back first, so the retry saves the original one.
                            Camera.Parameters focusParameters = focusCamera.getParameters();
                            focusParameters.setFocusMode(previousFocusMode);
                            focusCamera.setParameters(focusParameters);
                            CameraInterface.this.handleFocus(context, x, y, holder);
                        } else {
                            Camera.Parameters focusParameters = focusCamera.getParameters();
                            focusParameters.setFocusMode(previousFocusMode);
                            focusCamera.setParameters(focusParameters);
                            // Resetting lets the next touch start with the full number of retries.
                            CameraInterface.this.focusRetries = 0;
                            ((CameraViewHolder)holder).cameraView.focusView.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            } catch (Exception e) {
                // Errors from setting parameters or starting focus are only logged, and the focus
                // view is left as it was.
                Log.e("wyt CameraInterface", "handleFocus: failer");
            }

        } else {
            ((CameraViewHolder)holder).cameraView.focusView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the single shared instance on the first call and returns that same object
     * afterwards.
     */
    public static synchronized CameraInterface getInstance() {
        // check if already instantiated
        if (instance==null) {
            synchronized (CameraInterface.class) {
                // double check for null inside synchronized block
                if (instance==null) {
                    instance = new CameraInterface();
                }
            }
        }
        return instance;
    }

    /**
     * Tears down in order: the preview callback is removed first so no frame arrives during
     * teardown, then the preview is stopped, the surface detached and the camera released. The
     * icon views are dropped too, so the sensor listener stops animating them.
     */
    public void doDestroyCamera() {
        if (this.camera != null) {
            try {
                this.camera.setPreviewCallback(null);
                this.rotateIconView = null;
                this.rotateIconView2 = null;
                this.camera.stopPreview();
                this.camera.setPreviewDisplay(null);
                this.previewing = false;
                this.camera.release();
                this.camera = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("wyt CameraInterface", "doDestroyCamera: camera null");
        }

    }

    /**
     * If Camera.open throws, the error is printed and camera keeps the value it had before.
     */
    public final synchronized void openCamera(int id) {
        try {
            this.camera = Camera.open(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.camera != null) {
            try {
                // A failure to silence the shutter is printed and the opened camera is kept.
                this.camera.enableShutterSound(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing when holder or camera is null, apart from the first call still recording
     * screenProp. Only IOException is caught, and when it is thrown previewing stays false.
     */
    public void doStartPreview(SurfaceHolder holder, float screenProp) {
        if (this.previewing) {
            Log.d("wyt CameraInterface", "doStartPreview: ");
        }

        if (this.screenRatio < 0.0F) {
            this.screenRatio = screenProp;
        }

        if (holder == null) {
            return;
        }
        if (this.camera != null) {
            try {
                this.cameraParameters = this.camera.getParameters();
                // CameraParamHelper picks from the supported preview and picture sizes, given
                // screenProp and the constants 1000 and 1200.
                Camera.Size previewSize = CameraParamHelper.getInstance().getPreviewSize(this.cameraParameters.getSupportedPreviewSizes(), 1000, screenProp);
                Camera.Size pictureSize = CameraParamHelper.getInstance().getPictureSize(this.cameraParameters.getSupportedPictureSizes(), 1200, screenProp);
                this.cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                this.previewWidth = previewSize.width;
                this.previewHeight = previewSize.height;
                this.cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
                List supportedList = this.cameraParameters.getSupportedFocusModes();
                // Auto focus is set only when supported; otherwise the camera's current focus mode
                // stays.
                if (CameraParamHelper.getInstance().isSupportedFocusMode(supportedList, Camera.Parameters.FOCUS_MODE_AUTO)) {
                    this.cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                supportedList = this.cameraParameters.getSupportedPictureFormats();
                // Quality 100 is set only when JPEG is supported.
                if (CameraParamHelper.getInstance().isSupportedPictureFormat(supportedList, ImageFormat.JPEG)) {
                    this.cameraParameters.setPictureFormat(ImageFormat.JPEG);
                    this.cameraParameters.setJpegQuality(100);
                }

                // Settings go in before the surface is attached and the preview starts; reading
                // them back keeps cameraParameters in step with the camera.
                this.camera.setParameters(this.cameraParameters);
                this.cameraParameters = this.camera.getParameters();
                this.camera.setPreviewDisplay(holder);
                this.camera.setDisplayOrientation(displayOrientation);
                // Registers this object, so every preview frame reaches onPreviewFrame.
                this.camera.setPreviewCallback(this);
                this.camera.startPreview();
                this.previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * handleFocus casts any FocusHolder it receives to CameraViewHolder.
     */
    public interface FocusHolder {
    }

    /**
     * Opens the selected camera if none is open, then calls onReady whether or not the open
     * succeeded; below API 23, AppUtils.isCameraAvailable(cameraId) is called first.
     */
    public void startCamera(CameraStateCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            b.u.AppUtils.isCameraAvailable(cameraId);
        }

        if (camera == null) {
            this.openCamera(cameraId);
        }

        callback.onReady();
    }

    public void setCallback(CameraStatusListener listener) {
    }

    /**
     * cameraId flips between the back and front indexes, and any other value goes to back.
     * doDestroyCamera has already set camera to null, so if opening the new id fails no preview
     * starts.
     */
    public synchronized void switchCamera(SurfaceHolder holder, float screenProp) {
        if (cameraId == backCameraId) {
            cameraId = frontCameraId;
        } else {
            cameraId = backCameraId;
        }

        doDestroyCamera();
        openCamera(cameraId);
        if (camera != null) {
            try {
                camera.enableShutterSound(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Restarts the preview on the given holder with the new camera.
            doStartPreview(holder, screenProp);
        }

    }

    /**
     * Called by startCamera after it has tried to open the camera.
     */
    public interface CameraStateCallback {
        void onReady();
    }

    /**
     * PictureSaveCallback casts this to PreviewState.CaptureResultCallback.
     */
    public interface CaptureCallback {
    }

    /**
     * 预览回调
     *
     * @param data   预览回调的数据
     * @param camera 相机对象
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the newest frame is kept; each call drops the reference to the one before.
        previewBuffer = data;
    }
}
