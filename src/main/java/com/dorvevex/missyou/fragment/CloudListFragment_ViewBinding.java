/*
 * Binds and releases CloudListFragment's three view fields for ButterKnife: the constructor looks
 * each one up by id in the inflated layout, and unbind clears them. findRequiredViewAsType throws
 * if an id is missing or a view has the wrong type, so the layout must contain all three.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class CloudListFragment_ViewBinding implements Unbinder {
  public CloudListFragment target;

  @UiThread
  public CloudListFragment_ViewBinding(CloudListFragment target, View source) {
    this.target = target;

    // Fills the three view fields of target from source. The fragment may use them only between
    // this constructor and unbind().
    target.mIndication = Utils.findRequiredViewAsType(source, R.id.indication, "field 'mIndication'", TextView.class);
    target.mMediaListView = Utils.findRequiredViewAsType(source, R.id.media_list, "field 'mMediaListView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CloudListFragment target = this.target;
    // A second unbind throws instead of silently doing nothing; clearing target first is what lets
    // this check catch it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIndication = null;
    target.mMediaListView = null;
    target.mRefresh = null;
  }
}
