/*
 * Drives one Camera2 device to show a preview in a TextureView, take JPEG stills with manual
 * exposure and prepare a MediaRecorder. init must run before attach, and each step after that is
 * asynchronous: openCamera sizes the outputs and opens the device, onOpened builds the preview
 * session, and onConfigured starts the repeating preview request. A still passes through a state
 * machine in captureCallback that waits on autofocus and auto-exposure results. takePicture then
 * runs, and its completion resumes preview through unlockFocus. Camera callbacks run on one
 * background HandlerThread and share the request builder, session and capture state held in
 * fields.
 */
package app.camera.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvevex.missyou.camera.camera2.AutoFitTextureView;
import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.camera.capture.ShowVideoRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * All camera state lives in public mutable fields, so the methods below rely on one another's side
 * effects rather than on return values; for example takePicture reads previewRequestBuilder,
 * sensorOrientation and captureImageReader, which earlier setup steps fill.
 */
public class Camera2Controller {


    /**
     * Maps a Surface rotation constant to degrees that takePicture adds to the sensor orientation
     * for JPEG_ORIENTATION. A key that is not one of the four rotations reads as 0, the
     * SparseIntArray default.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Orientation hint used by startRecording when the sensor is mounted at 90 degrees; its values
     * match ORIENTATIONS entry for entry.
     */
    public static final SparseIntArray PORTRAIT_ORIENTATIONS = new SparseIntArray();

    /**
     * Orientation hint used by startRecording when the sensor is mounted at 270 degrees; each
     * value is 180 degrees off the PORTRAIT_ORIENTATIONS value for the same rotation, e.g.
     * ROTATION_0 gives 270 instead of 90.
     */
    public static final SparseIntArray REVERSE_ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    static {

        PORTRAIT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        PORTRAIT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        PORTRAIT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        PORTRAIT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    static {

        REVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        REVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        REVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        REVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * Shared instance created at class load; the constructor is public, so other instances with
     * their own fields can exist beside it.
     */
    public static Camera2Controller INSTANCE = new Camera2Controller();

    /**
     * Sets isEnabled from the API level; attach, init, startBackgroundThread and stopRecording all
     * check it and do nothing below KitKat. The callbacks are built here so they exist before any
     * camera is opened.
     */
    public Camera2Controller() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            isEnabled = false;
        } else {
            isEnabled = true;
        }

        cameraStateCallback = new CameraDevice.StateCallback() {

            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                // Stored before the session is built because createCameraPreviewSession reads
                // cameraDevice, and sessionStateCallback treats a null device as closed.
                cameraDevice = camera;

                try {
                    createCameraPreviewSession();
                    initTouchCallback();
                } catch (Exception e) {
                    e.printStackTrace();

                    // A failure while building the session or the touch hook closes the device and
                    // clears the field, so a later onConfigured sees null and returns early.
                    camera.close();
                    cameraDevice = null;
                }

            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                // Disconnect and error both close the device and clear the field, the same state
                // as before opening.
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
            }
        };

        // Runs when the session requested in createCameraPreviewSession is ready; it stores the
        // session and starts preview, so nothing that uses captureSession works before this
        // callback.
        sessionStateCallback = new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The camera is already closed
                if (null == cameraDevice) {
                    return;
                }

                //capture request 在这里绑定
                captureSession = session;
                try {

                    // Continuous-picture AF is requested only when setUpCameraOutputs found an AF
                    // mode list whose length is not one.
                    if (autoFocusSupported) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    }
                    // previewRequest is built here and again by setExposureIndex. unlockFocus resumes
                    // this same request, not a fresh build of the builder.
                    previewRequest = previewRequestBuilder.build();

                    //重复不断刷新
                    captureSession.setRepeatingRequest(previewRequest,
                            captureCallback, backgroundHandler);


                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(
                    @NonNull CameraCaptureSession cameraCaptureSession) {
            }
        };

        // Shared by the repeating preview, the precapture trigger and the unlockFocus request, so
        // every preview result is fed through the still-capture state machine below.
        captureCallback = new CameraCaptureSession.CaptureCallback() {
            public final void processResult(CaptureResult result) {
                // STATE_PICTURE_TAKEN has no case, so once a still is requested further results
                // are ignored until unlockFocus sets STATE_PREVIEW again.
                switch (captureState) {
                    case STATE_PREVIEW: {//正常状态无操作
                        break;
                    }
                    case STATE_WAITING_LOCK: {
                        Log.e(TAG, "STATE_WAITING_LOCK");

                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        Log.e(TAG, "afState " + afState);
                        // A null AF state means the device reports no autofocus, so the still is
                        // taken straight away, once: the state moves on to STATE_PICTURE_TAKEN.
                        if (afState == null) {
                            captureState = STATE_PICTURE_TAKEN;
                            takePicture();
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                            // AF idle: auto-exposure is triggered, and the state moves to
                            // STATE_WAITING_PRECAPTURE before focus locks.
                            runPrecaptureSequence();
                        } else {
                            // A locked AF state with unconverged AE (for example searching) runs
                            // precapture instead; a locked state with converged or unknown AE, or
                            // any other AF state such as scanning, falls through to the still.
                            if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                                    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {

                                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                                if (aeState != null &&
                                        aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                    runPrecaptureSequence();
                                    break;
                                }
                            }
                            captureState = STATE_PICTURE_TAKEN;
                            takePicture();
                        }
                        break;
                    }
                    case STATE_WAITING_PRECAPTURE: {
                        Log.e(TAG, "STATE_WAITING_PRECAPTURE");
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Log.e(TAG, "aeState " + aeState);
                        // Moves on once AE reports precapture, flash required or inactive, or
                        // reports nothing; a converged or searching AE leaves the state unchanged
                        // and the next result is checked.
                        if (aeState == null ||
                                aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                                aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                                aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE
                        ) {
                            captureState = STATE_WAITING_NON_PRECAPTURE;
                        }
                        break;
                    }
                    case STATE_WAITING_NON_PRECAPTURE: {
                        Log.e(TAG, "STATE_WAITING_NON_PRECAPTURE");
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        Log.e(TAG, "aeState " + aeState);
                        // Any AE state other than PRECAPTURE, including null, counts as the end of
                        // the sequence, and the still is taken once.
                        if (aeState == null ||
                                aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            captureState = STATE_PICTURE_TAKEN;
                            takePicture();

                        }
                        break;
                    }
                }
            }

            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                            @NonNull CaptureRequest request,
                                            @NonNull CaptureResult partialResult) {
                // Partial results feed the same logic, so a state change can happen before the
                // full result arrives.
                processResult(partialResult);
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                           @NonNull CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
                processResult(result);
            }

            @Override
            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
            }
        };
        // Runs on backgroundHandler for each JPEG that lands in captureImageReader.
        imageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {

                File f = new File(StorageConfig.PICTURE_DIR);
                if (!f.exists()) {
                    f.mkdirs();
                }
                // Every still goes to the same pic.jpg in PICTURE_DIR, so a new photo replaces the
                // previous file.
                File file = new File(StorageConfig.PICTURE_DIR + "pic.jpg");

                Image img = reader.acquireLatestImage();


                // Saving runs on a fresh thread so file writing does not hold the camera handler
                // thread; the saver reports to whatever cameraCallback attach stored.
                new Thread(new ImageSaver(img, file, 0, cameraCallback)).start();

            }
        };
    }

    public String TAG = "wyt " + Camera2Controller.class.getSimpleName();
    /**
     * Largest allowed gap between a size's width/height ratio and the view's ratio in the fallback
     * search of chooseOptimalSize.
     */
    public double ASPECT_RATIO_TOLERANCE = 0.25;
    public WindowManager windowManager;
    public Context context;
    /**
     * {@link TextureView} that displays camera preview.
     */
    public AutoFitTextureView textureView;
    /**
     * Created once by startBackgroundThread; its looper backs backgroundHandler.
     */
    public HandlerThread backgroundThread;

    public boolean isEnabled;

    /**
     * JPEG reader sized to the largest output, built in setUpCameraOutputs and registered as a
     * session surface in createCameraPreviewSession.
     */
    public ImageReader captureImageReader;
    public ImageReader previewReader;

    /**
     * First id from the camera list, chosen in init; stays null when the list is empty.
     */
    public String cameraId;

    /**
     * Set in onConfigured and cleared by closeCaptureSession or the discard branch of
     * stopRecording.
     */
    public CameraCaptureSession captureSession;

    /**
     * Set in onOpened; null before opening and after a disconnect, an error or a failed session
     * build.
     */
    public CameraDevice cameraDevice;

    /**
     * Sensor mounting angle in degrees, read in setUpCameraOutputs and used for both JPEG and
     * video orientation.
     */
    public Integer sensorOrientation;

    /**
     * Path from the latest startRecording; stopRecording keeps it after a save and clears it after
     * a discard, and resetVideoPath clears it too.
     */
    public String videoPath;
    /**
     * Chosen by chooseOptimalSize; either this or videoSize can be null when no size qualifies.
     */
    public Size previewSize;

    public Size videoSize;
    public boolean isRecording = false;

    public MediaRecorder mediaRecorder;

    public CameraManager cameraManager;

    /**
     * Created anew for each session; setExposureIndex, runPrecaptureSequence and unlockFocus
     * change it in place, and takePicture copies the exposure time and crop region from it.
     */
    public CaptureRequest.Builder previewRequestBuilder;

    /**
     * Installed on the texture view by initTouchCallback after the device opens.
     */
    public TouchCallback touchCallback;

    public CameraCaptureSession.CaptureCallback captureCallback;


    public int frameCount = 0;
    /**
     * 相机状态：拍照时的
     */
    public int captureState;
    /**
     * 相机状态：正常
     */
    private static final int STATE_PREVIEW = 0;
    /**
     * 相机状态：等待锁定
     */
    public static final int STATE_WAITING_LOCK = 1;
    /**
     * 相机状态：等待曝光预加载
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;
    /**
     * 相机状态：等待曝光
     */
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    /**
     * 相机状态：拍照完成
     */
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Built in the constructor and attached to captureImageReader in setUpCameraOutputs.
     */
    public ImageReader.OnImageAvailableListener imageAvailableListener;


    /**
     * Passed to CameraManager.openCamera, so its methods run on backgroundHandler.
     */
    public CameraDevice.StateCallback cameraStateCallback;

    /**
     * 会话配置完成后的回调
     */
    public CameraCaptureSession.StateCallback sessionStateCallback;

    /**
     * Manual exposure times in nanoseconds, rebuilt on each setUpCameraOutputs and selected by
     * position in setExposureIndex.
     */
    public List<Long> exposureTimes = new ArrayList<>();

    /**
     * ISO range of the sensor; applyCaptureSettings uses its lower bound only when the range is
     * known.
     */
    public Range<Integer> sensitivityRange;

    public Range<Integer> exposureCompensationRange;
    /**
     * 当前闪光灯是否可用
     */
    public boolean flashSupported;

    /**
     * 当前相机是否支持对焦
     */
    public boolean autoFocusSupported;

    /**
     * Set by attach. Saved stills report to it, and stopRecording casts it to Camera2Fragment, so
     * on the save path it must be that fragment.
     */
    public CameraCallback cameraCallback;

    public String baseDir = StorageConfig.BASE_DIR;

    /**
     * Request last given to setRepeatingRequest by onConfigured or setExposureIndex; unlockFocus
     * resumes exactly this one.
     */
    public CaptureRequest previewRequest;

    public Handler backgroundHandler;
    /**
     * Read once in init, so a later display rotation is not reflected here unless init runs again.
     */
    public int displayRotation;

    /**
     * Used by attach when the texture is not ready yet: opening waits for the surface, and a size
     * change only redoes the preview transform.
     */
    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /**
     * 打开相机（或等待预览界面可用后打开），并设置回调
     */
    public void attach(CameraCallback cameraCallback) {
        // With the texture ready the camera opens at once at the view's current size; otherwise
        // opening waits for onSurfaceTextureAvailable.
        if (isEnabled) {
            if (textureView.isAvailable()) {

                openCamera(textureView.getWidth(), textureView.getHeight());
            } else {

                textureView.setSurfaceTextureListener(surfaceTextureListener);
            }
            this.cameraCallback = cameraCallback;
        }
    }

    /**
     * Must run before attach, which reads textureView. Only the first camera id is used and the
     * hardware level is only logged; a level outside the four cases logs nothing. Throws
     * CameraAccessException if the id list or characteristics cannot be read.
     */
    public void init(Context context, AutoFitTextureView textureView) throws CameraAccessException {
        if (isEnabled) {
            this.context = context;
            this.textureView = textureView;
            windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);

            displayRotation = windowManager.getDefaultDisplay().getRotation();

            // startRecording makes its own recorder only after stopRecording has set this field to
            // null.
            mediaRecorder = new MediaRecorder();

            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length >= 1) {
                cameraId = cameraIdList[0];
                Integer hardwareLevel = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevel == null) {
                    Log.e(TAG, "can not get INFO_SUPPORTED_HARDWARE_LEVEL");
                } else {
                    switch (hardwareLevel) {
                        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                            Log.d(TAG, "hardware supported level:LEVEL_LIMITED");
                            break;
                        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                            Log.d(TAG, "hardware supported level:LEVEL_FULL");
                            break;
                        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                            Log.d(TAG, "hardware supported level:LEVEL_LEGACY");
                            break;
                        case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                            Log.d(TAG, "hardware supported level:LEVEL_3");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes a picture.
     */

    public final void takePicture() {


        // Returns quietly when init has not run or the device is not open. The still targets only
        // captureImageReader, so the view gets no frame from it; preview resumes when unlockFocus
        // runs from the completion callback.
        try {
            if (null == context || null == cameraDevice) {
                return;
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            // applyCaptureSettings turns AE off and sets the lowest ISO and the frame duration;
            // the next line then replaces its exposure time.
            applyCaptureSettings(captureBuilder);
            // The still keeps the exposure time chosen for the preview (setExposureIndex).
            captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, previewRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME));


            captureBuilder.addTarget(captureImageReader.getSurface());

            if (autoFocusSupported) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,

                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }


            // Copying the crop region keeps the preview's digital zoom in the still.
            Rect sensorRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (sensorRect != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, sensorRect);
            }

            // Example: display ROTATION_0 gives 90 from ORIENTATIONS; a sensor at 90 then gives
            // (90 + 90 + 270) % 360 = 90, and a sensor at 270 gives 270.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    (ORIENTATIONS.get(displayRotation) + sensorOrientation + 270) % 360);

            CameraCaptureSession.CaptureCallback captureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(
                        @NonNull CameraCaptureSession session,
                        @NonNull CaptureRequest request,
                        @NonNull TotalCaptureResult result) {

                    unlockFocus();

                }
            };

            // Repeating preview and pending captures stop first so the still is not queued behind
            // preview frames. A null handler delivers the callback on the calling thread's looper;
            // takePicture is called only from captureCallback, whose results arrive on
            // backgroundHandler.
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * 触发自动曝光预捕获序列
     */
    public final void runPrecaptureSequence() {
        // The trigger goes on the shared builder and is sent as one capture. The state is switched
        // before sending so the results of this request are read as the precapture wait.
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell captureCallback to wait for the precapture sequence to be set.
            captureState = STATE_WAITING_PRECAPTURE;

            captureSession.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置预览界面的变换
     *
     * @param viewWidth  The width of `mTextureView`
     * @param viewHeight The height of `mTextureView`
     */
    public final void configureTransform(final int viewWidth, final int viewHeight) {

        // Does nothing until setUpCameraOutputs has chosen a preview size.
        if (null == textureView || null == previewSize || null == context) {
            return;
        }


        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();


        // Only landscape display rotations get a transform; ROTATION_0 and ROTATION_180 keep the
        // identity matrix. Rotation is 90 * (rotation - 2): ROTATION_90 (1) gives -90 and
        // ROTATION_270 (3) gives 90. The scale is the larger of the two view/preview ratios so the
        // buffer covers the view, e.g. view 1920x1080 with preview 1280x720 gives max(1080/720,
        // 1920/1280) = 1.5.
        if (Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation) {

            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
        }


        // Posted so the transform is applied on the view's own thread, whatever thread calls this
        // method.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                textureView.setTransform(matrix);
            }
        });
    }


    /**
     * 恢复预览
     */
    public final void unlockFocus() {
        // AF cancel is sent once through the shared builder, then the stored previewRequest
        // resumes. The state returns to STATE_PREVIEW before the repeat restarts, so its results
        // leave the state machine idle.
        try {
            if (autoFocusSupported) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            }
            captureSession.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler);
            captureState = STATE_PREVIEW;

            captureSession.setRepeatingRequest(previewRequest, captureCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * An index outside exposureTimes, including any index while the list is empty, is ignored. The
     * chosen time goes into the shared builder, so the next still copies it in takePicture.
     */
    public void setExposureIndex(int index) {
        if (index >= 0 && index < exposureTimes.size()) {

            long expTime = exposureTimes.get(index);
            Log.d(TAG, "setExposureTimeWithIndex: " + expTime);
            Log.d(TAG, "setExposureTime: " + expTime);
            long previousExpTime = previewRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            Log.d(TAG, "getExposureTime: " + previousExpTime);


            previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, expTime);



            try {
                // captureCallback stays on the repeating request, so a photo still sees its results.
                captureSession.setRepeatingRequest(previewRequest = previewRequestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 统一控制曝光时间、iso等相机值
     */
    public final void applyCaptureSettings(CaptureRequest.Builder builder) {
        // AE is turned off so the manual exposure time and sensitivity take effect. The frame
        // duration is set equal to the exposure time, so each frame lasts as long as its exposure.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

        Long expTime = 41841004L;
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, expTime);
        if (sensitivityRange != null)
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivityRange.getLower()); //使用最低iso
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, expTime);
    }

    /**
     * Compares two {@code Size}s based on their areas. 用宽高乘积比较两个尺寸大小
     */
    public static class SizeAreaComparator implements Comparator<Size> {

        /**
         * Orders sizes by pixel count only; sizes of equal area compare as equal, e.g. 1600x900
         * and 1200x1200 both give 1,440,000.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }

    }


    /**
     * Resizes the view to the size's shape with width and height swapped, centred in its
     * ConstraintLayout parent. Example: view 1080x2000 and size 1920x1080 give ratios 0.54 and
     * 0.5625; 0.54 is smaller, so height stays 2000 and width becomes 2000*1080/1920 = 1125. A
     * 1080x1800 view (0.6) keeps width 1080 and gets height 1080*1920/1080 = 1920. The view's
     * layout params must be ConstraintLayout params.
     */
    public final void adjustAspectRatio(Size videoSize) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = 1.0d * videoSize.getHeight() / videoSize.getWidth();

        int newWidth, newHeight;
        double actualRatio = 1.0d * viewWidth / viewHeight;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        if (actualRatio < aspectRatio) {

            newHeight = viewHeight;
            newWidth = (int) (1d * viewHeight * videoSize.getHeight() / videoSize.getWidth());
            layoutParams.height = newHeight;
            layoutParams.width = newWidth;
        } else {//按宽度缩放

            newWidth = viewWidth;
            newHeight = (int) (1d * viewWidth * videoSize.getWidth() / videoSize.getHeight());
            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
        }
        textureView.setLayoutParams(layoutParams);

    }

    /**
     * Clears the path that stopRecording leaves set after a saved recording.
     */
    public void resetVideoPath() {
        videoPath = null;
    }

    /**
     * configureTransform runs after setUpCameraOutputs because it needs previewSize; the device
     * opens last, and onOpened continues on backgroundHandler. Runtime exceptions from any step
     * are caught and printed, leaving the camera unopened.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(int width, int height) {

        try {
            // The background handler must exist before setUpCameraOutputs registers the reader
            // listener on it. A HandlerThread is started only when none is running.
            startBackgroundThread();
            setUpCameraOutputs(width, height);

            configureTransform(width, height);


            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


    }


    /**
     * Closes the current CameraCaptureSession.
     */
    public final void closeCaptureSession() {
        // Clearing the field lets later checks, such as the touch callback's null test, see that
        // no session is active.
        try {
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the still reader, picks preview and video sizes for the given view size, then records
     * the camera's flash, AF, ISO and exposure capabilities. Nothing is set when the stream map is
     * missing.
     */
    public final void setUpCameraOutputs(int width, int height) {

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) {
                return;
            }

            // 找着一个大的那个尺寸, 作为拍照尺寸
            Size largest = Collections.max(
                    Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    new SizeAreaComparator());
            // With maxImages 1 the reader holds one JPEG at a time; the listener takes it with
            // acquireLatestImage.
            captureImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/1);
            captureImageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);


            // Find out if we need to swap dimension to get the preview size relative to sensor
            // coordinate.

            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimensions = false;

            // A swap is needed when display and sensor axes differ by 90 degrees. Example: a
            // portrait screen (ROTATION_0) with a sensor at 90 swaps, so a 1080x1920 view is
            // matched against sizes as 1920x1080.
            switch (displayRotation) {
                case Surface.ROTATION_0: //0
                case Surface.ROTATION_180: //2
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }

                    break;
                case Surface.ROTATION_90: //1
                case Surface.ROTATION_270://3
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + displayRotation);
            }

            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);

            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            if (swappedDimensions) {
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }


            // Both sizes use the same rule. A null previewSize on a non-landscape screen throws
            // inside adjustAspectRatio and jumps to the NullPointerException catch below, skipping
            // the capability reads.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight);

            videoSize = chooseOptimalSize(map.getOutputSizes(MediaRecorder.class),
                    rotatedPreviewWidth, rotatedPreviewHeight);

            // We fit the aspect ratio of previewSize by resizing the TextureView
            int orientation = context.getResources().getConfiguration().orientation;

            // Any orientation other than landscape resizes the view to the preview shape.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                adjustAspectRatio(previewSize);

            }


            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = available == null ? false : available;
            Log.d(TAG, "setUpCameraOutputs: 闪光灯：" + flashSupported);

            int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // True whenever the AF mode list does not have exactly one entry: a list of only OFF
            // gives false, while OFF, AUTO and CONTINUOUS_PICTURE give true.
            autoFocusSupported = afAvailableModes.length != 1 ? true : false;//只有关闭模式不支持对焦
            Log.d(TAG, "setUpCameraOutputs: 对焦：" + autoFocusSupported);


            sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            Log.d(TAG, "setUpCameraOutputs: iso：" + sensitivityRange);

            Range<Long> exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Log.d(TAG, "setUpCameraOutputs: 曝光时间：" + exposureTimeRange);
            exposureTimes.clear();
            // Step is (min(upper, 125,000,000 ns) - lower) / 101, and the loop keeps steps 1 to
            // 100, so the list has exactly 100 entries that never include the lower bound and stay
            // below the cap. Example: range 100,000 to 1,000,000,000 ns gives step 1,236,633,
            // first entry 1,336,633 and last 123,763,300.
            // Both manual ranges are optional: without them the list stays empty and setup goes on.
            if (exposureTimeRange != null) {
                long exposureTimeStep = (Math.min(exposureTimeRange.getUpper(), 125000000l) - exposureTimeRange.getLower()) / 101;
                for (int i = 1; i < 101; i++) {
                    exposureTimes.add(i * exposureTimeStep + exposureTimeRange.getLower());
                }
            }

            // The compensation range and step are stored or logged; nothing else in this class
            // uses them.
            exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Log.d(TAG, "setUpCameraOutputs: 曝光补偿：" + exposureCompensationRange.getLower() + "-" + exposureCompensationRange.getUpper());

            Rational exposureCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            double expStep = exposureCompensationStep.doubleValue();
            // Logs 2.0 divided by the step, e.g. a step of 1/3 logs 6.0.
            Log.d(TAG, "setUpCameraOutputs: 步长：" + 2.0 / expStep);


        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Catches nulls from any characteristic dereferenced above, such as a missing
            // compensation range or AF mode list; every assignment after the failing line is
            // skipped.
            e.printStackTrace();
        }


    }

    /**
     * 数组中选择合适的尺寸.
     * 优先从宽高比与界面一致的尺寸中选面积最大的；
     * 否则从宽高比与界面接近（高度大于500）的尺寸中选面积最大的，找不到则返回null
     * Choose an optimal size from the returned array
     *
     * @param choices      The list of sizes returned from StreamConfigurationMap
     * @param textureWidth Width of the camera preview view in pixels
     * @param textureHeight Height of the camera preview view in pixels
     */
    public final Size chooseOptimalSize(Size[] choices, int textureWidth, int textureHeight) {

        // The first pass keeps sizes whose width and height scale by exactly the same factor
        // against the view, e.g. view 1080x1440 and option 540x720 give 0.5 and 0.5. The test is
        // exact double equality, so near matches go to the fallback.
        List<Size> sameRatio = new ArrayList<Size>();
        List<Size> closeRatio = new ArrayList<Size>();

        for (Size option : choices) {
            //若宽高比与界面一样则归为一组
            double widthRatio = option.getWidth() * 1.0 / textureWidth;
            double heightRatio = option.getHeight() * 1.0 / textureHeight;
            if (widthRatio == heightRatio) {
                sameRatio.add(option);
            }
        }

        //选择宽高比与界面一样的尺寸
        if (sameRatio.size() > 0) {
            return Collections.max(sameRatio, new SizeAreaComparator());
        } else {

            // Fallback: ratioLimit takes the ratio of the last size taller than 500 px within
            // ASPECT_RATIO_TOLERANCE, and every size with exactly that ratio is collected.
            // Example: view 1000x760 (1.316) and sizes 1280x960 and 640x480 (both 1.333, a gap of
            // 0.017); 640x480 is collected despite its height, and 1280x960 wins by area. If
            // nothing qualifies, ratioLimit stays 0, no size matches and null is returned.
            double ratioLimit = 0;
            //取最后一个高度大于500且宽高比与界面接近的尺寸的宽高比
            double ratio = textureWidth * 1.0 / textureHeight;
            for (Size size : choices) {
                double sizeRatio = size.getWidth() * 1.0 / size.getHeight();
                double ratioDiff = Math.abs(sizeRatio - ratio);
                if (size.getHeight() > 500 && ratioDiff <= ASPECT_RATIO_TOLERANCE) {
                    ratioLimit = sizeRatio;
                }
            }

            for (Size size : choices) {
                if ((size.getWidth() * 1.0 / size.getHeight()) == ratioLimit) {
                    closeRatio.add(size);
                }
            }
        }

        //取面积最大的
        if (closeRatio.size() > 0) {
            return Collections.max(closeRatio, new SizeAreaComparator());
        } else {
            return null;
        }
    }


    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    public final void createCameraPreviewSession() throws CameraAccessException {

        // Needs cameraDevice, previewSize and captureImageReader from the earlier steps. Both
        // surfaces are listed at session creation because a Camera2 request may only target
        // surfaces configured into its session; the preview request itself targets only the view.
        Log.e("thread", " createCameraPreviewSession  " + Thread.currentThread().getId());
        SurfaceTexture texture = textureView.getSurfaceTexture();

        // We configure the size of default buffer to be the size of camera preview we want.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

        // This is the output Surface we need to start preview.
        Surface surface = new Surface(texture);

        // We set up a CaptureRequest.Builder with the output Surface.
        previewRequestBuilder = cameraDevice.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW);

        //使用光学防抖
        previewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        //此处也需要设置曝光等以保持预览与拍照的一致
        applyCaptureSettings(previewRequestBuilder);

        previewRequestBuilder.addTarget(surface);



        // Here, we create a CameraCaptureSession for camera preview.
        //此处额外传入拍照用ImageReader的Surface
        cameraDevice.createCaptureSession(Arrays.asList(surface, captureImageReader.getSurface()), sessionStateCallback, backgroundHandler);
    }

    /**
     * Replaces the view's touch hook each time the device opens. On touch it rebuilds the
     * repeating request from the builder's current contents; that request is not stored in
     * previewRequest, so unlockFocus later resumes the last stored one.
     */
    public final void initTouchCallback() {
        touchCallback = new TouchCallback() {


            @Override
            public void onTouch() throws CameraAccessException {
                if (previewRequestBuilder != null && captureSession != null
                        && captureCallback != null) {
                    captureSession.setRepeatingRequest(previewRequestBuilder.build()
                            , captureCallback, backgroundHandler);
                }
            }
        };
        textureView.setTouchCallback(touchCallback);
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    public final void startBackgroundThread() {
        // Repeated calls reuse the running thread; a thread and handler are made only while
        // backgroundThread is null.
        if (isEnabled && backgroundThread == null) {

            backgroundThread = new HandlerThread(Camera2Controller.class.getSimpleName());
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public void onResume() {
    }

    public void onStop() {
    }

    /**
     * 开始相机录制前的准备工作
     */
    public final void startRecording() {
        // Prepares but does not start recording: it ends at prepare(), and no capture session here
        // targets the recorder. MediaRecorder requires this order (sources, output format, then
        // file, encoders and size, then prepare); calls out of order throw IllegalStateException,
        // which the catch absorbs.
        try {
            if (null == mediaRecorder) {
                mediaRecorder = new MediaRecorder();
            }

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // A random UUID name gives each recording its own file. videoPath is set before
            // prepare, so it stays set even when a later step throws.
            String fileName = UUID.randomUUID() + ".mp4";

            File f = new File(StorageConfig.VIDEO_DIR);
            if (!f.exists()) {
                f.mkdirs();
            }
            videoPath = StorageConfig.VIDEO_DIR + File.separator + fileName;
            File file = new File(videoPath);

            mediaRecorder.setOutputFile(file.getAbsolutePath());

            mediaRecorder.setVideoEncodingBitRate(3000000);
            mediaRecorder.setVideoFrameRate(30);
            // videoSize comes from setUpCameraOutputs; a null value throws here and leaves the
            // recorder unprepared.
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


            // Sensor orientations other than 90 and 270 set no hint. Example: ROTATION_0 gives a
            // hint of 90 with a sensor at 90, and 270 with a sensor at 270.
            switch (sensorOrientation) {
                case 90:
                    mediaRecorder.setOrientationHint(PORTRAIT_ORIENTATIONS.get(displayRotation));
                    break;
                case 270:
                    mediaRecorder.setOrientationHint(REVERSE_ORIENTATIONS.get(displayRotation));
                    break;
            }
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * isRecording is cleared first, whatever happens next. The finally block always drops the
     * recorder, so the next startRecording builds a new one; stop() on a recorder that never
     * started throws, and the catch absorbs it.
     */
    public void stopRecording(boolean needSave) {
        if (isEnabled) {

            try {
                isRecording = false;

                if (null != mediaRecorder) {

                    mediaRecorder.stop();

                    mediaRecorder.reset();

                    mediaRecorder.release();

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder = null;
            }
            // With no recording path (recording never started) there is nothing to keep, and the
            // preview comes back as on a discard.
            if (needSave && videoPath != null) {
                // Save path: the callback is used as Camera2Fragment, its capture type is set to 1
                // and the video is shown on the UI thread; videoPath stays set until
                // resetVideoPath.
                Camera2Fragment fragment = (Camera2Fragment) cameraCallback;
                fragment.captureType = 1;
                fragment.videoPath = videoPath;
                fragment.activity.runOnUiThread(new ShowVideoRunnable(fragment, videoPath));
            } else {
                // Discard path: the file is removed, the session is torn down and a new preview
                // session is built, and onConfigured then restarts the repeating preview.
                File file = videoPath == null ? null : new File(videoPath);
                if (file != null && file.exists()) {
                    file.delete();
                }
                try {

                    if (captureSession != null) {
                        captureSession.stopRepeating();
                        captureSession.abortCaptures();
                        captureSession.close();
                        captureSession = null;
                    }


                    createCameraPreviewSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared here so the next stop finds no leftover path to save or delete.
                videoPath = null;
            }
        }
    }
}
