/*
 * Hosts the image editor for one or more display devices, given as address keys into
 * UdpService.connectedDevices. onCreate reads the arguments, then onCreateView builds one
 * DeviceRect per device, either from grid positions or from each device's stored origin.
 * updateDeviceRects then moves and scales these rects in place so they fit the preview. The
 * preview, blur, duration and quality widgets feed the fields that createMediaFile later reads to
 * clip the image and build the MediaFile. Text overlays come back from PaintsActivity through
 * onActivityResult.
 */
package com.dorvevex.missyou.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;
import b.u.AppUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.appyvet.materialrangebar.RangeBar;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.EditMediaActivity;
import com.dorvevex.missyou.activity.PaintsActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.CircleBorderView;
import com.dorvevex.missyou.view.ResizableImageView;
import com.suke.widget.SwitchButton;

import app.device.Device;
import app.device.JpgBinTool;
import device.protocol.DeviceRect;
import device.protocol.TransferState;

import app.util.TimestampUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditImageMediaFragment extends Fragment implements
        EditMediaActivity.EmptyCallback,
        EditMediaActivity.MediaFileCreator {

    public String TAG = "xqz EditImageMediaFragment";

    /**
     * Device addresses, used as keys into UdpService.connectedDevices; onCreateView and
     * createMediaFile read devices[0], so at least one entry is needed.
     */
    public String[] devices = new String[0];

    /**
     * Mode of the first device, read in onCreateView; 3 hides the quality mark.
     */
    public int quality;
    /**
     * Display time in seconds, set by the range bar; createMediaFile turns it into milliseconds.
     */
    public int duration;

    public String mediaPath;
    public String mediaName;

    public ResizableImageView mBackground;

    public RangeBar mDurationEditor;

    public TextView mDurationIndication;

    public CircleBorderView mCircleView;

    public LinearLayout mBlurLayout;
    public LinearLayout mBlurMarkLayout;
    public Spinner mBlurSpinner;
    public SwitchButton qualitySwitch;
    public LinearLayout qualityMarkLayout;

    /**
     * One rect per entry of devices, in the same order; updateDeviceRects rescales them in place,
     * so after onCreateView they hold preview coordinates, not device coordinates.
     */
    public DeviceRect[] devicesRects;

    public Unbinder unbinder;

    /**
     * Packs the inputs into the fragment's arguments; onCreate reads back the devices, media path
     * and media name keys.
     */
    public static EditImageMediaFragment newInstance(String[] devices, String mediaPath, String mediaName, String deviceAddress) {
        EditImageMediaFragment fragment = new EditImageMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("com.dorvevex.missyou.extra.devices", devices);
        bundle.putString("com.3ddisplay.extra.MEDIA_PATH", mediaPath);
        bundle.putString("com.3ddisplay.extra.MEDIA_NAME", mediaName);
        bundle.putString("com.3display.extra.DEVICE_ADDRESS", deviceAddress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_image_media, container, false);
        unbinder = ButterKnife.bind(this, view);

        boolean restored = false;
        // Holds the last blur choice under "blur_index" so the spinner reopens on it.
        SharedPreferences cache = getActivity().getSharedPreferences("com.dorvevex.f20ad", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = cache.edit();

        // A layout is computed from grid positions only for two or more devices, and only when at
        // least one of them is not asleep. Otherwise each device's stored origin and group are
        // used.
        if (devices.length >= 2) {
            int sleepingCount = 0;
            for (String devAddress : devices) {
                Device deviceClient = UdpService.connectedDevices.get(devAddress);
                // A device counts as asleep only when sleepState is exactly 1.
                if (deviceClient.deviceStatus.sleepState == 1) {
                    sleepingCount += 1;
                }
            }

            if (sleepingCount != devices.length) {
                List<DeviceRect> rects = new ArrayList<>();
                int maxV = 0;
                int maxH = 0;
                // Any missing or zero grid position value falls back to the stored positions.
                boolean parsed = true;

                for (String devAddress : devices) {
                    Device deviceClient = UdpService.connectedDevices.get(devAddress);
                    // gridPosition is expected as "v-h". For example, "2-3" gives x = (3-1)*400 =
                    // 800 and y = (2-1)*400 = 400. Since 2+3 is odd, the group is 2, which is
                    // stored below as 1.
                    String[] items = deviceClient.deviceStatus.gridPosition.split("-");
                    if (items == null || items.length != 2) {
                        parsed = false;
                        break;
                    }

                    int v;
                    int h;
                    try {
                        v = Integer.parseInt(items[0]);
                        h = Integer.parseInt(items[1]);
                        // Positions start at 1, so a 0 in either part makes the whole grid layout
                        // fall back.
                        if (v == 0 || h == 0) {
                            parsed = false;
                            break;
                        }
                    } catch (Exception e) {
                        parsed = false;
                        break;
                    }

                    // maxV and maxH are tracked but not read later in this method.
                    maxV = Math.max(v, maxV);
                    maxH = Math.max(h, maxH);
                    int sum = v + h;
                    int group = sum % 2 == 0 ? 1 : 2;
                    // Tiles are 400 apart while each rect is 556 wide, so neighbouring rects
                    // overlap by 156.
                    rects.add(new DeviceRect(devAddress, (h - 1) * 400, (v - 1) * 400, 556, group));
                }

                if (parsed) {
                    devicesRects = new DeviceRect[devices.length];
                    int i = 0;
                    for (DeviceRect rect : rects) {
                        // Moves the group from 1 or 2 down to 0 or 1.
                        DeviceRect deviceRect = new DeviceRect(rect.id, rect.x, rect.y, 556, rect.type - 1);
                        devicesRects[i++] = deviceRect;
                    }
                    // Passes false because onResume hands devicesRects to mBackground.
                    updateDeviceRects(false);
                    restored = true;
                }
            }
        }

        if (!restored) {
            devicesRects = new DeviceRect[devices.length];
            int i = 0;
            for (String devAddress : devices) {
                Device deviceClient = UdpService.connectedDevices.get(devAddress);
                DeviceRect deviceRect = new DeviceRect(deviceClient.deviceId, deviceClient.deviceStatus.positionX,
                        deviceClient.deviceStatus.positionY, 556, deviceClient.deviceStatus.positionType);
                devicesRects[i++] = deviceRect;
            }
            updateDeviceRects(false);
        }

        // Quality follows the first device only, even when several are shown.
        Device deviceClient = UdpService.connectedDevices.get(devices[0]);
        quality = deviceClient.deviceStatus.mode;

        mBackground.setLimitBounds(false);
        // The bitmap is set after the first layout pass, when the view has its size; the listener
        // removes itself first so it runs once.
        mBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int permStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permStatus == PackageManager.PERMISSION_GRANTED) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mediaPath);
                    mBackground.setBitmap(bitmap);
                } else {
                    // Without storage permission the host activity closes instead of showing an
                    // empty preview.
                    getActivity().finish();
                }
            }
        });

        mDurationEditor.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            mDurationIndication.setText(String.format(Locale.ENGLISH, "%s s", rightPinValue));
            // rightPinValue is the pin's label string, so it must hold a whole number for
            // Integer.valueOf.
            duration = Integer.valueOf(rightPinValue);
        });
        mDurationEditor.setSeekPinByValue(10);

        String[] blurLabels = getResources().getStringArray(R.array.blur);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_select, blurLabels);
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        mBlurSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt("blur_index", position);
                editor.commit();

                boolean circle;
                int radius;
                // Entry 0 keeps a plain frame with radius 30; entry n gives a ring of radius 10n,
                // so entry 2 gives 20.
                if (position == 0) {
                    radius = 30;
                    circle = false;
                } else {
                    radius = 10 * position;
                    circle = true;
                }

                mBackground.setRingMode(circle, radius);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener is attached before the adapter and saved index are set, so restoring the
        // selection also runs onItemSelected and reapplies the ring mode.
        mBlurSpinner.setAdapter(spinnerAdapter);
        int index = cache.getInt("blur_index", 0);
        mBlurSpinner.setSelection(index);

        if (devicesRects != null && devicesRects.length > 1) {
            // INVISIBLE hides the mark but keeps its space in the layout.
            mBlurMarkLayout.setVisibility(View.INVISIBLE);
        }

        if (quality == 3) {
            qualityMarkLayout.setVisibility(View.GONE);
        } else {
            qualityMarkLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments devices stays an empty array.
        if (getArguments() != null) {
            devices = getArguments().getStringArray("com.dorvevex.missyou.extra.devices");
            mediaPath = getArguments().getString("com.3ddisplay.extra.MEDIA_PATH");
            mediaName = getArguments().getString("com.3ddisplay.extra.MEDIA_NAME");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void doClick(View view) {
        switch (view.getId()) {
            // symmetry_x flips the image vertically and symmetry_y flips it horizontally.
            case R.id.symmetry_x:
                mBackground.flipVertical();
                break;
            case R.id.symmetry_y:
                mBackground.flipHorizontal();
                break;
            case R.id.drawtext:
                Intent intent = new Intent(getActivity(), PaintsActivity.class);
                // Request code 1003 is matched in onActivityResult.
                startActivityForResult(intent, 1003, null);
                break;
        }
    }

    /**
     * Finds the bounding box of all rects, counting each rect's size, then moves the box's
     * top-left corner to 0,0 and scales by resizeFactor. For example, rects at (0,0) and (400,0)
     * of size 556 give a 956 by 556 box, so 956 is the side that is scaled. Reads rects[0], so at
     * least one rect is needed.
     */
    public void updateDeviceRects(boolean rebuild) {
        DeviceRect[] rects = devicesRects;
        DeviceRect firstRect = rects[0];
        int minX = firstRect.x;
        int minY = firstRect.y;
        int maxX = firstRect.x + firstRect.size;
        int maxY = firstRect.y + firstRect.size;
        for (DeviceRect rect : rects) {
            minX = Math.min(minX, rect.x);
            minY = Math.min(minY, rect.y);
            maxX = Math.max(maxX, rect.x + rect.size);
            maxY = Math.max(maxY, rect.y + rect.size);
        }

        int visualWidth = maxX - minX;
        int visualHeight = maxY - minY;
        // scale so that the longer side matches the app's golden side
        int maxSide = Math.max(visualWidth, visualHeight);
        double resizeFactor = App.instance.getGoldenSide() / maxSide;

        for (DeviceRect rect : devicesRects) {
            // Subtract before scaling, so the smallest x and y become 0.
            rect.x = (int) ((rect.x - minX) * resizeFactor);
            rect.y = (int) ((rect.y - minY) * resizeFactor);
            rect.size = (int) (rect.size * resizeFactor);
        }

        int mirrorWidth = (int) (visualWidth * resizeFactor);
        int mirrorHeight = (int) (visualHeight * resizeFactor);
        mCircleView.setCircles(devicesRects, mirrorWidth, mirrorHeight);
        mBackground.setRadiusAndSize(mirrorWidth, mirrorHeight);

        // With rebuild the preview image and circle bitmap are refreshed at once; otherwise only
        // sizes and circles are set.
        if (rebuild) {
            mBackground.setDevices(devicesRects);
            mCircleView.rebuildBitmap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the current rects to the preview each time the fragment resumes.
        mBackground.setDevices(devicesRects);
    }

    @Override
    @SuppressLint("CheckResult")
    public MediaFile createMediaFile(String mediaName) {
        // The quality switch decides whether clipToCircle draws the frame.
        boolean showFrame = qualitySwitch.isChecked();
        File audioFolder = App.instance.getAudioFolder();
        if (!audioFolder.exists()) {
            audioFolder.mkdirs();
        }
        // Empties the audio folder before each new media file.
        AppUtils.deleteFilesIn(audioFolder);
        JpgBinTool jpgBinTool = null;
        // Clip settings come from the first device, and only when it is connected. Mode 2 clips
        // and mode 3 builds a JpgBinTool from its transfer state; in both, squareFrames keeps its
        // previous value. Any other mode turns clipping off.
        if (devices.length > 0 && UdpService.connectedDevices.containsKey(devices[0])) {
            Device deviceClient = UdpService.connectedDevices.get(devices[0]);

            // The pixel size goes into a static field of ResizableImageView, so it is shared by
            // every instance.
            ResizableImageView.templateSize = deviceClient.deviceStatus.pixelSize;
            if (deviceClient.deviceStatus.mode == 2) {
                mBackground.squareFrames = true;
            } else if (deviceClient.deviceStatus.mode == 3) {
                TransferState mediaInfo = deviceClient.stripProfile;
                jpgBinTool = new JpgBinTool(mediaInfo.width, mediaInfo.lines, mediaInfo.direction, mediaInfo.colorTable, mediaInfo.weights, mediaInfo.tileRows,
                        mediaInfo.tileSize, mediaInfo.maxSize);
            } else {
                mBackground.squareFrames = false;
            }
        }

        // jpgBinTool stays null unless the first device is in mode 3.
        mBackground.clipToCircle(jpgBinTool, mediaPath, showFrame);
        this.mediaName = mediaName;
        if (this.mediaName == null || this.mediaName.isEmpty()) {
            this.mediaName = "IMG_" + TimestampUtil.formatTimestamp();
        }

        // duration is in seconds, so 10 s becomes 10000 ms.
        MediaFile mediaFile = new MediaFile(0, "clipimage", this.mediaName, duration * 1000, 1);
        // A failure while resetting counters is only logged; the media file is still returned.
        try {
            for (String devAddress : devices) {
                Device deviceClient = UdpService.connectedDevices.get(devAddress);
                deviceClient.resetCounters();
            }
        } catch (Exception ex) {
            Log.d(TAG, "onSend: " + ex.getMessage());
        }
        return mediaFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for request 1003 with RESULT_OK and action "add_text".
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK && data.getStringExtra("action").equals("add_text")) {
            // Overlays are replaced only when PaintsActivity left strokes in the shared list.
            if (!EditMediaActivity.sharedPaintStrokes.isEmpty()) {
                mCircleView.setOverlays(EditMediaActivity.sharedPaintStrokes);
            }
        }
    }
}
