/*
 * DiffUtil callback between the fragment's current resources and a new list. Items match by
 * location URL, and matched items count as unchanged when their frame counts are equal.
 */
package app.camera.capture;

import androidx.recyclerview.widget.DiffUtil;

import com.dorvevex.missyou.fragment.MediaLocalFragment;
import com.dorvevex.missyou.model.LocalResource;

import java.util.List;

/**
 * oldItemPosition indexes the fragment's current resources and newItemPosition indexes the
 * list passed in.
 */
public class LocalResourceDiffCallback extends DiffUtil.Callback {
    public final MediaLocalFragment fragment;
    public final List<LocalResource> items;

    public LocalResourceDiffCallback(MediaLocalFragment fragment, List<LocalResource> list) {
        this.fragment = fragment;
        items = list;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // equals is called on the new item's URL, so a null URL there throws, while a null on the
        // old side just gives no match.
        return items.get(newItemPosition).getLocation_url().equals(fragment.resources.get(oldItemPosition).getLocation_url());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Only the frame count is compared, so changes to any other field do not cause a matched
        // row to be rebound.
        return items.get(newItemPosition).getFrames() == fragment.resources.get(oldItemPosition).getFrames();
    }

    @Override
    public int getOldListSize() {
        return fragment.resources.size();
    }

    @Override
    public int getNewListSize() {
        return items.size();
    }
}
