/*
 * Shows the locally stored media records as a three-column grid, reading them from the database on
 * a background thread into a shared list that the adapter reads. loadResources runs when the view
 * is created and again on every resume; DiffUtil computes the change set off the UI thread, and
 * the list swap and the dispatch then happen together on the UI thread. Tapping a tile opens a
 * preview of the whole list under request code 3. That screen's result, or a context-menu delete,
 * removes one entry and renumbers the tiles after it. An observer on the adapter toggles the
 * empty-list view.
 */
package com.dorvevex.missyou.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DiffUtil;
import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.EditMediaActivity;
import com.dorvevex.missyou.activity.MediaLocalPreviewActivity;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.LocalResourceDao;
import com.dorvevex.missyou.model.MediaFile;

import app.common.core.DividerDecoration;
import app.camera.capture.ErrorLogConsumer;
import app.camera.capture.LocalResourceDiffCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaLocalFragment extends Fragment {

	/**
	 * Host activity captured in onAttach; it is used for intents, menu inflation, Glide loads and
	 * posting back to the UI thread.
	 */
	public Activity activity;
	public LocalResourceDao localResourceDao;
	/**
	 * Backing list for the adapter, created in onCreateView, so onAttach and onCreateView must run
	 * before loadResources; every mutation happens on the main thread.
	 */
	public List<LocalResource> resources;
	public Unbinder unbinder;
	/**
	 * Holds the tile click and delete subscriptions and is disposed in onDetach.
	 */
	public CompositeDisposable disposables;
	/**
	 * Tracks the latest load so that starting a new one cancels one still running.
	 */
	public Disposable loadDisposable;
	public MediaFileAdapter adapter;
	public EmptyStateObserver adapterObserver;

	public RecyclerView mMediaFileListView;
	public FrameLayout mFabBackground;
	public RelativeLayout mEmptyListIndication;//空列表指示

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = getActivity();
		localResourceDao = App.instance.getDaoSession().getLocalResourceDao();
		disposables = new CompositeDisposable();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media_local, container, false);
		unbinder = ButterKnife.bind(this, view);
		mFabBackground.setClickable(false);
		resources = new ArrayList<>();
		adapter = new MediaFileAdapter();
		adapterObserver = new EmptyStateObserver();
		// Registered before any load, so each insert or removal dispatched later updates the empty
		// view; it is unregistered in onDestroyView.
		adapter.registerAdapterDataObserver(adapterObserver);
		mMediaFileListView.setAdapter(adapter);
		mMediaFileListView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
		mMediaFileListView.addItemDecoration(new DividerDecoration(getResources().getDrawable(R.drawable.image_divider)));
		loadResources();
		return view;
	}

	/**
	 * Replaces the list contents from every stored LocalResource; it runs when the view is created
	 * and again from onResume().
	 */
	public final void loadResources() {
		if (loadDisposable != null && !loadDisposable.isDisposed()) {
			loadDisposable.dispose();
		}
		// Runs on a computation thread; the returned object is a placeholder because only the side
		// effects matter and the subscription has no handlers.
		loadDisposable = Observable.fromCallable(() -> {
			List<LocalResource> list = localResourceDao.loadAll();
			List<LocalResource> files = new ArrayList<>();
			for (LocalResource resource : list) {
				new File(resource.getThumbnail());
				files.add(resource);
			}
			// The diff is computed here off the UI thread, but the new list replaces the old one
			// only inside the same UI runnable that dispatches the result, so the adapter's counts
			// match the diff.
			DiffUtil.DiffResult result = DiffUtil.calculateDiff(new LocalResourceDiffCallback(this, files));
			activity.runOnUiThread(() -> {
				resources.clear();
				resources.addAll(files);
				result.dispatchUpdatesTo(adapter);
			});
			return new Object();
		}).subscribeOn(Schedulers.computation()).subscribe();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; any other result code is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0:
					// Selected Uris arrive under this key, and only the first one is passed on to
					// EditMediaActivity, which is started with request code 4; this method has no
					// case for code 4.
					List<Uri> uris = data.getParcelableArrayListExtra("extra_result_selection");
					startActivityForResult(new Intent(activity, EditMediaActivity.class).setData(uris.get(0)), 4, null);
					break;
				case 3:
					// The preview returns the position it deleted, or -1 when nothing was deleted.
					int index = data.getIntExtra("com.xddzkj.rainbowifi.extra.INDEX_DELETED", -1);
					if (index != -1) {
						resources.remove(index);
						adapter.notifyItemRemoved(index);
						// Payload 0 makes onBindViewHolder rewrite only the order label. For
						// example, removing index 2 from 5 items leaves 4, so positions 2 and 3
						// are rebound and show "3" and "4".
						adapter.notifyItemRangeChanged(index, resources.size() - index, 0);
					}
					break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so changes made in other screens appear; on first display this
		// replaces the load started in onCreateView if that load is still running.
		loadResources();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		disposables.dispose();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters before unbinding so later adapter events don't reach the empty view after
		// unbind has cleared it.
		adapter.unregisterAdapterDataObserver(adapterObserver);
		unbinder.unbind();
	}

	/**
	 * Reads the fragment's resources list directly; each tile shows a 1-based order number, the
	 * duration in seconds, a coloured type label and a thumbnail.
	 */
	public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder> {

		public class MediaFileViewHolder extends RecyclerView.ViewHolder {

			public TextView order;
			public TextView type;
			public TextView duration;
			public CircleImageView thumbnail;

			public MediaFileViewHolder(View itemView) {
				super(itemView);
				thumbnail = itemView.findViewById(R.id.media);
				order = itemView.findViewById(R.id.order);
				type = itemView.findViewById(R.id.type);
				duration = itemView.findViewById(R.id.duration);
				// The position is read at click time, and the preview receives the whole list plus
				// that index under request code 3, whose result onActivityResult handles.
				disposables.add(RxView.clicks(itemView)
						.subscribe(o -> startActivityForResult(new Intent(activity, MediaLocalPreviewActivity.class)
								.putParcelableArrayListExtra("com.xddzkj.rainbowifi.extra.MEDIA_LIST", (ArrayList<? extends Parcelable>) resources)
								.putExtra("com.xddzkj.rainbowifi.extra.INDEX_TO_SHOW", getAdapterPosition()), 3, null)));
				itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
					// The position is captured when the menu opens, and the delete callback below
					// uses this captured value.
					final int position = getAdapterPosition();
					activity.getMenuInflater().inflate(R.menu.menu_item_media_file, menu);
					menu.getItem(0).setOnMenuItemClickListener(item -> {
						disposables.add(Observable.fromCallable(() -> {
							LocalResource resource = resources.get(position);
							// Image and image-video records delete their files on disk, then the
							// row. Other types delete the row and the cloud record keyed by the
							// file id without its "yun_" prefix, so "yun_42" gives key 42.
							if (resource.getType() == LocalResource.RESOURCE_TYPE_IMAGE || resource.getType() == LocalResource.RESOURCE_TYPE_IMAGEVIDEO) {
								AppUtils.deleteRecursively(new File(resource.getLocation_url()));
								localResourceDao.delete(resource);
							} else {
								localResourceDao.delete(resource);
								long id = Long.parseLong(resource.getFileId().replace("yun_", ""));
								App.instance.getDaoSession().getCloudFileDao().deleteByKey(id);
							}
							return new Object();
						}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
							resources.remove(position);
							MediaFileAdapter.this.notifyItemRemoved(position);
							MediaFileAdapter.this.notifyItemRangeChanged(position, resources.size() - position, 0);
							AppUtils.showShort(R.string.all_deleted);
						}, ErrorLogConsumer.instance));
						// Returning true marks the menu click as handled.
						return true;
					});
				});
			}
		}

		@Override
		public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file_local, parent, false);
			return new MediaFileViewHolder(view);
		}

		@Override
		public void onBindViewHolder(MediaFileViewHolder holder, int position, List payloads) {
			// With no payload a full bind runs. Payload 0, which both removal paths send, rewrites
			// only the order label, and any other payload changes nothing.
			if (payloads.isEmpty()) {
				onBindViewHolder(holder, position);
			} else {
				// Just update the order
				if ((Integer) payloads.get(0) == 0) {
					holder.order.setText(String.valueOf(position + 1));
				}
			}
		}

		@Override
		public void onBindViewHolder(MediaFileViewHolder holder, int position) {
			LocalResource file = resources.get(position);
			holder.order.setText(String.valueOf(position + 1));
			holder.duration.setText(file.getDuration() + "s");
			holder.type.setText(file.getFileTypeString());
			int color = MediaFile.getFileTypeColor(activity, file.getType());
			// MULTIPLY tints the label background with the type colour, and the text uses the same
			// colour.
			holder.type.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			holder.type.setTextColor(color);
			String url = file.getThumbnail();
			AppUtils.glide(activity)
					.load(url)
					.into(holder.thumbnail);
		}

		@Override
		public int getItemCount() {
			return resources.size();
		}
	}

	/**
	 * Shows the empty-list view while resources is empty; only reset, insert and remove events
	 * call it, since those are the events overridden here.
	 */
	public class EmptyStateObserver extends RecyclerView.AdapterDataObserver {

		public final void updateEmptyIndication() {
			mEmptyListIndication.setVisibility(resources.size() > 0 ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onChanged() {
			updateEmptyIndication();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateEmptyIndication();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateEmptyIndication();
		}
	}
}
