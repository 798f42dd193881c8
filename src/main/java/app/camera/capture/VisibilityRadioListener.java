/*
 * Radio-group listener that sets one target view's visibility from the checked button: gone for
 * the timing option, visible for the hide and show options.
 */
package app.camera.capture;

import android.view.View;
import android.widget.RadioGroup;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.fragment.DeviceManagerFragment;

public class VisibilityRadioListener implements RadioGroup.OnCheckedChangeListener {

    public final View target;

    public VisibilityRadioListener(DeviceManagerFragment.PlaylistAdapter.PlaylistViewHolder holder, View target) {
        this.target = target;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, including -1 when the group's check is cleared, leaves the visibility as
        // it was.
        switch (checkedId) {
            case R.id.radio_hide: {
                target.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.radio_timing:
                target.setVisibility(View.GONE);
                break;

            case R.id.radio_show:
                target.setVisibility(View.VISIBLE);
                break;
        }
    }
}
