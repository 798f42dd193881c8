/*
 * Turns the capture control's events into calls on the CameraView's state machine: capture, start
 * recording on the preview surface with the screen ratio, zoom, and stopping a finished or
 * too-short recording.
 */
package app.drag.camera;

import com.dorvevex.missyou.camera.CameraView;

import app.drag.camera.listener.CameraActionListener;

public class CameraViewRecordListener implements CameraActionListener{
    public final CameraView cameraView;

    public CameraViewRecordListener(CameraView cameraView){
        this.cameraView = cameraView;
    }


    @Override
    public void onRecordTooShort(final long time) {
        cameraView.tipView.setTextWithAnimation("录制时间过短");
        // Shows the tip text, then waits out the rest of 1500 ms before stopping; e.g. time 400
        // gives a 1100 ms delay.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraView.machine.state
                        .stopRecord(true, time);
            }
        }, (1500 - time));
    }

    @Override
    public void onRecordEnd(long time) {
        cameraView.machine.state.stopRecord(false, time);
    }

    @Override
    public void onRecordError() {
    }

    @Override
    public void onZoom(float zoom) {
        // The zoom value is passed on together with the fixed second argument 144.
        cameraView.machine.state.zoom(zoom, 144);
    }

    @Override
    public void onRecordStart() {
        cameraView.machine.startRecord(cameraView.surfaceView.getHolder().getSurface(),
                cameraView.screenRatio);
    }

    @Override
    public void onCapture() {
        cameraView.machine.capture();
    }
}
