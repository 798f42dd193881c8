package app.camera.session;

import android.os.Environment;

import java.io.File;

/**
 * Working folders of the camera: the app's own external files folder, built without a Context.
 */
public class StorageConfig {
    public static final String BASE_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/com.dorvevex.missyou/files/camera/";
    public static final String PICTURE_DIR = BASE_DIR + "picture" + File.separator;
    public static final String VIDEO_DIR = BASE_DIR + "video";
}
