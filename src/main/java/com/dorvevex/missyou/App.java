package com.dorvevex.missyou;

import android.app.Application;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import com.dorvevex.missyou.model.DaoMaster;
import com.dorvevex.missyou.model.DaoSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * The application: shared folders, the device id and the flags the screens and the sender share.
 */
public class App extends Application {

    public static App instance;

    /** Cloud-video token: from obtaintypes' data.token, replaced by getvideo's "token" header. */
    public static String appTag = "";

    /** RSA key that encrypts "&lt;appTag&gt;-&lt;videoId&gt;" for getvideo. */
    public static PublicKey publicKey;

    /** True while files are sent to the devices. */
    public static boolean fileSending;

    /** True aborts a running export (set on cancel, cleared when a send starts). */
    public static boolean exportCancelled;

    /** True once the audio of a video export is extracted; the sender waits for it. */
    public static boolean audioExtracted = true;

    private DaoSession daoSession;

    public static App getInstance() {
        return instance;
    }

    public static boolean isFileSendBusy() {
        return fileSending;
    }

    /** The database session, opened on first use ("missyou.db"). */
    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(new DaoMaster.OpenHelper(this, "missyou.db").getWritableDb()).newSession();
        }
        return daoSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        publicKey = loadPublicKey();
    }

    /** The RSA public key shipped as assets/public_key.der (X.509 DER). */
    private PublicKey loadPublicKey() {
        try (InputStream in = getAssets().open("public_key.der")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(out.toByteArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("public_key.der", e);
        }
    }

    private File folder(String name) {
        File root = getExternalFilesDir(null);
        File dir = new File(root != null ? root : getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Per-device frame files: &lt;media&gt;/&lt;folder&gt;/&lt;device&gt;/&lt;n&gt;.bin */
    public File getMediaFolder() {
        return folder("media");
    }

    /** audio.wav of the last video export. */
    public File getAudioFolder() {
        return folder("audio");
    }

    /** Downloaded app, firmware and help packages. */
    public File getPackageFolder() {
        return folder("package");
    }

    /** The id sent as "deviceid" (Context.getDeviceId() is the framework's virtual device id). */
    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public boolean isChineseLocale() {
        Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale != null && Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }

    /** On-screen diameter of a display circle: the golden section of the shorter screen side. */
    public double getGoldenSide() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) * 0.618;
    }
}
