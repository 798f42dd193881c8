/*
 * Looks up MediaLocalFragment's list, fab background and empty-list views by id in the inflated
 * layout and assigns them to the fragment, failing with an exception naming the field if a view is
 * missing or of the wrong type. unbind clears those fields and the target reference.
 */
package com.dorvevex.missyou.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

public class MediaLocalFragment_ViewBinding implements Unbinder {
	public MediaLocalFragment target;

	public MediaLocalFragment_ViewBinding(MediaLocalFragment target, View source) {
		this.target = target;

		target.mMediaFileListView = Utils.findRequiredViewAsType(source, R.id.media_files, "field 'mMediaFileListView'", RecyclerView.class);
		target.mFabBackground = Utils.findRequiredViewAsType(source, R.id.fab_background, "field 'mFabBackground'", FrameLayout.class);
		target.mEmptyListIndication = Utils.findRequiredViewAsType(source, R.id.empty_list_indication, "field 'mEmptyListIndication'", RelativeLayout.class);
	}

	@Override
	public void unbind() {
		MediaLocalFragment target = this.target;
		// A second unbind finds the target already null and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mMediaFileListView = null;
		target.mFabBackground = null;
		target.mEmptyListIndication = null;
	}
}
