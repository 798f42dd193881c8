/*
 * Deletes a file by path, returning false when nothing exists there and otherwise File.delete's
 * result.
 */
package app.files;

import com.dorvevex.missyou.App;

import java.io.File;

public class FileDeleter {

    static {
        // Runs once when the class loads; the returned directory is discarded.
        App.instance.getExternalFilesDir(null);
    }

    public static boolean deleteFile(String path){
        File file = new File(path);
        if (file.exists()){
            return file.delete();
        }else {
            return false;
        }
    }

}
