package app.camera.capture;

import androidx.recyclerview.widget.DiffUtil;

import com.dorvevex.missyou.fragment.MediaLocalFragment;
import com.dorvevex.missyou.model.LocalResource;

import java.util.List;

/**
 * i indexes the fragment's current resources and i2 indexes the list passed in.
 */
public class LocalResourceDiffCallback extends DiffUtil.Callback {
    public final MediaLocalFragment fragment;
    public final List items;

    public LocalResourceDiffCallback(MediaLocalFragment fragment, List list) {
        this.fragment = fragment;
        items = list;
    }

    @Override
    public boolean areItemsTheSame(int i, int i2) {
        // Items match on location URL. A null URL in the passed list throws.
        return ((LocalResource) items.get(i2)).getLocation_url().equals(fragment.resources.get(i).getLocation_url());
    }

    @Override
    public boolean areContentsTheSame(int i, int i2) {
        // Contents count as equal when frame values compare equal.
        return ((LocalResource) items.get(i2)).getFrames() == fragment.resources.get(i).getFrames();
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
