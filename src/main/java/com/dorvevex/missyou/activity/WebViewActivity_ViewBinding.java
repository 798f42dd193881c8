/*
 * Finds the WebView and title view by id in the given root view, stores them in the activity's
 * fields, and routes clicks on the title action view to doClick through a debouncing listener.
 * unbind clears those references and the listener, and calling it a second time throws.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class WebViewActivity_ViewBinding implements Unbinder {
    public WebViewActivity target;
    public View titleActionView;

    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;
        // A missing view or one of the wrong type fails here, with the field name in the error
        // message.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);
        target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
        titleActionView = Utils.findRequiredView(source, R.id.title_action, "method 'doClick'");
        // The debouncing listener drops clicks that arrive in quick succession, so a double tap
        // does not start capture twice.
        titleActionView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View doClickView) {
                target.doClick(doClickView);
            }
        });
    }

    @Override
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // target is cleared first, so a second unbind takes the exception branch.
            this.target = null;
            target.webView = null;
            target.titleView = null;
            this.titleActionView.setOnClickListener(null);
            this.titleActionView = null;
        }
    }
}
