/*
 * Shows the cloud videos of one category in a three-column grid and fetches them from the server
 * in batches of 18. A fetch starts on lazy load, on swipe-to-refresh and on a tap on the
 * indication. Each batch is put in front of the videos already held, the diff is computed on a
 * computation thread, and then videos is replaced and the updates are sent to the adapter on the
 * main thread. videos and disposables live from onCreate to onDestroy, while the views are bound
 * only between onCreateView and onDestroyView, so the callbacks check the views for null.
 */
package com.dorvevex.missyou.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DiffUtil;
import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.MediaCloudPreviewActivity;
import com.dorvevex.missyou.model.CloudVideo;

import app.common.core.DividerDecoration;
import app.net.ApiClient;
import net.gardanex.ErrorHandler;
import app.camera.capture.CloudListDiffCallback;
import app.camera.capture.LazyLoadFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class MediaCloudListFragment extends LazyLoadFragment {

  public TextView mIndication;
  public RecyclerView mMediaListView;
  public SwipeRefreshLayout mRefresh;
  public Unbinder unbinder;
  public Activity activity;
  public VideoAdapter adapter;
  public int categoryId;
  /**
   * Advanced by the number of items received, not by one: after a first full batch of 18 it goes
   * from 1 to 19.
   */
  public int page = 1;
  /**
   * Set once a batch has fewer than 18 items; from then on loadVideos only stops the refresh
   * spinner and sends no request, and nothing shown resets it.
   */
  public boolean endReached;
  public List<CloudVideo> videos;
  public CompositeDisposable disposables;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Assumes the host context is an Activity, otherwise a ClassCastException is thrown.
    activity = (Activity) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // categoryId stays 0 when getArguments() is null.
    if (getArguments() != null)
      categoryId = getArguments().getInt("category_id");
    videos = new ArrayList<>();
    disposables = new CompositeDisposable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_media_cloud_list, container, false);
    unbinder = ButterKnife.bind(this, view);
    mRefresh.setColorSchemeResources(R.color.colorAccent);
    mRefresh.setOnRefreshListener(this::loadVideos);
    adapter = new VideoAdapter();
    mMediaListView.setAdapter(adapter);
    Drawable dividerDrawable = getResources().getDrawable(R.drawable.image_divider);
    mMediaListView.addItemDecoration(new DividerDecoration(dividerDrawable));
    GridLayoutManager layout = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
    mMediaListView.setLayoutManager(layout);
    return view;
  }

  /**
   * Runs when LazyLoadFragment decides the page should load; the catch means that a call made
   * while the views are unbound does nothing instead of crashing.
   */
  @Override
  public void onLazyLoad() {
    try {
      mIndication.setVisibility(View.VISIBLE);
      loadVideos();
    } catch (NullPointerException ignored) {
    }
  }

  public final void loadVideos() {
    // Without this early return a refresh after the last batch would keep the spinner running with
    // no request to stop it.
    if (endReached) {
      mRefresh.setRefreshing(false);
      mIndication.setVisibility(View.GONE);
      return;
    } else
      mRefresh.setRefreshing(true);
    mIndication.setText(R.string.all_loading);
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
        String.format("{\"type\":%1$d,\"page\":%2$d,\"pagecount\":%3$d}", categoryId, page, 18));
    disposables.add(ApiClient.getApiService().fetchVideos(body)
        .compose(AppUtils::unwrapResponse)
        .doOnError(throwable -> {
          // The views are unbound (null) when the answer comes after onDestroyView.
          if (mRefresh == null) return;
          mRefresh.setRefreshing(false);
          mIndication.setVisibility(View.VISIBLE);
          mIndication.setText(R.string.all_indication_network_error_click_for_retry);
        })
        .subscribe(list -> {
          // Without views (after onDestroyView) the page is still kept for the next view.
          if (mRefresh != null) mRefresh.setRefreshing(false);
          if (mIndication != null) mIndication.setVisibility(View.GONE);
          // For example, a batch of 12 ends paging, while a batch of exactly 18 allows another
          // fetch, which may then come back empty.
          if (list.size() < 18)
            endReached = true;
          page += list.size();
          // The new batch is placed ahead of the existing videos, so newly loaded items appear at
          // the top of the grid.
          list.addAll(videos);
          // The diff is computed off the main thread, while videos and the adapter change only on
          // the main thread. videos is refilled before dispatchUpdatesTo so that the bind calls it
          // triggers read the new list.
          disposables.add(Observable.fromCallable(() -> DiffUtil.calculateDiff(new CloudListDiffCallback(this, list)))
              .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
              .subscribe(result -> {
                videos.clear();
                videos.addAll(list);
                result.dispatchUpdatesTo(adapter);
              })
          );
        }, new ErrorHandler()));
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    mMediaListView.removeOnScrollListener(null);
    unbinder.unbind();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Disposed here rather than in onDestroyView, so a request can finish while the fragment has
    // no view; that is why the callbacks check for null views.
    disposables.dispose();
  }

  /**
   * Reads the outer fragment's videos list directly, so its contents must change only together
   * with a dispatched diff.
   */
  public class VideoAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file_cloud, parent, false);
      return new VideoViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      VideoViewHolder viewHolder = (VideoViewHolder) holder;
      final CloudVideo video = videos.get(position);
      viewHolder.durationText.setText(getString(R.string.all_video_duration, video.duration));
      // Uses the Chinese name under a Chinese locale and the English name otherwise.
      viewHolder.nameText.setText(App.instance.isChineseLocale() ? video.name : video.name_en);
      AppUtils.glide(activity)
          .load(video.thumbnail)
          .into(viewHolder.thumbnailView);
      // Opens the preview screen with the tapped video as an extra under this key, which requires
      // CloudVideo to match a Serializable or Parcelable putExtra overload.
      viewHolder.thumbnailView.setOnClickListener(v -> {
        startActivity(new Intent(activity, MediaCloudPreviewActivity.class)
            .putExtra("com.xddzkj.rainbowifi.extra.MEDIA", video), null);
      });
    }

    @Override
    public int getItemCount() {
      return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
      public TextView durationText;
      public TextView nameText;
      public ImageView thumbnailView;

      public VideoViewHolder(View itemView) {
        super(itemView);
        durationText = itemView.findViewById(R.id.duration);
        nameText = itemView.findViewById(R.id.description);
        thumbnailView = itemView.findViewById(R.id.media);
      }
    }
  }
}
