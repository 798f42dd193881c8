package app.camera.capture;

import android.widget.NumberPicker;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.camera.session.Camera2Controller;

/**
 * White balance picker: the chosen colour temperature goes into the preview request.
 */
public class ExposurePickerListener implements NumberPicker.OnValueChangeListener {
    public ExposurePickerListener(Camera2Fragment fragment) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Camera2Controller.INSTANCE.setWhiteBalance(newVal);
    }
}
