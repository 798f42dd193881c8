/*
 * Shows every stored LocalResource as a three-column grid and lets the user pick one to hand back
 * to the hosting activity. onCreate sets up the list, the disposables and the DAO once.
 * onCreateView binds the views and attaches the adapter. Each onResume reloads all rows on an IO
 * thread and swaps them into the shared list on the main thread before telling the adapter. The
 * adapter keeps no copy of the data and reads the fragment's list by position, so the list and the
 * adapter must change together on the main thread.
 */
package com.dorvevex.missyou.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.LocalResourceDao;
import com.dorvevex.missyou.model.MediaFile;

import app.common.core.DividerDecoration;
import app.camera.capture.LazyLoadFragment;
import net.gardanex.ErrorHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored resources; tapping one returns it as the result of the host activity.
 */
public class CloudListFragment extends LazyLoadFragment {

    /**
     * Filled by the generated binding during onCreateView and set back to null by unbind in
     * onDestroyView, so it is only valid while the view exists.
     */
    public TextView mIndication;
    public RecyclerView mMediaListView;
    public SwipeRefreshLayout mRefresh;

    public Unbinder unbinder;
    public MediaAdapter adapter;
    /**
     * This is the same list for the life of the fragment. onResume refills it in place, and the adapter
     * reads it directly by position.
     */
    public List<LocalResource> resources;
    public Activity activity;

    public CompositeDisposable disposables;
    public LocalResourceDao localResourceDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, so the adapter and onResume can rely on a non-null
        // list for the whole life of the fragment.
        resources = new ArrayList<>();
        // One container holds every load started in onResume; disposing it in onDestroy cancels
        // loads still running.
        disposables = new CompositeDisposable();
        localResourceDao = App.instance.getDaoSession().getLocalResourceDao();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the three bound view fields. A second call throws, so it pairs with the single
        // bind in onCreateView.
        unbinder.unbind();
    }

    @Override
    //查询数据库，并更新
    public void onResume() {
        super.onResume();
        // loadAll runs on an IO thread. Copying into a fresh list turns a null result into an
        // empty list instead of a crash in the subscriber.
        disposables.add(Observable.fromCallable(() -> {
                    List<LocalResource> result = localResourceDao.loadAll();
                    List<LocalResource> newResults = new ArrayList<>();
                    if (result != null) {
                        newResults.addAll(result);
                    }
                    return newResults;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> {
                    // The list is cleared and refilled in place so the adapter keeps reading the
                    // same object. This runs on the main thread, so no bind sees a half-filled
                    // list.
                    resources.clear();
                    resources.addAll(results);
                    // A full refresh, because rows may have been added, removed or changed since
                    // the last resume.
                    adapter.notifyDataSetChanged();
                }, new ErrorHandler()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_cloud_list, container, false);
        // ButterKnife finds CloudListFragment_ViewBinding for this class, which fills
        // mMediaListView before it is used below.
        unbinder = ButterKnife.bind(this, view);
        adapter = new MediaAdapter();
        mMediaListView.setAdapter(adapter);
        //给recycleView设置间隔线
        Drawable divider = getResources().getDrawable(R.drawable.image_divider);
        mMediaListView.addItemDecoration(new DividerDecoration(divider));
        //垂直排列，每行3列
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3, OrientationHelper.VERTICAL, false);
        //设置布局管理器
        mMediaListView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the adapter and the layout manager; the cast throws if the host is not an
        // Activity.
        activity = (Activity) context;
    }

    //适配器
    public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        @NonNull
        @Override
        //绑定布局填充
        public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file_local, parent, false);
            return new MediaViewHolder(view);
        }

        @Override
        //绑定数据
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Without payloads the whole row is rebound. With payloads only the first element is
            // read: a value of 0 refreshes just the order number, so position 4 shows "5", and any
            // other value leaves the row as it was.
            if (payloads.isEmpty()) {
                bindItem(holder, position);
            } else {
                int type = (int) payloads.get(0);
                if (type == 0) {
                    holder.orderText.setText(String.valueOf(position + 1));
                }
            }
        }

        @SuppressLint("CheckResult")
        public void bindItem(@NonNull MediaViewHolder holder, int position) {
            //获取对应position的本地媒体资源
            LocalResource resource = resources.get(position);
            // Numbering starts at 1, so position 0 shows "1".
            holder.orderText.setText(String.valueOf(position + 1));
            // A duration of 12 shows as "12s".
            holder.durationText.setText(resource.getDuration() + "s");
            holder.typeText.setText(resource.getFileTypeString());
            //按文件类型给 typeText 的背景和文字着色
            int typeColor = MediaFile.getFileTypeColor(activity, resource.getType());
            // MULTIPLY tints the label background with the type colour, and the text gets the same
            // colour.
            holder.typeText.getBackground().setColorFilter(typeColor, PorterDuff.Mode.MULTIPLY);
            holder.typeText.setTextColor(typeColor);
            String path = resource.getThumbnail();
            //获取缩略图
            AppUtils.glide(activity)
                    .load(path)
                    .into(holder.mediaImage);

            // The listener captures this row's resource. A tap sets RESULT_OK with an intent
            // carrying the resource under the media file extra, then finishes the host so the
            // caller receives it.
            holder.itemView.setOnClickListener(v -> {
                getActivity().setResult(Activity.RESULT_OK, new Intent("com.dorvevex.3ddisplay.action.SELECT_MEDIA_FILE")
                        .putExtra("com.dorvevex.3ddisplay.extra.MEDIA_FILE", resource));
                activity.finish();
            });
        }

        @Override
        //绑定数据
        public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
            // Takes the same path as the payload-free case above.
            bindItem(holder, position);
        }

        @Override
        //资源总条数
        public int getItemCount() {
            return resources.size();
        }

        //媒体列表项
        public class MediaViewHolder extends RecyclerView.ViewHolder {
            //预览ImageView
            public CircleImageView mediaImage;
            //顺序text
            public TextView orderText;
            //文件类型Text
            public TextView typeText;
            //文件长度Text
            public TextView durationText;

            public MediaViewHolder(@NonNull View itemView) {
                super(itemView);
                mediaImage = itemView.findViewById(R.id.media);
                orderText = itemView.findViewById(R.id.order);
                typeText = itemView.findViewById(R.id.type);
                durationText = itemView.findViewById(R.id.duration);
            }
        }
    }


}
