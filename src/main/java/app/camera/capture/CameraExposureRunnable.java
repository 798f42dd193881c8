/*
 * Waits half a second on the thread that runs it, then on the UI thread picks an index into
 * Camera2Controller.INSTANCE.exposureTimes. It applies that index to both the controller and the
 * fragment's exposure picker, so the two agree.
 */
package app.camera.capture;

import android.util.Log;

import app.camera.session.Camera2Controller;

import com.dorvevex.missyou.fragment.Camera2Fragment;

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
            e.printStackTrace();
        }

        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index stays 0 when the list is empty, or when the first entry is already the
                // closest.
                int suggestExp=0;

                // pick the exposure time closest to the target, the list is scanned until it gets worse
                if (Camera2Controller.INSTANCE.exposureTimes.size() != 0) {
                    long firstTime = Camera2Controller.INSTANCE.exposureTimes.get(0);
                    long targetTime = 41841004L;
                    long minDiff = Math.abs(targetTime - firstTime);
                    for (int i = 1; i < Camera2Controller.INSTANCE.exposureTimes.size(); i++) {
                        long diff = Math.abs(targetTime - Camera2Controller.INSTANCE.exposureTimes.get(i));
                        if (minDiff > diff) {
                            suggestExp = i;
                            minDiff = diff;
                        } else {
                            // The early stop gives the true nearest entry only when the
                            // differences fall and then rise, as in a sorted list. With times 10,
                            // 20, 30 and a target of 22, the differences are 12, 2, 8, so index 1
                            // wins and the entry 30 ends the scan. A tie also stops the scan and
                            // keeps the earlier index.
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
