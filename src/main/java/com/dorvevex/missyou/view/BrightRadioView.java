/*
 * Offers three radio buttons for a brightness level and records the choice in brightLevel: 0 for
 * high, 1 for medium, 2 for low. initView inflates the layout and binds the buttons through
 * BrightRadioView_ViewBinding. It then applies an optional icon and text size from the
 * BrightRadioView styleable. Clicks set the level through onRadioButtonClicked; setBright sets it
 * from code and toggles the matching button.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.dorvevex.missyou.R;

public class BrightRadioView extends LinearLayout {
    public RadioButton mHigh;

    public RadioButton mMedium;

    public RadioButton mLow;

    public int brightLevel;

    public interface OnBrightValueChangeListener {
    }

    public final void initView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_bright_radio, this);
        ButterKnife.bind(view, view);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BrightRadioView);
        // Attribute index 0 is the left icon, defaulting to image_bright. Index 1 is a text size
        // in pixels; 0, the value when it is unset, keeps the layout's own size.
        int drawableId = ta.getResourceId(0, R.drawable.image_bright);
        mHigh.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        mMedium.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        mLow.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

        float textSize = ta.getDimension(1, 0);
        if (textSize != 0) {
            mHigh.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mMedium.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mLow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // The TypedArray goes back to the system pool here and must not be read after this.
        ta.recycle();
    }

    public BrightRadioView(Context context) {
        super(context);
        initView(context, null);
    }

    public BrightRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void onRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.low:
                brightLevel = 2;
                break;
            case R.id.medium:
                brightLevel = 1;
                break;
            // Any id other than low or medium, which in practice is high, maps to 0.
            default:
                brightLevel = 0;
                break;
        }
    }

    public void setBright(int bright) {
        brightLevel = bright;
        (bright != 1 ? bright != 2 ? mHigh : mLow : mMedium).toggle();
    }

    public void setOnClickListener(OnBrightClickListener clickListener) {

    }

    public interface OnBrightClickListener {

    }

    public void setOnValueChangeListener(OnBrightValueChangeListener valueChangeListener) {

    }
}
