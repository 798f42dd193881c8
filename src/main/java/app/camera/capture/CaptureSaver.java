/*
 * Writes the last capture to the shared media store or drops it, then resets the fragment's
 * capture views. A still is compressed to JPEG from mPhoto's bitmap. On API 29 and later it goes
 * through a MediaStore insert and that entry's output stream; on older versions it goes into a
 * file that is then registered with the media store and announced by a scan broadcast. For a
 * video, MediaMetadataRetriever reads width, height and duration, a video entry with these values
 * is inserted, Okio copies the recording's bytes into it, and the recording is deleted. Both save
 * and cancel attach the fragment to Camera2Controller first.
 */
package app.camera.capture;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import base.ui.ToastUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.main.core.camera.listener.CaptureSaveListener;
import app.camera.session.Camera2Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Saves or discards the last capture: a still from the photo view when captureType is 0,
 * otherwise the recorded video file.
 */
public class CaptureSaver implements CaptureSaveListener {

    public final Camera2Fragment fragment;

    public CaptureSaver(Camera2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void save() {
        // The fragment is attached to the controller before anything is saved, as cancel also
        // does.
        Camera2Controller.INSTANCE.attach(fragment);
        if (fragment.captureType == 0) {
            // mPhoto must hold a BitmapDrawable; any other drawable makes this cast throw
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) fragment.mPhoto.getDrawable()).getBitmap();
            // The name comes from the current time in milliseconds, so two saves in the same
            // millisecond share a name.
            String saveFileName = "pic_" + System.currentTimeMillis() + ".jpg";
            String savePath = null;
            // The file path depends on the device brand: DCIM/Camera under external storage for
            // three brand names, and DCIM itself for any other.
            String brand = Build.BRAND;
            if (brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("redmi")) {
                savePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + saveFileName;
            } else if (brand.equalsIgnoreCase("Huawei")) {
                savePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + saveFileName;
            } else {
                savePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + saveFileName;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFileName);
                    // On API 29 and later the entry's RELATIVE_PATH is DCIM/, so the media store
                    // places the file and savePath is not used.
                    values.put(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.Video.Media.DATA,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DCIM/" : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
                    Uri insertUri = App.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // A null Uri from insert means the entry was not created, and nothing is
                    // written.
                    if (insertUri != null) {
                        OutputStream os = App.instance.getContentResolver().openOutputStream(insertUri);
                        if (os != null) {
                            // The JPEG is written at quality 90 of 100 straight into the entry's
                            // output stream.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                            os.flush();
                            os.close();
                        }
                    }
                } catch (Exception e) {
                    // ignored, the views are reset below
                }
            } else {
                Log.v("saveBitmap brand", "" + brand);
                File file = new File(savePath);
                // A file left at the same path is removed before writing.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // The media store registration and the file's removal only happen when
                    // compress reports success.
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        out.flush();
                        out.close();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                            App.instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // insertImage adds a new image entry built from the file's bitmap,
                            // with saveFileName as its title.
                            MediaStore.Images.Media.insertImage(App.instance.getContentResolver(), file.getAbsolutePath(), saveFileName, null);
                        }
                        file.delete();
                    }
                } catch (FileNotFoundException e) {
                    // Each failure logs the error, hides the photo and video views, resets the
                    // capture layout and returns, so no toast is shown.
                    Log.e("FileNotFoundException", "FileNotFoundException:" + e.getMessage().toString());
                    e.printStackTrace();
                    fragment.mPhoto.setVisibility(View.INVISIBLE);
                    fragment.mVideoView.setVisibility(View.INVISIBLE);
                    fragment.mCaptureLayout.reset();
                    return;
                } catch (IOException e) {
                    Log.e("IOException", "IOException:" + e.getMessage().toString());
                    e.printStackTrace();
                    fragment.mPhoto.setVisibility(View.INVISIBLE);
                    fragment.mVideoView.setVisibility(View.INVISIBLE);
                    fragment.mCaptureLayout.reset();
                    return;
                } catch (Exception e) {
                    Log.e("IOException", "IOException:" + e.getMessage().toString());
                    e.printStackTrace();
                    fragment.mPhoto.setVisibility(View.INVISIBLE);
                    fragment.mVideoView.setVisibility(View.INVISIBLE);
                    fragment.mCaptureLayout.reset();
                    return;
                }
                App.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + savePath)));

                // Among still saves, only this older-API branch shows the saved-to-album toast.
                ToastUtils.show(R.string.all_save_album);
            }
        } else {
            // The media player is released before the recorded file is read, copied and deleted.
            fragment.releaseMediaPlayer();
            String path = fragment.videoPath;
            final Context context = fragment.getContext();
            int w = 0;
            int h = 0;
            int duration = 0;
            {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(path);
                // extractMetadata returns strings; a missing value makes parseInt throw, and this
                // method does not catch that.
                w = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                h = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            long time = System.currentTimeMillis();
            File file = new File(path);
            String title = file.getName();
            String fileName = file.getName();
            ContentValues values = new ContentValues(9);
            values.put(MediaStore.Video.Media.TITLE, title);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.DATE_TAKEN, time);
            // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so 12,345 ms becomes 12.
            values.put(MediaStore.Video.Media.DATE_MODIFIED, time / 1000);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // Below API 29 the entry's file is a new one in DCIM, which the copy below fills; the
            // recording itself is deleted after the copy.
            values.put(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.Video.VideoColumns.DATA,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "DCIM/" : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName).getPath());
            values.put(MediaStore.Video.VideoColumns.WIDTH, w);
            values.put(MediaStore.Video.VideoColumns.HEIGHT, h);
            // The resolution is stored as width x height text, such as 1280x720.
            values.put(MediaStore.Video.VideoColumns.RESOLUTION,
                    Integer.toString(w) + "x" + Integer.toString(h));
            values.put(MediaStore.Video.VideoColumns.SIZE, new File(path).length());
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);

            ContentResolver resolver = context.getContentResolver();
            // The entry goes into the media store's external video collection.
            Uri uri = resolver.insert(Uri.parse("content://media/external/video/media"), values);
            try {
                // copy the recorded file into the media store entry
                try (OutputStream rw = resolver.openOutputStream(uri, "rw")) {
                    Sink sink = Okio.sink(rw);
                    Source source = Okio.source(new FileInputStream(new File(path)));
                    Okio.buffer(source).readAll(sink);
                    source.close();
                    // IS_PENDING 0 marks the entry as complete once all bytes are written; the
                    // column exists from API 29 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    }
                    // The same values are written again, with IS_PENDING added on API 29 and
                    // later.
                    resolver.update(uri, values, null, null);
                    File f = new File(path);
                    // The recording is deleted only after the copy and the update succeed; an
                    // IOException leaves it on disk.
                    f.delete();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Cursor cursor = resolver.query(uri, null, null, null);
                        if (cursor != null) {
                            cursor.getCount();
                            cursor.close();
                        }
                    }
                    ToastUtils.show(R.string.all_save_album);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The capture preview is hidden and the capture layout reset, as each early return above
        // also does.
        fragment.mPhoto.setVisibility(View.INVISIBLE);
        fragment.mVideoView.setVisibility(View.INVISIBLE);
        fragment.mCaptureLayout.reset();
    }

    @Override
    public void cancel() {
        // Cancel releases the player, reattaches the fragment and resets the views; it deletes no
        // file.
        fragment.releaseMediaPlayer();
        Camera2Controller.INSTANCE.attach(fragment);
        fragment.mPhoto.setVisibility(View.INVISIBLE);
        fragment.mVideoView.setVisibility(View.INVISIBLE);
        fragment.mCaptureLayout.reset();
    }
}
