/*
 * Binds the views in the fragment's layout to its fields by id, and sends clicks on the two flip
 * buttons and the text button to the fragment's doClick. Each view must exist in the layout or
 * findRequired fails. unbind clears the fields and listeners again, and can run only once per
 * binding.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableImageView;
import com.suke.widget.SwitchButton;

public class EditImageMediaFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as cleared.
   */
  public EditImageMediaFragment target;

  /**
   * The three click views are kept so unbind can remove their listeners.
   */
  public View viewSymmetryX;

  public View viewSymmetryY;

  public View viewDrawText;

  @UiThread
  public EditImageMediaFragment_ViewBinding(final EditImageMediaFragment target, View source) {
    this.target = target;

    View view;
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mBackground'", ResizableImageView.class);
    target.mDurationEditor = Utils.findRequiredViewAsType(source, R.id.duration_editor, "field 'mDurationEditor'", RangeBar.class);
    target.mDurationIndication = Utils.findRequiredViewAsType(source, R.id.duration_indication, "field 'mDurationIndication'", TextView.class);
    target.mCircleView = Utils.findRequiredViewAsType(source, R.id.circle_view, "field 'mCircleView'", CircleBorderView.class);
    target.mBlurLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout, "field 'mBlurLayout'", LinearLayout.class);
    target.mBlurMarkLayout = Utils.findRequiredViewAsType(source, R.id.blur_layout_mark, "field 'mBlurMarkLayout'", LinearLayout.class);
    target.mBlurSpinner = Utils.findRequiredViewAsType(source, R.id.blur_spinner, "field 'mBlurSpinner'", Spinner.class);
    target.qualitySwitch = Utils.findRequiredViewAsType(source, R.id.quality_switch, "field 'qualitySwitch'", SwitchButton.class);
    target.qualityMarkLayout = Utils.findRequiredViewAsType(source, R.id.quality_layout_mark, "field 'qualityMarkLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.symmetry_x, "method 'doClick'");
    viewSymmetryX = view;
    // A debouncing listener drops rapid repeat clicks before they reach the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.symmetry_y, "method 'doClick'");
    viewSymmetryY = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doClick(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.drawtext, "method 'doClick'");
    viewDrawText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doClick(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditImageMediaFragment target = this.target;
    // A second unbind call throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its views after onDestroyView.
    target.mBackground = null;
    target.mDurationEditor = null;
    target.mDurationIndication = null;
    target.mCircleView = null;
    target.mBlurLayout = null;
    target.mBlurMarkLayout = null;
    target.mBlurSpinner = null;
    target.qualitySwitch = null;
    target.qualityMarkLayout = null;

    viewSymmetryX.setOnClickListener(null);
    viewSymmetryX = null;
    viewSymmetryY.setOnClickListener(null);
    viewSymmetryY = null;
    viewDrawText.setOnClickListener(null);
    viewDrawText = null;
  }
}
