/*
 * Previews one cloud video and lets the user keep or remove it locally. onCreate asks the server
 * for the video with an RSA-encrypted "tag-id" string. If a cached file of the same byte size
 * exists, that file plays. Otherwise the body is streamed into the cache, after the user confirms
 * when on mobile data, with progress shown. Each server response replaces App.appTag from its
 * "token" header, and the next request encrypts that value. Every async job goes into disposables,
 * which onDestroy disposes. Playback loops muted, pauses with the activity, and the save button
 * writes or deletes database records before finishing.
 */
package com.dorvevex.missyou.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import common.util.ToastUtils;

import butterknife.ButterKnife;

import app.net.ApiClient;
import app.net.ProgressResponseBody;
import app.ui.callbacks.EmptyStringCallback;
import app.ui.callbacks.ThumbnailHideAnimatorListener;
import app.util.ByteEncoder;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.CloudFile;
import com.dorvevex.missyou.model.CloudVideo;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.MediaFile;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.greendao.AbstractDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class MediaCloudPreviewActivity extends AppCompatActivity {

    public VideoView mVideoView;
    public ImageView mThumbnail;
    public LinearLayout mNotWifiIndicationView;
    public TextView mNotWifiIndicationText;
    public TextView mNotWifiIndicationAction;
    public RelativeLayout mDownloadingView;
    public ProgressBar mDownloadingProgress;
    public TextView mDownloadingProgressText;
    public TextView mName;
    public TextView mDuration;
    public TextView mPriceView;
    public ProgressBar mVideoProgress;
    public TextView mSave;

    /**
     * Collects the request, download and progress-polling subscriptions so onDestroy can cancel
     * them all at once.
     */
    public CompositeDisposable disposables;
    public CloudVideo video;
    //标记为是否已保存
    public Boolean saved = false;

    /**
     * App-private file named by the video id, e.g. id 42 gives filesDir/42. Its length is compared
     * with the server's content length to decide whether it can be reused.
     */
    public File cacheFile;
    public int videoId;
    /**
     * -1 means nothing to resume. It is set only when onPause interrupts playback that is actually
     * running.
     */
    public int pausePosition;
    /**
     * Counts request attempts made from onCreate. At 5, no request is sent and only a failure
     * toast is shown.
     */
    public int retryCount;
    /**
     * Handed to the response-body wrapper built in requestVideo. It reports bytes read against the
     * total and updates the download bar on the UI thread.
     */
    public ProgressResponseBody.ProgressListener progressListener ;

    /**
     * Replaces the exit animation with a fade-out. 0 means no animation for the activity being
     * revealed.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_cloud_preview);
        ButterKnife.bind(this);
        disposables = new CompositeDisposable();

        // The extra must be present; without it, reading video.id below fails.
        video = getIntent().getParcelableExtra("com.xddzkj.rainbowifi.extra.MEDIA");

        cacheFile = new File(getFilesDir() + File.separator + video.id);

        this.videoId = video.id;

        pausePosition = -1;

        // Loads by primary key. A non-null row means the video was saved earlier, so the button
        // switches to its delete label and doClick takes the delete branch.
        CloudFile file = App.instance.getDaoSession().getCloudFileDao().load((long)video.id);
        if(null != file ){
            //已保存
            saved = true;
            mSave.setText(getString(R.string.media_cloud_preview_delete_from_local));
        }

        if(App.instance.isChineseLocale()){
            mName.setText(video.name);
        }else{
            mName.setText(video.name_en);
        }
        mDuration.setText(getString(R.string.all_video_duration, video.duration));

        mVideoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        ToastUtils.with(this)
                .load(video.thumbnail)
                .into(mThumbnail);

        // The callback arrives on the network thread, so view updates are posted to the UI thread.
        progressListener = (bytesRead, contentLength, done) -> {
            runOnUiThread(() -> {
                // Percentage with one decimal, e.g. 524288 of 2097152 bytes gives 25.0. The bar
                // gets the truncated int 25.
                float progress = bytesRead * 100.0F / contentLength;
                mDownloadingProgress.setIndeterminate(false);
                mDownloadingProgress.setProgress((int) progress);
                mDownloadingProgressText.setText(getString(R.string.all_progress, new DecimalFormat("0.0").format(progress)));
            });
        };

        if (retryCount == 5) {
            ToastUtils.show(R.string.all_toast_request_failed);
        } else {
            ++retryCount;
            mDownloadingProgress.setIndeterminate(true);
            // The blocking request runs inside fromCallable so it can be scheduled off the main
            // thread. The token header is stored before the body is passed on.
            disposables.add(Observable.fromCallable(() -> {
                final Response response = requestVideo(videoId);
                App.appTag = response.header("token");
                return response.body();
            }).compose(ToastUtils::applySchedulers).subscribe(responseBody -> {
                mDownloadingView.setVisibility(View.GONE);
                final long contentLength = responseBody.contentLength();
                // Reuses the cache only on an exact size match, e.g. both 10485760 bytes. The
                // unread body is then closed on a separate thread, because closing it may touch
                // the network socket, which Android forbids on the main thread.
                if (cacheFile.exists() && contentLength == cacheFile.length()) {
                    setUpVideoView();
                    new Thread(responseBody::close).start();
                } else {
                    ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // Only an active, connected TYPE_MOBILE network counts as "not Wi-Fi". No
                    // network, Wi-Fi or any other type downloads at once.
                    boolean isNotWifi = (null != networkInfo && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                    if (isNotWifi) {
                        // This first body is discarded. Tapping the action sends a fresh request
                        // and downloads that new body instead.
                        new Thread(responseBody::close).start();
                        mNotWifiIndicationView.setVisibility(View.VISIBLE);
                        // Size in megabytes with one decimal, e.g. 15728640 bytes gives "15.0".
                        String contentText = getString(R.string.media_cloud_preview_indication_not_use_wifi, new DecimalFormat("0.0").format(contentLength / 1024.0 / 1024.0));
                        SpannableString spannableString = new SpannableString(contentText);
                        // Colors the text between the first and last space. The localized string
                        // must contain a space: with none, indexOf returns -1 and setSpan throws.
                        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), contentText.indexOf(' '), contentText.lastIndexOf(' '), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mNotWifiIndicationText.setText(spannableString);
                        mNotWifiIndicationAction.setOnClickListener(v -> disposables.add(Observable.fromCallable(() -> {
                                    final Response response = requestVideo(videoId);
                                    App.appTag = response.header("token");
                                    return response.body();
                                }).compose(ToastUtils::applySchedulers).subscribe(this::downloadVideo, new EmptyStringCallback(this))
                        ));
                    } else {
                        downloadVideo(responseBody);
                    }
                }
            }, new EmptyStringCallback(this)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposables != null) disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the position only if the video was playing, so onResume does not restart
        // playback that never began.
        if (mVideoView.isPlaying()) {
            pausePosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes from the stored position. The value is not reset, so later resumes seek there
        // again unless onPause overwrites it.
        if (pausePosition != -1) {
            mVideoView.seekTo(pausePosition);
            mVideoView.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled. The returned MediaFile is inserted into
        // the database, and the screen closes.
        if (resultCode == RESULT_OK && requestCode == 0) {
            MediaFile mediaFile = data.getParcelableExtra("com.xddzkj.rainbowifi.extra.MEDIA_FILE");
            App.instance.getDaoSession().getMediaFileDao().insert(mediaFile);
            ToastUtils.show(R.string.media_cloud_preview_toast_save_to_local);
            this.finish();
        }
    }

    /**
     * Builds a new client on each call. The plaintext is App.appTag, a dash and the id, e.g. tag
     * "abc" and id 42 give "abc-42". It is RSA/PKCS#1-encrypted with App.publicKey and posted with
     * the device id. A non-2xx status throws IOException, and on success the caller owns and must
     * close the body.
     */
    public final Response requestVideo(int videoId) throws IOException {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Wraps each response body so every read reports progress to progressListener. This is
        // what drives the download bar.
        builder.addInterceptor(chain -> {
            final Response response = chain.proceed(chain.request());
            return response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), progressListener, 0))
                    .build();
        });
        final OkHttpClient client = builder.build();
        final byte[] toBeEnc = (App.appTag + "-" + videoId).getBytes("UTF-8");
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, App.publicKey);
            encrypted = cipher.doFinal(toBeEnc);
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }
        final FormBody formBody = new FormBody.Builder()
                .add("deviceid", App.instance.getAndroidId())
                .add("enstr", ByteEncoder.encode(encrypted))
                .build();
        final Request request = new Request.Builder()
                .method("POST", formBody)
                .url(ApiClient.serverUrl("https://www.cloud-video.example/api/service/app/getvideo"))
                .build();
        final Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        return response;
    }

    /**
     * Hides the Wi-Fi prompt and shows the progress view. It then copies the body into cacheFile
     * in 4096-byte chunks inside a callable, and plays the file once the copy succeeds.
     */
    public void downloadVideo(ResponseBody responseBody) {
        mNotWifiIndicationView.setVisibility(View.GONE);
        mDownloadingView.setVisibility(View.VISIBLE);
        disposables.add(Observable.fromCallable(() -> {
            final InputStream inputStream = responseBody.byteStream();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                byte[] bytes = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream. Only bytesRead bytes of each chunk are
                // written, so a short final chunk is copied exactly.
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    fos.write(bytes, 0, bytesRead);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                cacheFile.delete();
                MediaCloudPreviewActivity.this.finish();
                throw e;
            } finally {
                try {
                    inputStream.close();
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The body is closed whether the copy succeeded or failed.
                responseBody.close();
            }
            // RxJava 2's fromCallable rejects null, so a placeholder object signals completion.
            return new Object();
        }).compose(ToastUtils::applySchedulers).subscribe(o -> {
            mDownloadingView.setVisibility(View.GONE);
            setUpVideoView();
        }, new EmptyStringCallback(this)));
    }

    /**
     * Points the player at the cached file. The completion listener restarts it, so the video
     * loops until the screen closes.
     */
    public final void setUpVideoView() {
        mVideoView.setVideoURI(Uri.fromFile(cacheFile));
        mVideoView.setOnCompletionListener(MediaPlayer::start);
        mVideoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.start();

            // On the first rendered frame, the thumbnail fades out over 300 ms, sound is muted and
            // a 100 ms poller begins updating the progress bar.
            mediaPlayer.setOnInfoListener((mp, whatInfo, extra) -> {
                switch (whatInfo) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://视频开始显示
                        mThumbnail.animate()
                                .alpha(0.0f)
                                .setDuration(300)
                                .setListener(new ThumbnailHideAnimatorListener(this));

                        mp.setVolume(0f, 0f);
                        final int duration = mp.getDuration();
                        disposables.add(Observable.interval(100, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aLong -> mVideoProgress.setProgress(mVideoView.getCurrentPosition() * 100 / duration)));
                        // true tells the player this info event was handled. Other codes return
                        // false.
                        return true;
                    default:
                        return false;
                }
            });
        });
        // Returning true marks the error as handled, so MediaPlayer does not then call the
        // completion listener, which would otherwise restart playback.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            mVideoView.stopPlayback();
            ToastUtils.show(R.string.media_cloud_preview_toast_video_error);
            return true;
        });
    }

    public void doClick(View v) {
        // close only breaks, falling through to finish. save toggles the saved state and then
        // finishes. Any other id returns without closing.
        switch (v.getId()) {
            case R.id.close:
                break;
            case R.id.save:
                AbstractDao fileDao = App.instance.getDaoSession().getCloudFileDao();
                int message = 0;
                LocalResource localResource = null;
                if (!saved) {
                    File thumbnailDir = new File(getExternalFilesDir(null).getPath(), "thumbnail");
                    if (!thumbnailDir.exists()) {
                        thumbnailDir.mkdirs();
                    }
                    // Thumbnail file named by video id with a .bin suffix. If it already exists it
                    // is reused, not rewritten.
                    File thumbnailFile = new File(thumbnailDir, videoId + ".bin");
                    if (!thumbnailFile.exists()) {
                        try {
                            // Writes the shown thumbnail as JPEG at quality 80. Any failure, such
                            // as a drawable that is not a BitmapDrawable, is only logged, and the
                            // records below still store the path.
                            Bitmap thumbnailBmp = ((BitmapDrawable) mThumbnail.getDrawable()).getBitmap();
                            FileOutputStream out = new FileOutputStream(thumbnailFile);
                            thumbnailBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Log.d("dev", "doClick: " + e.getMessage());
                        }
                    }
                    // insert returns the new row id, which forms the LocalResource key, e.g. row
                    // 42 gives "yun_42".
                    Long cloudFileId = fileDao.insert(new CloudFile(Long.valueOf(video.id), CloudFile.FILE_TYPE_VIDEO, video.name, video.name_en, video.size, cacheFile.getAbsolutePath(), video.price, video.duration, thumbnailFile.getAbsolutePath(), CloudFile.SAVE_STATUS_TRUE));
                    localResource = new LocalResource("yun_" + cloudFileId, mName.getText().toString(), thumbnailFile.getAbsolutePath(), 1, video.duration, cacheFile.getAbsolutePath(), 0, 0, 0);
                    App.instance.getDaoSession().getLocalResourceDao().insert(localResource);
                    message = R.string.all_success_save;
                } else {
                    // Removes the CloudFile row by key only. No file is deleted here.
                    fileDao.deleteByKey((long) video.id);
                    message = R.string.all_success_delete;
                }
                ToastUtils.show(message);
                break;
            default:
                return;
        }
        // Reached by close and by save. Both leave the screen.
        MediaCloudPreviewActivity.this.finish();
    }

}
