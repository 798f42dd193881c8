/*
 * Compares the fragment's current videos list, as the old list, with the list given here, as the
 * new list.
 */
package app.camera.capture;

import androidx.recyclerview.widget.DiffUtil;

import com.dorvevex.missyou.fragment.MediaCloudListFragment;

import java.util.List;

public class CloudListDiffCallback extends DiffUtil.Callback {
    public final MediaCloudListFragment fragment;
    public final List items;

    public CloudListDiffCallback(MediaCloudListFragment fragment, List list) {
        this.fragment = fragment;
        items = list;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Both comparisons return false, so DiffUtil finds no matching rows and reports every old
        // row as removed and every new row as inserted.
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return false;
    }

    @Override
    public int getOldListSize() {
        return fragment.videos.size();
    }

    @Override
    public int getNewListSize() {
        return items.size();
    }
}
