// Stand-in for the Matisse picker library's SelectionCreator (com.zhihu.matisse.SelectionCreator):
// the builder that fills the picker's SelectionSpec and starts the picker.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final SelectionSpec spec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        spec = SelectionSpec.getCleanInstance();
        spec.mimeTypeSet = mimeTypes;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    // An ActivityInfo.SCREEN_ORIENTATION_* value for the picker.
    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        spec.maxSelectable = maxSelectable;
        return this;
    }

    // Crops a picked picture to the crop frame's proportions before it is returned.
    public SelectionCreator isCrop(boolean isCrop) {
        spec.isCrop = isCrop;
        return this;
    }

    public SelectionCreator cropStyle(CropImageView.Style cropStyle) {
        spec.cropStyle = cropStyle;
        return this;
    }

    // Size in pixels of the cropped picture.
    public SelectionCreator cropFrameSize(int width, int height) {
        spec.cropFrameWidth = width;
        spec.cropFrameHeight = height;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        spec.imageEngine = imageEngine;
        return this;
    }

    // A caller's tag, kept with the selection.
    public SelectionCreator mode(int mode) {
        spec.mode = mode;
        return this;
    }

    public void forResult(int requestCode) {
        Activity activity = matisse.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MatisseActivity.class);
        Fragment fragment = matisse.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
