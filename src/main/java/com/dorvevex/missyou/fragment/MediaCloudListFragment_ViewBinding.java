/*
 * Binds the indication text, media grid and swipe-refresh layout into MediaCloudListFragment. A
 * tap on the indication calls loadVideos as a retry. unbind nulls the three fields and removes the
 * listener, and a second call throws.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class MediaCloudListFragment_ViewBinding implements Unbinder {
  public MediaCloudListFragment target;

  public View viewIndication;

  public MediaCloudListFragment_ViewBinding(final MediaCloudListFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.indication, "field 'mIndication' and method 'doClick'");
    target.mIndication = Utils.castView(view, R.id.indication, "field 'mIndication'", TextView.class);
    viewIndication = view;
    // The tap calls loadVideos directly; once endReached is set, the tap only hides the
    // indication.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.loadVideos();
      }
    });
    target.mMediaListView = Utils.findRequiredViewAsType(source, R.id.media_list, "field 'mMediaListView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    MediaCloudListFragment target = this.target;
    // A second unbind fails fast instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIndication = null;
    target.mMediaListView = null;
    target.mRefresh = null;

    viewIndication.setOnClickListener(null);
    viewIndication = null;
  }
}
