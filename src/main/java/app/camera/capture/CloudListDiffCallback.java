package app.camera.capture;

import b.q.d.j_2;

import com.dorvevex.missyou.fragment.MediaCloudListFragment;

import java.util.List;

/**
 * Both item checks return false, so no pair is ever matched.
 */
public class CloudListDiffCallback extends j_2.b_2 {
    public final MediaCloudListFragment fragment;
    public final List items;

    public CloudListDiffCallback(MediaCloudListFragment fragment, List list) {
        this.fragment = fragment;
        items = list;
    }

    @Override
    public boolean b(int i, int i2) {
        return false;
    }

    @Override
    public boolean a(int i, int i2) {
        return false;
    }

    @Override
    public int c() {
        // Size of the fragment's current videos.
        return fragment.videos.size();
    }

    @Override
    public int b() {
        // Size of the list passed in.
        return items.size();
    }
}
