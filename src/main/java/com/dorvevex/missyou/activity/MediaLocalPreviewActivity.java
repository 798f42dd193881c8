/*
 * Shows a swipeable preview of the local media resources passed in the launching Intent, and lets
 * the user delete the page on screen. Resources of type 0 or 2 play frame by frame through
 * ImagePlayView, and every other type plays through VideoView. onCreate reads the list and start
 * index, installs MediaPreviewAdapter and adds a page listener; instantiateItem tags each page
 * with its position, and the listener stops playback on the page being left and calls updateInfo
 * for the new one. onClick is reached through the generated binding: it uses that tag to find the
 * current page for play/pause, and for delete it runs the removal on a background thread, then
 * returns the deleted index as the result. The fields videoView, imagePlayView and playing carry
 * playback state between these callbacks, onPause and onDestroy.
 */
package com.dorvevex.missyou.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import b.u.AppUtils;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.ImagePlayView;
import com.dorvevex.missyou.view.TitleBarWithBack;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.greendao.AbstractDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class MediaLocalPreviewActivity extends AppCompatActivity {
    public ViewPager mViewPager;
    public TextView mType;
    public TextView mDuration;
    public TextView mIndicator;
    public ImageButton mPlayAndPause;
    public TitleBarWithBack titleBar;

    public PagerAdapter adapter;
    public List<LocalResource> resources;//用来播放的媒体数据
    public Disposable disposable;
    public VideoView videoView;//当前播放的视频的引用
    public ImagePlayView imagePlayView;//当前播放的图片集的引用

    /**
     * Set true in onClick and when a video starts rendering; cleared when a video is paused or
     * completes.
     */
    public boolean playing=false;//播放状态

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_local_preview);
        ButterKnife.bind(this);

        // 读取要显示的媒体列表、先打开的项
        App.instance.getMediaFolder().getAbsolutePath();
        int index = getIntent().getIntExtra("com.xddzkj.rainbowifi.extra.INDEX_TO_SHOW", 0);
        // The launching Intent must carry this list extra; without it resources is null and the
        // size() call below throws.
        resources = getIntent().getParcelableArrayListExtra("com.xddzkj.rainbowifi.extra.MEDIA_LIST");

        // 如果资源多于一个，就显示序号指示器
        mIndicator.setVisibility(resources.size() > 1 ? View.VISIBLE : View.GONE);

        adapter = new MediaPreviewAdapter();
        mViewPager.setAdapter(adapter);
        //页数改变监听
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Tracks the page this listener last saw, starting from the index requested in the
            // Intent.
            int currentPosition = index;

            @Override
            public void onPageScrolled(int pagePosition, float offset, int offsetPixels) {
                // Rounding makes the page count as changed once a drag passes halfway: page 2 with
                // offset 0.6 gives 3, while offset 0.4 stays at 2.
                int position = Math.round(pagePosition + offset);

                // 翻页
                if (currentPosition != position) {
                    // 停止之前的播放
                    LocalResource previous = resources.get(currentPosition);
                    // The kind of page being left decides what to stop: image-sequence types stop
                    // ImagePlayView, anything else pauses the last video started.
                    if (previous.getType() == 0 || previous.getType() == 2) {
                        stopImagePlay();
                    } else {
                        // videoView is only assigned in onClick, so it stays null until a video
                        // has been played.
                        if (videoView != null) {
                            videoView.pause();
                            playing = false;
                            mPlayAndPause.setImageResource(R.drawable.image_play);
                        }
                    }

                    // 刷新信息
                    currentPosition = position;
                    updateInfo(position);
                }
            }
        });

        // The listener starts with currentPosition equal to index, so it never treats the first
        // page as a change; updateInfo is therefore called directly to fill the header for it.
        mViewPager.setCurrentItem(index);
        updateInfo(index);
    }

    /**
     * Bound by MediaLocalPreviewActivity_ViewBinding to both the play/pause button and the title
     * action, and branches on the clicked view's id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_and_pause:
                int currentPosition = mViewPager.getCurrentItem();
                LocalResource resource = resources.get(currentPosition);
                // Toggles: while playing, the current page is stopped; otherwise it is started.
                if (playing) {
                    if (resource.getType() == 0 || resource.getType() == 2) {
                        stopImagePlay();
                    } else {
                        videoView.pause();
                        playing = false;
                        mPlayAndPause.setImageResource(R.drawable.image_play);
                    }
                } else {
                    playing = true;
                    mPlayAndPause.setImageResource(R.drawable.image_stop);
                    if (resource.getType() == 0 || resource.getType() == 2) {
                        // instantiateItem tags each page root with its Integer position, so
                        // findViewWithTag finds the page on screen; the reference is kept so
                        // stopImagePlay can reach it later.
                        imagePlayView = (ImagePlayView) mViewPager.findViewWithTag(currentPosition).findViewById(R.id.image_play_view);
                        // Both callbacks are empty here; PreviewPlaybackListener supplies no-op
                        // defaults for the rest.
                        imagePlayView.setOnPlayStateChangedListener(new PreviewPlaybackListener() {
                            @Override
                            public void onPlayProgress(long playedTime){
                            }

                            @Override
                            public void onPlayStop(){
                            }
                        });
                        imagePlayView.play(15);
                    } else {
                        // Stored so that a page change, the pause button or onDestroy can pause or
                        // stop this video.
                        videoView = (VideoView) mViewPager.findViewWithTag(currentPosition).findViewById(R.id.video_play_view);
                        videoView.start();
                    }
                }
                break;
            case R.id.title_action:
                // Deletion needs confirmation; only the positive button runs it.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(R.string.media_local_preview_dialog_delete_content);
                builder.negativeText(R.string.all_cancel);
                builder.positiveText(R.string.all_submit);
                builder.onPositive((dialog, which) -> {
                    // File and database work runs on the io scheduler, and the callable returns
                    // the position it deleted so that the main-thread subscriber removes that same
                    // entry.
                    disposable = Observable.fromCallable(() -> {
                                int position = mViewPager.getCurrentItem();
                                LocalResource currentResource = resources.get(position);
                                AbstractDao dao = App.instance.getDaoSession().getLocalResourceDao();
                                // Image-sequence types delete their files at location_url and then
                                // their row. Other types delete their row and then the cloud-file
                                // row keyed by the file id without its "yun_" prefix, e.g.
                                // "yun_42" gives key 42.
                                if (currentResource.getType() == 0 || currentResource.getType() == 2) {
                                    AppUtils.deleteRecursively(new File(currentResource.getLocation_url()));//删除图片文件
                                    dao.delete(currentResource);//从数据库删除
                                } else {
                                    dao.delete(currentResource);
                                    // If the rest of the id is not a number, parseLong throws; the
                                    // local row is already deleted by then, and the error goes to
                                    // the printStackTrace handler.
                                    long id = Long.parseLong(currentResource.getFileId().replace("yun_", ""));
                                    App.instance.getDaoSession().getCloudFileDao().deleteByKey(id);
                                }
                                return position;
                            }
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(indexToDelete -> {
                                // intValue() selects List.remove(int); passing the Integer itself
                                // would call remove(Object) and remove nothing.
                                resources.remove(indexToDelete.intValue());
                                adapter.notifyDataSetChanged();
                                AppUtils.showShort(R.string.all_deleted);
                                // The caller gets the deleted index back so it can update its own
                                // list, and then this screen closes.
                                setResult(RESULT_OK, new Intent().putExtra("com.xddzkj.rainbowifi.extra.INDEX_DELETED", indexToDelete.intValue()));
                                finish();
                            }, Throwable::printStackTrace);
                });
                builder.show();
                break;
        }
    }

    /**
     * 刷新信息
     * 文件类型，时长，序号
     */
    public final void updateInfo(int position) {
        // position must be a valid index into resources.
        LocalResource resource = resources.get(position);
        // The type's color tints both the label's background (MULTIPLY keeps the drawable's
        // shading) and its text.
        int color = MediaFile.getFileTypeColor(this, resource.getType());

        titleBar.setTitleText(resource.getName());

        mType.setText(resource.getFileTypeString());
        mType.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mType.setTextColor(color);

        mDuration.setText(resource.getDuration() + "s");//播放时长
        // Positions are shown 1-based, so position 0 of three items gives "1 / 3"; Locale.ENGLISH
        // keeps Western digits whatever the device locale.
        mIndicator.setText(String.format(Locale.ENGLISH, "%d / %d", position + 1, this.resources.size()));

        // Type 0 gets no play button; type 2 and all other types show it.
        mPlayAndPause.setVisibility(resource.getType() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // Placed in finish so every exit, including the one after a delete, uses fade_out with no
        // enter animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the page listener stops any further stop/updateInfo calls during teardown.
        mViewPager.clearOnPageChangeListeners();
        // Disposing drops a delete still in flight, so its subscriber cannot touch views or call
        // finish after destruction.
        if (disposable != null) {
            disposable.dispose();
        }
        // Only a video that is still playing is stopped.
        if (videoView != null&&videoView.isPlaying())
            videoView.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only image playback is halted here.
        stopImagePlay();
    }

    public final void stopImagePlay() {
        // Null until the play button has started an image sequence.
        if (imagePlayView != null)
            imagePlayView.stop();
    }

    /**
     * Builds pages on demand from resources, and each page's root view serves as its own key
     * object.
     */
    public class MediaPreviewAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            // Read live, so after a removal and notifyDataSetChanged the pager sees one page
            // fewer.
            return resources.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            // instantiateItem returns the page root itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LocalResource currentResource = resources.get(position);
            View view;
            if (currentResource.getType() == 0 || currentResource.getType() == 2) {
                // Inflated without a parent and added to the container below, as PagerAdapter
                // requires.
                view = LayoutInflater.from(MediaLocalPreviewActivity.this).inflate(R.layout.item_media_preview, null);
                ImagePlayView imagePlayView = (ImagePlayView) view.findViewById(R.id.image_play_view);
                try {
                    imagePlayView.setData(currentResource.getLocation_url(),currentResource.getFrames());
                } catch (FileNotFoundException e) {
                    // A missing file is only logged, and the page is still added.
                    e.printStackTrace();
                }
                imagePlayView.getHolder().setFormat(PixelFormat.TRANSPARENT);//设置模式为透明
                // onClick looks this Integer tag up with findViewWithTag to find the page.
                view.setTag(position);
                container.addView(view);
                imagePlayView.loadFrameAsync(1);
            } else {
                File videoFile = new File(currentResource.getLocation_url());
                view = LayoutInflater.from(MediaLocalPreviewActivity.this).inflate(R.layout.item_media_video_preview, null);
                ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                // The thumbnail covers the VideoView until the first video frame renders.
                Glide.with(view).load(currentResource.getThumbnail()).into(thumbnail);

                VideoView videoPlay = (VideoView) view.findViewById(R.id.video_play_view);
                //调用系统自带的播放器
                videoPlay.setVideoURI(Uri.fromFile(videoFile));
                // When playback ends, the button and flag are reset so the next tap starts again.
                videoPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                    @Override
                    public void onCompletion(MediaPlayer player){
                        mPlayAndPause.setImageResource(R.drawable.image_play);
                        playing=false;
                    }
                });
                // The info listener can only be set on the MediaPlayer, which VideoView hands over
                // once it is prepared.
                videoPlay.setOnPreparedListener(mediaPlayer -> {
                    mediaPlayer.setOnInfoListener((player, what, extra) -> {
                        // On the first rendered frame the thumbnail is hidden and the state
                        // becomes playing; returning true marks the info as handled.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            //开始播放
                            thumbnail.setVisibility(View.GONE);
                            mPlayAndPause.setImageResource(R.drawable.image_stop);
                            playing=true;

                            return true;
                        } else
                            return false;
                    });
                });
                videoPlay.setOnErrorListener((player, what, extra) -> onVideoError(videoPlay, player, what, extra));
                videoPlay.getHolder().setFormat(PixelFormat.TRANSPARENT);//设置模式为透明

                view.setTag(position);
                container.addView(view);
            }
            return view;
        }

        /**
         * Stops playback and shows a toast; returning true tells MediaPlayer the error is handled,
         * so the completion listener is not called.
         */
        public static boolean onVideoError(VideoView videoView, MediaPlayer mediaPlayer, int what, int extra) {
            videoView.stopPlayback();
            AppUtils.showShort(R.string.media_cloud_preview_toast_video_error);
            return true;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }

    /** Listener of ImagePlayView playback; onPlayStart and onFrameUpdate are called by play(). */
    public interface PreviewPlaybackListener extends ImagePlayView.PlayStateListener {
        /**
         * No-op defaults mean an implementer only has to supply progress and stop, as onClick
         * does.
         */
        default void onPlayStart() {
        }

        default void onFrameUpdate(long frame) {
        }

        void onPlayProgress(long playedTime);

        void onPlayStop();
    }
}
