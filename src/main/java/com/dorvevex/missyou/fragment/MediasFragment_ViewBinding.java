/*
 * Wires MediasFragment's two tab buttons and its permission text to the fragment. A debounced
 * click on either button passes that button, cast to RadioButton, to onSegmentedGroupClicked, and
 * a click on the text requests the write-storage permission and hands the result to
 * handlePermissionResult. The three views are kept so that unbind can remove their listeners.
 */
package com.dorvevex.missyou.fragment;

import android.Manifest;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevex.missyou.R;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class MediasFragment_ViewBinding implements Unbinder {
	public MediasFragment target;
	public View localView;
	public View cloudView;
	public View permissionView;

	public MediasFragment_ViewBinding(MediasFragment target, View source) {
		this.target = target;

		View view = Utils.findRequiredView(source, R.id.media_local, "field 'mMediaLocal' and method 'onSegmentedGroupClicked'");
		target.mMediaLocal = Utils.castView(view, R.id.media_local, "field 'mMediaLocal'", RadioButton.class);
		localView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onSegmentedGroupClicked(Utils.castParam(clickedView, "doClick", 0, "onSegmentedGroupClicked", 0, RadioButton.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.media_cloud, "field 'mMediaCloud' and method 'onSegmentedGroupClicked'");
		target.mMediaCloud = Utils.castView(view, R.id.media_cloud, "field 'mMediaCloud'", RadioButton.class);
		cloudView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onSegmentedGroupClicked(Utils.castParam(clickedView, "doClick", 0, "onSegmentedGroupClicked", 0, RadioButton.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.request_permission, "field 'mRequestPermission' and method 'doClick'");
		target.mRequestPermission = Utils.castView(view, R.id.request_permission, "field 'mRequestPermission'", TextView.class);
		permissionView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				MediasFragment fragment = target;
				// The subscription joins the fragment's composite, so onDetach disposes it; only
				// write access is requested here, while onCreateView also requests read access.
				fragment.disposables.add(new RxPermissions(fragment.activity)
						.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.subscribe(granted -> fragment.handlePermissionResult(granted)));
			}
		});
	}

	@Override
	public void unbind() {
		MediasFragment target = this.target;
		// A second unbind finds the target already null and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mMediaLocal = null;
		target.mMediaCloud = null;
		target.mRequestPermission = null;

		// Clearing the listeners stops these views from calling into the fragment after unbind.
		localView.setOnClickListener(null);
		localView = null;
		cloudView.setOnClickListener(null);
		cloudView = null;
		permissionView.setOnClickListener(null);
		permissionView = null;
	}
}
