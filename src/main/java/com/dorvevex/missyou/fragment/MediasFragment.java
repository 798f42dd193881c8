/*
 * Hosts the local and cloud media screens as child fragments, switched by two radio buttons once
 * storage permissions are granted. onCreateView requests read and write storage access. When
 * access is granted on a fresh start, it clicks the local button, whose click binding calls
 * onSegmentedGroupClicked; after recreation it only restores checkedId from the saved state.
 * checkedId holds the id of the visible child's button and is saved under "checkId".
 */
package com.dorvevex.missyou.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.R;

import io.reactivex.disposables.CompositeDisposable;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class MediasFragment extends Fragment {

	public Activity activity;
	public CompositeDisposable disposables;
	public Unbinder unbinder;
	/**
	 * -1 means no child has been shown yet, so the first switch hides nothing.
	 */
	public int checkedId = -1;

	public RadioButton mMediaLocal;
	public RadioButton mMediaCloud;
	public TextView mRequestPermission;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = getActivity();
		disposables = new CompositeDisposable();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_medias, container, false);
		unbinder = ButterKnife.bind(this, view);
		disposables.add(new RxPermissions(activity)
				.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
				.subscribe(granted -> {
					if (granted) {
						mRequestPermission.setVisibility(View.GONE);
						if (savedInstanceState == null) {
							checkedId = -1;
							mMediaLocal.performClick();
						} else {
							checkedId = savedInstanceState.getInt("checkId");
						}
					} else {
						mRequestPermission.setVisibility(View.VISIBLE);
						AppUtils.showShort(R.string.all_toast_please_grant_permission);
					}
				}));
		return view;
	}

	public void onSegmentedGroupClicked(RadioButton button) {
		int checkId = button.getId();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment previous = null;
		// Children are tagged with their button id as text, so a tab's fragment is found again,
		// even after recreation, and shown instead of being added twice.
		Fragment fragment = fm.findFragmentByTag(String.valueOf(checkId));
		if (checkedId != -1) {
			previous = fm.findFragmentByTag(String.valueOf(checkedId));
			transaction.hide(previous);
		}
		if (fragment == null) {
			switch (checkId) {
				case R.id.media_local:
					fragment = new MediaLocalFragment();
					break;
				case R.id.media_cloud:
					fragment = new MediaCloudFragment();
					break;
			}
			transaction.add(R.id.media_content, fragment, String.valueOf(checkId));
		} else {
			transaction.show(fragment);
		}
		transaction.commit();
		// Recorded after the commit so the next switch knows which child to hide.
		checkedId = checkId;
	}

	/**
	 * Called from the permission text's click binding; on grant it opens the local tab, as on a
	 * fresh start.
	 */
	public void handlePermissionResult(Boolean granted) {
		if (granted) {
			mRequestPermission.setVisibility(View.GONE);
			mMediaLocal.performClick();
		} else {
			mRequestPermission.setVisibility(View.VISIBLE);
			AppUtils.showShort(R.string.all_toast_please_grant_permission);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		disposables.dispose();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("checkId", checkedId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}
}
