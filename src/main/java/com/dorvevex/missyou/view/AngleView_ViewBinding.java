/*
 * Binds an AngleView to its inflated layout when ButterKnife.bind runs in AngleView.initView. It
 * fills mDisplayValue and sends touches on the left and right buttons to the view's onTouch, which
 * tells them apart by id. unbind undoes all of this and may run only once.
 */
package com.dorvevex.missyou.view;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class AngleView_ViewBinding implements Unbinder {
    public AngleView target;
    public View leftView;
    public View rightView;

    @SuppressLint("ClickableViewAccessibility")
    public AngleView_ViewBinding(AngleView target, View source) {
        this.target = target;
        // These lookups throw if an id is absent from the layout, so display_value, left and right
        // must all exist.
        target.mDisplayValue = Utils.findRequiredViewAsType(source, R.id.display_value, "field 'mDisplayValue'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.left, "method 'onTouch'");
        leftView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                // The touched view is passed on so that adjustValue can pick the step direction
                // from its id.
                return target.onTouch(touchedView, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.right, "method 'onTouch'");
        rightView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                return target.onTouch(touchedView, event);
            }
        });
    }

    @Override
    public void unbind() {
        AngleView target = this.target;
        // A null target means unbind already ran.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mDisplayValue = null;
        // Listeners are removed before the references are dropped, so touches stop reaching the
        // detached AngleView.
        leftView.setOnTouchListener(null);
        leftView = null;
        rightView.setOnTouchListener(null);
        rightView = null;
    }
}
