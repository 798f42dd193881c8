/*
 * Click listener for a playlist row that opens the view holder's timing dialog for one ZoneInfo,
 * together with the label view it was given.
 */
package app.camera.capture;

import android.view.View;
import android.widget.TextView;

import com.dorvevex.missyou.fragment.DeviceManagerFragment;

import device.protocol.ZoneInfo;

public class ItemClickListener implements View.OnClickListener {
    public final DeviceManagerFragment.PlaylistAdapter.PlaylistViewHolder holder;
    public final TextView label;
    public final ZoneInfo item;

    public ItemClickListener(DeviceManagerFragment.PlaylistAdapter.PlaylistViewHolder holder, TextView label, ZoneInfo item) {
        this.holder = holder;
        this.label = label;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // The label and item are fixed when the listener is built, so a row bound to a different
        // item needs a new listener.
        holder.showTimingDialog(label, item);
    }
}
