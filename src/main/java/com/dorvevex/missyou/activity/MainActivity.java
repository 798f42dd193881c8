/*
 * Hosts the app's main screen, where a radio-button bar switches between five fragments; each
 * fragment is added once, tagged with its button id, and afterwards only hidden or shown. On
 * creation it starts several background checks that all add to the shared subscriptions container:
 * firmware packages, the app itself, the help PDF and downloadable templates. Each item is
 * compared with a version held locally or in code, and it is downloaded only when the server
 * reports a higher one. Downloads run in two stages: first a response body is fetched, then it is
 * written to a file and its version recorded. Device connection events from the bus, and each
 * resume, refresh the device count label, and onDestroy disposes all pending work.
 */
package com.dorvevex.missyou.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import b.u.AppUtils;

import butterknife.ButterKnife;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.fragment.DesignFragment;
import com.dorvevex.missyou.fragment.DeviceManagerFragment;
import com.dorvevex.missyou.fragment.MediasFragment;
import com.dorvevex.missyou.fragment.ProjectonFragment;
import com.dorvevex.missyou.fragment.Camera2Fragment;
import com.dorvevex.missyou.model.PackageInfo;
import com.dorvevex.missyou.model.PackageLocal;
import com.dorvevex.missyou.model.PackageLocalDao;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.model.TemplateDao;
import com.dorvevex.missyou.model.TemplateSource;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ui.callbacks.BaseActivity;
import app.ui.callbacks.DownloadPermissionCallback;
import app.ui.callbacks.UnknownSourcesCallback;
import app.device.Device;
import app.device.TaggedValue;

import app.net.ApiClient;
import app.net.ProgressResponseBody;

import net.gardanex.ErrorHandler;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.greendao.query.QueryBuilder;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    public RadioGroup mNavigationBar;
    public RadioButton mDevices;
    public RadioButton mDesign;
    public TextView mHelp;

    /**
     * Id of the navigation button whose fragment is showing, which is also that fragment's tag; -1
     * means none has been shown yet, so there is nothing to hide.
     */
    public int checkedId;
    public static boolean appRunning;
    /**
     * Collects every request started here so onDestroy can dispose them; it must exist before the
     * first request in onCreate.
     */
    public CompositeDisposable subscriptions;
    public TemplateDao templateDao;
    /**
     * Set only after the APK has been fully written; onActivityResult installs from it.
     */
    public String apkPath;

    /**
     * Downloads the APK at url into app.apk in the package folder while a dialog shows percent
     * progress, then installs it, first asking for the unknown-sources permission on Android 8.0
     * and later.
     */
    @SuppressLint("WrongConstant")
    public final void downloadApplication(String url) {
        AppUtils.showToast("下载:" + url);
        @StringRes final int downloadTitle = R.string.app_progress_title;
        final MaterialDialog progress = new MaterialDialog.Builder(this)
                .title(getResources().getString(downloadTitle))
                .content("")
                .titleGravity(GravityEnum.CENTER)
                .progress(false, 100, true)
                .show();

        progress.setProgress(0);

        ProgressResponseBody.ProgressListener progressListener = new
                ProgressResponseBody.ProgressListener() {
                    @Override
                    public void onProgress(final long bytesRead,
                                       final long contentLength,
                                       final boolean done) {
                        // Progress arrives on the download thread, so the dialog is updated on the
                        // UI thread.
                        runOnUiThread(() -> {
                            // Percent of bytes received, e.g. 2048 of 8192 bytes gives 25.
                            int progressNum = (int) (100F * bytesRead / contentLength);
                            progress.setProgress(progressNum);
                        });
                    }
                };

        File packageFile = new File(App.getInstance().getPackageFolder(), "app.apk");
        // Removes any earlier APK so the new download starts from an empty file.
        if (packageFile.exists()) {
            packageFile.delete();
        }

        subscriptions.add(Observable.fromCallable(() -> {
            // the network interceptor wraps the body so the download reports its progress
            final OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressListener, 0))
                                .build();
                    })
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                AppUtils.showShort(response.message());
                // Throwing sends a non-2xx answer down the error path instead of writing an error
                // body to disk.
                throw new IOException("Unexpected code" + response);
            }
            return response.body();
        }).compose(AppUtils::applySchedulers).doOnError(e -> {
            Log.e("MainActivity dev", "downloadApplication: " + e.getMessage());
        }).subscribe(responseBody -> {
            // Second stage copies the body to app.apk; the dialog is dismissed either after the
            // copy or in doOnError when it fails.
            subscriptions.add(Observable.fromCallable(() -> {
                Log.d("dev", "downloadApplication: 下载apk");
                InputStream is = responseBody.byteStream();
                try {
                    OutputStream os = new FileOutputStream(packageFile.getAbsolutePath());
                    byte[] buff = new byte[4096];
                    int nRead = 0;
                    while ((nRead = is.read(buff)) != -1) {
                        os.write(buff, 0, nRead);
                    }
                } catch (Exception e) {
                    AppUtils.showShort(e.getMessage());
                    Log.e("dev", "downloadFirmware: " + e.getMessage());
                    throw e;
                }
                progress.dismiss();
                apkPath = packageFile.getAbsolutePath();
                return true;
            }).compose(AppUtils::applySchedulers).doOnError(e -> {
                progress.dismiss();
                AppUtils.showShort(e.getMessage());
            }).subscribe(r1 -> {
                if (r1) {
                    AppUtils.showLong(R.string.download_success);
                    Log.d("dev", "installApkO: ");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // installing needs the "install unknown apps" permission from Android 8.0 on
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            Log.d("dev", "installApkO: 获取未知来源");
                            new MaterialDialog.Builder(this)
                                    .title("权限获取")
                                    .content("安装应用需要打开安装未知来源应用权限，请去设置中开启权限")
                                    .positiveText("确定")
                                    .onPositive(new UnknownSourcesCallback(this))
                                    .show();
                            // Stops without installing; apkPath stays set for a later install from
                            // onActivityResult.
                            return;
                        }
                        Log.d("dev", "8.0手机已经拥有安装未知来源应用的权限，直接安装！");
                    }
                    installApk(this, apkPath);
                }

            }, new ErrorHandler()));
        }, new ErrorHandler()));

    }

    /**
     * Refreshes the device count when the bus posts a connect or disconnect event; it runs on the
     * main thread because it changes the label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(final TaggedValue event) {
        String key = event.key;
        if (key == "deviceconnected" || key == "devicedisconnect") {
            updateDeviceCount();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Clears the app_quit flag that onDestroy sets.
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        prefEditor.putBoolean("app_quit", false);
        prefEditor.apply();

        // Created before any request below, since each request adds its subscription here.
        subscriptions = new CompositeDisposable();
        templateDao = App.getInstance().getDaoSession().getTemplateDao();

        checkFirmwareUpdates();

        {
            int curPublicVersion = Integer.parseInt("1.0.0.4".replace(".", ""));
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, String.format("{\"platform\":%1$d,\"packagename\":\"%2$s\"}",
                    4, "com.dorvevex.missyou"));
            subscriptions.add(ApiClient.getPackageService().checkAppUpdate(body).compose(AppUtils::unwrapResponse).doOnError(e -> {
                Log.e("dev", "updateApplication: " + e.getMessage());
            }).subscribe(r -> {
                // A higher server version opens a dialog that back and outside touches cannot
                // cancel; its button passes the server reply to DownloadPermissionCallback.
                if (curPublicVersion < r.version) {
                    @StringRes final int downloadTitle = R.string.app_update_title;
                    new MaterialDialog.Builder(this)
                            .title(getResources().getString(downloadTitle))
                            .content(r.description)
                            .canceledOnTouchOutside(false)
                            .cancelable(false)
                            .positiveText(getResources().getString(R.string.app_update_button))
                            .onPositive(new DownloadPermissionCallback(this, r))
                            .show();
                }
            }, new ErrorHandler()));
        }

        // Seeds an empty table with one local template that opens PaintsActivity.
        if(templateDao.loadAll().size() == 0){
            Template template = new Template("local_0", "自定义文字","Custom text", "ic_drawtext", "", 0,0,1, PaintsActivity.class.getSimpleName(), 0, "", 0);
            templateDao.insert(template);
            templateDao.loadAll();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, "{\"platform\":\"android\"}");
        // Results are handled on an io thread because downloadTemplate makes a blocking network
        // call and writes files.
        subscriptions.add(ApiClient.getApiService().getTemplates(body).compose(AppUtils::unwrapResponse).observeOn(Schedulers.io()).subscribe(r -> {
            for (TemplateSource templateSource : r) {
                QueryBuilder<Template> queryTemplate = templateDao.queryBuilder();
                // Server templates are stored under the id yun_ plus the server id. A row with an
                // equal or newer version is skipped, an older one is replaced in place by passing
                // its row id, and a missing one gets -1 so that it is inserted.
                queryTemplate.where(TemplateDao.Properties.TemplateId.eq("yun_" + templateSource.id));
                List<Template> templates = queryTemplate.list();
                Long id = -1L;
                if (templates.size() == 0) {
                    id = -1L;
                } else {
                    Template template = templates.get(0);
                    if (template.getVersion() >= templateSource.version) continue;
                    id = template.getId();
                }
                downloadTemplate(templateSource, id);
            }
        }, new ErrorHandler()));

        updateHelp();

        // The previous fragment is hidden rather than removed, so its state survives switching
        // tabs.
        mNavigationBar.setOnCheckedChangeListener((radioGroup, buttonId) -> {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager
                    .findFragmentByTag(String.valueOf(buttonId));

            if (checkedId != -1) {
                Fragment prevFragment = fragmentManager.findFragmentByTag(String.valueOf(checkedId));
                if (null != prevFragment) {
                    transaction.hide(prevFragment);
                }
            }

            if (fragment == null) {
                switch (buttonId) {
                    case R.id.devices:
                        fragment = new DeviceManagerFragment();
                        break;
                    case R.id.design:
                        fragment = new DesignFragment();
                        break;
                    case R.id.projection:
                        fragment = new ProjectonFragment();
                        break;
                    case R.id.medias:
                        fragment = new MediasFragment();
                        break;
                    case R.id.camera:
                        fragment = new Camera2Fragment();
                        break;
                    // An unknown id returns before commit, so checkedId is unchanged and the
                    // previous fragment stays visible.
                    default:
                        return;
                }
                transaction.add(R.id.content, fragment, String.valueOf(buttonId));
            } else {
                transaction.show(fragment);
            }

            transaction.commit();

            checkedId = buttonId;
        });
        // Checking a button fires the listener above, which adds or shows that fragment, so the
        // listener must be set first.
        if (null == savedInstanceState) {
            checkedId = -1;
            ((RadioButton) mNavigationBar.getChildAt(0)).setChecked(true);
        } else {
            checkedId = savedInstanceState.getInt("checkId");
            ((RadioButton) mNavigationBar.getChildAt(checkedId)).setChecked(true);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        prefEditor.putBoolean("app_quit", true);
        prefEditor.apply();
        EventBus.getDefault().unregister(this);
        subscriptions.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean udpServiceRunning = false;
        // Looks through up to 100 running services for UdpService and starts it only if it is not
        // listed.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(100)) {
            if (UdpService.class.getName().equals(service.service.getClassName())) {
                udpServiceRunning = true;
                break;
            }
        }
        if (!udpServiceRunning) {
            Log.d("MainActivity dev", "onResume: udp service closed");
            startService(new Intent(this, UdpService.class));
        } else {
            Log.d("MainActivity dev", "onResume: udp service start");
        }

        updateDeviceCount();
    }

    /**
     * Counts connected devices not marked killed, e.g. three live and one killed gives 3; zero
     * shows the plain label, and any other count shows the label with the number.
     */
    public final void updateDeviceCount() {
        int numDevices = 0;
        for (final Device device : UdpService.connectedDevices.values()) {
            if (!device.killed) {
                numDevices += 1;
            }
        }
        mDevices.setText(
                numDevices == 0 ? getString(R.string.all_devices) : getString(R.string.all_devices_with_count, numDevices));
    }

    /**
     * Asks the server for packages with type 1 and platform 1, then compares each one with the
     * local row that has platform 1 and the same type.
     */
    public void checkFirmwareUpdates() {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, String.format("{\"type\":%1$d,\"platform\":%2$d}",
                1, 1));
        PackageLocalDao packageLocalDao = App.getInstance().getDaoSession().getPackageLocalDao();
        subscriptions.add(ApiClient.getPackageService().getPackages(body).compose(AppUtils::unwrapResponse).doOnError(e -> {
            Log.e("dev", "updateFirmware: " + e.getMessage());
        }).subscribe(r -> {
            for (PackageInfo packageInfo : r) {
                Log.d("dev", "updateFirmware: " + packageInfo.path);
                QueryBuilder<PackageLocal> queryPackage = packageLocalDao.queryBuilder();
                queryPackage.where(PackageLocalDao.Properties.PlatformId.eq(1), PackageLocalDao.Properties.Type.eq(packageInfo.type));
                PackageLocal packageLocal = queryPackage.build().unique();
                if (packageLocal != null) {
                    if (packageLocal.getVersion() >= packageInfo.version)
                        continue;
                    // The older row is deleted first because downloadFirmware inserts the new row
                    // with the type as its key, which would clash with an old row holding that
                    // key.
                    packageLocalDao.deleteByKey(packageLocal.getId());
                }
                String fullUrl = ApiClient.serverUrl("https://www.vendor.example" + "/" + packageInfo.path);
                downloadFirmware(fullUrl, packageInfo);
            }
        }, new ErrorHandler()));
    }

    /**
     * Downloads the help document when the server version exceeds the stored document_version;
     * that value defaults to 0, so a first run downloads whenever the server version is positive.
     */
    void updateHelp(){
        SharedPreferences pref = App.getInstance().getSharedPreferences("com.dorvevex.f20ad", MODE_PRIVATE);
        int curVersion = pref.getInt("document_version", 0);
        Log.d("MainActivity dev", "updateHelp: " + curVersion);
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, String.format("{\"platform\":%1$d,\"packagename\":\"%2$s\"}",
                2, "com.dorvevex.f20ad"));
        subscriptions.add(ApiClient.getApiService().getDocument(body).compose(AppUtils::unwrapResponse).doOnError(e -> {
            Log.e("dev", "updateHelp: " + e.getMessage());
        }).subscribe(r -> {
            Log.d("dev", "" + r.path);
            Log.d("MainActivity dev", "updateHelp: " + curVersion +"  " + r.version);
            if(curVersion < r.version){
                Log.d("MainActivity dev", "updateHelp: download");
                downloadDocument(r.path, r.version);
            }
        }, new ErrorHandler()));
    }

    /**
     * Writes the document to help.pdf and stores its version only after the copy finishes, so a
     * failed copy is retried on the next start.
     */
    public void downloadDocument(String path, int version){
        File output = new File(App.getInstance().getPackageFolder(), "help.pdf");
        if (output.exists()) {
            output.delete();
        }
        subscriptions.add(Observable.fromCallable(() -> {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e("MainActivity dev", "downloadDocument: " + response);
                throw new IOException("Unexpected code" + response);
            }
            return response.body();
        }).compose(AppUtils::applySchedulers).doOnError(e -> {
            Log.e("MainActivity dev", "downloadDocument: " + e.getMessage());
        }).subscribe(body -> {
            subscriptions.add(Observable.fromCallable(() -> {
                InputStream is = body.byteStream();
                try {
                    OutputStream os = new FileOutputStream(output.getAbsolutePath());
                    byte[] buff = new byte[4096];
                    int nRead = 0;
                    while ((nRead = is.read(buff)) != -1) {
                        os.write(buff, 0, nRead);
                    }
                    Log.d("MainActivity dev", "downloadDocument: 下载完成");
                    SharedPreferences pref = App.getInstance().getSharedPreferences("com.dorvevex.f20ad", MODE_PRIVATE);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("document_version", version);
                    editor.apply();

                } catch (Exception e) {
                    Log.e("dev", "downloadFirmware: " + e.getMessage());
                }
                return new Object();
            }).compose(AppUtils::applySchedulers).subscribe(r1 -> {
            }));
        }, new ErrorHandler()));

    }

    /**
     * Saves a firmware package as type.pov in the package folder and records it in PackageLocal
     * with the type as its id; a failed copy leaves no row, so the next check downloads it again.
     */
    public void downloadFirmware(String path, PackageInfo packageInfo) {
        File output = new File(App.getInstance().getPackageFolder(), packageInfo.type + ".pov");
        if (output.exists()) {
            output.delete();
        }
        subscriptions.add(Observable.fromCallable(() -> {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder()
                    .url(path)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e("MainActivity dev", "downloadFirmware: " + response);
                throw new IOException("Unexpected code" + response);
            }
            return response.body();
        }).compose(AppUtils::applySchedulers).doOnError(e -> {
            Log.e("MainActivity dev", "downloadFirmware: " + e.getMessage());
        }).subscribe(body -> {
            subscriptions.add(Observable.fromCallable(() -> {
                InputStream is = body.byteStream();
                try {
                    OutputStream os = new FileOutputStream(output.getAbsolutePath());
                    byte[] buff = new byte[4096];
                    int nRead = 0;
                    while ((nRead = is.read(buff)) != -1) {
                        os.write(buff, 0, nRead);
                    }
                    PackageLocalDao packageLocalDao = App.getInstance().getDaoSession().getPackageLocalDao();
                    PackageLocal packageLocal = new PackageLocal(packageInfo.platform_id, packageInfo.name, packageInfo.packagename, packageInfo.type,
                            packageInfo.version, output.getAbsolutePath(), packageInfo.description);
                    packageLocal.setId((long) packageInfo.type);
                    packageLocalDao.insert(packageLocal);
                } catch (Exception e) {
                    Log.e("dev", "downloadFirmware: " + e.getMessage());
                }
                return new Object();
            }).compose(AppUtils::applySchedulers).subscribe(r1 -> {
            }));
        }, new ErrorHandler()));
    }


    /**
     * Blocking: downloads the template zip, unpacks it under template/template_id in the external
     * files folder, then inserts the Template row when id is below 0 or otherwise updates that
     * row. Call it off the main thread.
     */
    public final void downloadTemplate(TemplateSource templateSource, Long id) throws IOException{
        String templateDir = "template" + File.separator + "template_" + templateSource.id;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(templateSource.path).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            Log.e("MainActivity dev", "downloadTemplate: " + response.message());
            response.close();
            throw new IOException("Unexpected code" + response);
        }
        InputStream inputStream = response.body().byteStream();
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream));
        ZipEntry entry;
        File outDir = new File(getExternalFilesDir(null).getPath(), templateDir);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        byte[] buffer = new byte[8192];
        while ((entry = zipIn.getNextEntry()) != null) {
            // Entries whose names contain __MACOSX, in either case, are skipped.
            if(!entry.getName().contains("__MACOSX") && !entry.getName().contains("__macosx")) {
                if (entry.isDirectory()) {
                    resolveEntry(outDir, entry.getName()).mkdirs();
                    continue;
                }
                // resolveEntry rejects entry names that lead outside outDir.
                File outFile = resolveEntry(outDir, entry.getName());
                if (outFile.exists()) {
                    outFile.delete();
                }

                // Zips may list a file before, or without, an entry for its folder.
                outFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(outFile);

                int count;
                while ((count = zipIn.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                }

                fout.flush();
                fout.close();
            }
        }
        zipIn.close();

        // an archive holding a single top-level entry is used from inside that entry
        String path = templateDir;
        String[] fileList = outDir.list();
        // The folder is not cleared first, so leftovers from an earlier download count here; e.g.
        // a zip holding only pack/ gives the path template/template_7/pack.
        if(fileList.length == 1){
            path = templateDir + File.separator + fileList[0];
        }
        try {
            // The frame rate is stored as frames divided by duration; any failure while building
            // or saving the row is ignored.
            Template template = new Template("yun_"+templateSource.id, templateSource.name, templateSource.name_en, "thumbnail.jpg", path, 2,
                    templateSource.frames / templateSource.duration, templateSource.version, templateSource.gateway, templateSource.duration,
                    templateSource.description, 0);
            if (id < 0) {
                templateDao.insert(template);
            } else {
                template.setId(id);
                templateDao.update(template);
            }
        }catch (Exception e){

        }
    }

    /**
     * Compares canonical paths: the entry must be outDir itself or lie beneath it, so a name like
     * ../x, which resolves to outDir's parent, throws IOException.
     */
    private static File resolveEntry(File outDir, String name) throws IOException {
        File file = new File(outDir, name);
        String basePath = outDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry outside target directory: " + name);
        }
        return file;
    }

    // The download entry of DownloadPermissionCallback.
    public static void downloadApplicationOf(MainActivity activity, String url) throws IOException {
        activity.downloadApplication(url);
    }

    /**
     * Opens the system installer for the file at path. From Android 7.0 it passes a FileProvider
     * content URI with read permission, and before that a plain file URI. Any failure is logged
     * and shown as a toast.
     */
    public static void installApk(Context context, String path) {
        Log.d("dev", "installApk: ");
        try {
            File file = new File(path);
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri = null;
            // NEW_TASK lets a context that is not an activity start the installer.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.dorvevex.missyou.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("MainActivity dev", "installApk: " + e.getMessage());
            AppUtils.showToast("文件解析失败" + e.getMessage());
        }
    }

    /**
     * Called by the view binding for the help view; opens the PDF viewer with a slide animation.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case  R.id.help:
                startActivity(new Intent(this, PdfActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tries again to install the downloaded APK when this request code comes back.
        if (requestCode == 10086) {
            installApk(this, apkPath);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so pressing back does not destroy
        // the activity.
        this.moveTaskToBack(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
        super.onSaveInstanceState(outState, persistentState);
        // Stores the selected button id so onCreate can restore the selection.
        outState.putInt("checkId", checkedId);
    }
}
