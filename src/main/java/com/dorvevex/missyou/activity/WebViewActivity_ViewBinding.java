package com.dorvevex.missyou.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;

import app.clickguard.b_2;
import app.clickguard.c_2;

import com.dorvevex.missyou.R;

public class WebViewActivity_ViewBinding implements Unbinder {
    public WebViewActivity target;
    public View titleActionView;

    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;
        target.webView = c_2.b(source, R.id.webview, "field 'webView'", WebView.class);
        target.titleView = c_2.b(source, R.id.title, "field 'titleView'", TextView.class);
        titleActionView = c_2.a(source, R.id.title_action, "method 'doClick'");
        titleActionView.setOnClickListener(new b_2() {
            @Override
            public void a(View doClickView) {
                target.doClick(doClickView);
            }
        });
    }

    @Override
    public void a() {
        WebViewActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.webView = null;
            target.titleView = null;
            this.titleActionView.setOnClickListener(null);
            this.titleActionView = null;
        }
    }
}
