/*
 * Hosts the media editor for a set of connected devices and returns the edited file to the caller
 * as the activity result. onCreate reads the intent, resolves the media type on a background
 * thread and, on the main thread, places an editor fragment chosen by the type extra or by the
 * MIME type. It then wires the send button: storage permission, a name dialog, validation against
 * names already on the devices, and finally the fragment's MediaFileCreator builds the file. The
 * subscription field is shared: it holds the load first, then the click stream, and onDestroy
 * disposes whichever is current.
 */
package com.dorvevex.missyou.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.drag.LayoutDialog;
import app.device.Device;
import app.device.TaggedValue;
import device.protocol.ProtocolState;
import app.ui.callbacks.DismissDialogCallback;
import app.ui.callbacks.EditMediaRunnable;
import app.util.TimestampUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import b.u.AppUtils;

import butterknife.ButterKnife;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.fragment.EditImageMediaFragment;
import com.dorvevex.missyou.fragment.EditImageVideoFragment;
import com.dorvevex.missyou.fragment.EditVideoMediaFragment;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.view.PaintView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jakewharton.rxbinding2.view.RxView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class EditMediaActivity extends AppCompatActivity {
    /**
     * Set by the view binding from R.id.title_action; onComplete requires it to be non-null before
     * it subscribes to its clicks.
     */
    public Button mSend;

    public interface EmptyCallback {
    }
    
    /**
     * Whatever fragment ends up in contentFragment is cast to this on submit, so it must implement
     * it; returning null keeps the editor open.
     */
    public interface MediaFileCreator {
        MediaFile createMediaFile(String name);
    }
    
    /**
     * Chosen in onComplete from the media type, or from the MIME type when the type is unknown.
     */
    public Fragment contentFragment;
    public MediaFile mediaFile;
    /**
     * First holds the background load, then is overwritten by the send-button click subscription.
     */
    public Disposable subscription;
    /**
     * Device addresses: keys into UdpService.connectedDevices, and returned to the caller under
     * "sendkeys".
     */
    public String[] devices;
    /**
     * Names from the file lists of every target device, without duplicates; a submitted name found
     * here is refused.
     */
    public List<String> existingNames = new ArrayList<>();
    /**
     * Taken from the intent; on Android 10+ with an unknown type it is replaced on the io thread
     * by the path resolved from the Uri.
     */
    public String mediaPath;
    public LayoutDialog progressDialog;
    public static LinkedList<PaintView.PaintStroke> sharedPaintStrokes = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the screen on while editing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_edit_media);
        ButterKnife.bind(this);
        // On recreation the fragment manager restores the fragment that was already added, so
        // setup stops here to avoid adding a second one.
        if (savedInstanceState != null) {
            return;
        }
        this.devices = getIntent().getStringArrayExtra("com.dorvevex.missyou.extra.devices");
        String mediaName = getIntent().getStringExtra("com.3ddisplay.extra.MEDIA_NAME");
        // -1 means the type is unknown and is derived from the MIME type in onComplete; 0, 1 and 2
        // pick a fragment directly.
        final int mediaType = getIntent().getIntExtra("com.missyou.extra.MEDIA_TYPE", -1);
        final int frames = getIntent().getIntExtra("com.missyou.extra.MEDIA_FRAMES", 0);
        this.mediaPath = getIntent().getStringExtra("com.3ddisplay.extra.MEDIA_PATH");
        final String deviceAddress = getIntent().getStringExtra("com.3display.extra.DEVICE_ADDRESS");
        final Uri mediaUri = getIntent().getData();
        // Without a data Uri the activity closes before any subscription or event bus registration
        // exists.
        if (mediaUri == null) {
            AppUtils.showShort(R.string.edit_media_toast_no_media_file);
            finish();
            return;
        }
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            // on Android 10+ an unknown media type is resolved to a file path in the background
            if (mediaType == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Posted to the main thread before the path lookup, which stays on the io thread.
                runOnUiThread(new EditMediaRunnable(this));
                mediaPath = AppUtils.getPathFromUri(mediaUri);
            }
            // The source only completes; onNext is never called, so all fragment selection happens
            // in onComplete.
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                EditMediaActivity.this.subscription = disposable;
            }

            @Override
            public void onNext(Object o) {
            }

            @Override
            public void onError(Throwable e) {
                // A failed load only dismisses the progress dialog and shows a toast; the activity
                // stays open with no fragment.
                EditMediaActivity.this.dismissProgress();
                AppUtils.showLong(R.string.tip_file_damaged);
            }

            @Override
            public void onComplete() {
                // Does nothing when no progress dialog is showing.
                EditMediaActivity.this.dismissProgress();
                String tag = "";
                if (mediaType == -1) {
                    String mimetype = EditMediaActivity.this.getContentResolver().getType(mediaUri);
                    if (mimetype != null) {
                        // Octet-stream content goes to the video editor without the duration check
                        // used for "video/" types.
                        if (mimetype.equals("application/octet-stream")) {
                            EditMediaActivity.this.contentFragment = EditVideoMediaFragment.newInstance(EditMediaActivity.this.devices, mediaUri, mediaName, EditMediaActivity.this.mediaPath, deviceAddress);
                        } else {
                            // Keeps the top-level type, e.g. "video/mp4" becomes "video".
                            String mimetype2 = mimetype.substring(0, mimetype.indexOf('/'));
                            // c ends as 0 for "image", 1 for "video" and stays 65535 otherwise;
                            // the hash test narrows the match and equals confirms it.
                            char c = 65535;
                            int hashCode = mimetype2.hashCode();
                            if (hashCode != 100313435) {
                                if (hashCode == 112202875 && mimetype2.equals("video")) {
                                    c = 1;
                                }
                            } else if (mimetype2.equals("image")) {
                                c = 0;
                            }
                            // Any top-level type other than image or video closes the activity
                            // without a toast.
                            if (c != 0) {
                                if (c == 1) {
                                    try {
                                        // A negative duration or any exception while reading it is
                                        // reported as a load failure and closes the activity.
                                        if (EditVideoMediaFragment.getDurationFromUri(mediaUri) < 0) {
                                            AppUtils.showShort(R.string.edit_media_toast_video_failed_to_load);
                                            EditMediaActivity.this.finish();
                                            return;
                                        } else {
                                            EditMediaActivity.this.contentFragment = EditVideoMediaFragment.newInstance(EditMediaActivity.this.devices, mediaUri, mediaName, EditMediaActivity.this.mediaPath, deviceAddress);
                                        }
                                    } catch (Exception ignored) {
                                        AppUtils.showShort(R.string.edit_media_toast_video_failed_to_load);
                                        EditMediaActivity.this.finish();
                                        return;
                                    }
                                } else {
                                    EditMediaActivity.this.finish();
                                    return;
                                }
                            } else if (mimetype.contains("gif")) {
                                AppUtils.showShort(R.string.edit_media_toast_gif_not_support);
                                EditMediaActivity.this.finish();
                                return;
                            } else {
                                EditMediaActivity.this.contentFragment = EditImageMediaFragment.newInstance(EditMediaActivity.this.devices, EditMediaActivity.this.mediaPath, mediaName, deviceAddress);
                            }
                        }
                    } else {
                        EditMediaActivity.this.finish();
                        return;
                    }
                } else if (mediaType == 0) {
                    // Type 0 edits a stored image file inside the media folder, e.g. "/media/clip"
                    // becomes "/media/clip/1.bin".
                    StringBuilder sb = new StringBuilder();
                    sb.append(EditMediaActivity.this.mediaPath);
                    sb.append("/1.bin");
                    EditMediaActivity.this.contentFragment = EditImageMediaFragment.newInstance(EditMediaActivity.this.devices, sb.toString(), mediaName, deviceAddress);
                } else if (mediaType == 1) {
                    EditMediaActivity.this.contentFragment = EditVideoMediaFragment.newInstance(EditMediaActivity.this.devices, mediaUri, mediaName, EditMediaActivity.this.mediaPath, deviceAddress);
                } else if (mediaType == 2) {
                    // Type 2 builds the fragment arguments by hand, reusing the intent's extra
                    // keys and adding the frame count.
                    Fragment fragment = new EditImageVideoFragment();
                    Bundle arguments = new Bundle();
                    arguments.putStringArray("com.dorvevex.missyou.extra.devices", EditMediaActivity.this.devices);
                    arguments.putString("com.3ddisplay.extra.MEDIA_PATH", EditMediaActivity.this.mediaPath);
                    arguments.putInt("com.missyou.extra.MEDIA_FRAMES", frames);
                    arguments.putString("com.3ddisplay.extra.MEDIA_NAME", mediaName);
                    arguments.putString("com.3display.extra.DEVICE_ADDRESS", deviceAddress);
                    fragment.setArguments(arguments);
                    EditMediaActivity.this.contentFragment = fragment;
                }
                // Reached only when a fragment was chosen; every early return above skips the
                // fragment and the send handler.
                FragmentTransaction fragmentTransaction = EditMediaActivity.this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.content, EditMediaActivity.this.contentFragment, tag);
                fragmentTransaction.commit();
                if (EditMediaActivity.this.mSend == null) {
                    throw new NullPointerException("view == null");
                }
                Observable<Object> clickObservable = RxView.clicks(EditMediaActivity.this.mSend);
                RxPermissions permissions = new RxPermissions(EditMediaActivity.this);
                // clicks on the send button first request the storage permission
                Observable<Boolean> grantedClicks = clickObservable.compose(permissions.ensure("android.permission.WRITE_EXTERNAL_STORAGE")).observeOn(AndroidSchedulers.mainThread());
                // Replaces the load subscription, so onDestroy disposes the click stream instead.
                EditMediaActivity.this.subscription = grantedClicks.subscribe(granted -> {
                    if (!granted) {
                        return;
                    }
                    // A media path containing a space is refused before the name dialog opens.
                    if (EditMediaActivity.this.mediaPath.contains(" ")) {
                        AppUtils.showLong(R.string.edit_media_name_err);
                        return;
                    }
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(EditMediaActivity.this);
                    builder.title(R.string.edit_media_name);
                    builder.customView(R.layout.dialog_filename_edit, true);
                    // The dialog stays open after failed validation; the positive handler
                    // dismisses it only when the name is accepted.
                    builder.autoDismiss(false);
                    builder.positiveText(R.string.all_submit);
                    builder.negativeText(R.string.all_cancel);
                    builder.onNegative(DismissDialogCallback.INSTANCE);
                    builder.onPositive((materialDialog, which) -> {
                        String newName = ((EditText) materialDialog.getCustomView().findViewById(R.id.name)).getText().toString();
                        try {
                            // The limit counts UTF-8 bytes, not characters: 40 ASCII letters pass,
                            // while 14 three-byte characters (42 bytes) are refused.
                            if (newName.getBytes("UTF-8").length > 40) {
                                AppUtils.showShort(R.string.device_playlist_toast_name_too_long);
                            } else if (newName.equals("")) {
                                AppUtils.showShort(R.string.device_playlist_toast_name_null);
                            } else if (EditMediaActivity.this.existingNames.contains(newName)) {
                                AppUtils.showToast(EditMediaActivity.this.getString(R.string.device_playlist_toast_name_repeat, newName));
                            } else {
                                materialDialog.dismiss();
                                // Reset before the fragment builds the file.
                                App.exportCancelled = false;
                                EditMediaActivity.this.mediaFile = ((MediaFileCreator) EditMediaActivity.this.contentFragment).createMediaFile(newName);
                                // null: the range was refused with a toast; the editor stays open
                                if (EditMediaActivity.this.mediaFile == null) return;
                                Bundle b = new Bundle();
                                b.putStringArray("sendkeys", EditMediaActivity.this.devices);
                                b.putParcelable("sendfile", EditMediaActivity.this.mediaFile);
                                // The result is the original intent with its extras plus the
                                // device list and the built file.
                                EditMediaActivity.this.setResult(RESULT_OK, EditMediaActivity.this.getIntent().putExtras(b));
                                EditMediaActivity.this.finish();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    });
                    MaterialDialog dialog = builder.build();
                    ((EditText) dialog.getCustomView().findViewById(R.id.name)).setText(mediaName.isEmpty() ? "MD_" + TimestampUtil.formatTimestamp() : mediaName);
                    dialog.show();
                });
            }
        });
        // Registered only when onCreate runs to here; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // clear the temporary clip folders
        try {
            // Removes "<media folder>/clipvideo/" and "<media folder>/clipimage/" on each fresh
            // start; a failure is only logged.
            String clipVideoFolder = String.format("%s/%s/", App.instance.getMediaFolder(), "clipvideo");
            AppUtils.deleteRecursively(new File(clipVideoFolder));
            String clipImageFolder = String.format("%s/%s/", App.instance.getMediaFolder(), "clipimage");
            AppUtils.deleteRecursively(new File(clipImageFolder));
        } catch (Exception e) {
            Log.d("devlog", "onCreate: " + e.getMessage());
        }
        // reset the playback state of each target device and collect the names already in use
        for (String ip : this.devices) {
            // Each target device's send state is reset to its starting values before editing.
            Device device = UdpService.connectedDevices.get(ip);
            device.cancelled = false;
            device.frameIndex = 0;
            device.currentMedia = null;
            device.state = 0;
            // Collects names across all devices, so a name used on any one of them counts as
            // taken.
            for (ProtocolState media : device.fileList) {
                if (!this.existingNames.contains(media.name)) {
                    this.existingNames.add(media.name);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity returns to the foreground the audio folder is created if missing
        // and then emptied.
        File audios = App.instance.getAudioFolder();
        if (!audios.exists()) {
            audios.mkdirs();
        }
        AppUtils.deleteFilesIn(audios);
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation; finishing here sets no result, so the caller receives
        // RESULT_CANCELED.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(R.string.edit_media_dialog_quit_content);
        builder.positiveText(R.string.all_submit);
        builder.negativeText(R.string.all_cancel);
        builder.onPositive((dialog, which) -> finish());
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(TaggedValue msg) {
        String key = msg.key;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Null when onCreate returned early; until the media has loaded it is the path lookup.
        Disposable disposable = this.subscription;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Called by the view binding's debounced listener; only the back view is handled.
     */
    public void doClick(View v) {
        if (v.getId() == R.id.back) {
            onBackPressed();
        }
    }

    /**
     * Clearing the field makes the next showProgress build a new dialog.
     */
    public void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Reuses an existing dialog; it is not cancelable, so only dismissProgress closes it.
     */
    public void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new LayoutDialog(this, R.layout.dialog_progress_fadingcircle, new int[0]);
            this.progressDialog.setCancelable(false);
        }
        this.progressDialog.show();
    }
}
