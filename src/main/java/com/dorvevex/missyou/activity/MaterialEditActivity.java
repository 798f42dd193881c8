/*
 * Lets the user place a picked medium (a still image, a video or a numbered frame sequence) under
 * frames produced by a template editor, preview both, and save the composite as a new numbered
 * local resource. Control runs through activity results: request 2 returns the template's frame
 * count and starts the tempimage preview, while requests 0 and 1 return media and route to
 * showImage, showVideo or loadFrameResource. Each of those sets mediaType and rewires the range
 * bar. saveLocalResource reads mediaType to choose how frames are composed, writes them with
 * Libjpeg on an io thread and inserts a record through the DAO. Background loops and the UI thread
 * share plain fields such as previewActive, previewLoop, stopRequested, previewRunning and
 * currentFrame, and onDestroy clears them and disposes the shared CompositeDisposable.
 */
package com.dorvevex.missyou.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.util.ToastUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.libjpeg.Libjpeg;
import com.dorvevex.missyou.lwplayer.OnLWProgressListener;
import com.dorvevex.missyou.lwplayer.UriToPathUtil;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.view.ImageGestureView;
import com.dorvevex.missyou.view.VideoGestureView;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import app.device.TaggedValue;
import app.drag.LayoutDialog;
import app.drag.Glide4Engine;
import app.ui.callbacks.MaterialEditRunnable;
import app.ui.callbacks.ProgressUpdateRunnable;
import app.ui.callbacks.SetBitmapRunnable;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaterialEditActivity extends AppCompatActivity
        implements LayoutDialog.OnDialogClickListener, OnLWProgressListener {

  /**
   * Collects the Rx subscriptions started by the permission requests, preview loops and saves, so
   * onDestroy can dispose them together; onCreate creates it before any of them can run.
   */
  public CompositeDisposable disposables;
  @BindView(R.id.wxg_videoplayer)
  public VideoGestureView videoView;
  @BindView(R.id.duration_editor)
  public RangeBar mDurationEditor;
  @BindView(R.id.play_progress)
  public ProgressBar playProgress;
  @BindView(R.id.animated_view)
  public ImageGestureView imageView;
  @BindView(R.id.duration_playview)
  public ImageGestureView imagePlayView;
  @BindView(R.id.template_textview)
  public TextView templateTextView;
  @BindView(R.id.material_textview)
  public TextView materialTextView;
  @BindView(R.id.template_playview)
  public ImageView templatePlayView;
  @BindView(R.id.duration_start)
  public TextView startTextView;
  @BindView(R.id.duration_end)
  public TextView endTextView;
  @BindView(R.id.duration_editor_layout)
  public ConstraintLayout rangeBarView;
  @BindView(R.id.title_action)
  public Button saveButton;

  /**
   * Filled from the "frames" extra of request 2. Zero means the editor has delivered nothing yet,
   * and saving is refused in that case; a value above 1 selects the animated preview.
   */
  public int frameCount = 0;     // 模板的帧数量
  /**
   * Set by stopPreview and read by the playTempFrames loop, which ends after its current frame;
   * each new loop clears it when it starts.
   */
  public boolean stopRequested = false;
  /**
   * True while a playTempFrames loop runs. A new loop polls every 10 ms until this is false, so it
   * starts only after the previous loop has left its while.
   */
  public boolean previewRunning = false;
  /**
   * Set by playFrameSequence and read again when saving mediaType 2, where source frames are
   * loaded from here by number.
   */
  public String frameDir = ""; // 素材帧图目录

  /**
   * Converts range-bar seconds into frame numbers and sets the playback delay; for example,
   * rangeStart 3 at 20 gives frame 60 and a delay of 50 ms.
   */
  public double ptsScale; // 素材帧率
  /**
   * Read from the video info. playedTime counts frames, so dividing it by this value gives the
   * seconds that the range bar and progress bar use.
   */
  public double videoFps; //视频帧率
  /**
   * Advanced by one on each onProgress call and reset to videoRangeStart * videoFps after every
   * seek, so it stays aligned with the selected window.
   */
  public double playedTime;
  /**
   * The last whole second that onProgress reported to the progress bar; it lets onProgress skip UI
   * posts while the second is unchanged.
   */
  public int lastProgress;

  /**
   * Video length and selected window, in the same units as the range-bar ticks; formatSeconds
   * prints them as seconds.
   */
  public long videoDuration;
  public long videoRangeStart;
  public long videoRangeEnd;

  /**
   * Number of the last frame shown by playFrameSequence. The loop thread writes it, and so does
   * the range-bar listener when it rewinds to rangeStart.
   */
  public int currentFrame;
  /**
   * Frame-sequence length and the selected window, in range-bar ticks; rangeStart and rangeEnd
   * decide which frames are exported on save.
   */
  public long imageDuration;
  public long rangeStart;
  public long rangeEnd;

  /**
   * Path of the file picked through Matisse; on Android Q and later it is replaced inside the
   * Observable in onActivityResult.
   */
  public String selectedPath;

  public Template template;

  /**
   * Built lazily by showProgress and set to null by dismissProgress, so the next showProgress
   * builds a fresh dialog.
   */
  public LayoutDialog progressDialog;

  /**
   * Cleared whenever the media changes and in onDestroy, which ends the playFrameSequence loop at
   * its next check.
   */
  public boolean previewActive = false;
  /** The frame loop that may run; a loop that finds another one here ends. */
  public Object previewLoop;

  /**
   * -1 means nothing has been picked, 0 a still image, 1 a video and 2 a frame sequence.
   * saveLocalResource branches on this value.
   */
  public int mediaType = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_materialedit);
    // Views must be bound before anything below touches them, including the preview calls that
    // follow activity results.
    ButterKnife.bind(this);

    disposables = new CompositeDisposable();

    template = getIntent().getParcelableExtra("com.dorvevex.missyou.extra.TEMPLATE");

    EventBus.getDefault().register(this);

    Display display = getWindowManager().getDefaultDisplay();

    Point size = new Point();
    display.getSize(size);

    int width = size.x;

    // Removes clipimage and tempimage left from an earlier run before the template editor is
    // opened again.
    clearTempDirs();
    String dir_path = String.format("%s/localresource", App.instance.getMediaFolder());
    File dir = new File(dir_path);
    // mkdir creates only the last level, so this succeeds only when the media folder itself
    // already exists.
    if(!dir.exists())
      dir.mkdir();

    // Opened at once, so request 2 can return a frame count before the user picks any media.
    openTemplateEditor();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Results other than RESULT_OK are ignored. Code 0 comes from the Matisse pickers, 1 from
    // CloudActivity and 2 from the template editor.
    if (resultCode == RESULT_OK) {
      if (requestCode == 0) {
        List<Uri> selected = Matisse.obtainResult(intent);
        // Only the first Uri is read, because both pickers are started with maxSelectable(1).
        Uri uri = selected.get(0);
        // Read here on the main thread and captured by the observer below; a null type only logs
        // and shows nothing.
        String mimeType = getContentResolver().getType(uri);

        selectedPath = UriToPathUtil.getRealPathFromUri(this,uri);
        Log.d("dev MaterialEdit", "onActivityResult: " + selectedPath);
        // On Android Q and later the path is resolved again with ToastUtils.getPathFromUri on an
        // io thread, after MaterialEditRunnable is posted to the UI. On older versions the
        // Observable only completes. In both cases dispatch waits for onComplete on the main
        // thread, so selectedPath is already final when it is read.
        Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            runOnUiThread(new MaterialEditRunnable(this));
            selectedPath = ToastUtils.getPathFromUri(uri);
          }
          emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                  @Override
                  public void onSubscribe(Disposable d) {

                  }

                  @Override
                  public void onNext(Integer i) {

                  }

                  @Override
                  public void onError(Throwable e) {
                    // Any failure while resolving the path hides the progress dialog and reports
                    // the file as damaged.
                    dismissProgress();
                    ToastUtils.showLong(R.string.tip_file_damaged);
                  }

                  @Override
                  public void onComplete() {
                    dismissProgress();
                    if(mimeType == null)
                      Log.d("dev MaterialEdit", "onActivityResult: null");
                    else switch (mimeType.substring(0,mimeType.indexOf('/'))){
                      case "image":
                        // Any image type containing "gif", such as "image/gif", is refused with a
                        // toast before anything is shown.
                        if(mimeType.contains("gif")){
                          ToastUtils.showShort(R.string.edit_media_toast_gif_not_support);
                          return;
                        }
                        showImage(selectedPath);
                        break;
                      case "video":
                        showVideo(selectedPath);
                        break;
                      default:
                        // Only "application/octet-stream" is treated as video among the other
                        // top-level types; anything else is silently ignored.
                        if(mimeType.equals("application/octet-stream")){
                          showVideo(selectedPath);
                        }
                    }
                  }
                });
      } else if (requestCode == 1) {
        LocalResource resource = intent.getParcelableExtra("com.dorvevex.3ddisplay.extra.MEDIA_FILE");

        // Type 0 shows the resource's thumbnail as a still, type 1 plays location_url as a video,
        // and type 2 loads a frame folder. Any other type does nothing.
        if(resource.getType() == 0) {
          showImage(resource.getThumbnail());
        } else if(resource.getType() == 1) {
          showVideo(resource.getLocation_url());
        } else if(resource.getType() == 2) {
          loadFrameResource(resource);
        }
      } else if (requestCode == 2) {
        // A missing extra gives 0, and refreshPreview then only stops the running preview.
        frameCount = intent.getIntExtra("frames",0);
        refreshPreview();
      }
    }
  }

  /**
   * Runs on the main thread. A "mergevideo" event from "VideoGestureView" is the only thing
   * handled; it closes the progress dialog and reports success.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBusEvent(TaggedValue event) {
    String key = event.key;
    String label = event.label;
    if (key == "mergevideo" && label == "VideoGestureView") {
      dismissProgress();
      ToastUtils.showShort(R.string.all_success_save);
    }
  }

  @Override
  public void onDialogClick(LayoutDialog dialog, View view) {
    // Cloud browsing returns through request 1. The local picture and local video pickers both
    // return through request 0 and differ only in their MIME filter. click_cancel has no case
    // here.
    switch (view.getId()) {
      case R.id.click_cloud:
        Intent intent = new Intent(this, CloudActivity.class);
        startActivityForResult(intent, 1);
        break;
      case R.id.click_local_pic:
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .maxSelectable(1)
                .isCrop(false)
                .imageEngine(new Glide4Engine())
                .mode(0)
                .forResult(0);
        break;
      case R.id.click_local_vid:
        Matisse.from(this)
                .choose(MimeType.ofVideo())
                .showSingleMediaType(true)
                .maxSelectable(1)
                .isCrop(false)
                .imageEngine(new Glide4Engine())
                .mode(0)
                .forResult(0);
        break;
    }
  }

  /**
   * Truncates toward zero, so 2.9 becomes "2s"; long durations are widened to float when passed
   * in.
   */
  public final String formatSeconds(float time) {
    return String.format("%ds", (int) time);
  }

  /**
   * Switches to frame-sequence mode. Clearing previewActive ends any earlier frame loop, and the
   * video is closed until it stops reporting playback. The window is then reset to the whole
   * duration before the new listener and loop start.
   */
  public void loadFrameResource(LocalResource resource) {
    mediaType = 2;

    videoView.setVisibility(View.GONE);
    imagePlayView.setVisibility(View.VISIBLE);
    imageView.setVisibility(View.GONE);

    playProgress.setVisibility(View.VISIBLE);
    rangeBarView.setVisibility(View.VISIBLE);
    previewActive = false;
    while(videoView.isPlaying())
      videoView.closePlayer();
    // The play loop continues from currentFrame, so it must start at 0 here; 1.bin is shown first
    // and the loop then decodes 2.bin onward.
    currentFrame = 0;
    ptsScale = resource.getPts();
    imageDuration = resource.getDuration();
    rangeStart = 0;
    rangeEnd = imageDuration;
    startTextView.setText(formatSeconds(0));
    endTextView.setText(formatSeconds(imageDuration));

    // The tick range must be set first, so the pins can be placed at the full duration.
    mDurationEditor.setTickEnd(imageDuration);
    mDurationEditor.setRangePinsByValue(rangeStart, rangeEnd);

    mDurationEditor.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
      // The last accepted pin indices. Comparing them with the new ones tells which thumb the user
      // moved.
      public int leftIndex = mDurationEditor.getLeftIndex();
      public int rightIndex = mDurationEditor.getRightIndex();

      @Override
      public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
        // A left pin below 0 or a right pin past the duration is snapped back to the limit without
        // changing the stored window.
        if (leftThumbIndex < 0) {
          mDurationEditor.setRangePinsByValue(0, rangeEnd);
          return;
        }
        if (rightThumbIndex > imageDuration) {
          mDurationEditor.setRangePinsByValue(rangeStart, imageDuration);
          return;
        }
        // When the pins meet or cross, the moved thumb is pushed back one tick from the other. For
        // example, with rangeEnd 5 and the left thumb dragged to 5, the pins become 4 and 5. If
        // neither index changed, the event is ignored.
        if (leftThumbIndex >= rightThumbIndex) {
          if (leftIndex != leftThumbIndex) {
            mDurationEditor.setRangePinsByValue(rangeEnd - 1, rangeEnd);
          } else {
            if (rightIndex != rightThumbIndex) {
              mDurationEditor.setRangePinsByValue(rangeStart, rangeStart + 1);
            } else return;
          }
        } else {
          if (leftIndex != leftThumbIndex) {
            leftIndex = leftThumbIndex;
            rangeStart = leftThumbIndex;
            // Moving the start rewinds the preview to that second; rangeStart 2 at ptsScale 20
            // gives frame 40.
            currentFrame = (int)(rangeStart * ptsScale);
            startTextView.setText(formatSeconds(rangeStart));
          } else {
            if (rightIndex != rightThumbIndex) {
              // Moving the end also rewinds to rangeStart. The play loop itself never reads
              // rangeEnd; it matters only when saving.
              currentFrame = (int)(rangeStart * ptsScale);
              rightIndex = rightThumbIndex;
              rangeEnd = rightThumbIndex;
              endTextView.setText(formatSeconds(rangeEnd));
            }
          }
        }
      }
    });

    playFrameSequence(resource.getLocation_url(), resource.getFrames());
  }

  /**
   * Expects frames named 1.bin to N.bin in framesdir. Does nothing if the folder is missing or
   * frames is below 1.
   */
  public void playFrameSequence(String framesdir, int frames) {
    final File folder = new File(framesdir);
    if (folder.exists() && frames >= 1) {
      frameDir = framesdir;

      // The first frame is decoded on the calling thread so something shows at once; it must exist
      // as 1.bin.
      Bitmap bitmap = BitmapFactory.decodeFile(framesdir + "/1.bin");

      // The same bitmap is set again after the next layout pass, but only if storage permission
      // has been granted.
      imagePlayView.getViewTreeObserver()
              .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  imagePlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  if(ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                    imagePlayView.setBitmap(bitmap);
                }
              });

      imagePlayView.setBitmap(bitmap);
      previewActive = true;
      // A fresh token is stored in previewLoop and captured by this loop. An older loop compares
      // its own token, sees the mismatch and ends.
      final Object loop = previewLoop = new Object();
      // For example, 20 fps gives 50 ms and 30 fps gives 33 ms after truncation. A ptsScale of 0
      // gives Infinity, which casts to Long.MAX_VALUE.
      long delay =  (long)(1000.0 / ptsScale);

      disposables.add(
        Observable.fromCallable(() -> {
          // Runs until previewActive is cleared by switching media or by onDestroy. After the last
          // frame it jumps back to the frame at rangeStart, so the preview loops. A later sequence
          // replaces previewLoop, which ends this loop too.
          while (currentFrame < frames && previewActive && previewLoop == loop) {
            // 1.bin is already shown, so the counter advances before each decode. Files are
            // numbered from 1.
            currentFrame += 1;
            String filename = framesdir + "/" + currentFrame + ".bin";
            Bitmap frame = BitmapFactory.decodeFile(filename);
            // Each decoded frame, together with the total, is handed to the UI thread inside a
            // ProgressUpdateRunnable.
            runOnUiThread(new ProgressUpdateRunnable(this, frame, frames));
            // After the last frame the loop rewinds to the start of the window. With 100 frames,
            // rangeStart 2 and ptsScale 20, it resets to 40 and shows 41.bin next. If the reset
            // value is at least frames, the while test fails and the loop ends.
            if (currentFrame >= frames) {
              currentFrame = (int)(rangeStart * ptsScale);
            }
            Thread.sleep(delay);
          }
          return 0;
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(index -> {

          }));
    }
  }


  /**
   * A still has no timeline, so the progress bar and range bar are hidden. Frame loops and the
   * video are stopped just as in the other modes.
   */
  public void showImage(String content) {
    mediaType = 0;

    videoView.setVisibility(View.GONE);
    imagePlayView.setVisibility(View.GONE);
    imageView.setVisibility(View.VISIBLE);

    playProgress.setVisibility(View.GONE);
    rangeBarView.setVisibility(View.GONE);
    previewActive = false;
    while(videoView.isPlaying())
      videoView.closePlayer();
    // decodeFile reads the whole file at full size and returns null if it cannot decode it.
    Bitmap bitmap = BitmapFactory.decodeFile(content);
    // Same pattern as in playFrameSequence: the bitmap is set now and set again after the next
    // layout pass if storage permission is granted.
    imageView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                  imageView.setBitmap(bitmap);
              }
            });

    imageView.setBitmap(bitmap);
  }

  public void showVideo(String content) {
    mediaType = 1;

    videoView.setVisibility(View.VISIBLE);
    imagePlayView.setVisibility(View.GONE);
    imageView.setVisibility(View.GONE);

    playProgress.setVisibility(View.VISIBLE);
    rangeBarView.setVisibility(View.VISIBLE);
    previewActive = false;
    while(videoView.isPlaying())
      videoView.closePlayer();
    // The path must be set before getVideoInfo is read below, and this activity receives progress
    // callbacks that drive the loop.
    videoView.setVideoPath(content);
    videoView.setOnProgressListener(this);
    videoDuration = videoView.getVideoInfo().getDuration();
    videoRangeStart = 0;
    videoRangeEnd = videoDuration;
    videoFps = videoView.getVideoInfo().getFps();
    startTextView.setText(formatSeconds(0));
    endTextView.setText(formatSeconds(videoDuration));

    mDurationEditor.setTickEnd(videoDuration);
    mDurationEditor.setRangePinsByValue(videoRangeStart, videoRangeEnd);

    // Same thumb rules as in the frame-sequence listener. In addition, an accepted change pauses
    // the video, seeks to the window start, realigns playedTime and resumes if the player is
    // stopped.
    mDurationEditor.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
      public int leftIndex = mDurationEditor.getLeftIndex();
      public int rightIndex = mDurationEditor.getRightIndex();

      @Override
      public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
        if (leftThumbIndex < 0) {
          mDurationEditor.setRangePinsByValue(0, videoRangeEnd);
          return;
        }
        if (rightThumbIndex > videoDuration) {
          mDurationEditor.setRangePinsByValue(videoRangeStart, videoDuration);
          return;
        }
        if (leftThumbIndex >= rightThumbIndex) {
          if (leftIndex != leftThumbIndex) {
            mDurationEditor.setRangePinsByValue(videoRangeEnd - 1, videoRangeEnd);
          } else {
            if (rightIndex != rightThumbIndex) {
              mDurationEditor.setRangePinsByValue(videoRangeStart, videoRangeStart + 1);
            } else return;
          }
        } else {
          videoView.pausePlayback();
          if (leftIndex != leftThumbIndex) {
            videoView.seek(leftThumbIndex);
            leftIndex = leftThumbIndex;
            videoRangeStart = leftThumbIndex;
            // playedTime counts frames, so a start of 3 s at 30 fps gives 90, and onProgress then
            // reads 90 / 30 = 3 seconds.
            playedTime = videoRangeStart * videoFps;
            startTextView.setText(formatSeconds(videoRangeStart));
          } else {
            if (rightIndex != rightThumbIndex) {
              // Moving only the end still seeks back to the window start, so playback always
              // covers the new window from its beginning.
              videoView.seek(videoRangeStart);
              playedTime = videoRangeStart * videoFps;
              rightIndex = rightThumbIndex;
              videoRangeEnd = rightThumbIndex;
              endTextView.setText(formatSeconds(videoRangeEnd));
            }
          }
          if (videoView.isStopped()) videoView.togglePlayPause();
        }
      }
    });

    // Starts playback of the whole file; onProgress then keeps it inside the selected window.
    videoView.restartPlayback();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering comes first, so no bus event reaches a destroyed activity. previewActive and
    // stopPreview end both frame loops before the player is released and the subscriptions are
    // disposed.
    EventBus.getDefault().unregister(this);
    previewActive = false;
    stopPreview();
    videoView.release();
    disposables.dispose();
    clearTempDirs();
    ToastUtils.cancel();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Deletes the clipimage and tempimage folders under the media folder; localresource, where saves
   * are stored, is left untouched. An IOException is printed and ignored.
   */
  public void clearTempDirs() {
    String clipImagePath = String.format("%s/clipimage", App.instance.getMediaFolder());
    String tempImagePath = String.format("%s/tempimage", App.instance.getMediaFolder());
    File clipImageDir = new File(clipImagePath);
    File tempImageDir = new File(tempImagePath);
    try {
      ToastUtils.deleteDirectory(clipImageDir);
      ToastUtils.deleteDirectory(tempImageDir);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void doClick(View v) {
    switch (v.getId()) {
      case R.id.material_selector: {
        // Without storage permission, a dialog explains the request first. Its positive button
        // asks through RxPermissions, shows the media menu if permission is granted and finishes
        // the activity if it is refused. The negative button does nothing further.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
          MaterialDialog.Builder builder = new MaterialDialog
                  .Builder(this);
          builder.title(R.string.launcher_dialog_grant_permission_title);
          builder.content(R.string.launcher_dialog_grant_storage_permission_content);
          builder.negativeText(R.string.all_quit);
          builder.positiveText(R.string.all_submit);
          builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

            }
          });
          builder.cancelable(false);
          builder.canceledOnTouchOutside(false);
          builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
              disposables.add(
                new RxPermissions(MaterialEditActivity.this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(granted -> {
                          if (granted) {
                            LayoutDialog menuDialog = new LayoutDialog(MaterialEditActivity.this,
                              R.layout.dialog_select_media, new int[] {R.id.click_cancel,
                              R.id.click_cloud, R.id.click_local_pic, R.id.click_local_vid});
                            menuDialog.setOwnerActivity(MaterialEditActivity.this);
                            menuDialog.setOnDialogClickListener(MaterialEditActivity.this);
                            menuDialog.show();
                          } else {
                            finish();
                          }
                        })
              );
            }
          });
          builder.show();
        } else {
          LayoutDialog menuDialog = new LayoutDialog(MaterialEditActivity.this,
                  R.layout.dialog_select_media, new int[]{R.id.click_cancel,
                  R.id.click_cloud, R.id.click_local_pic, R.id.click_local_vid});
          menuDialog.setOwnerActivity(MaterialEditActivity.this);
          menuDialog.setOnDialogClickListener(MaterialEditActivity.this);
          menuDialog.show();
        }
        break;
      }
      case R.id.template_selector: {
        openTemplateEditor();
        break;
      }
      case R.id.title_action: {  // 保存
        // Saving needs at least one template frame in tempimage, because every save branch writes
        // frames 1 to frameCount.
        if(frameCount < 1){
          ToastUtils.showShort(R.string.materialedit_template_null);
          return;
        }
        disposables.add(
                new RxPermissions(MaterialEditActivity.this)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(granted -> {
                          if (granted) {
                            MaterialDialog.Builder builder = new MaterialDialog
                                    .Builder(this);
                            builder.title(R.string.device_playlist_dialog_file_edit_filename);
                            builder.content(R.string.device_manage_dialog_rename_content);
                            builder.input(
                                    getString(R.string.device_manage_dialog_rename_hint),
                                    "",
                                    false,
                                    (dialog, input) -> {
                                      String name = input.toString();

                                      // Length is measured in UTF-8 bytes and must be 1 to 20.
                                      // Twenty ASCII letters pass, but seven common Chinese
                                      // characters take 21 bytes and are rejected.
                                      if (name.getBytes(Charset.forName("UTF-8")).length < 1) {
                                        ToastUtils.showShort(R.string.device_playlist_toast_name_null);
                                        return;
                                      }

                                      if (name.getBytes(Charset.forName("UTF-8")).length > 20) {
                                        ToastUtils.showShort(R.string.device_playlist_toast_name_too_long);
                                        return;
                                      }

                                      dialog.dismiss();
                                      saveLocalResource(name);
                                    });
                            builder.negativeText(R.string.all_cancel);
                            builder.onNegative((dialog, which) -> dialog.dismiss());
                            builder.positiveText(R.string.all_submit);

                            builder.show();
                          }else{
                            ToastUtils.showShort(R.string.all_toast_please_grant_permission);
                          }
                        }));
        break;
      }
      default:
    }
  }

  public void saveLocalResource(String name){
    // Allocates the next folder name from the local_num counter. For example, 4 gives local_4 and
    // stores 5. The counter is committed before any frame is written, so a save that fails later
    // still uses up the number.
    if(frameCount <1)
      return;
    showProgress();

    SharedPreferences preferences = getSharedPreferences("com.dorvevex.missyou", Context.MODE_PRIVATE);
    int local_num = preferences.getInt("local_num", 0);

    String targetDir = String.format("%s/%s/%s", App.instance.getMediaFolder(), "localresource", "local_"+ local_num);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("local_num", local_num + 1);
    editor.commit();

    File dir = new File(targetDir);
    // mkdirs also creates any missing parents, such as localresource itself.
    if(!dir.exists())
      dir.mkdirs();
    if(mediaType == 0) {
      // Size and capture are read on the main thread before work moves to io. The captured image
      // is composed under every template frame i into i.bin at quality 100.
      int width = imageView.getWidth();
      int height = imageView.getHeight();
      Bitmap bitmap = imageView.captureBitmap();

      disposables.add(
              Observable.fromCallable( () -> {
                for (int i = 1; i < frameCount+1; i++) {
                  Bitmap tempbitmap = BitmapFactory.decodeFile(String.format("%s/%s/%s.bin", App.instance.getMediaFolder(), "tempimage", i));
                  // The source rectangle is the whole view, so the captured image fills the canvas
                  // before the template frame is drawn over it.
                  Bitmap outbitmap = composeFrame(width,height,new Rect(0,0,width,height),bitmap,tempbitmap);
                  String filename = targetDir + "/" + i + ".bin";
                  final File file = new File(filename);

                  // The file is created before the native writer runs; if creation fails, the
                  // exception is only printed and the loop continues.
                  if (!file.exists()) {
                    try {
                      file.createNewFile();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                  Libjpeg libjpeg = new Libjpeg();
                  libjpeg.nativeCompressBitmap2(outbitmap, 100, filename);
                }
                return 0;
              }).subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(index -> {
                        LocalResource resource;
                        // Multi-frame saves pass 2 and frameCount/20 with integer division, so 50
                        // frames give 2 and 19 give 0. A single frame passes 0, the code that
                        // onActivityResult shows as a still.
                        if (frameCount > 1) {
                          resource = new LocalResource("local_"+ local_num,
                                  name, targetDir + "/" + 1 + ".bin", 2, frameCount/20, targetDir, 20, frameCount, 0);
                        } else {
                          resource = new LocalResource("local_"+ local_num,
                                  name, targetDir + "/" + 1 + ".bin", 0, 0, targetDir, 0, frameCount, 0);
                        }
                        long id = App.instance.getDaoSession().getLocalResourceDao().insert(resource);
                        Log.d("dev MaterialEdit", "mergeSource: " + "insert id:" + id);
                        ToastUtils.showShort(R.string.all_success_save);
                        dismissProgress();
                      })
      );

    }else if(mediaType == 1) {

      // The clip range, 20, frameCount and targetDir are handed to exportClip. The record is
      // inserted at once on the main thread with values derived from the window; for example, 2 to
      // 7 gives 5 and 100. This branch does not dismiss the progress dialog; onBusEvent's
      // "mergevideo" case is the place in this class that closes it.
      videoView.exportClip((int) videoRangeStart, (int) videoRangeEnd, 20, frameCount, targetDir);

      LocalResource resource =  new LocalResource("local_"+ local_num,
              name, targetDir + "/" + 1 + ".bin", 2, (int)((videoRangeEnd - videoRangeStart)), targetDir, 20, (int)(videoRangeEnd - videoRangeStart) * 20, 0);
      App.instance.getDaoSession().getLocalResourceDao().insert(resource);


    }else if(mediaType == 2) {
      // Source frames are drawn into the rectangle reported by getBitmapMatrixRectF, with each
      // edge truncated to an int.
      RectF rectf = imagePlayView.getBitmapMatrixRectF();

      Rect sourceRect = new Rect((int)rectf.left, (int)rectf.top, (int)rectf.right, (int)rectf.bottom);
      int width = imagePlayView.getWidth();
      int height = imagePlayView.getHeight();

      // For example, a window of 1 to 4 at 20 fps exports 60 frames.
      int exportFrames = (int)((rangeEnd - rangeStart) * ptsScale);

      disposables.add(
              Observable.fromCallable( () -> {
                Bitmap templateFrame = null;
                int frames = frameCount;
                for (int i = 1; i < exportFrames + 1; i++) {
                  // Template frames cycle from 1 to frames: with 8 frames, i = 8 maps to 8 and i =
                  // 9 maps back to 1. frameCount is at least 1 here, so the modulo never divides
                  // by zero.
                  int index = i % frames;
                  if(index == 0)
                    index = frames;
                  templateFrame = BitmapFactory.decodeFile(String.format("%s/%s/%s.bin", App.instance.getMediaFolder(), "tempimage", index));
                  // Source frames are offset by the window start; with rangeStart 1 at 20 fps, i =
                  // 1 reads 21.bin.
                  Bitmap sourceFrame = BitmapFactory.decodeFile(String.format("%s/%s.bin", frameDir, i + (int)(rangeStart * ptsScale)));
                  Bitmap outbitmap = composeFrame(width,height,sourceRect,sourceFrame,templateFrame);
                  String filename = targetDir + "/" + i + ".bin";
                  final File file = new File(filename);

                  if (!file.exists()) {
                    try {
                      file.createNewFile();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                  Libjpeg libjpeg = new Libjpeg();
                  libjpeg.nativeCompressBitmap2(outbitmap, 100, filename);
                }
                return 0;
              }).subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(index -> {
                        LocalResource resource =  new LocalResource("local_"+ local_num,
                                name, targetDir + "/" + 1 + ".bin", 2, (int)(rangeEnd-rangeStart), targetDir, (int)ptsScale, exportFrames, 0);
                        long id = App.instance.getDaoSession().getLocalResourceDao().insert(resource);
                        Log.d("dev MaterialEdit", "mergeSource: " + "insert id:" + id);
                        ToastUtils.showShort(R.string.all_success_save);
                        dismissProgress();
                      })
      );
    }else {
      // 未选择素材时只保存模板帧
      disposables.add(
              Observable.fromCallable( () -> {
                // Template frames are copied into the new folder without composition, re-encoded
                // at quality 100.
                for (int i = 1; i < frameCount+1; i++) {
                  Bitmap tempbitmap = BitmapFactory.decodeFile(String.format("%s/%s/%s.bin", App.instance.getMediaFolder(), "tempimage", i));
                  String filename = targetDir + "/" + i + ".bin";
                  final File file = new File(filename);

                  if (!file.exists()) {
                    try {
                      file.createNewFile();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                  Libjpeg libjpeg = new Libjpeg();
                  libjpeg.nativeCompressBitmap2(tempbitmap, 100, filename);
                }
                return 0;
              }).subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(index -> {
                        LocalResource resource;
                        if (frameCount > 1) {
                          resource = new LocalResource("local_"+ local_num,
                                  name, targetDir + "/" + 1 + ".bin", 2, frameCount/20, targetDir, 20, frameCount, 0);
                        } else {
                          // Unlike the image branch, a single-frame save here passes 20 rather
                          // than 0 as its seventh argument.
                          resource = new LocalResource("local_"+ local_num,
                                  name, targetDir + "/" + 1 + ".bin", 0, 0, targetDir, 20, frameCount, 0);
                        }
                        long id = App.instance.getDaoSession().getLocalResourceDao().insert(resource);
                        Log.d("dev MaterialEdit", "mergeSource: " + "insert id:" + id);
                        ToastUtils.showShort(R.string.all_success_save);
                        dismissProgress();
                      })
      );
    }
  }

  public void openTemplateEditor() {
    Intent intent;

    // Without a template nothing opens, so frameCount stays 0 and saving is refused.
    if(template == null)
      return;

    // Type 0 opens only the "PaintsActivity" url in PaintsActivity; any other url returns without
    // opening anything. Every other type opens WebViewActivity with the template attached, and
    // both return through request 2.
    if(template.getType() == 0){
      String url = template.getUrl();
      if(url.equals("PaintsActivity"))
        intent = new Intent(this, PaintsActivity.class);
      else
        return;
    }else {
      intent = new Intent(this, WebViewActivity.class).putExtra("com.dorvevex.missyou.extra.TEMPLATE", template);
    }

    startActivityForResult(intent, 2);
  }

  public void refreshPreview(){
    // The running template loop is asked to stop first. One frame is shown as a still, more than
    // one as an animation, and 0 shows nothing new, so the view keeps its last image.
    stopPreview();
    String tempdir = String.format("%s/%s", App.instance.getMediaFolder(), "tempimage");
    if(frameCount == 1) {

      Bitmap bitmap = BitmapFactory.decodeFile(String.format("%s/%s", tempdir, "1.bin"));

      templatePlayView.setImageBitmap(bitmap);

    }else if(frameCount > 1) {

      playTempFrames();

    }
  }

  public void playTempFrames(){
    final String tempdir = String.format("%s/%s", App.instance.getMediaFolder(), "tempimage");
      disposables.add(
              Observable.fromCallable(() -> {
                // refreshPreview has just set stopRequested, so this waits for the old loop to
                // finish before resetting the flags; otherwise the reset could keep the old loop
                // running.
                while(previewRunning){
                  Thread.sleep(10);
                }
                previewRunning = true;
                stopRequested = false;
                int n = 1;
                Bitmap bitmap = null;
                // Frames cycle from 1 to frameCount every 30 ms, about 33 per second. frameCount
                // is read on each pass, so a new value takes effect without a restart.
                while(n <= frameCount && !stopRequested) {
                  bitmap = BitmapFactory.decodeFile(String.format("%s/%s.bin", tempdir, n));
                  runOnUiThread(new SetBitmapRunnable(this, bitmap));
                  n++;
                  if(n > frameCount)
                    n=1;
                  Thread.sleep(30);
                }
                previewRunning = false;
                return 0;
              })
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe()
      );
  }

  public void stopPreview(){
    // Only a flag. The loop sees it after its current 30 ms sleep, so the last frame may still be
    // posted after this returns.
    stopRequested = true;
  }

  @Override
  public void onProgress(long currentTime, int frames) {
    // Each callback counts one frame. At 30 fps, playedTime 95 gives progress 3 seconds.
    playedTime ++;

    int progress = (int)(playedTime / videoFps);

    // A negative frame count or reaching the window end loops playback: restart if needed, seek to
    // the window start and realign playedTime. Errors there are logged rather than thrown.
    if (frames < 0 || progress >= videoRangeEnd) {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              try {
                  // Shows the second after the last reported one; lastProgress 9 of a 10-second
                  // video shows 100 percent.
                  playProgress.setProgress((lastProgress + 1) * 100 / (int) videoDuration);
                  if (!videoView.isPlaying()) videoView.restartPlayback();
                  videoView.seek(videoRangeStart);

                  playedTime = videoRangeStart * videoFps;
              } catch (Exception e) {
                  Log.e("dev MaterialEdit", "onProgress: " + e.getMessage());
              }
          }
      });
    } else {
        // The bar moves only when the whole second changes; for example, 3 of 10 seconds shows 30
        // percent.
        if (progress != lastProgress) {
            lastProgress = progress;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playProgress.setProgress(progress * 100 / (int) videoDuration);
                }
            });
        }
    }
  }

  public void showProgress() {
    // The dialog is not cancelable, so it stays until a save, path lookup or merge event dismisses
    // it.
    if (progressDialog == null) {
      progressDialog = new LayoutDialog(this, R.layout.dialog_progress_fadingcircle, new int[0]);
      progressDialog.setCancelable(false);
    }
    progressDialog.show();
  }

  public void dismissProgress() {
    // Setting the dialog to null means the next showProgress builds a new one, and a second
    // dismiss does nothing.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * 图像合成（非画板）
   */
  public final Bitmap composeFrame(int width, int height, Rect sourceRect, Bitmap bmpsrc, Bitmap bg) {
    //产生一个同样大小的画布
    Bitmap docBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The canvas has the given size in ARGB_8888. A null source rectangle draws each whole bitmap,
    // scaled: bmpsrc into sourceRect and bg across the full canvas.
    Canvas canvas = new Canvas(docBitmap);

    //首先绘制图片
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.BLACK);

    canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
    canvas.drawBitmap(bmpsrc, null, sourceRect, paint);

    Paint paint_bg = new Paint();
    paint_bg.setAlpha(0xff);
    Rect dst = new Rect(0, 0, width, height);  // 目标矩形
    canvas.drawBitmap(bg, null, dst, paint_bg);

    // The source is drawn into sourceRect first, and bg is drawn last over the whole canvas. bg covers
    // the source wherever its pixels are opaque, so swapping the two draws changes which layer
    // shows.
    return docBitmap;
  }
}
