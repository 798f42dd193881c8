package com.dorvevex.missyou.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import b.b.k.l_2;
import b.u.y;

import butterknife.ButterKnife;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.utilities.BitmapUtils;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.ui.MatisseActivity;

import d.m.a.e.a.e_2;

import app.shared.core.ImageEngine;
import app.shared.core.LoadingDialog;
import net.gardanex.ErrorHandler;
import app.view.ColorPickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

public class WebViewActivity extends l_2 {

    public WebView webView;

    public TextView titleView;

    public Activity activity;
    public Template template;
    public g.a.n.a_2 disposables;
    public String tempDirectory;

    public LoadingDialog progressDialog;
    public String selectedPath;
    public Canvas canvas;
    public Bitmap bitmap;

    public class JsBridge {
        public int width = 1;
        public int height = 1;

        @android.webkit.JavascriptInterface
        public void log(String data) {
            Log.d("wyt WebViewActivity", "log: " + data);
        }

        @android.webkit.JavascriptInterface
        public void Toast(String info) {
            y.d(info);
        }

        @android.webkit.JavascriptInterface
        public void SelectColor(String info) {
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ColorPickerDialog(WebViewActivity.this.activity, new ColorPickerDialog.OnColorPickListener() {
                        @Override
                        public void onColorPicked(int color) {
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
                    getOuterActivity().requestPermissionThenPick(width, height);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void ClipResponse(int index) {
            Log.d("wyt WebViewActivity", "ClipResponse: " + index);
            WebViewActivity.this.saveFrame(index);
        }

        @android.webkit.JavascriptInterface
        public void ClipStartResponse(int frames) {
            Log.d("wyt WebViewActivity", "ClipStartResponse: " + frames);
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
                    intent.putExtra("frames", frames);
                    WebViewActivity.this.setResult(RESULT_OK, intent);
                    WebViewActivity.this.onBackPressed();
                }
            });
        }

        final WebViewActivity getOuterActivity() {
            return WebViewActivity.this;
        }
    }

    public void requestPermissionThenPick(int width, int height) {
        if (b.h.e.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            d.a.a.f_2.b_2 builder = new d.a.a.f_2.b_2(this);
            builder.d(R.string.launcher_dialog_grant_permission_title);
            builder.a(R.string.launcher_dialog_grant_storage_permission_content);
            builder.b(R.string.all_quit);
            builder.c(R.string.all_submit);
            builder.L = false;
            builder.M = false;
            builder.A = (dialog, which) -> disposables.c(new d.k.a.d_2(this)
                    .a(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .b(granted -> {
                        if (!granted) {
                            return;
                        }
                        openImagePicker(width, height);
                    }));
            builder.B = (dialog, which) -> {
            };
            builder.b();
        } else {
            openImagePicker(width, height);
        }
    }

    public void openImagePicker(int width, int height) {
        // 按图片宽高比计算裁剪尺寸，高度不超过屏幕可用范围
        int pickWidth = y.d(this) - (int) d.m.a.e.e.d_2.a(this, 50.0F);
        int pickHeight = height * pickWidth / width;
        if (pickHeight > y.b(this) - (int) d.m.a.e.e.d_2.a(this, 400.0F)) {
            pickHeight = y.b(this) - (int) d.m.a.e.e.d_2.a(this, 400.0F);
            pickWidth = width * pickHeight / height;
        }

        d.m.a.a_2 matisse = d.m.a.a_2.a(this);
        Set<d.m.a.b_2> mimeTypes = d.m.a.b_2.a();
        e_2 spec = e_2.b_2.a;
        Fragment fragment = null;
        // 先重置选择配置，再设置单选裁剪
        spec.a = null;
        spec.b = true;
        spec.c = false;
        spec.d_4 = R.style.Matisse_Zhihu;
        spec.e = 0;
        spec.f = false;
        spec.g = 1;
        spec.h = 0;
        spec.i = 0;
        spec.j = null;
        spec.k = false;
        spec.m = 3;
        spec.n = 0;
        spec.o = 0.5F;
        spec.p = new d.m.a.c.b.a_2();
        spec.v = true;
        spec.w = false;
        spec.x = 300;
        spec.y = 300;
        spec.z = 0;
        spec.A = 0;
        spec.B = CropImageView.d_2.RECTANGLE;
        spec.r = false;
        spec.s = Integer.MAX_VALUE;
        spec.a = mimeTypes;
        spec.b = true;
        spec.e = -1;
        if (spec.h > 0 || spec.i > 0) {
            throw new IllegalStateException("already set maxImageSelectable and maxVideoSelectable");
        }
        spec.g = 1;
        spec.f = false;
        spec.c = true;
        spec.v = true;
        spec.B = CropImageView.d_2.RECTANGLE;
        spec.w = true;
        spec.z = pickWidth;
        spec.A = pickHeight;
        spec.e = 1;
        spec.p = new ImageEngine();
        spec.u = 0;
        Activity hostActivity = matisse.a.get();
        if (hostActivity != null) {
            Intent intent = new Intent(hostActivity, MatisseActivity.class);
            WeakReference<Fragment> fragmentRef = matisse.b;
            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }
            if (fragment != null) {
                fragment.a(intent, 0);
            } else {
                hostActivity.startActivityForResult(intent, 0);
            }
        }
    }

    public void doClick(View v) {
        if (v.getId() == R.id.title_action) {
            showProgress();
            tempDirectory = String.format("%s/%s", App.instance.getMediaFolder().getPath(), "tempimage");
            File tempDir = new File(tempDirectory);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            webView.evaluateJavascript("javascript:clipImageStart()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    String s = (String) value;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            selectedPath = data.getStringArrayListExtra("extra_result_selection_path").get(0);
            webView.evaluateJavascript("javascript:imageBack('" + selectedPath + "')", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    String s = (String) value;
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
        ButterKnife.a(this);
        disposables = new g.a.n.a_2();
        if (App.instance.isChineseLocale()) {
            titleView.setText(template.getName());
        } else {
            titleView.setText(template.getName_en());
        }
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
        webView.setBackgroundColor(0); //设置背景色
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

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
        disposables.a();
        y.a(App.instance.getExternalCacheDir());
        y.a(new File(getExternalFilesDir(null).getPath(), "Pictures"));
        webView.destroy();
    }

    public void initCanvas(WebView webView) {
        int w = webView.getWidth();
        int h = w;
        bitmap = Bitmap.createBitmap(webView.getWidth(), h,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

    }

    @SuppressLint("CheckResult")
    public void saveBitmap(Bitmap bitmap, String fileName) {
        g.a.e_2.a(() -> {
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
        }).b(g.a.s.b_2.b())
                .a(g.a.m.b.a_2.a())
                .a(aNull -> {

                }, new ErrorHandler());
    }

    @SuppressLint("CheckResult")
    public void saveFrame(int index) {
        g.a.e_2.a(() -> {
            webView.draw(canvas);
            Bitmap bitmapAlpha = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            saveBitmap(bitmapAlpha, index + ".bin");
            return 0;
        }).b(g.a.s.b_2.b())
                .a(g.a.m.b.a_2.a())
                .a(aNull -> {
                    webView.loadUrl("javascript:clipImageNext()");
                }, new ErrorHandler());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, R.layout.dialog_progress_fadingcircle);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
