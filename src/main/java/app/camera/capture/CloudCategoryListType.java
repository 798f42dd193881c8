package app.camera.capture;

import com.dorvevex.missyou.fragment.MediaCloudFragment;
import com.dorvevex.missyou.model.CloudCategory;

import d.g.b.d0.a_2;

import java.util.List;

/**
 * Exists only to fix the generic argument List<CloudCategory> of a_2.
 */
public class CloudCategoryListType extends a_2<List<CloudCategory>> {
    public CloudCategoryListType(MediaCloudFragment fragment) {
        // not bind with target fragment
    }
}
