/*
 * Capture bar drawn entirely in code: a white round capture button, a tip line above it, and
 * cancel and confirm buttons in the bottom corners. A touch on the capture button posts a
 * long-press runnable. If the finger lifts before it fires, the bar asks for a photo; once it
 * fires, recording starts and a timeout runnable is posted. Release, cancel or the timeout all end
 * in endRecord, which keeps or rejects the clip by its length. The owner must set the capture and
 * save listeners before the first touch or click, and it switches between capturing and confirming
 * with hideCaptureButton, showConfirmButtons and reset.
 */
package com.dorvevex.missyou.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvevex.missyou.R;

import app.main.core.camera.listener.CameraActionListener;
import app.main.core.camera.listener.CaptureSaveListener;
import app.main.core.camera.listener.ReturnListener;

/**
 * Capture bar: tap the button for a photo, hold it to record (up to duration ms), release to keep
 * the video or, if shorter than MIN_RECORD ms, discard it; after a result, confirm or cancel.
 */
public class CaptureLayout extends FrameLayout {
    /**
     * Milliseconds a finger must stay down before a touch counts as a recording instead of a
     * photo.
     */
    public static final int LONG_PRESS = 500;
    /**
     * Clips measured shorter than this many milliseconds go to recordTooShort instead of
     * recordEnd; exactly 1500 is kept.
     */
    public static final int MIN_RECORD = 1500;

    public final View captureButton;
    public final TextView tipView;
    public final Button cancelButton;
    public final Button confirmButton;
    /**
     * Longest recording in milliseconds, counted from when the long press fires, not from touch
     * down; read only when longPress runs, so a new value takes effect on the next recording.
     */
    public int duration = 10 * 1000;
    /**
     * Uptime when recording began, or 0 while not recording; the touch handler uses 0 to tell a
     * photo tap from the end of a recording.
     */
    public long recordStart;
    public CaptureSaveListener saveListener;
    public ReturnListener returnListener;
    public CameraActionListener captureListener;

    public final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Marks recording as started, so a later release goes to endRecord instead of
            // takePicture.
            recordStart = SystemClock.uptimeMillis();
            tipView.setText(R.string.camera_recording);
            captureListener.recordStart();
            // With the default 10000 ms and a touch at t=0, recording starts at 500 and is ended
            // by the timeout at 10500 unless released first.
            postDelayed(recordTimeout, duration);
        }
    };

    /**
     * Ends a recording that reaches the duration limit; endRecord also removes it when the finger
     * lifts first.
     */
    public final Runnable recordTimeout = new Runnable() {
        @Override
        public void run() {
            endRecord();
        }
    };

    public CaptureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        captureButton = new View(context);
        captureButton.setBackground(circle);
        // 72 dp button 24 dp above the bottom edge; its top is therefore at 96 dp, so the tip
        // placed at 104 dp sits 8 dp above it.
        addView(captureButton, params((int) (72 * dp), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) (24 * dp)));
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setText(R.string.camera_capture_tip);
        addView(tipView, params(LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) (104 * dp)));
        cancelButton = new Button(context);
        cancelButton.setText(R.string.all_cancel);
        addView(cancelButton, params(LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START, (int) (24 * dp)));
        confirmButton = new Button(context);
        confirmButton.setText(R.string.all_ok);
        addView(confirmButton, params(LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END, (int) (24 * dp)));
        captureButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing recordStart first means a tap only becomes a recording if longPress
                // actually runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recordStart = 0;
                    postDelayed(longPress, LONG_PRESS);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Removing the pending long press makes a release under 500 ms a photo and
                    // keeps recording from starting after the finger is up.
                    removeCallbacks(longPress);
                    // Example: down at 0, long press at 500, up at 2000 gives 1500 ms, which
                    // endRecord keeps.
                    if (recordStart != 0) {
                        endRecord();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        captureListener.takePicture();
                    }
                }
                // Consuming every event keeps the UP and CANCEL events coming to this listener.
                return true;
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListener.cancel();
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListener.save();
            }
        });
        // Starts in capture mode with the confirm buttons hidden.
        reset();
    }

    /**
     * Uses size for both width and height, and puts the same margin on the bottom, left and right,
     * so the corner buttons sit as far from the side as from the bottom.
     */
    private static LayoutParams params(int size, int gravity, int bottomMargin) {
        LayoutParams lp = new LayoutParams(size, size, gravity);
        lp.bottomMargin = bottomMargin;
        lp.leftMargin = lp.rightMargin = bottomMargin;
        return lp;
    }

    public void endRecord() {
        // Removing the timeout stops it firing again after a release has already ended the
        // recording.
        removeCallbacks(recordTimeout);
        // Length runs from the long press, not the touch, so holding 1900 ms in total records 1400
        // ms, which is too short.
        long time = SystemClock.uptimeMillis() - recordStart;
        // Reset before the listener calls, so the bar reads as not recording while they run.
        recordStart = 0;
        if (time < MIN_RECORD) {
            tipView.setText(R.string.camera_record_too_short);
            captureListener.recordTooShort(time);
        } else {
            tipView.setText("");
            captureListener.recordEnd(time);
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Icons of the cancel (left) and confirm (right) buttons; 0 keeps the text only.
     */
    public void setButtonIcons(int leftIcon, int rightIcon) {
        // Both icons go on the left side of their buttons; the three other slots are always 0.
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
        confirmButton.setCompoundDrawablesWithIntrinsicBounds(rightIcon, 0, 0, 0);
    }

    public void setSaveListener(CaptureSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public void setReturnListener(ReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    public void setCaptureListener(CameraActionListener captureListener) {
        this.captureListener = captureListener;
    }

    /** A result is shown: hide the capture button and its tip. */
    public void hideCaptureButton() {
        captureButton.setVisibility(GONE);
        tipView.setVisibility(GONE);
    }

    /** A result is shown: offer confirm and cancel. */
    public void showConfirmButtons() {
        cancelButton.setVisibility(VISIBLE);
        confirmButton.setVisibility(VISIBLE);
    }

    /** Back to capturing. */
    public void reset() {
        cancelButton.setVisibility(GONE);
        confirmButton.setVisibility(GONE);
        captureButton.setVisibility(VISIBLE);
        tipView.setVisibility(VISIBLE);
        tipView.setText(R.string.camera_capture_tip);
    }
}
