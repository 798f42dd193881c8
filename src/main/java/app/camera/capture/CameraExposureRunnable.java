package app.camera.capture;

import android.util.Log;

import app.camera.session.Camera2Controller;

import com.dorvevex.missyou.fragment.Camera2Fragment;

/**
 * Waits 500 ms off the UI thread, then applies the exposure index on the UI thread.
 */
public class CameraExposureRunnable implements Runnable {

    public final Camera2Fragment fragment;

    public CameraExposureRunnable(Camera2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt is only logged and the update still runs.
            e.printStackTrace();
        }

        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int suggestExp=0;

                // pick the exposure time closest to the target, the list is scanned until it gets worse
                if (Camera2Controller.INSTANCE.exposureTimes.size() != 0) {
                    long f_time = Camera2Controller.INSTANCE.exposureTimes.get(0);
                    long t_time = 41841004L;
                    long min_diff = Math.abs(t_time - f_time);
                    for (int i = 1; i < Camera2Controller.INSTANCE.exposureTimes.size(); i++) {
                        long diff = Math.abs(t_time - Camera2Controller.INSTANCE.exposureTimes.get(i));
                        if (min_diff > diff) {
                            suggestExp = i;
                            min_diff = diff;
                        } else {
                            break;
                        }
                    }
                }
                Log.d("xyz Camera2Fragment", "run: " + suggestExp);
                Camera2Controller.INSTANCE.setExposureIndex(suggestExp);
                fragment.exposurePicker.setSelectNum(suggestExp);
            }
        });
    }
}
