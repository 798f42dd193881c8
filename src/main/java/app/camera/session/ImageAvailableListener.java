package app.camera.session;

import android.media.Image;
import android.media.ImageReader;

/**
 * Takes the YUV preview frames of a recording off the reader (it holds two), counting them.
 */
public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    public final Camera2Controller controller;

    public ImageAvailableListener(Camera2Controller controller) {
        this.controller = controller;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image != null) {
            controller.frameCount++;
            image.close();
        }
    }
}
