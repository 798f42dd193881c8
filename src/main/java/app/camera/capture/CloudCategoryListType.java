package app.camera.capture;

import com.dorvevex.missyou.fragment.MediaCloudFragment;
import com.dorvevex.missyou.model.CloudCategory;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Exists only to fix the generic argument List<CloudCategory> of TypeToken.
 */
public class CloudCategoryListType extends TypeToken<List<CloudCategory>> {
    public CloudCategoryListType(MediaCloudFragment fragment) {
        // not bind with target fragment
    }
}
