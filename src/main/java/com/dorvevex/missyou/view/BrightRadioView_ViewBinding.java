/*
 * Fills BrightRadioView's three RadioButton fields from its layout and routes their clicks to
 * onRadioButtonClicked. It keeps each view so that unbind can detach its listener later. unbind
 * clears the fields and listeners, and throws if it is called a second time.
 */
package com.dorvevex.missyou.view;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class BrightRadioView_ViewBinding implements Unbinder {
    public BrightRadioView target;
    public View highView;
    public View mediumView;
    public View lowView;

    public BrightRadioView_ViewBinding(BrightRadioView target, View source) {
        this.target = target;
        // findRequiredView throws if the id is missing, and castView throws if the view is not a
        // RadioButton; the quoted text names the field and method in those errors.
        View view = Utils.findRequiredView(source, R.id.high, "field 'mHigh' and method 'onRadioButtonClicked'");
        target.mHigh = Utils.castView(view, R.id.high, "field 'mHigh'", RadioButton.class);
        highView = view;
        // ButterKnife's DebouncingOnClickListener drops clicks that arrive before the previous
        // click's handling has been posted back to the main thread, so a rapid double tap sets the
        // level once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.medium, "field 'mMedium' and method 'onRadioButtonClicked'");
        target.mMedium = Utils.castView(view, R.id.medium, "field 'mMedium'", RadioButton.class);
        mediumView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.low, "field 'mLow' and method 'onRadioButtonClicked'");
        target.mLow = Utils.castView(view, R.id.low, "field 'mLow'", RadioButton.class);
        lowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRadioButtonClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        BrightRadioView target = this.target;
        // A null target means unbind already ran.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mHigh = null;
        target.mMedium = null;
        target.mLow = null;

        // Listeners are removed so that clicks no longer reach a view whose fields are now null.
        highView.setOnClickListener(null);
        highView = null;
        mediumView.setOnClickListener(null);
        mediumView = null;
        lowView.setOnClickListener(null);
        lowView = null;
    }
}
