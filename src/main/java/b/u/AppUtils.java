/*
 * Static helpers used across the app: toasts posted to the main thread through one shared Toast,
 * RxJava transformers for thread switching and server replies, file and folder deletion and
 * copying, turning a content uri into a file path, screen metrics, a camera probe and the decoder
 * of a device status frame. Every toast method ends in toast(CharSequence, int), and both
 * transformers end in applySchedulers, so their results arrive on the main thread. Helpers that
 * need a Context but take none use App.instance, which App.onCreate sets, so they must run after
 * the application is created. The static toast and density fields are the only state kept here.
 */
package b.u;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import app.net.ApiException;
import app.util.ByteUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.model.Response;

import device.protocol.DeviceConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.IntFunction;

/**
 * The app's own helpers: toasts, Rx schedulers, folders and files, screen sizes, Glide.
 */
public class AppUtils {

    /** Screen density cached by the PDF catalogue tree (0 until first read). */
    public static float density;

    /** Current toast, replaced by the next one. */
    private static Toast toast;

    /**
     * Posting to the main looper lets any thread call this, since a toast must be made on a looper
     * thread. Cancelling the previous toast inside the post keeps at most one toast from these
     * helpers on screen, so a burst of calls shows only the last text instead of queueing them.
     */
    public static void toast(CharSequence text, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The field is read and written only inside main-thread posts, so all access happens
            // on one thread.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(App.instance, text, duration);
            toast.show();
        });
    }

    public static void toast(@StringRes int resId, int duration) {
        // The string is resolved on the caller's thread before the post, so App.instance must
        // already be set.
        toast(App.instance.getString(resId), duration);
    }

    /** Cancels the toast on screen, if any. */
    public static void cancel() {
        // Posted like toast(), so the main queue keeps call order: a cancel() made right after
        // toast() runs after that toast is shown and removes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (toast != null) {
                toast.cancel();
            }
        });
    }

    public static void showToast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(@StringRes int resId) {
        toast(resId, Toast.LENGTH_SHORT);
    }

    /** Long toast. */
    public static void showLong(@StringRes int resId) {
        toast(resId, Toast.LENGTH_LONG);
    }

    /** Work on io, results on the main thread. */
    public static <T> ObservableSource<T> applySchedulers(Observable<T> upstream) {
        // subscribeOn moves the subscription and upstream work onto the io pool; observeOn then
        // delivers items, errors and completion on the main thread. The signature fits
        // compose(AppUtils::applySchedulers).
        return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** As applySchedulers(), unwrapping the server reply: code != 0 fails with ApiException(msg), else data. */
    public static <T> ObservableSource<T> unwrapResponse(Observable<Response<T>> upstream) {
        // The map sits before observeOn, so the code check runs on an io thread, and a thrown
        // ApiException ends the stream in the subscriber's onError on the main thread. Example:
        // code 0 with data X emits X; code 3 with msg "busy" fails with ApiException("busy"). A
        // code 0 reply with null data also fails, since RxJava 2 rejects null items.
        return applySchedulers(upstream.map(response -> {
            if (response.code != 0) {
                throw new ApiException(response.msg);
            }
            return response.data;
        }));
    }

    /** Glide requests bound to the context's lifecycle. */
    public static RequestManager glide(Context context) {
        return Glide.with(context);
    }

    /** Deletes the files in dir (not dir itself, nor its sub-folders). */
    public static void deleteFilesIn(File dir) {
        // listFiles() returns null when dir is not a folder or cannot be listed; that case is a
        // no-op.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Sub-folders are skipped and a failed delete is ignored, so nothing tells the caller
            // what was left.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteRecursively(File file) throws IOException {
        // For a plain file listFiles() is null, so the recursion stops at leaves. Children go
        // first because File.delete() fails on a folder that still has entries. Example: a/b/c.txt
        // deletes c.txt, then b, then a.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        // A path that no longer exists counts as done, so a missing file or a second call does not
        // throw. Only a delete that fails on an existing entry raises IOException, and whatever
        // was deleted before it stays deleted.
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete " + file);
        }
    }

    /** Empties a folder recursively, keeping the folder itself. */
    public static void emptyDirectory(File dir) {
        // A null or non-folder argument is a no-op.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        for (File child : dir.listFiles()) {
            // A sub-folder is emptied first so that its own delete() can succeed. Delete failures
            // are ignored, and unlike deleteRecursively nothing is thrown.
            if (child.isDirectory()) {
                emptyDirectory(child);
            }
            child.delete();
        }
    }

    /** Copies the file src to dst (overwritten). */
    public static void copyFile(String src, String dst) {
        // try-with-resources closes both streams even when a read or write fails. FileOutputStream
        // truncates an existing dst, and a missing parent folder makes the open fail.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Only the n bytes of the last read are written, since a read may fill just part
                // of the buffer.
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Failures are printed, not passed on, so the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * File path of a file: or content: uri; content without a readable path is copied into the
     * cache folder first.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is taken as a bare path, the same as file:.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Context context = App.instance;
        // DATA may give a real file path; DISPLAY_NAME is the fallback name for the cache copy.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        // Default name for the copy when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The provider's path is used only when it is non-null and readable; otherwise the
                // content is copied.
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (display >= 0 && cursor.getString(display) != null) {
                    name = cursor.getString(display);
                }
            }
        } catch (Exception e) {
            // A failed query is printed and falls through to the copy.
            e.printStackTrace();
        }
        // String.valueOf turns a null name into "null", and getName() keeps only the last path
        // part, so the copy lands directly in the cache folder: a name "x/y/photo.jpg" gives
        // <cache>/photo.jpg. An earlier copy with the same name is overwritten.
        File copy = new File(context.getCacheDir(), new File(String.valueOf(name)).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or copying returns null instead of the copy's path.
            return null;
        }
        return copy.getAbsolutePath();
    }

    /** Screen width in pixels. */
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Display width in pixels, from the window manager. */
    public static int displayWidth(Context context) {
        // Read from the default display through the window service, not from the resources as
        // screenWidth is.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** Full-screen window without the action bar. */
    public static void setFullScreen(Window window, ActionBar actionBar) {
        // The second argument is the mask, so only the full-screen bit changes and the other
        // window flags stay.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A screen without an action bar passes null.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** Whether the camera can be opened (released again at once). */
    public static boolean isCameraAvailable(int cameraId) {
        try {
            // Opening throws when the id does not exist or the camera is held elsewhere. Releasing
            // it at once frees it for the real open, and any exception reads as unavailable.
            Camera camera = Camera.open(cameraId);
            camera.release();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses a 0x12 status frame (68 12 LL LL payload ck) into a DeviceConfig; the payload layout
     * is in DeviceConfig's class comment.
     */
    public static DeviceConfig parseDeviceConfig(byte[] frame) {
        // wrap(frame, 4, ...) skips the four header bytes, and slice() makes index 0 the first
        // payload byte. Multi-byte fields are read low byte first: bytes 34 12 give 0x1234.
        ByteBuffer buffer = ByteBuffer.wrap(frame, 4, frame.length - 4).slice().order(ByteOrder.LITTLE_ENDIAN);
        // Reads size bytes as UTF-8 and trims them. trim() drops chars up to U+0020, so NUL
        // padding goes too: "Lamp" followed by 21 zero bytes in the 25-byte field gives "Lamp".
        IntFunction<String> text = size -> {
            byte[] bytes = new byte[size];
            buffer.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8).trim();
        };
        DeviceConfig config = new DeviceConfig();
        // Each get advances the buffer position, so these reads must stay in payload order. They
        // consume 227 bytes, so a frame shorter than 231 bytes throws BufferUnderflowException,
        // and any bytes after them are left unread.
        config.deviceName = text.apply(25);
        byte[] mac = new byte[6];
        buffer.get(mac);
        config.macAddress = ByteUtils.toHexWithSeparator(mac, '-');
        // & 0xFFFF reads the two bytes as unsigned, so FF FF gives 65535 instead of -1. & 0xFF
        // does the same for single bytes, so FF gives 255.
        config.version = buffer.getShort() & 0xFFFF;
        // Reads without a mask keep Java's signed byte, so a raw FF comes out as -1.
        config.mode = buffer.get();
        config.pixelSize = buffer.getShort() & 0xFFFF;
        config.maxFrameRate = buffer.get() & 0xFF;
        config.queueState = buffer.get();
        config.timeout = buffer.get() & 0xFF;
        config.angle = buffer.getShort() & 0xFFFF;
        config.brightness = buffer.get();
        config.displayState = buffer.get();
        config.lightMode = buffer.get();
        config.otherControl = buffer.get();
        config.autoOnEnabled = buffer.get();
        config.startEnabled = buffer.get();
        config.startHour = buffer.get();
        config.startMinute = buffer.get();
        config.stopEnabled = buffer.get();
        config.stopHour = buffer.get();
        config.stopMinute = buffer.get();
        config.groupIndex = buffer.get();
        config.groupEnabled = buffer.get();
        config.bleEnabled = buffer.get();
        config.bleVolume = buffer.get();
        config.loginCheckEnabled = buffer.get();
        config.loginPassword = text.apply(8);
        config.routerConnected = buffer.get();
        config.routerSsid = text.apply(33);
        config.routerPassword = text.apply(65);
        // The int is widened to long before masking, so 0xFFFFFFFF gives 4294967295 rather than
        // -1.
        config.capacityUsed = buffer.getInt() & 0xFFFFFFFFL;
        config.capacityTotal = buffer.getInt() & 0xFFFFFFFFL;
        config.model = buffer.get() & 0xFF;
        config.hotspot = text.apply(33);
        config.autoOnShade = buffer.get();
        config.timingShade = buffer.get();
        config.routerShade = buffer.get();
        config.syncShade = buffer.get();
        config.remoteShade = buffer.get();
        config.voiceShade = buffer.get();
        config.switchShade = buffer.get();
        config.sleepState = buffer.get();
        config.gridPosition = text.apply(8);
        // Positions are read as signed 16-bit values and may be negative.
        config.positionX = buffer.getShort();
        config.positionY = buffer.getShort();
        config.positionType = buffer.get();
        return config;
    }
}
