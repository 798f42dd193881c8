/*
 * Compound RelativeLayout that inflates view_title_bar_with_back into itself and wires up its
 * children. The back button finishes the host Activity, and the action text comes from the
 * titleActionText XML attribute. setTitleText replaces the title at runtime.
 */
package com.dorvevex.missyou.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvevex.missyou.R;

/**
 * Title bar: a back button that finishes the activity, the title text and an action view
 * (R.id.title_action) whose clicks the activity binds.
 */
public class TitleBarWithBack extends RelativeLayout {

    public TextView titleText;

    public TitleBarWithBack(Context context) {
        this(context, null);
    }

    public TitleBarWithBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar_with_back, this, true);
        titleText = findViewById(R.id.title_text);
        // The context is cast to Activity when the button is clicked, so the bar must be created
        // with an Activity context.
        findViewById(R.id.title_back).setOnClickListener(v -> ((Activity) getContext()).finish());
        // attrs is null when the one-argument constructor is used; the attribute then reads as
        // null and the action text stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarWithBack);
        ((TextView) findViewById(R.id.title_action)).setText(a.getString(R.styleable.TitleBarWithBack_titleActionText));
        // A TypedArray must be recycled once its values have been read.
        a.recycle();
    }

    public void setTitleText(CharSequence text) {
        titleText.setText(text);
    }
}
