/*
 * Number picker listener that calls onStop on the shared Camera2Controller on every value change,
 * whatever the old and new values are.
 */
package app.camera.capture;

import android.widget.NumberPicker;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.camera.session.Camera2Controller;

public class WhiteBalancePickerListener implements NumberPicker.OnValueChangeListener {
    public WhiteBalancePickerListener(Camera2Fragment fragment) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Camera2Controller.INSTANCE.onStop();
    }
}
