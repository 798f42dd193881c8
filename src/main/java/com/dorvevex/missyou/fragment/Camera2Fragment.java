/*
 * Fragment for camera preview, capture and playback on top of the shared Camera2Controller
 * singleton. onCreateView binds the views with ButterKnife, sets up a Kelvin white-balance picker
 * and a 1-100 exposure picker, wires the capture layout listeners, initializes the controller with
 * the texture view and starts an exposure runnable. onResume attaches this fragment as the
 * controller's callback, and onStop tears down the controller's recorder, session, device, readers
 * and background thread. playVideo loops a file into the VideoView on its own thread, and
 * releaseMediaPlayer frees the player.
 */
package com.dorvevex.missyou.fragment;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.camera.CaptureLayout;
import com.dorvevex.missyou.camera.camera2.AutoFitTextureView;
import com.dorvevex.missyou.view.EHorizontalSelectedView;

import app.camera.session.Camera2Controller;
import app.camera.session.CameraCallback;
import app.camera.capture.CameraExposureRunnable;
import app.camera.capture.CameraActions;
import app.camera.capture.CameraFragmentHolder;
import app.camera.capture.ExposureRollingListener;
import app.camera.capture.CaptureSaver;
import app.camera.capture.WhiteBalancePickerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Camera2Fragment extends Fragment implements CameraCallback {

    public AutoFitTextureView mTextureView;

    public CaptureLayout mCaptureLayout;

    public VideoView mVideoView;
    //照片
    public ImageView mPhoto;

    public NumberPicker whiteBalancePicker;

    public EHorizontalSelectedView exposurePicker;

    /**
     * 14 entries; index 5, the default set in onCreateView, is "5000K".
     */
    public String[] whiteBalanceValues = new String[]{"2500K", "3000K", "3500K", "4000K", "4500K", "5000K", "5500K", "6000K", "6500K"
            , "7000K", "7500K", "8000K", "8500K", "9000K"};

    public List<String> exposureValues;

    public MediaPlayer mediaPlayer;
    /**
     * Texture view 是否显示
     */
    public boolean textureVisible;

    public String videoPath;
    public Activity activity;
    public Unbinder unbinder;
    public int captureType;

    /**
     * The texture view starts visible; onCreateView applies this flag to it.
     */
    public Camera2Fragment() {
        textureVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulls the view fields that were filled by the binding in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera2, container, false);
        // Must run first: the picker, layout and texture fields are null until binding fills them.
        unbinder = ButterKnife.bind(this, root);
        whiteBalancePicker.setDisplayedValues(whiteBalanceValues);
        whiteBalancePicker.setMinValue(0);
        whiteBalancePicker.setMaxValue(whiteBalanceValues.length - 1);
        whiteBalancePicker.setValue(5);
        whiteBalancePicker.setWrapSelectorWheel(false);
        whiteBalancePicker.setOnValueChangedListener(new WhiteBalancePickerListener(this));
        exposureValues = new ArrayList<>();
        // Fills the list with the strings "1" to "100".
        for (int i = 1; i <= 100; i++) {
            exposureValues.add(i + "");
        }
        exposurePicker.setData(exposureValues);
        exposurePicker.setSelectNum(26);
        exposurePicker.setSeeSize(5);
        exposurePicker.setOnRollingListener(new ExposureRollingListener(this));

        // Duration in milliseconds, so 10 seconds.
        mCaptureLayout.setDuration(10 * 1000);
        mCaptureLayout.setButtonIcons(0, 0);

        mCaptureLayout.setSaveListener(new CaptureSaver(this));
        mCaptureLayout.setReturnListener(new CameraFragmentHolder(this));
        mCaptureLayout.setCaptureListener(new CameraActions(this));


        try {
            // An access failure is only logged; the view is still returned.
            Camera2Controller.INSTANCE.init(getContext(), mTextureView);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mTextureView.setVisibility(textureVisible ? View.VISIBLE : View.GONE);
        // A new exposure thread is started on every onCreateView.
        new Thread(new CameraExposureRunnable(this)).start();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attached on each resume so the controller calls back into the current fragment.
        Camera2Controller.INSTANCE.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // release the camera, its readers and the background thread
        Camera2Controller controller = Camera2Controller.INSTANCE;
        // The capture state is reset even when no camera is open.
        controller.captureState = 0;
        // Teardown only happens while a camera device is held.
        if (controller.cameraDevice != null) {
            try {
                if (controller.isRecording) {
                    if (controller.mediaRecorder != null) {
                        try {
                            controller.mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            // stop throws when it comes right after start, before any data; the
                            // camera is closed all the same
                            e.printStackTrace();
                        }
                        // reset then release frees the recorder; nulling it keeps it from being
                        // used again.
                        controller.mediaRecorder.reset();
                        controller.mediaRecorder.release();
                        controller.mediaRecorder = null;
                    }
                    controller.isRecording = false;
                }
                // The capture session is closed before the device.
                controller.closeCaptureSession();
                controller.cameraDevice.close();
                if (controller.captureImageReader != null) {
                    controller.captureImageReader.close();
                    controller.captureImageReader = null;
                }
                if (controller.previewReader != null) {
                    controller.previewReader.close();
                    controller.previewReader = null;
                }
                if (controller.backgroundThread != null) {
                    // quitSafely lets queued messages finish, and join waits for the thread to
                    // exit. The handler references are cleared only if join is not interrupted.
                    controller.backgroundThread.quitSafely();
                    try {
                        controller.backgroundThread.join();
                        controller.backgroundThread = null;
                        controller.backgroundHandler = null;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any failure is logged, and the steps after it are skipped.
                e.printStackTrace();
            }
        }
    }

    /**
     * On a new thread, reuses the player after reset or creates one, then prepares it
     * synchronously with looping on. onPrepared binds the VideoView surface and starts playback.
     * An IOException is only logged.
     */
    public void playVideo(final String path) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    } else {
                        mediaPlayer.reset();
                    }
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer player, int width, int height) {

                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            // The surface is set only once preparation has finished.
                            mediaPlayer.setSurface(mVideoView.getHolder().getSurface());
                            mediaPlayer.start();
                        }
                    });
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    /**
     * Stops only a playing player, then releases it and nulls the field so the next playVideo
     * builds a new one.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
