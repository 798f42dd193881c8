/*
 * Binds the indication text, tab layout and pager into MediaCloudFragment. A tap on the indication
 * calls loadCategories, so the error text doubles as a retry button. unbind nulls the three fields
 * and removes the listener, and throws if it is called twice.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;
import com.google.android.material.tabs.TabLayout;

public class MediaCloudFragment_ViewBinding implements Unbinder {
  public MediaCloudFragment target;

  public View viewIndication;

  public MediaCloudFragment_ViewBinding(final MediaCloudFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.indication, "field 'mIndication' and method 'doClick'");
    target.mIndication = Utils.castView(view, R.id.indication, "field 'mIndication'", TextView.class);
    viewIndication = view;
    // The debouncing listener calls loadCategories directly, even though the description string
    // names doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.loadCategories();
      }
    });
    target.mCategoriesLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mCategoriesLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    MediaCloudFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIndication = null;
    target.mCategoriesLayout = null;
    target.mViewPager = null;

    // Removing the listener releases the captured fragment from the view.
    viewIndication.setOnClickListener(null);
    viewIndication = null;
  }
}
