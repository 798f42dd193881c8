// Stand-in for the Matisse picker library's SelectionSpec
// (com.zhihu.matisse.internal.entity.SelectionSpec): the one current picker configuration,
// written by SelectionCreator and read by MatisseActivity.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.ui.widget.CropImageView;

import java.util.Set;

public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public boolean showSingleMediaType;
    public int themeId;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean countable;
    public int maxSelectable = 1;
    public boolean isCrop;
    public CropImageView.Style cropStyle = CropImageView.Style.RECTANGLE;
    public int cropFrameWidth;
    public int cropFrameHeight;
    public ImageEngine imageEngine;
    public int mode;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return instance;
    }

    /**
     * A new object replaces the shared one, so earlier references keep old settings; Matisse
     * resets its single instance in place.
     */
    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }
}
