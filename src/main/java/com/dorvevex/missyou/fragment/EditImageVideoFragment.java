/*
 * Previews a stored frame sequence across one or more connected devices, lets the user trim it to
 * a range of whole seconds, and exports that range as a clip. onCreate reads the device ids, media
 * folder and frame count from the arguments and empties the clip output folder. onCreateView then
 * lays the devices out as scaled circles, using either their "row-column" grid positions or their
 * stored positions, and starts looping playback. Playback runs on an io thread, decodes numbered
 * .bin frames and posts each one to the UI through PlaybackProgressRunnable; clearing the shared
 * playing flag stops it. createMediaFile stops playback, has the image view split and save the
 * chosen range, and returns a MediaFile that describes it.
 */
package com.dorvevex.missyou.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;
import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.EditMediaActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableImageView;
import com.suke.widget.SwitchButton;

import app.device.Device;
import app.device.JpgBinTool;
import app.camera.capture.PlaybackProgressRunnable;
import device.protocol.DeviceConfig;
import device.protocol.DeviceRect;
import device.protocol.TransferState;
import app.util.TimestampUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies createMediaFile for EditMediaActivity.MediaFileCreator.
 * EditImageVideoFragment_ViewBinding fills the view fields when ButterKnife.bind runs, and its
 * unbind sets them back to null.
 */
public class EditImageVideoFragment extends Fragment implements EditMediaActivity.EmptyCallback, EditMediaActivity.MediaFileCreator {
    /**
     * Stays empty unless the arguments supply "com.dorvevex.missyou.extra.devices"; onCreateView needs
     * at least one id.
     */
    public String[] deviceIds = new String[0];
    /**
     * Folder of frames named 1.bin, 2.bin and so on. Frame n is read from mediaPath + "/" + n +
     * ".bin".
     */
    public String mediaPath;
    public String mediaName;
    /**
     * Total frame count from the arguments; it is also the end frame of playback. The default of 0
     * makes onCreateView finish the activity.
     */
    public int mediaFrames;

    public CompositeDisposable disposables;
    /**
     * One rect per device id, in the same order. Rebuilt in each onCreateView and rescaled in
     * place by fitDevices.
     */
    public DeviceRect[] deviceRects;
    /**
     * Mode of the first device. Mode 3 hides the quality row.
     */
    public int mediaType;

    /**
     * Range bar ticks are seconds, so a frame number is tick * framesPerSecond. Set to 20 for
     * preview and to 15 just before export.
     */
    public int framesPerSecond;
    /**
     * The selected range in whole seconds. When playback reaches the last frame it jumps back to
     * startTick * framesPerSecond.
     */
    public int startTick;
    public int endTick;
    /**
     * Inner width of the indicator container (width minus start and end padding), measured on its
     * first layout. It is 0 until then.
     */
    public long indicatorMaxWidth;
    /**
     * mediaFrames / framesPerSecond with integer division: 45 frames at 20 fps give 2, so a
     * partial last second cannot be selected.
     */
    public int maxTick;

    public ResizableImageView imageView;

    public TextView mPlayDuration;
    public ImageButton mPlayAndPause;
    public RangeBar mDurationEditor;
    public TextView mStartTimeText;
    public TextView mEndTimeText;

    public LinearLayout mPlayingIndicatorContainer;
    public LinearLayout mPlayingIndicator;
    public CircleBorderView mCircleView;

    public LinearLayout mBlurLayout;
    public LinearLayout mBlurMarkLayout;
    public Spinner mBlurSpinner;

    public SwitchButton qualitySwitch;
    public LinearLayout qualityMarkLayout;

    /**
     * Last frame shown. The playback thread writes it, and so does the range bar listener on the
     * UI thread.
     */
    public int currentFrame;
    /**
     * Loop condition of the playback thread. Clearing it ends the loop after the frame in
     * progress.
     */
    public boolean playing = false;
    /**
     * True from the start of the playback callable until its result reaches the main thread.
     * doClick uses it to choose between pause and start.
     */
    public boolean playTaskRunning = false;

    public Unbinder unbinder;

    public EditImageVideoFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_image_video_media, container, false);
        // Fills every view field through EditImageVideoFragment_ViewBinding. All view access below
        // depends on this call.
        unbinder = ButterKnife.bind(this, view);

        if (mediaFrames == 0) {
            getActivity().finish();
        }

        // The editor is captured by the blur spinner listener, which stores the chosen index.
        SharedPreferences preferences = getActivity().getSharedPreferences("com.dorvevex.f20ad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        boolean gridLayoutUsed = false;
        // The grid layout is tried only with two or more devices.
        if (deviceIds.length >= 2) {
            int sleepingCount = 0;
            for (String id : deviceIds) {
                if (UdpService.connectedDevices.get(id).deviceStatus.sleepState == 1) {
                    sleepingCount += 1;
                }
            }

            // If every device reports sleepState 1, the grid is skipped and the stored positions
            // are used.
            if (sleepingCount != deviceIds.length) {
                List<DeviceRect> gridRects = new ArrayList<>();
                // any unparsable grid position falls back to the stored device positions
                boolean allParsed = true;
                int maxRow = 0;
                int maxColumn = 0;
                for (String id : deviceIds) {
                    String position = UdpService.connectedDevices.get(id).deviceStatus.gridPosition;
                    // gridPosition is expected as "row-column". Any other shape, a zero or a
                    // non-number drops the whole grid attempt.
                    String[] parts = position.split("-");
                    if (parts != null && parts.length == 2) {
                        try {
                            int row = Integer.parseInt(parts[0]);
                            int column = Integer.parseInt(parts[1]);
                            if (row != 0 && column != 0) {
                                maxRow = Math.max(row, maxRow);
                                maxColumn = Math.max(column, maxColumn);

                                // Neighbouring cells alternate between 1 and 2. For example, "2-3"
                                // gives 5, which is odd, so the group is 2; the copy below lowers
                                // it to 1.
                                int group = (row + column) % 2 == 0 ? 1 : 2;
                                // Grid steps are 400 units apart, with x taken from the column and
                                // y from the row. "2-3" gives x 800, y 400. Circles are 556
                                // across, so neighbours overlap.
                                gridRects.add(new DeviceRect(
                                        id,
                                        (column - 1) * 400,
                                        (row - 1) * 400,
                                        556,
                                        group
                                ));
                            } else {
                                allParsed = false;
                                break;
                            }
                        } catch (Exception e) {
                            allParsed = false;
                            break;
                        }
                    } else {
                        allParsed = false;
                        break;
                    }
                }

                // Reaching here with allParsed true means gridRects holds exactly one rect per id,
                // because any failure breaks out first.
                if (allParsed) {
                    deviceRects = new DeviceRect[deviceIds.length];
                    int index = 0;
                    for (DeviceRect rect : gridRects) {
                        // Keeps the grid x, y and the 556 size, and turns group 1 or 2 into type 0
                        // or 1.
                        DeviceRect deviceRect = new DeviceRect(
                                rect.id,
                                rect.x,
                                rect.y,
                                556,
                                rect.type - 1
                        );
                        deviceRects[index++] = deviceRect;
                    }

                    // gridLayoutUsed is still false here, so fitDevices does not hand the rects to
                    // imageView; onResume does that.
                    fitDevices(gridLayoutUsed);

                    // Marks the grid as applied so the stored-position fallback below is skipped.
                    gridLayoutUsed = true;
                }
            }
        }

        // Fallback: each device's stored positionX, positionY and positionType, with the same
        // fixed size of 556.
        if (!gridLayoutUsed) {
            deviceRects = new DeviceRect[deviceIds.length];
            int index = 0;
            for (String id : deviceIds) {
                Device client = UdpService.connectedDevices.get(id);

                DeviceRect deviceRect = new DeviceRect(
                        client.deviceId,
                        client.deviceStatus.positionX,
                        client.deviceStatus.positionY,
                        556,
                        client.deviceStatus.positionType
                );

                deviceRects[index++] = deviceRect;
            }

            fitDevices(gridLayoutUsed);
        }


        // The first id acts as the master, and its mode sets mediaType.
        String ip = deviceIds[0];
        Device firstDevice = UdpService.connectedDevices.get(ip);

        mediaType = firstDevice.deviceStatus.mode;

        imageView.setLimitBounds(false);
        // Waits for the first layout so the image view has a size before 1.bin is decoded into it.
        // The listener removes itself, so this runs once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                EditImageVideoFragment.this.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Without storage write permission no frame is read, and the activity closes.
                int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mediaPath + "/1.bin");
                    EditImageVideoFragment.this.imageView.setBitmap(bitmap);
                } else {
                    getActivity().finish();
                }
            }
        });


        // Preview rate: 1000 / 20 gives 50 ms between frames.
        framesPerSecond = 20;

        maxTick = mediaFrames / framesPerSecond;
        startTick = 0;
        endTick = maxTick;

        // With 100 frames, maxTick is 5, so the duration, start and end texts show "5s", "0s" and
        // "5s".
        mPlayDuration.setText(formatTime(endTick - startTick));
        mStartTimeText.setText(formatTime(startTick));
        mEndTimeText.setText(formatTime(endTick));

        mDurationEditor.setTickEnd(maxTick);
        mDurationEditor.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            // Remembers the pin indices so a later callback can tell which pin moved.
            public int lastLeft = mDurationEditor.getLeftIndex();
            public int lastRight = mDurationEditor.getRightIndex();

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, final int leftPinIndex, final int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pushes out-of-range pins back. A left pin below 0 resets the pins to 0..endTick;
                // a right pin past maxTick resets them to startTick..maxTick.
                if (leftPinIndex < 0) {
                    mDurationEditor.setRangePinsByIndices(0, endTick);
                } else if (rightPinIndex > maxTick) {
                    mDurationEditor.setRangePinsByIndices(startTick, maxTick);
                } else if (leftPinIndex >= rightPinIndex) {
                    if (lastLeft != leftPinIndex) {
                        mDurationEditor.setRangePinsByIndices(endTick - 1, endTick);
                    } else if (lastRight != rightPinIndex) {
                        mDurationEditor.setRangePinsByIndices(startTick, startTick + 1);
                    }
                } else {
                    // Applies only one pin change per callback, and the left pin wins. Either
                    // change rewinds playback to startTick * framesPerSecond.
                    if (lastLeft != leftPinIndex) {
                        lastLeft = leftPinIndex;
                        startTick = leftPinIndex;
                        currentFrame = startTick * framesPerSecond;
                        mStartTimeText.setText(formatTime(startTick));
                    } else if (lastRight != rightPinIndex) {
                        currentFrame = startTick * framesPerSecond;
                        lastRight = rightPinIndex;
                        endTick = rightPinIndex;
                        mEndTimeText.setText(formatTime(endTick));
                    } else {
                        // No index changed, so nothing is updated.
                        return;
                    }
                }
            }
        });

        mPlayingIndicatorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPlayingIndicatorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                indicatorMaxWidth = mPlayingIndicatorContainer.getWidth() - mPlayingIndicatorContainer.getPaddingStart() - mPlayingIndicatorContainer.getPaddingEnd();
            }
        });

        // currentFrame starts at 0, so the first frame decoded here is 1.bin.
        this.startPlayback(mediaPath, mediaFrames);


        String[] blurArray = getResources().getStringArray(R.array.blur);

        ArrayAdapter<String> blurAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_select, blurArray);
        blurAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);

        mBlurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt("blur_index", position);
                editor.commit();

                // Position 0 turns ring mode off, passing 30. Position n turns it on with n * 10,
                // so position 3 passes 30 as well.
                imageView.setRingMode(position != 0, position == 0 ? 30 : position * 10);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mBlurSpinner.setAdapter(blurAdapter);
        // Restores the last stored blur index, or 0 when none is stored.
        int blurIndex = preferences.getInt("blur_index", 0);
        mBlurSpinner.setSelection(blurIndex);

        if (deviceRects != null && deviceRects.length > 1) {
            // INVISIBLE keeps the space of the blur mark when more than one device is shown.
            mBlurMarkLayout.setVisibility(View.INVISIBLE);
        }

        // Mode 3 removes the quality row from the layout; every other mode shows it.
        if (mediaType == 3) {
            qualityMarkLayout.setVisibility(View.GONE);
        } else {
            qualityMarkLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            deviceIds = args.getStringArray("com.dorvevex.missyou.extra.devices");
            mediaPath = args.getString("com.3ddisplay.extra.MEDIA_PATH");
            mediaFrames = args.getInt("com.missyou.extra.MEDIA_FRAMES", 0);
            mediaName = args.getString("com.3ddisplay.extra.MEDIA_NAME");
        }

        // Playback subscriptions are collected here and released in onDestroyView().
        disposables = new CompositeDisposable();

        // Empties <media folder>/clipimage/, the folder named "clipimage" that createMediaFile
        // puts in its MediaFile. An IOException is only printed.
        String clipImagePath = String.format("%s/%s/", App.instance.getMediaFolder(), "clipimage");
        File clipImageFolder = new File(clipImagePath);
        try {
            AppUtils.deleteRecursively(clipImageFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates to whole seconds and appends "s": 4.9 gives "4s".
     */
    public final String formatTime(float seconds) {
        return String.format("%ds", (int) seconds);
    }

    /**
     * Shifts all rects so the bounding box starts at 0,0, then scales so its longer side maps to
     * getGoldenSide(). Two rects at x 0 and 800 with size 556 give w 1356 and h 556, so 1356 is
     * scaled. deviceRects must be non-empty. The rects are changed in place, and int casts truncate.
     */
    public void fitDevices(boolean rebuild) {
        DeviceRect master = deviceRects[0];
        int minLeft = master.x;
        int minTop = master.y;
        int maxRight = master.x + master.size;
        int maxBottom = master.y + master.size;

        for (DeviceRect rect : deviceRects) {
            minLeft = Math.min(minLeft, rect.x);
            minTop = Math.min(minTop, rect.y);
            maxRight = Math.max(maxRight, rect.x + rect.size);
            maxBottom = Math.max(maxBottom, rect.y + rect.size);
        }

        int w = maxRight - minLeft;
        int h = maxBottom - minTop;
        int longerSide = Math.max(w, h);

        double ratio = App.instance.getGoldenSide() / longerSide;

        for (DeviceRect rect : deviceRects) {
            rect.x = (int) ((rect.x - minLeft) * ratio);
            rect.y = (int) ((rect.y - minTop) * ratio);
            rect.size = (int) (rect.size * ratio);
        }

        int finalW = (int) (w * ratio);
        int finalH = (int) (h * ratio);

        // mCircleView always gets the scaled rects. imageView gets only the size unless rebuild is
        // true.
        mCircleView.setCircles(deviceRects, finalW, finalH);
        imageView.setRadiusAndSize(finalW, finalH);

        if (rebuild) {
            imageView.setDevices(deviceRects);
            mCircleView.rebuildBitmap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the playback loop. onResume does not restart it.
        playing = false;
    }

    /**
     * 在后台线程逐帧播放媒体目录中的 .bin 帧
     *
     * @see PlaybackProgressRunnable
     */
    public void startPlayback(final String mediaPath, final int endFrame) {
        File file = new File(mediaPath);
        // Nothing plays if the folder is missing or there are no frames.
        if (!file.exists() || endFrame < 1) {
            return;
        }

        playing = true;
        // 资源改变
        mPlayAndPause.setImageResource(R.drawable.image_pause);

        // Whole milliseconds per frame: 1000 / 20 = 50.
        long sleepInterval = 1000 / framesPerSecond;

        disposables.add(Observable.fromCallable(() -> {
            playTaskRunning = true;
            // Each pass moves to the next frame, decodes it off the main thread and posts it with
            // PlaybackProgressRunnable. With endFrame 100 and startTick 2, frame 100 is shown,
            // currentFrame becomes 40, and 41 comes next. The loop repeats until playing is
            // cleared.
            while (currentFrame < endFrame && playing) {
                currentFrame++;
                String framePath = mediaPath + "/" + currentFrame + ".bin";
                Bitmap bitmap = BitmapFactory.decodeFile(framePath);

                getActivity().runOnUiThread(new PlaybackProgressRunnable(this, bitmap, endFrame));

                if (currentFrame >= endFrame) {
                    currentFrame = startTick * framesPerSecond;
                }
                Thread.sleep(sleepInterval);
            }
            return 0;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    playTaskRunning = false;
                    //资源改变
                    mPlayAndPause.setImageResource(R.drawable.image_play);
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the fitted rects to imageView on every resume. The rects built in onCreateView
        // reach imageView only here.
        imageView.setDevices(deviceRects);
    }

    /**
     * Click handler that the view binding wires to both flip buttons and to play/pause. A tap
     * while a task runs only clears playing, and the icon changes when that task finishes.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.symmetry_x:
                imageView.flipVertical();
                break;
            case R.id.symmetry_y:
                imageView.flipHorizontal();
                break;
            case R.id.play_and_pause:
                if (playTaskRunning) {
                    this.playing = false;
                } else {
                    this.startPlayback(mediaPath, mediaFrames);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the loop and disposes the playback subscription before unbinding. After unbind
        // every view field is null.
        playing = false;
        disposables.dispose();
        unbinder.unbind();
    }

    @Override
    public MediaFile createMediaFile(String name) {
        boolean qualityHigh = qualitySwitch.isChecked();

        JpgBinTool jpgBinTool = null;
        // Stops the preview loop before clips are written.
        playing = false;

        App.audioExtracted = true;

        // Device settings are applied only while the first id is still connected. Otherwise the
        // export uses the image view's current settings and no JpgBinTool.
        if (deviceIds.length > 0 && UdpService.connectedDevices.containsKey(deviceIds[0])) {
            Device master = UdpService.connectedDevices.get(deviceIds[0]);
            DeviceConfig config = master.deviceStatus;
            ResizableImageView.templateSize = config.pixelSize;
            framesPerSecond = Math.min(framesPerSecond, config.maxFrameRate);

            int mediaType = master.deviceStatus.mode;
            // Type 2 enables clipping, and other types except 3 disable it. Type 3 leaves
            // squareFrames as it is and builds a JpgBinTool from the master's transfer state.
            // jpgBinTool stays null for every other type.
            if (mediaType == 2) {
                imageView.squareFrames = true;
            } else if (mediaType == 3) {
                TransferState state = master.stripProfile;
                jpgBinTool = new JpgBinTool(state.width, state.lines, state.direction, state.colorTable, state.weights, state.tileRows, state.tileSize, state.maxSize);
            } else {
                imageView.squareFrames = false;
            }
        }

        // Export runs at 15 fps, so a 0..4 s range gives 4000 ms and (4 - 0) * 15 = 60 frames in
        // the MediaFile below.
        framesPerSecond = 15;
        //保存路径
        imageView.splitAndSaveClips(mediaPath, startTick, endTick, framesPerSecond, jpgBinTool, qualityHigh);
        mediaName = name;
        // name must not be null. An empty name becomes "VID_" plus a timestamp.
        if (mediaName.isEmpty()) {
            mediaName = new StringBuilder("VID_").append(TimestampUtil.formatTimestamp()).toString();
        }
        int playDuration = (endTick - startTick) * 1000;
        // Type 2 and folder name "clipimage", the same folder onCreate empties.
        MediaFile mediaFile = new MediaFile(2, "clipimage", mediaName, playDuration, (endTick - startTick) * framesPerSecond);
        // mediaFile is returned without waiting. About a second later onComplete() resets the
        // counters of every device, which must still be connected.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            Thread.sleep(1000);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object value) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
                for (String id : deviceIds) {
                    Device client = UdpService.connectedDevices.get(id);
                    if (client != null) client.resetCounters();
                }
            }
        });
        return mediaFile;

    }
}
