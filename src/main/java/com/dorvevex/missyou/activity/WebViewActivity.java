/*
 * Hosts an HTML template in a WebView and exposes a JavaScript bridge named androidmethod for
 * colour picking, image picking and frame capture. The template comes from the intent extra; type
 * 1 loads from the app assets and any other type from the app's external files directory. Capture
 * runs as a loop: the title action creates the temp image folder and calls clipImageStart, the
 * page answers with ClipStartResponse, which sizes the canvas and saves the first frame, each
 * saved frame calls clipImageNext, the page answers with ClipResponse for later frames, and
 * ClipEndResponse closes the progress dialog and returns the frame count to the caller.
 */
package com.dorvevex.missyou.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import b.u.AppUtils;

import butterknife.ButterKnife;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.utilities.BitmapUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.internal.utils.UIUtils;

import app.drag.LayoutDialog;
import app.drag.Glide4Engine;
import net.gardanex.ErrorHandler;
import app.view.ColorPickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class WebViewActivity extends AppCompatActivity {

    /**
     * webView and titleView are filled by ButterKnife.bind in onCreate, so they are null before
     * that call.
     */
    public WebView webView;

    public TextView titleView;

    public Activity activity;
    public Template template;
    public CompositeDisposable disposables;
    /**
     * Set only in doClick, so saveBitmap depends on capture having been started from the title
     * action.
     */
    public String tempDirectory;

    public LayoutDialog progressDialog;
    public String selectedPath;
    /**
     * Draws into bitmap; created by initCanvas before the first frame and reused for every frame,
     * which is why each frame is copied before it is saved.
     */
    public Canvas canvas;
    public Bitmap bitmap;

    /**
     * Methods marked JavascriptInterface are callable from page scripts and are invoked on a
     * WebView background thread, so anything touching views or dialogs is posted with
     * runOnUiThread.
     */
    public class JsBridge {
        /**
         * Aspect ratio requested by the page for the next pick; 1 by 1 (square) unless
         * SelectPicture parses other values.
         */
        public int width = 1;
        public int height = 1;

        @android.webkit.JavascriptInterface
        public void log(String data) {
            Log.d("wyt WebViewActivity", "log: " + data);
        }

        @android.webkit.JavascriptInterface
        public void Toast(String info) {
            AppUtils.showToast(info);
        }

        @android.webkit.JavascriptInterface
        public void SelectColor(String info) {
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ColorPickerDialog(WebViewActivity.this.activity, new ColorPickerDialog.OnColorPickListener() {
                        @Override
                        public void onColorPicked(int color) {
                            // For an opaque colour, toHexString gives eight digits with alpha
                            // first; deleting the first two drops the alpha byte, so opaque red
                            // 0xFFFF0000 becomes "ffff0000" and then "#ff0000" before it is handed
                            // back to selectColorBack.
                            String s = Integer.toHexString(color);
                            StringBuffer buffer = new StringBuffer(s);
                            buffer.delete(0, 2);
                            String colorValue = "#" + buffer.toString();
                            WebViewActivity.this.webView.loadUrl("javascript:selectColorBack('" + colorValue + "')");
                        }
                    }, -1).show();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void SelectPicture(String sizeinfo) {
            Log.d("wyt WebViewActivity", "SelectPicture: " + sizeinfo);
            width = 1;
            height = 1;
            // sizeinfo is "width,height", so "3,4" sets width 3 and height 4; input with only one
            // part keeps the 1:1 default.
            if (sizeinfo != "") {
                String[] strings = sizeinfo.split(",");
                if (strings.length > 1) {
                    width = Integer.parseInt(strings[0]);
                    height = Integer.parseInt(strings[1]);
                }
            }
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.requestPermissionThenPick(width, height);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void ClipResponse(int index) {
            Log.d("wyt WebViewActivity", "ClipResponse: " + index);
            // Called by the page once it has prepared each later frame; index becomes the saved
            // file name.
            WebViewActivity.this.saveFrame(index);
        }

        @android.webkit.JavascriptInterface
        public void ClipStartResponse(int frames) {
            Log.d("wyt WebViewActivity", "ClipStartResponse: " + frames);
            // The canvas must exist before the first save because saveFrame draws into it.
            WebViewActivity.this.initCanvas(webView);
            WebViewActivity.this.saveFrame(frames);
        }

        @android.webkit.JavascriptInterface
        public void ClipEndResponse(int frames) {
            Log.d("wyt WebViewActivity", "ClipEndResponse: " + frames);
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.dismissProgress();
                    Intent intent = new Intent();
                    // The frame count goes back to the caller; onBackPressed finishes this screen
                    // so the result is delivered.
                    intent.putExtra("frames", frames);
                    WebViewActivity.this.setResult(RESULT_OK, intent);
                    WebViewActivity.this.onBackPressed();
                }
            });
        }
    }

    /**
     * Storage write permission is required before picking. When missing, a dialog that cannot be
     * cancelled explains why, and only its positive button requests the permission through
     * RxPermissions; a refusal or the negative button ends without picking. The subscription is
     * kept in disposables so onDestroy disposes it.
     */
    public void requestPermissionThenPick(int width, int height) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.launcher_dialog_grant_permission_title);
            builder.content(R.string.launcher_dialog_grant_storage_permission_content);
            builder.negativeText(R.string.all_quit);
            builder.positiveText(R.string.all_submit);
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.onPositive((dialog, which) -> disposables.add(new RxPermissions(this)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (!granted) {
                            return;
                        }
                        openImagePicker(width, height);
                    })));
            builder.onNegative((dialog, which) -> {
            });
            builder.show();
        } else {
            openImagePicker(width, height);
        }
    }

    public void openImagePicker(int width, int height) {
        // 按图片宽高比计算裁剪尺寸，高度不超过屏幕可用范围
        int pickWidth = AppUtils.screenWidth(this) - (int) UIUtils.dp2px(this, 50.0F);
        // Example at density 3 on a 1080 by 1920 screen with ratio 3:4: pickWidth is 1080 - 150 =
        // 930 and pickHeight 4*930/3 = 1240, which exceeds 1920 - 1200 = 720, so height becomes
        // 720 and width 3*720/4 = 540. Integer division truncates both values.
        int pickHeight = height * pickWidth / width;
        if (pickHeight > AppUtils.screenHeight(this) - (int) UIUtils.dp2px(this, 400.0F)) {
            pickHeight = AppUtils.screenHeight(this) - (int) UIUtils.dp2px(this, 400.0F);
            pickWidth = width * pickHeight / height;
        }

        Matisse matisse = Matisse.from(this);
        Set<MimeType> mimeTypes = MimeType.ofImage();
        // One picture, cropped to the frame computed above.
        matisse.choose(mimeTypes)
                .maxSelectable(1)
                .countable(false)
                .showSingleMediaType(true)
                .isCrop(true)
                .cropStyle(CropImageView.Style.RECTANGLE)
                .cropFrameSize(pickWidth, pickHeight)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(new Glide4Engine())
                .mode(0)
                .forResult(0);
    }

    /**
     * Reached through the binding's debounced click listener; only the title action starts
     * capture.
     */
    public void doClick(View v) {
        if (v.getId() == R.id.title_action) {
            showProgress();
            // Frames are written to tempimage under the media folder; mkdirs also creates missing
            // parent folders.
            tempDirectory = String.format("%s/%s", App.instance.getMediaFolder().getPath(), "tempimage");
            File tempDir = new File(tempDirectory);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // The returned value is ignored; the page continues the loop by calling
            // ClipStartResponse.
            webView.evaluateJavascript("javascript:clipImageStart()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // The picker returns its paths under this key; only the first is read since
            // maxSelectable is 1, and it is placed inside single quotes in the script passed to
            // imageBack.
            selectedPath = data.getStringArrayListExtra("extra_result_selection_path").get(0);
            webView.evaluateJavascript("javascript:imageBack('" + selectedPath + "')", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        template = getIntent().getParcelableExtra("com.dorvevex.missyou.extra.TEMPLATE");
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);
        disposables = new CompositeDisposable();
        // Title language follows the app locale: the Chinese name for Chinese locales, the English
        // name for all others.
        if (App.instance.isChineseLocale()) {
            titleView.setText(template.getName());
        } else {
            titleView.setText(template.getName_en());
        }
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("wyt WebViewActivity", "onReceivedError: " + description);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setBackgroundColor(Color.TRANSPARENT); //设置背景色
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        // Registered before loadUrl so page scripts can reach androidmethod from the first load.
        webView.addJavascriptInterface(new JsBridge(), "androidmethod");
        if (template.getType() == 1) {
            webView.loadUrl("file:///android_asset/" + template.getDirectory() + "/" + template.getUrl());
        } else {
            String path = "file://" + getExternalFilesDir(null).getPath() + File.separator + template.getDirectory() + File.separator + template.getUrl();
            webView.loadUrl(path);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        // The external cache and the Pictures folder under the app's external files directory are
        // emptied each time this screen is destroyed.
        AppUtils.deleteFilesIn(App.instance.getExternalCacheDir());
        AppUtils.deleteFilesIn(new File(getExternalFilesDir(null).getPath(), "Pictures"));
        webView.destroy();
    }

    /**
     * The bitmap is square with side equal to the WebView width, so a 1080-pixel-wide view gives a
     * 1080 by 1080 ARGB_8888 bitmap of about 4.7 MB; content below that height is not drawn.
     */
    public void initCanvas(WebView webView) {
        int size = webView.getWidth();
        bitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

    }

    @SuppressLint("CheckResult")
    public void saveBitmap(Bitmap bitmap, String fileName) {
        // Runs on the io scheduler and writes PNG data under tempDirectory with the given name;
        // PNG is lossless, so the quality of 100 has no effect. IOExceptions are only printed and
        // the callable still returns 0.
        Observable.fromCallable(() -> {
            BitmapUtils.transparent(bitmap, Color.BLACK);
            File f = new File(tempDirectory + File.separator + fileName);
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                    fOut.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 0;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aNull -> {

                }, new ErrorHandler());
    }

    @SuppressLint("CheckResult")
    public void saveFrame(int index) {
        Observable.fromCallable(() -> {
            // The view must be drawn on the main thread, hence subscribeOn mainThread; the copy
            // gives the background save its own bitmap because the shared one is redrawn for the
            // next frame.
            webView.draw(canvas);
            Bitmap bitmapAlpha = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The file name is the index plus ".bin", so index 3 is saved as 3.bin even though its
            // content is PNG.
            saveBitmap(bitmapAlpha, index + ".bin");
            return 0;
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aNull -> {
                    // Asks the page for the next frame as soon as the copy is handed off, so
                    // writing to disk overlaps with drawing the next frame.
                    webView.loadUrl("javascript:clipImageNext()");
                }, new ErrorHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void dismissProgress() {
        // Does nothing when the progress dialog was never shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        // The dialog is created once and reused; it cannot be cancelled, so the user cannot
        // dismiss it while frames are being captured.
        if (progressDialog == null) {
            progressDialog = new LayoutDialog(this, R.layout.dialog_progress_fadingcircle);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
