/*
 * Binds the layout to EditImageVideoFragment; ButterKnife.bind creates this class. The constructor
 * finds each required view by id, casts it into the matching fragment field, and sends clicks on
 * play/pause and both symmetry buttons to target.doClick. It keeps those three views so unbind can
 * detach their listeners. unbind clears all fields and listeners and may run only once.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableImageView;
import com.suke.widget.SwitchButton;

public class EditImageVideoFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind; a second unbind throws IllegalStateException.
     */
    public EditImageVideoFragment target;

    /**
     * Kept only so unbind can remove their click listeners.
     */
    public View playAndPauseView;
    public View symmetryXView;
    public View symmetryYView;

    public EditImageVideoFragment_ViewBinding(final EditImageVideoFragment target, View source) {
        this.target = target;

        View view;
        // Throws an error naming the quoted field when the id is missing or the view has another
        // type.
        target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ResizableImageView.class);
        target.mPlayDuration = Utils.findRequiredViewAsType(source, R.id.play_duration, "field 'mPlayDuration'", TextView.class);
        // play_and_pause is both a field and a click target, so it is looked up once and then
        // cast.
        view = Utils.findRequiredView(source, R.id.play_and_pause, "field 'mPlayAndPause' and method 'doClick'");
        target.mPlayAndPause = Utils.castView(view, R.id.play_and_pause, "field 'mPlayAndPause'", ImageButton.class);
        playAndPauseView = view;
        // The debouncing listener filters rapid repeat clicks before it forwards to
        // target.doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doClick(p0);
            }
        });
        target.mDurationEditor = Utils.findRequiredViewAsType(source, R.id.duration_editor, "field 'mDurationEditor'", RangeBar.class);
        target.mStartTimeText = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTimeText'", TextView.class);
        target.mEndTimeText = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTimeText'", TextView.class);
        target.mPlayingIndicatorContainer = Utils.findRequiredViewAsType(source, R.id.playing_indicator_container, "field 'mPlayingIndicatorContainer'", LinearLayout.class);
        target.mPlayingIndicator = Utils.findRequiredViewAsType(source, R.id.playing_indicator, "field 'mPlayingIndicator'", LinearLayout.class);
        target.mCircleView = Utils.findRequiredViewAsType(source, R.id.circle_view, "field 'mCircleView'", CircleBorderView.class);
        target.mBlurLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout, "field 'mBlurLayout'", LinearLayout.class);
        target.mBlurMarkLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout_mark, "field 'mBlurMarkLayout'", LinearLayout.class);
        target.mBlurSpinner = Utils.findRequiredViewAsType(source, R.id.blur_spinner, "field 'mBlurSpinner'", Spinner.class);
        target.qualitySwitch = Utils.findRequiredViewAsType(source, R.id.quality_switch, "field 'qualitySwitch'", SwitchButton.class);
        target.qualityMarkLayout = Utils.findRequiredViewAsType(source, R.id.quality_layout_mark, "field 'qualityMarkLayout'", LinearLayout.class);
        // symmetry_x and symmetry_y have no field; only their listeners are bound.
        view = Utils.findRequiredView(source, R.id.symmetry_x, "method 'doClick'");
        symmetryXView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.symmetry_y, "method 'doClick'");
        symmetryYView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // target is copied to a local and nulled first, so a second call fails at once.
        EditImageVideoFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
        target.mPlayDuration = null;
        target.mPlayAndPause = null;
        target.mDurationEditor = null;
        target.mStartTimeText = null;
        target.mEndTimeText = null;
        target.mPlayingIndicatorContainer = null;
        target.mPlayingIndicator = null;
        target.mCircleView = null;
        target.mBlurLayout = null;
        target.mBlurMarkLayout = null;
        target.mBlurSpinner = null;
        target.qualitySwitch = null;
        target.qualityMarkLayout = null;

        // Detaches the listeners so these views no longer call into the fragment.
        playAndPauseView.setOnClickListener(null);
        playAndPauseView = null;
        symmetryXView.setOnClickListener(null);
        symmetryXView = null;
        symmetryYView.setOnClickListener(null);
        symmetryYView = null;
    }
}
