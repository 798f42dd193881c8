// Stand-in for the Matisse picker library's picker screen (com.zhihu.matisse.ui.MatisseActivity):
// lists the device's pictures and/or videos of the chosen MimeTypes from MediaStore, newest first,
// and returns the one tapped (a single item, whatever maxSelectable says) in
// "extra_result_selection" (ArrayList<Uri>) and "extra_result_selection_path" (ArrayList<String>).
// With isCrop a picture is first centre-cropped to the crop frame and the cropped copy (in the
// external cache folder) is returned.
package com.zhihu.matisse.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvevex.missyou.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatisseActivity extends AppCompatActivity {
    private static final String TAG = "MatisseActivity";

    private SelectionSpec spec;
    private final List<Item> items = new ArrayList<>();

    // One picture or video of MediaStore.
    static class Item {
        Uri uri;
        String path;
        String name;
        boolean image;
        long dateAdded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Of the settings, countable, showSingleMediaType and maxSelectable are never read here,
        // while Matisse honours each of them.
        spec = SelectionSpec.getInstance();
        // A themeId of 0, which is what remains when theme() is never called, keeps the activity's
        // own theme; Matisse instead defaults to its Matisse_Zhihu theme.
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        if (spec.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(spec.orientation);
        }

        boolean images = false;
        boolean videos = false;
        for (MimeType type : spec.mimeTypeSet) {
            images |= type.isImage();
            videos |= !type.isImage();
        }
        if (images) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
        }
        if (videos) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
        }
        Collections.sort(items, (a, b) -> Long.compare(b.dateAdded, a.dateAdded));

        // The picker is a plain list of thumbnail and name rows, and one tap returns the item at
        // once. There is no album choice, preview or apply button, unlike Matisse's grid.
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.matisse_empty);
        empty.setGravity(Gravity.CENTER);
        FrameLayout root = new FrameLayout(this);
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(empty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
        list.setEmptyView(empty);
        list.setAdapter(new ItemAdapter());
        list.setOnItemClickListener((parent, view, position, id) -> pick(items.get(position)));
    }

    // Reads one MediaStore table, keeping the rows whose mime type was chosen.
    private void load(Uri table, boolean image) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = getContentResolver().query(table, projection, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(2);
                if (!chosen(mimeType)) {
                    continue;
                }
                Item item = new Item();
                item.uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                item.name = cursor.getString(1);
                item.path = cursor.getString(3);
                item.dateAdded = cursor.getLong(4);
                item.image = image;
                items.add(item);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read " + table, e);
        }
    }

    private boolean chosen(String mimeType) {
        for (MimeType type : spec.mimeTypeSet) {
            if (type.matches(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private void pick(Item item) {
        Uri uri = item.uri;
        String path = item.path;
        if (spec.isCrop && item.image) {
            try {
                File cropped = crop(item);
                uri = Uri.fromFile(cropped);
                path = cropped.getAbsolutePath();
            } catch (IOException e) {
                Log.w(TAG, "cannot crop " + item.uri, e);
                return;
            }
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
        result.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    // The largest centred part of the picture with the frame's proportions, scaled to the frame
    // (a square of the shorter side when no frame is set), written as a JPEG.
    private File crop(Item item) throws IOException {
        Bitmap source;
        if (item.path != null && new File(item.path).canRead()) {
            source = BitmapFactory.decodeFile(item.path);
        } else {
            try (InputStream in = getContentResolver().openInputStream(item.uri)) {
                source = BitmapFactory.decodeStream(in);
            }
        }
        if (source == null) {
            throw new IOException("not a picture");
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int frameW = spec.cropFrameWidth > 0 ? spec.cropFrameWidth : Math.min(w, h);
        int frameH = spec.cropFrameHeight > 0 ? spec.cropFrameHeight : Math.min(w, h);
        int cropW = w;
        int cropH = (int) ((long) w * frameH / frameW);
        if (cropH > h) {
            cropH = h;
            cropW = (int) ((long) h * frameW / frameH);
        }
        Rect area = new Rect((w - cropW) / 2, (h - cropH) / 2, (w + cropW) / 2, (h + cropH) / 2);
        Bitmap part = Bitmap.createBitmap(source, area.left, area.top, area.width(), area.height());
        Bitmap framed = Bitmap.createScaledBitmap(part, frameW, frameH, true);
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            framed.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        return out;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // A row: thumbnail and file name.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = (int) UIUtils.dp2px(MatisseActivity.this, 72);
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(MatisseActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView thumbnail = new ImageView(MatisseActivity.this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
                TextView name = new TextView(MatisseActivity.this);
                name.setPadding(size / 4, 0, size / 4, 0);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            Item item = items.get(position);
            ImageView thumbnail = (ImageView) row.getChildAt(0);
            if (spec.imageEngine != null) {
                spec.imageEngine.loadThumbnail(MatisseActivity.this, size, null, thumbnail, item.uri);
            }
            ((TextView) row.getChildAt(1)).setText(item.name);
            return row;
        }
    }
}
