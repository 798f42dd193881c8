/*
 * Copies the encoded bytes of a still from its image's first plane, closes the image and writes
 * the bytes to file. It then decodes that file into a bitmap, stores mediaType on the camera
 * screen behind cameraCallback, and posts a ShowPhotoRunnable to that screen's UI thread.
 */
package app.camera.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;

import com.dorvevex.missyou.fragment.Camera2Fragment;

import app.camera.capture.ShowPhotoRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the JPEG of a still to its file, then shows it on the camera screen.
 */
public class ImageSaver implements Runnable {
    public final Image image;
    public final File file;
    public final int mediaType;
    public final CameraCallback cameraCallback;

    public ImageSaver(Image image, File file, int mediaType, CameraCallback cameraCallback) {
        this.image = image;
        this.file = file;
        this.mediaType = mediaType;
        this.cameraCallback = cameraCallback;
    }

    @Override
    public void run() {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Closed right after the copy, so the image is released even when the write fails.
        image.close();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed write nothing is shown and captureType keeps its old value.
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // cameraCallback must be a Camera2Fragment, or this cast throws.
        Camera2Fragment fragment = (Camera2Fragment) cameraCallback;
        fragment.captureType = mediaType;
        fragment.activity.runOnUiThread(new ShowPhotoRunnable(fragment, bitmap));
    }
}
