/*
 * Lets the user adjust an angle between -180 and 180 in steps of 0.5, using two buttons that keep
 * stepping while held, and shows the value with one decimal. AngleView_ViewBinding fills
 * mDisplayValue and routes touches on both buttons to onTouch. onTouch steps once on press, then
 * steps every 100 ms on the main thread through an RxJava interval. On release or cancel it stops
 * and passes the final value to the listener.
 */
package com.dorvevex.missyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dorvevex.missyou.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class AngleView extends LinearLayout {
    public TextView mDisplayValue;
    public float value;
    public OnValueChangeListener valueChangeListener;
    public Disposable timerDisposable;

    public final void initView(Context context) {
        // Inflating with this view as root attaches the layout and returns this view, so the bind
        // call targets this AngleView itself.
        View view = LayoutInflater.from(context).inflate(R.layout.view_angle, this);
        ButterKnife.bind(view, view);
    }

    public AngleView(Context context) {
        super(context);
        initView(context);
    }

    public AngleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AngleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // Steps the value by 0.5 for the pressed button, stopping at -180 / 180
    public final void adjustValue(View v) {
        switch (v.getId()) {
            case R.id.left:
                if (value == -180) {
                    return;
                }
                value -= 0.5;
                break;
            case R.id.right:
                if (value == 180) {
                    return;
                }
                value += 0.5;
                break;
        }
        // One decimal place, e.g. 12.5 shows as 12.5 and 3 shows as 3.0.
        mDisplayValue.setText(new DecimalFormat("0.0").format(value));
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Disposing a timer left from an earlier press keeps two intervals from stepping
                // the value at once.
                if(timerDisposable != null) {
                    timerDisposable.dispose();
                }
                adjustValue(v);
                // Holding right from 0 for about one second gives the first step plus about ten
                // ticks, roughly 5.5; stepping halts at 180 because adjustValue returns there.
                timerDisposable = Observable.interval(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> adjustValue(v));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener hears only the value at release (or when a parent takes the
                // gesture), not each intermediate step.
                timerDisposable.dispose();
                if (valueChangeListener != null) {
                    valueChangeListener.onValueChanged(value);
                }
                break;
        }
        // Returning true consumes the press, so this view still receives the UP or CANCEL that
        // stops the timer.
        return true;
    }

    public interface OnValueChangeListener {
        void onValueChanged(float value);
    }

    public void setOnValueChangeListener(OnValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Sets and displays the value without notifying the listener.
     */
    public void setValue(float value) {
        this.value = value;
        mDisplayValue.setText(new DecimalFormat("0.0").format(value));
    }
}
