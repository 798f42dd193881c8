package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import app.clickguard.b_2;
import app.clickguard.c_2;

import com.dorvevex.missyou.R;

public class EditMediaActivity_ViewBinding implements Unbinder {
    public EditMediaActivity target;
    public View backView;

    public EditMediaActivity_ViewBinding(final EditMediaActivity target2, View source) {
        this.target = target2;
        // The send button is the title bar action view.
        target2.mSend = c_2.b(source, R.id.title_action, "field 'mSend'", Button.class);
        // Clicks on the back view are forwarded to doClick.
        View view = c_2.a(source, R.id.back, "method 'doClick'");
        this.backView = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View v) {
                target2.doClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Unbinding is allowed once; a second call throws.
        EditMediaActivity target2 = this.target;
        if (target2 != null) {
            this.target = null;
            target2.mSend = null;
            this.backView.setOnClickListener(null);
            this.backView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
