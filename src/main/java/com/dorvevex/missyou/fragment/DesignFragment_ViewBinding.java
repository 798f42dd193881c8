/*
 * Binds DesignFragment's template grid for ButterKnife: the constructor looks up the RecyclerView
 * by id and throws if it is missing or of another type. unbind clears the field and throws if it
 * is called a second time.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class DesignFragment_ViewBinding implements Unbinder {
  public DesignFragment target;

  @UiThread
  public DesignFragment_ViewBinding(DesignFragment target, View source) {
    this.target = target;

    // Only templateListView is bound; unbind() clears it again.
    target.templateListView = Utils.findRequiredViewAsType(source, R.id.template_view, "field 'templateListView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DesignFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.templateListView = null;
  }
}
