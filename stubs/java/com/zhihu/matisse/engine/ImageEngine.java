// Stand-in for the Matisse picker library's ImageEngine (com.zhihu.matisse.engine.ImageEngine):
// how the picker loads its thumbnails. The app supplies the implementation (Glide).
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

    // Loads a square thumbnail of about resize x resize pixels of uri into imageView.
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
}
