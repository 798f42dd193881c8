/*
 * Turns a media Uri into a path: for content Uris it reads the DATA column through the content
 * resolver, and in every other case it falls back to the Uri's own path.
 */
package com.dorvevex.missyou.lwplayer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked media Uri into a file path.
 */
public class UriToPathUtil {

    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    if (path != null) {
                        return path;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached for other schemes, an empty or null cursor, a null DATA value or a failed query;
        // for a content Uri this is the Uri path, which need not name a file.
        return uri.getPath();
    }
}
