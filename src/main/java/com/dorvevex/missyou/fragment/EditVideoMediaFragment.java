/*
 * Lets the user trim a video, preview it on a layout of connected devices and build a MediaFile
 * for export. newInstance packs the device addresses, name and path, and onCreate reads them back.
 * onCreateView builds deviceRects from grid positions or from each device's stored position,
 * normalizes them in scaleDeviceRects, loads the video and wires up the range bar, play indicator
 * and blur spinner. onProgress advances frameCursor per frame and moves the indicator on the UI
 * thread. rangeStart and rangeEnd are shared by the range bar, play button and createMediaFile,
 * and bound both preview and export.
 */
package com.dorvevex.missyou.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import b.u.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.EditMediaActivity;
import com.dorvevex.missyou.activity.PaintsActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.lwplayer.OnLWProgressListener;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableVideoView;
import com.suke.widget.SwitchButton;

import app.device.Device;
import app.device.JpgBinTool;
import device.protocol.DeviceConfig;
import device.protocol.DeviceRect;
import app.util.TimestampUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditVideoMediaFragment extends Fragment implements EditMediaActivity.MediaFileCreator, EditMediaActivity.EmptyCallback, OnLWProgressListener {

    /**
     * Tag for the error logged in onProgress.
     */
    public String logTag = "wyt EditVideoMediaFragment";
    @BindView(R.id.quality_layout_mark)
    public LinearLayout qualityMarkLayout;
    public String mediaName;
    public String mediaPath;
    @BindView(R.id.duration_editor)
    public RangeBar mDurationEditor;
    @BindView(R.id.play_duration)
    public TextView mPlayDuration;
    @BindView(R.id.play_and_pause)
    public ImageButton mPlayAndPause;
    @BindView(R.id.start_time)
    public TextView mStartTimeText;
    @BindView(R.id.end_time)
    public TextView mEndTimeText;
    @BindView(R.id.video_view)
    public ResizableVideoView mVideoView;
    @BindView(R.id.circle_view)
    public CircleBorderView mCircleView;
    @BindView(R.id.blur_layout_mark)
    public LinearLayout mBlurMarkLayout;
    @BindView(R.id.playing_indicator)
    public LinearLayout mPlayingIndicator;
    @BindView(R.id.playing_indicator_container)
    public LinearLayout mPlayingIndicatorContainer;
    /**
     * Taken from the video info in onCreateView. onProgress divides by it to place the indicator
     * along the track.
     */
    public long mediaDuration;
    /**
     * Stays 0 until the one-shot layout listener in onCreateView measures the container, so
     * indicator moves before then land at offset 0.
     */
    public long indicatorTrackWidth;
    public double fps = 0;
    @BindView(R.id.blur_spinner)
    public Spinner mBlurSpinner;
    @BindView(R.id.blur_layout)
    public LinearLayout mBlurLayout;
    @BindView(R.id.quality_switch)
    public SwitchButton qualitySwitch;
    /**
     * Frames counted by onProgress, rebased to rangeStart * fps whenever playback or the range
     * start changes. Dividing it by fps gives the current second.
     */
    public double frameCursor = 0;
    public long rangeStart;
    public long rangeEnd;
    public boolean rangeChanged;
    public Disposable disposable;
    /**
     * Last whole second posted to the UI. onProgress uses it to post once per second rather than
     * once per frame.
     */
    public int lastSecond;

    public Unbinder mUnbinder;
    public DeviceRect[] deviceRects;
    /**
     * Starts empty rather than null so the loops in onCreateView work without arguments. If the
     * bundle lacks the key, getStringArray replaces it with null.
     */
    public String[] deviceAddresses = new String[0];
    /**
     * Mode of the first device. Mode 3 hides the quality mark.
     */
    public int streamType;

    /**
     * Reads the container's duration metadata, which Android reports in milliseconds. The
     * retriever is closed by try-with-resources, and a missing value makes parseLong throw.
     */
    public static long getDurationFromUri(Uri uri) throws IOException {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(App.getInstance(), uri);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those written in newInstance. The uri and device-address entries
        // stored there are not read here.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceAddresses = bundle.getStringArray("com.dorvevex.missyou.extra.devices");
            mediaName = bundle.getString("com.3ddisplay.extra.MEDIA_NAME");
            mediaPath = bundle.getString("com.3ddisplay.extra.MEDIA_PATH");
        }
    }

    @Override
    public void onDestroyView() {
        // The player is released before unbind, because unbind sets the bound fields, mVideoView
        // included, to null. This is also why onProgress checks views for null.
        super.onDestroyView();
        if (disposable != null) {
            disposable.dispose();
        }
        mVideoView.release();
        mUnbinder.unbind();
    }

    @OnClick({R.id.symmetry_x, R.id.symmetry_y, R.id.play_and_pause, R.id.drawtext})
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.symmetry_x:
                mVideoView.flipVertical();
                break;
            case R.id.symmetry_y:
                mVideoView.flipHorizontal();
                break;
            case R.id.play_and_pause:
                // Pausing goes through updatePlayButton, which toggles the player and resyncs icon
                // and indicator. Starting rebases frameCursor so onProgress counts from the range
                // start: rangeStart 5 at fps 25 gives 125, and 25 frames later the second is 6.
                if (mVideoView.isPlaying()) {
                    updatePlayButton();
                } else {
                    mPlayAndPause.setImageResource(R.drawable.image_pause);
                    mVideoView.startPlayback();
                    frameCursor = rangeStart * fps;
                }
                break;
            case R.id.drawtext:
                Intent intent = new Intent(getActivity(), PaintsActivity.class);
                // Request code 1002 is the one onActivityResult matches.
                startActivityForResult(intent, 1002, null);
                break;
        }
    }

    public void scaleDeviceRects(boolean needRebuild) {
        // deviceRects must be non-empty. The rects are changed in place, so calling this twice
        // scales already-scaled values.
        DeviceRect deviceRect = deviceRects[0];
        int xMin = deviceRect.x;
        int yMin = deviceRect.y;
        int xMax = deviceRect.x + deviceRect.size;
        int yMax = deviceRect.y + deviceRect.size;
        for (DeviceRect rect : deviceRects) {
            xMin = Math.min(xMin, rect.x);
            yMin = Math.min(yMin, rect.y);
            xMax = Math.max(xMax, rect.x + rect.size);
            yMax = Math.max(yMax, rect.y + rect.size);
        }
        int width = xMax - xMin;
        int height = yMax - yMin;
        int boundingSide = Math.max(width, height);
        // One factor for both axes keeps the aspect ratio, and the longer bounding side maps to
        // the golden side. Rects at x 0 and 400, each 556 wide, give width 956, height 556 and
        // scale golden/956.
        double scale = App.getInstance().getGoldenSide() / boundingSide;
        for (DeviceRect rect : deviceRects) {
            // Subtracting the minimum first moves the bounding box to the origin, so the smallest
            // x and y become 0.
            rect.x = (int) ((double) (rect.x - xMin) * scale);
            rect.y = (int) ((double) (rect.y - yMin) * scale);
            rect.size = (int) ((double) rect.size * scale);
        }
        mCircleView.setCircles(deviceRects, (int) (width * scale), (int) (height * scale));
        mVideoView.setVideoSize((int) (width * scale), (int) (height * scale));
        // onCreateView passes false, and onResume hands the rects to the video view later.
        if (needRebuild) {
            mVideoView.setDevices(deviceRects);
            mCircleView.rebuildBitmap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        updatePlayButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the scaled rects to the video view each time the fragment resumes, completing the
        // scaleDeviceRects(false) call from onCreateView.
        mVideoView.setDevices(deviceRects);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_video_media, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        // Used only to store and restore the blur spinner index.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.dorvevex.f20ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean gridLayoutUsed = false;
        // The grid is only tried with two or more devices. A missing address makes get return null
        // and the status read fail.
        if (deviceAddresses.length >= 2) {
            int sleepingCount = 0;
            for (String address : deviceAddresses) {
                Device device = UdpService.connectedDevices.get(address);
                if (device.deviceStatus.sleepState == 1) {
                    sleepingCount++;
                }
            }
            // When every device reports sleepState 1, the grid is skipped and stored positions are
            // used.
            if (sleepingCount == deviceAddresses.length) {
                gridLayoutUsed = false;
            } else {
                // Lay the devices out on a grid from their "row-column" positions
                List<DeviceRect> gridRects = new ArrayList<>();
                int gridStep = 400;
                int maxRow = 0;
                int maxColumn = 0;
                boolean positionsValid = true;
                for (String address : deviceAddresses) {
                    Device device = UdpService.connectedDevices.get(address);
                    String position = device.deviceStatus.gridPosition;
                    // A position like "2-3" gives row 2 and column 3. Text such as "-1-2" splits
                    // into three parts and is rejected. Non-numbers are caught below, and a zero
                    // row or column is rejected.
                    String[] parts = position.split("-");
                    if (parts == null || parts.length != 2) {
                        positionsValid = false;
                        break;
                    }
                    int row = 0;
                    int column = 0;
                    try {
                        row = Integer.parseInt(parts[0]);
                        column = Integer.parseInt(parts[1]);
                        if (row == 0 || column == 0) {
                            positionsValid = false;
                            break;
                        }
                    } catch (Exception e) {
                        positionsValid = false;
                        break;
                    }
                    maxRow = Math.max(row, maxRow);
                    maxColumn = Math.max(column, maxColumn);
                    // Cells alternate in type like a checkerboard: "2-3" sums to 5 and gets type
                    // 2, left 800 and top 400. Size 556 is larger than the 400 step, so
                    // neighbouring rects overlap.
                    int type = (row + column) % 2 == 0 ? 1 : 2;
                    int left = (column - 1) * gridStep;
                    int top = (row - 1) * gridStep;
                    int size = 556;
                    DeviceRect deviceRect = new DeviceRect(address, left, top, size, type);
                    gridRects.add(deviceRect);
                }
                // A single bad position discards the whole grid and falls through to stored
                // positions. When the loop completes, gridRects has exactly one entry per address.
                if (positionsValid) {
                    deviceRects = new DeviceRect[deviceAddresses.length];
                    int i = 0;
                    for (DeviceRect deviceRect : gridRects) {
                        // Lowers each type by one, so even-sum cells end as 0 and odd-sum cells as
                        // 1.
                        DeviceRect rect = new DeviceRect(deviceRect.id, deviceRect.x, deviceRect.y, 556, deviceRect.type - 1);
                        deviceRects[i++] = rect;
                    }
                    scaleDeviceRects(false);
                    gridLayoutUsed = true;
                }
            }
        }
        // This is also the only path with a single device. Every address must be in
        // UdpService.connectedDevices. With no addresses, scaleDeviceRects and deviceAddresses[0] below
        // both fail.
        if (!gridLayoutUsed) {
            deviceRects = new DeviceRect[deviceAddresses.length];
            int i = 0;
            for (String address : deviceAddresses) {
                Device device = UdpService.connectedDevices.get(address);
                DeviceConfig status = device.deviceStatus;
                // Unlike the grid path, this rect's id is the device's deviceId, not its address.
                DeviceRect deviceRect = new DeviceRect(device.deviceId, status.positionX, status.positionY, 556, status.positionType);
                deviceRects[i++] = deviceRect;
            }
            scaleDeviceRects(false);
        }

        Device device = UdpService.connectedDevices.get(deviceAddresses[0]);

        streamType = device.deviceStatus.mode;

        mVideoView.initVideo(mediaPath);



        fps = mVideoView.getVideoInfo().getFps();
        mediaDuration = mVideoView.getVideoInfo().getDuration();
        rangeStart = 0;

        // Caps the selectable end at 600000 whatever the video length.
        rangeEnd = Math.min(mediaDuration, 600_000);


        mVideoView.setOnProgressListener(this);
        // Runs doClick's play/pause branch, so the preview starts as soon as the view is built if
        // the player is not already playing.
        mPlayAndPause.performClick();


        mPlayDuration.setText(formatSeconds(rangeEnd - rangeStart));
        mStartTimeText.setText(formatSeconds(rangeStart));
        mEndTimeText.setText(formatSeconds(rangeEnd));
        mDurationEditor.setTickEnd(mediaDuration);
        mDurationEditor.setRangePinsByValue(rangeStart, rangeEnd);

        mDurationEditor.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            // Remembers the last pin indexes so the listener can tell which pin moved.
            int leftIndex = mDurationEditor.getLeftIndex();
            int rightIndex = mDurationEditor.getRightIndex();

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin indexes are used directly as range values. A negative left pin snaps back to
                // 0, and a right pin beyond mediaDuration snaps back to it.
                if (leftPinIndex < 0) {
                    mDurationEditor.setRangePinsByValue(0, rangeEnd);
                    return;
                }
                if (rightPinIndex > mediaDuration) {
                    mDurationEditor.setRangePinsByValue(rangeStart, mediaDuration);
                    return;
                }
                // Crossed or equal pins are pushed back one unit apart, keeping the pin that did
                // not move. With rangeEnd 10, dragging the left pin onto the right sets 9 and 10.
                if (leftPinIndex >= rightPinIndex) {
                    if (leftIndex != leftPinIndex) {
                        mDurationEditor.setRangePinsByValue(rangeEnd - 1, rangeEnd);
                    } else if (rightIndex != rightPinIndex) {
                        mDurationEditor.setRangePinsByValue(rangeStart, rangeStart + 1);
                    }
                } else {
                    rangeChanged = true;
                    // Toggles playback and the icon. If the player ends up stopped, it is toggled
                    // again below.
                    updatePlayButton();

                    if (leftIndex != leftPinIndex) {
                        mVideoView.seekTo((long) leftPinIndex);
                        leftIndex = leftPinIndex;
                        rangeStart = leftPinIndex;
                        frameCursor = rangeStart * fps;
                        mStartTimeText.setText(formatSeconds(rangeStart));
                    } else if (rightIndex != rightPinIndex) {
                        // Moving the end pin still seeks to rangeStart, so the preview restarts
                        // from the start of the range.
                        mVideoView.seekTo((int) rangeStart);
                        frameCursor = rangeStart * fps;
                        rightIndex = rightPinIndex;
                        rangeEnd = rightPinIndex;
                        mEndTimeText.setText(formatSeconds(rangeEnd));
                    }

                    if (mVideoView.isStopped()) {
                        updatePlayButton();
                    }
                }
            }
        });
        // Pin labels show the tick index run through formatSeconds.
        mDurationEditor.setPinTextListener((rangeBar, tickIndex) -> formatSeconds((long) tickIndex));

        mPlayingIndicatorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so the track width is measured once after the first
                // layout. Padding is subtracted because the indicator moves only within the
                // content area.
                mPlayingIndicatorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                indicatorTrackWidth = mPlayingIndicatorContainer.getWidth() - mPlayingIndicatorContainer.getPaddingStart() - mPlayingIndicatorContainer.getPaddingEnd();
            }
        });

        String[] items = getResources().getStringArray(R.array.blur);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_select, items);

        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mBlurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously. Because the listener is set before setSelection,
                // restoring the saved index also writes it back.
                editor.putInt("blur_index", position);
                editor.commit();
                // Index 0 turns the blur off and passes 30. Any other index turns it on with
                // position * 10, so index 2 gives 20.
                mVideoView.setDrawStyle(position == 0 ? false : true, position == 0 ? 30 : position * 10);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mBlurSpinner.setAdapter(adapter);


        int index = preferences.getInt("blur_index", 0);
        mBlurSpinner.setSelection(index);
        // INVISIBLE hides the blur mark with several devices but keeps its space in the layout.
        if (deviceRects != null && deviceRects.length > 1) {
            mBlurMarkLayout.setVisibility(View.INVISIBLE);
        }

        if (streamType == 3) qualityMarkLayout.setVisibility(View.GONE);
        else qualityMarkLayout.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public MediaFile createMediaFile(String mediaName) {
        int messageId;
        MediaFile mediaFile;
        // Spans over 600 or under 1 show a message and return null. For example, 0 to 601 gives
        // the maximum-length message.
        long span = rangeEnd - rangeStart;
        if (span > 600) {
            messageId = R.string.edit_video_media_indication_video_max_length;
        } else if (span < 1) {
            messageId = R.string.edit_video_media_indication_video_min_length;
        } else {
            // The preview player is released before export starts.
            mVideoView.releasePlayer();

            boolean highQuality = qualitySwitch.isChecked();
            // fps is truncated and capped at 20, and below 1 it falls back to 20. 29.97 gives 29,
            // then 20, then the lower of that and the device's maxFrameRate.
            int frameRate = (int) fps;
            frameRate = Math.min(frameRate, 20);
            if (frameRate < 1 || frameRate > 60) frameRate = 20;
            JpgBinTool jpgBinTool = null;

            // Export settings come from the first device only. If it is not in the map, squareFrames
            // and targetSize keep their previous values and no JpgBinTool is made.
            if (deviceAddresses.length > 0 && UdpService.connectedDevices.containsKey(deviceAddresses[0])) {
                Device device = UdpService.connectedDevices.get(deviceAddresses[0]);
                // targetSize is static, so this setting is shared by every ResizableVideoView.
                ResizableVideoView.targetSize = device.deviceStatus.pixelSize;
                // This local shadows the field, so the value read from the first device here does
                // not update it.
                int streamType = device.deviceStatus.mode;
                switch (streamType) {
                    case 2:
                        mVideoView.squareFrames = true;
                        break;
                    // Type 3 leaves squareFrames as it was.
                    case 3:

                        jpgBinTool = new JpgBinTool(device.stripProfile.width, device.stripProfile.lines,
                                device.stripProfile.direction, device.stripProfile.colorTable, device.stripProfile.weights,
                                device.stripProfile.tileRows, device.stripProfile.tileSize,
                                device.stripProfile.maxSize);
                        break;
                    default:
                        mVideoView.squareFrames = false;
                        break;
                }
                frameRate = Math.min(frameRate, device.deviceStatus.maxFrameRate);
            }
            // jpgBinTool stays null unless the first device is in mode 3. Range bounds are
            // truncated to int.
            mVideoView.exportClips((int) rangeStart, (int) rangeEnd, frameRate, jpgBinTool, highQuality);

            this.mediaName = mediaName;
            if (this.mediaName.isEmpty()) {
                // An empty name is replaced by "VID_" plus a timestamp.
                this.mediaName = new StringBuilder("VID_").append(TimestampUtil.formatTimestamp()).toString();
            }
            int seconds = (int) (rangeEnd - rangeStart);
            // A 10-second span at 20 fps gives a duration of 10000 and 200 frames.
            mediaFile = new MediaFile(2, "clipimage", this.mediaName, seconds * 1000, seconds * frameRate);
            // Waits one second on an io thread, then resets every device's counters on the main
            // thread. The subscription is not kept in the disposable field. An interrupted sleep
            // ends in the empty onError, and then no counters are reset.
            Observable.create(
                    emitter -> {
                        Thread.sleep(1000);
                        emitter.onComplete();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            for (String address : deviceAddresses) {
                                UdpService.connectedDevices.get(address).resetCounters();
                            }
                        }
                    });
            // The file is returned before the delayed counter reset runs.
            return mediaFile;
        }
        AppUtils.showShort(messageId);
        return null;
    }

    public final void updatePlayButton() {
        // Stops any subscription held in the field before toggling.
        if (disposable != null) {
            disposable.dispose();
        }
        // Always toggles, then picks icon and indicator from the state that results. The pause
        // icon and visible indicator mean the player is playing and not stopped.
        mVideoView.togglePlay();
        long position = mVideoView.getCurrentPosition();
        if (mVideoView.isPlaying() && !mVideoView.isStopped()) {
            mPlayAndPause.setImageResource(R.drawable.image_pause);
            mPlayingIndicator.setVisibility(View.VISIBLE);
        } else {
            mPlayAndPause.setImageResource(R.drawable.image_play);
            mPlayingIndicator.setVisibility(View.GONE);
        }

    }

    public final String formatSeconds(float seconds) {
        // Truncates toward zero, so 12.9 gives "12s". Long values passed in are widened to float.
        return String.format("%ds", (int) seconds);
    }

    public static EditVideoMediaFragment newInstance(String[] deviceAddresses, Uri uri, String mediaName, String mediaPath, String deviceAddress) {
        EditVideoMediaFragment videoMediaFragment = new EditVideoMediaFragment();
        Bundle args = new Bundle();
        // Each key must match what onCreate reads.
        args.putStringArray("com.dorvevex.missyou.extra.devices", deviceAddresses);
        args.putParcelable("uri", uri);
        args.putString("com.3ddisplay.extra.MEDIA_NAME", mediaName);
        args.putString("com.3ddisplay.extra.MEDIA_PATH", mediaPath);
        args.putString("com.3display.extra.DEVICE_ADDRESS", deviceAddress);
        videoMediaFragment.setArguments(args);
        return videoMediaFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // Overlays come from the static EditMediaActivity.sharedPaintStrokes rather than the
            // result intent. An empty list leaves the current overlays unchanged.
            if (data.getStringExtra("action").equals("add_text")) {
                if (!EditMediaActivity.sharedPaintStrokes.isEmpty()) {
                    mCircleView.setOverlays(EditMediaActivity.sharedPaintStrokes);
                }
            }

        }
    }

    @Override
    public void onProgress(long currentTime, int frames) {
        // Called once per frame, so with fps 25 a frameCursor of 250 gives second 10.
        frameCursor++;
        int second = (int) (frameCursor / fps);
        // A negative frames value, or reaching rangeEnd, ends the pass. The indicator is shown one
        // second past the last reported second, the player is released, and performClick then runs
        // doClick's play/pause branch again.
        if (frames < 0 || second >= rangeEnd) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Progress callbacks are moved to the UI thread. The null checks cover
                        // callbacks that arrive after onDestroyView has unbound the views.
                        if (mPlayingIndicator != null && mPlayDuration != null) {
                            mPlayingIndicator.setTranslationX((lastSecond + 1) * 1f / mediaDuration * indicatorTrackWidth);
                            mPlayingIndicator.setVisibility(View.VISIBLE);
                            mPlayDuration.setText(formatSeconds(lastSecond + 1));
                            mVideoView.releasePlayer();
                            mPlayingIndicator.setVisibility(View.GONE);
                            mPlayAndPause.setImageResource(R.drawable.image_play);
                            mPlayAndPause.performClick();
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "onProgress: " + e.getMessage());
                    }
                }
            });

        } else {
            // The UI post happens only when the second changes. The indicator offset is second /
            // mediaDuration times the track width: second 30, duration 120 and width 600 give 150
            // pixels.
            if (second != lastSecond) {
                lastSecond = second;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayingIndicator != null && mPlayDuration != null) {
                            mPlayingIndicator.setTranslationX(second * 1f / mediaDuration * indicatorTrackWidth);
                            mPlayingIndicator.setVisibility(View.VISIBLE);
                            mPlayDuration.setText(formatSeconds(second));
                        }
                    }
                });
            }
        }
    }
}
