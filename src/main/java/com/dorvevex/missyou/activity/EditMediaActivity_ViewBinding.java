/*
 * Binds EditMediaActivity's views: the title action button becomes mSend, and the back view gets a
 * debounced click listener that forwards to doClick. unbind clears both.
 */
package com.dorvevex.missyou.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class EditMediaActivity_ViewBinding implements Unbinder {
    public EditMediaActivity target;
    public View backView;

    public EditMediaActivity_ViewBinding(final EditMediaActivity target, View source) {
        this.target = target;
        target.mSend = Utils.findRequiredViewAsType(source, R.id.title_action, "field 'mSend'", Button.class);
        View view = Utils.findRequiredView(source, R.id.back, "method 'doClick'");
        this.backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.doClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        EditMediaActivity target = this.target;
        if (target != null) {
            this.target = null;
            target.mSend = null;
            this.backView.setOnClickListener(null);
            this.backView = null;
            return;
        }
        // A second unbind finds target already null and throws.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
