/*
 * Shows the phone's connected display devices as a tree of groups and devices, shows the selected
 * entry's playlist, and pushes playlist commands and new media to the devices. Device state comes
 * from UdpService's static maps and from TaggedValue events on EventBus, which onBusEvent routes
 * into the tree methods; those methods keep deviceTree and the treeNodes index in step and can
 * change selectedDevice. Row actions, the display switch and refresh each build a byte packet and
 * send it either to the one selected Device or, for a group node, to every connected device in
 * that group through sendBytesToGroup. Adding media runs in stages: doClick checks the group and
 * the storage permission, the source dialog calls back into onDialogClick, the picker's result
 * goes to onActivityResult, and the editor's result starts a Timer that drives
 * refreshSendProgress. That send loop reports back through bus events that update the total
 * progress bar and the progress dialog.
 */
package com.dorvevex.missyou.fragment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.afollestad.materialdialogs.DialogAction.NEGATIVE;
import static com.afollestad.materialdialogs.DialogAction.POSITIVE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.CloudActivity;
import com.dorvevex.missyou.activity.DeviceDetailsActivity;
import com.dorvevex.missyou.activity.EditMediaActivity;
import com.dorvevex.missyou.activity.GroupDetailsActivity;
import com.dorvevex.missyou.activity.MainActivity;
import com.dorvevex.missyou.activity.PdfActivity;
import com.dorvevex.missyou.connect.UdpService;
import com.dorvevex.missyou.lwplayer.FFmpegCmd;
import com.dorvevex.missyou.lwplayer.UriToPathUtil;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.model.PlaylistItem;
import com.shawnlin.numberpicker.NumberPicker;
import com.suke.widget.SwitchButton;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tubb.smrv.SwipeHorizontalMenuLayout;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import app.drag.ItemDragListener;
import app.drag.DragCallback;
import app.drag.LayoutDialog;
import app.drag.Glide4Engine;
import app.tree.DeviceTreeAdapter;
import app.tree.TreeEventListener;
import app.tree.TreeItem;
import app.tree.TreeModel;
import app.device.Device;
import app.device.TaggedValue;
import app.camera.capture.DeviceRefreshRetryTask;
import app.camera.capture.DeviceRefreshTask;
import app.camera.capture.HideDialogCancelListener;
import app.camera.capture.ItemClickListener;
import app.camera.capture.SwipeRefreshTask;
import app.camera.capture.VisibilityRadioListener;
import app.ui.ToastUtils;
import app.util.ByteUtils;
import device.protocol.Checksum;
import device.protocol.ChannelFlag;
import device.protocol.HostInfo;
import device.protocol.PacketBuilder;
import device.protocol.ProtocolState;
import device.protocol.ZoneInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import io.reactivex.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements LayoutDialog.OnDialogClickListener so that the media-source dialog opened from
 * doClick reports its button clicks to onDialogClick. Fields are public because the listener and
 * task objects built with this fragment are handed the fragment itself.
 */
public class DeviceManagerFragment extends Fragment implements
        LayoutDialog.OnDialogClickListener {
    public String logTag = "dev DeviceManagerFragment";

    /**
     * Created in onCreateView and disposed in onDestroyView; it holds the storage-permission
     * request subscription, so a result that arrives after the view is gone is dropped.
     */
    public CompositeDisposable disposables;

    /**
     * Its text is the selected node's title, and its right-hand arrow icon flips when the device
     * drop-down opens or closes.
     */
    public Button devicesButton;

    public ConstraintLayout deviceView;
    /**
     * Chooses the branch taken when the devices button is clicked: false opens the drop-down, and
     * true falls through to the collapse case.
     */
    public boolean deviceViewExpanded = false;

    public RecyclerView deviceListView;

    public RecyclerView mPlaylistView;

    public DeviceTreeAdapter deviceAdapter;

    /**
     * On a tree item, selected marks a group node, not the UI selection. enabled is false for
     * devices waiting for login; their tag is HostInfo instead of Device, and the casts
     * below depend on that.
     */
    public TreeItem selectedDevice;
    /**
     * Group nodes and ungrouped devices sit at the root, and grouped devices sit under their group
     * node; the adapter renders this model directly.
     */
    public TreeModel deviceTree = new TreeModel();
    /**
     * One index for every node in deviceTree, keyed by device id or by a group key ("group-N" or
     * "group-unlogin"); every add and remove goes through it, so a key missing here means the node
     * is not in the tree.
     */
    public HashMap<String, TreeModel.TreeNode> treeNodes = new HashMap<>();
    /**
     * Shared by PlaylistAdapter and loadPlaylist. It is cleared and refilled in place so the
     * adapter keeps the same list, and drag moves reorder it locally.
     */
    public List<PlaylistItem> playlistItems = new ArrayList<>();
    public PlaylistAdapter playlistAdapter;
    /**
     * Loaded from R.array.groupname in onCreateView and indexed by a device's groupIndex, which
     * addDeviceToTree clamps to 0 through 20.
     */
    public String[] groupNames;

    /**
     * Visible only while no node exists; it is hidden whenever a device or a pending login is
     * added and shown again when the last node is removed.
     */
    public LinearLayout mIndicationNoDevice;
    /**
     * Shown in place of the playlist while a disabled (not yet logged in) node is selected;
     * button_login reads the password from loginCheckText.
     */
    public ConstraintLayout loginView;
    public TextView loginCheckTitle;
    public EditText loginCheckText;

    public Button settingButton;

    /**
     * Created on first use when a send of file type 2 is cancelled, and reused for later cancels.
     */
    public LayoutDialog progressDialog;

    /**
     * Edits, deletes and pull-to-refresh turn the spinner on; an updateplaylist event for the
     * selected device turns it off.
     */
    public SwipeRefreshLayout mSwipeRefresh;

    public SwitchButton switchButton;

    /**
     * Shown over the display switch when the selected device reports switchShade == 1.
     */
    public View mSwitchShade;

    public TextView mHelp;

    /**
     * mProgressTotal and mTextTotal show the overall send percentage taken from sendProgress each
     * time a sendfileproccess event arrives.
     */
    public ProgressBar mProgressTotal;

    public TextView mTextTotal;

    /**
     * Its top margin is set to 50 dp while a send runs, which makes room for the total progress
     * bar, and back to 0 when the send ends or is cancelled.
     */
    public RelativeLayout playlistHeader;

    @Override
    public void onDialogClick(LayoutDialog dialog, View view) {
        int id = view.getId();
        switch (id) {
            case R.id.click_local_pic: {
                // a single picture; 110 ties the picker's result to the matching case in the result
                // handler
                Matisse.from(this).choose(MimeType.ofImage()).showSingleMediaType(true).theme(R.style.Matisse_Zhihu)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).maxSelectable(1).isCrop(false).imageEngine(new Glide4Engine())
                        .mode(110).forResult(110);
                return;
            }
            case R.id.click_local_vid: {
                // Videos use the same request code 110 as pictures, so both end in the same result
                // case, which reads the first selected Uri.
                Matisse.from(this).choose(MimeType.ofVideo()).showSingleMediaType(true).theme(R.style.Matisse_Zhihu)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).maxSelectable(1).isCrop(false).imageEngine(new Glide4Engine())
                        .mode(110).forResult(110);
                return;
            }
            case R.id.click_cloud:
                // Request code 111 leads to the case that turns the chosen LocalResource into a
                // content Uri before opening the editor.
                startActivityForResult(new Intent(getActivity(), CloudActivity.class), 111);
                return;
            default:
                return;
        }
    }

    /**
     * For a group node it collects the deviceId of every connected device whose "group-" plus
     * groupIndex equals the node key; for example, "group-3" gathers all devices with groupIndex
     * 3. Devices with groupIndex 0 are ungrouped and never match, and a group with no connected
     * members gives an empty array. For a device node it returns the node's own key.
     * selectedDevice must be non-null.
     */
    public final String[] getSelectedDeviceKeys() {
        ArrayList<String> keys = new ArrayList<>();

        boolean isGroup = selectedDevice.selected;
        String key = selectedDevice.key;
        if (isGroup) {
            HashMap<String, Device> connectedDevices = UdpService.connectedDevices;

            for (Device client : connectedDevices.values()) {
                if (client.deviceStatus.groupIndex == 0) continue;
                if (("group-" + client.deviceStatus.groupIndex).equals(key)) {
                    keys.add(client.deviceId);
                }
            }
        } else {
            keys.add(key);

        }
        String[] deviceKeys = keys.toArray(new String[0]);
        return deviceKeys;
    }

    /**
     * Backs the playlist RecyclerView with playlistItems. DragCallback calls it through
     * ItemDragListener; moves change only the local list, and nothing in this adapter sends the
     * new order to a device.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter
            implements ItemDragListener {
        public int dragFromPosition;

        public void onItemDismiss(int position) {

        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Called for each step of a drag, so a row dragged from 0 to 3 is swapped through 1
            // and 2 in turn; notifyItemMoved animates each step without a full rebind.
            Collections.swap(playlistItems, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemMoveDrop(int position) {
            // After the drop every row is rebound, so each row's slot text and state match its new
            // position.
            notifyDataSetChanged();
        }

        @Override
        public void onItemMoved(int position) {
            dragFromPosition = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_playlist, parent, false);
            return new PlaylistViewHolder(view);
        }

        /**
         * A payload of 1 comes from the playcontrol event and rebinds only the name, colour and
         * icon; any other payload leaves the row as it is, and no payload means a full bind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
            if (payloads.isEmpty()) {
                bindPlaylistItem(viewHolder, position);
            } else {
                Object payload = payloads.get(0);
                if ((int) payload == 1) {
                    bindItemState(viewHolder, playlistItems.get(position));
                }
            }
        }

        public void bindPlaylistItem(PlaylistViewHolder viewHolder, int position) {
            // Recycled rows may still have their swipe menu open, so the menu is closed at once
            // (duration 0) before new content is bound.
            viewHolder.swipeLayout.smoothCloseMenu(0);
            PlaylistItem item = playlistItems.get(position);

            bindItemState(viewHolder, item);

            int repeatCount = item.getRepeatCount();
            // The count is shown only above 1; for example 3 becomes "3x", while 0 or 1 leaves the
            // field empty.
            viewHolder.repeatCountView.setText(repeatCount > 1 ? repeatCount + "x" : "");
            viewHolder.durationView.setText(item.getPlayDurationInSecond());
        }

        /**
         * playingState is a bit set tested in the order 1, 2, 4, and the first set bit picks the
         * look: 1 is grey with the hidden icon, 2 is accent with the showing icon, 4 is accent
         * with the repeat icon. For example 10 (2 | 8) shows as showing, and 0 gives white text
         * with no icon.
         */
        public final void bindItemState(PlaylistViewHolder viewHolder
                , PlaylistItem item) {
            viewHolder.nameView.setText(item.getFileName());
            if (item.getPlayingState() == 0) {
                viewHolder.nameView.setTextColor(
                        DeviceManagerFragment.this.getResources().getColor(R.color.colorWhiteAlpha80)
                );
                viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                if ((item.getPlayingState() & 1) != 0) {
                    viewHolder.nameView.setTextColor(
                            DeviceManagerFragment.this.getResources().getColor(R.color.colorGrey)
                    );
                    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_hiden, 0, 0, 0);
                } else if ((item.getPlayingState() & 2) != 0) {
                    viewHolder.nameView.setTextColor(
                            DeviceManagerFragment.this.getResources().getColor(R.color.colorAccent)
                    );
                    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_showing, 0, 0, 0);
                } else if ((item.getPlayingState() & 4) != 0) {
                    viewHolder.nameView.setTextColor(
                            DeviceManagerFragment.this.getResources().getColor(R.color.colorAccent)
                    );
                    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_playing_repeatedly, 0, 0, 0);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPlaylistItem((PlaylistViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return playlistItems.size();
        }

        /**
         * Each row's root is a SwipeHorizontalMenuLayout whose menu holds edit and delete. All
         * listeners read getAdapterPosition when they fire, so they use the row's current slot
         * after drags.
         */
        @SuppressLint("ClickableViewAccessibility")
        public class PlaylistViewHolder extends RecyclerView.ViewHolder {
            public SwipeHorizontalMenuLayout swipeLayout;
            public TextView nameView;
            public TextView repeatCountView;
            public TextView durationView;
            public ImageButton dragHandle;
            public TextView editButton;
            public TextView deleteButton;

            /**
             * enabled is the enabled flag, startHour:startMinute is the start, endHour:endMinute is
             * the end, and days holds the weekday flags. The switch and the time pickers write into zoneInfo
             * at once. Submit validates, copies the day checkboxes and updates the row label.
             */
            public void showTimingDialog(TextView timingView, ZoneInfo zoneInfo) {
                // These are copies for the first display only, while days is the slot's own list;
                // the listeners and the submit handler work on zoneInfo itself.
                int enabled = zoneInfo.enabled;
                int startHour = zoneInfo.startHour;
                int startMinute = zoneInfo.startMinute;
                int endHour = zoneInfo.endHour;
                int endMinute = zoneInfo.endMinute;
                List<ChannelFlag> days = zoneInfo.days;
                MaterialDialog.Builder timingDialogBuilder = new MaterialDialog.Builder(mainActivity);
                timingDialogBuilder.title(R.string.timing_play);
                timingDialogBuilder.customView(R.layout.dialog_file_timing, true);
                timingDialogBuilder.positiveText(R.string.all_submit);
                timingDialogBuilder.negativeText(R.string.all_cancel);
                MaterialDialog timingDialog = timingDialogBuilder.build();
                View shadeView = timingDialog.getCustomView().findViewById(R.id.timing_shade);
                // The shade covers the slot's controls while enabled is anything other than 1.
                shadeView.setVisibility(enabled == 1 ? View.GONE : View.VISIBLE);
                SwitchButton timingSwitch = timingDialog.getCustomView().findViewById(R.id.timing_switch);
                timingSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                        shadeView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        zoneInfo.enabled = isChecked ? 1 : 0;
                    }
                });
                timingSwitch.setChecked(enabled == 1);
                TextView startView = timingDialog.getCustomView().findViewById(R.id.timing_start);
                // Parsing with "H:m" and formatting with "HH:mm" pads single digits; for example,
                // hour 9 and minute 5 become "9:5" and then "09:05".
                startView.setText(ToastUtils.formatDate(
                        ToastUtils.parseDate(startHour + ":" + startMinute, "H:m"), "HH:mm"));
                startView.setOnClickListener(new StartTimeClickListener(zoneInfo, startView));
                TextView endView = timingDialog.getCustomView().findViewById(R.id.timing_end);
                endView.setText(ToastUtils.formatDate(
                        ToastUtils.parseDate(endHour + ":" + endMinute, "H:m"), "HH:mm"));
                endView.setOnClickListener(new EndTimeClickListener(zoneInfo, endView));
                int[] dayIds = {R.id.checkbox_mon, R.id.checkbox_tue, R.id.checkbox_wed,
                        R.id.checkbox_thur, R.id.checkbox_fri, R.id.checkbox_sat, R.id.checkbox_sun};
                // each day flag is a single bit, day n is bit n + 1
                for (ChannelFlag flag : days) {
                    // Takes log base 2 of the flag value and subtracts 1; for example, value 2
                    // gives index 0 (Monday) and value 128 gives index 6 (Sunday).
                    int index = (int) (Math.log(flag.value) / Math.log(2.0)) - 1;
                    ((CheckBox) timingDialog.getCustomView().findViewById(dayIds[index])).setChecked(true);
                }
                timingDialog.getActionButton(POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Minutes since midnight; for example 08:30 gives 510 and 17:00 gives
                        // 1020. An end equal to or before the start is refused and the dialog
                        // stays open, so a slot cannot run past midnight.
                        int start = zoneInfo.startHour * 60 + zoneInfo.startMinute;
                        int end = zoneInfo.endHour * 60 + zoneInfo.endMinute;
                        if (end <= start) {
                            ToastUtils.show(R.string.timing_edit_tips);
                            return;
                        }
                        // days is the slot's own days list, so clearing and refilling it changes
                        // the slot in place. The assignment below keeps the same reference.
                        days.clear();
                        for (int i = 0; i < dayIds.length; i++) {
                            if (((CheckBox) timingDialog.getCustomView().findViewById(dayIds[i])).isChecked()) {
                                // The reverse of the decoding above: checkbox 0 gives 1 << 1 = 2,
                                // and checkbox 6 gives 1 << 7 = 128.
                                days.add(ChannelFlag.fromValue(1 << (i + 1)));
                            }
                        }
                        zoneInfo.days = days;
                        Date startTime = ToastUtils.parseDate(zoneInfo.startHour + ":" + zoneInfo.startMinute, "H:m");
                        Date endTime = ToastUtils.parseDate(zoneInfo.endHour + ":" + zoneInfo.endMinute, "H:m");
                        timingView.setText(ToastUtils.formatDate(startTime, "HH:mm")
                                + "——" + ToastUtils.formatDate(endTime, "HH:mm"));
                        // Uses the same white and grey (0xff666666) as the edit dialog rows, so
                        // the row reads the same after editing as when it was first drawn.
                        timingView.setTextColor(zoneInfo.enabled == 1 ? Color.WHITE : 0xff666666);
                        timingDialog.dismiss();
                    }
                });
                timingDialog.show();
            }

            public PlaylistViewHolder(View itemView) {
                super(itemView);

                // The cast means the root view of item_playlist must be a
                // SwipeHorizontalMenuLayout.
                swipeLayout = (SwipeHorizontalMenuLayout) itemView;
                nameView = itemView.findViewById(R.id.item_name);
                repeatCountView = itemView.findViewById(R.id.repeat_count);
                durationView = itemView.findViewById(R.id.duration);
                dragHandle = itemView.findViewById(R.id.drag_handle);
                editButton = itemView.findViewById(R.id.edit);
                deleteButton = itemView.findViewById(R.id.delete);

                itemView.setOnClickListener(v -> {
                    if (selectedDevice == null) return;

                    // The click is ignored when no node is selected; otherwise the slot number
                    // comes from the row's position at click time.
                    int position = getAdapterPosition();
                    PlaylistItem item = playlistItems.get(position);
                    byte[] playSignal = new byte[0];
                    int playingState = item.getPlayingState();
                    // An idle row sends buildPlayControl with 1 and a showing row sends it with 2,
                    // each with the 1-based slot.
                    if (playingState == 0) {
                        playSignal = PacketBuilder.buildPlayControl(1, position + 1);
                    } else if ((playingState & 2) != 0) {
                        playSignal = PacketBuilder.buildPlayControl(2, position + 1);
                    }

                    boolean isGroup = selectedDevice.selected;
                    if (isGroup) {
                        sendBytesToGroup(selectedDevice.key, playSignal);
                    } else {
                        // For a single device the node's tag is the Device itself; for a group the
                        // key is used instead and the packet goes to every member.
                        Device client = (Device) selectedDevice.tag;
                        client.sendBytesAsync(playSignal);
                    }
                });

                dragHandle.setOnTouchListener((v, event) -> {
                    // The drag starts as soon as the handle is touched, with no long press;
                    // returning false lets the touch event carry on to other handlers.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // start dragging this item
                        itemTouchHelper.startDrag(this);
                        // itemTouchHelper is assigned in onCreateView, which runs before any row
                        // exists.
                        dragFromPosition = getAdapterPosition();
                    }
                    return false;
                });

                editButton.setOnClickListener(v -> {
                    swipeLayout.smoothCloseMenu();
                    int position = getAdapterPosition();
                    PlaylistItem item = playlistItems.get(position);
                    // The old values fill the form. oldTimes holds the item's ZoneInfo objects,
                    // which the timing rows edit in place and the submit handler packs, so slot
                    // edits made in this dialog go into the packet.
                    String oldName = item.getFileName();
                    byte oldRepeatCount = item.getRepeatCount();
                    int oldShowState = item.getShowState();
                    ZoneInfo[] oldTimes = item.getFileTimes();

                    MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(mainActivity);
                    materialDialogBuilder.title(R.string.device_playlist_dialog_file_edit_title);
                    materialDialogBuilder.customView(R.layout.dialog_playlist_item_detail, true);
                    // With autoDismiss off the positive button can keep the dialog open after a
                    // failed check; the negative button dismisses it itself.
                    materialDialogBuilder.autoDismiss(false);
                    materialDialogBuilder.positiveText(R.string.all_submit);
                    materialDialogBuilder.negativeText(R.string.all_cancel);
                    materialDialogBuilder.onNegative((dialog, which) -> dialog.dismiss());
                    MaterialDialog editDialog = materialDialogBuilder.build();

                    EditText nameText = editDialog.getCustomView().findViewById(R.id.name);
                    nameText.setText(oldName);
                    nameText.setSelection(oldName.length());
                    NumberPicker repeatCountPicker = editDialog.getCustomView().findViewById(R.id.repeat_count);
                    repeatCountPicker.setValue(oldRepeatCount);
                    View shadeView = editDialog.getCustomView().findViewById(R.id.timing_shade);
                    RadioGroup groupShow = editDialog.getCustomView().findViewById(R.id.radiogroup_show);
                    groupShow.setOnCheckedChangeListener(new VisibilityRadioListener(this, shadeView));
                    // showState 0 picks the show radio, 1 hide, and any other value timing; submit
                    // reverses this, so hide gives 1, timing gives 2 and show gives 0.
                    int radioID = oldShowState == 0 ?
                            R.id.radio_show : (oldShowState == 1 ? R.id.radio_hide : R.id.radio_timing);
                    groupShow.check(radioID);

                    if (selectedDevice != null) {
                        Device client = (Device) selectedDevice.tag;
                        // A device with timingShade == 1 gets the timing option greyed out. For
                        // a group, this reads the client stored on the group node.
                        if (client.deviceStatus.timingShade == 1) {
                            RadioButton radioTiming = editDialog.getCustomView().findViewById(R.id.radio_timing);
                            radioTiming.setEnabled(false);
                            radioTiming.setTextColor(DeviceManagerFragment.this.getResources().getColor(R.color.colorGrey));
                        }
                    }

                    // Eight slot rows, read from oldTimes by index, so the item needs at least
                    // eight ZoneInfo entries.
                    int[] timingIDs = {R.id.timing_1, R.id.timing_2, R.id.timing_3, R.id.timing_4,
                            R.id.timing_5, R.id.timing_6, R.id.timing_7, R.id.timing_8};
                    for (int i = 0; i < timingIDs.length; i++) {
                        int id = timingIDs[i];
                        TextView timingView = editDialog.getCustomView().findViewById(id);
                        ZoneInfo zoneInfo = oldTimes[i];

                        Date startTime = ToastUtils.parseDate(zoneInfo.startHour + ":" + zoneInfo.startMinute
                                , "H:m");
                        Date endTime = ToastUtils.parseDate(zoneInfo.endHour + ":" + zoneInfo.endMinute
                                , "H:m");
                        timingView.setText(ToastUtils.formatDate(startTime, "HH:mm")
                                + "——" + ToastUtils.formatDate(endTime, "HH:mm"));
                        int color = zoneInfo.enabled == 1 ? Color.WHITE : 0xff666666;
                        timingView.setTextColor(color);

                        // Each slot row gets its own listener bound to that row's view and
                        // ZoneInfo.
                        timingView.setOnClickListener(new ItemClickListener(this, timingView, zoneInfo));
                    }

                    editDialog.getActionButton(POSITIVE).setOnClickListener(v1 -> {
                        // Checks run in order: more than 20 UTF-8 bytes, then empty, then a name
                        // already used by another row. For example, seven CJK characters take 21
                        // bytes and are refused even though the name has only seven characters.
                        String newName = nameText.getText().toString();
                        int newRepeatCount = repeatCountPicker.getValue();
                        int radioID1 = groupShow.getCheckedRadioButtonId();
                        int newShowState = (radioID1 == R.id.radio_hide ? 1
                                : (radioID1 == R.id.radio_timing ? 2 : 0));

                        // The row being edited is skipped, so keeping its current name passes the
                        // duplicate check.
                        List<String> existNames = new ArrayList<>();
                        for (int i = 0; i < playlistItems.size(); i++) {
                            String name = playlistItems.get(i).getFileName();
                            if (i != position) {
                                if (!existNames.contains(name))
                                    existNames.add(name);
                            }
                        }

                        int resID;
                        if (newName.getBytes(Charset.forName("UTF-8")).length > 20) {
                            resID = R.string.device_playlist_toast_name_too_long;
                        } else if (newName.equals("")) {
                            resID = R.string.device_playlist_toast_name_null;
                        } else if (existNames.contains(newName)) {
                            ToastUtils.showMessage(DeviceManagerFragment.this.getString(
                                    R.string.device_playlist_toast_name_repeat, new Object[]{newName}));
                            return;
                        } else {
                            if (selectedDevice == null) return;
                            // 150 bytes = 2 fixed bytes + a 2-byte little-endian length + 144
                            // payload bytes + a 2-byte checksum.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(150);
                            byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            byteBuffer.put((byte) 0x68);
                            byteBuffer.put((byte) 0x34);
                            // 144 equals the payload that follows: slot 1 + name 101 + repeat
                            // count 1 + show state 1 + timings 40.
                            byteBuffer.putShort((short) 144);
                            try {
                                byteBuffer.put((byte) (position + 1));
                                // The name field is 101 bytes and at most 100 are copied, so the
                                // last byte is always zero.
                                byte[] nameData = ByteUtils.utf8Truncate(newName, 100);
                                byte[] nameField = new byte[101];
                                System.arraycopy(nameData, 0, nameField, 0,
                                        nameData.length > 100 ? 100 : nameData.length);

                                byteBuffer.put(nameField);
                                // The cast keeps the low byte, so a repeat count above 127 goes
                                // out as a negative byte.
                                byteBuffer.put((byte) newRepeatCount);
                                byteBuffer.put((byte) newShowState);
                                // 8 time slots of 5 bytes each
                                byte[] timingsData = new byte[40];
                                // Slot i fills bytes 5i to 5i+4 of timingsData; for example, slot
                                // 2 fills bytes 10 to 14.
                                for (int i = 0; i < oldTimes.length; i++) {
                                    int times = 0;
                                    ZoneInfo timeSlot = oldTimes[i];
                                    // Byte 0 of each slot packs enabled into bit 0 and the weekday
                                    // flags into bits 1 to 7. The timing dialog keeps enabled at 0
                                    // or 1. For an enabled slot on Monday and Friday this gives 1
                                    // | 2 | 32 = 35. Bytes 1 to 4 are start hour, start minute,
                                    // end hour and end minute, taken from startHour, startMinute,
                                    // endHour and endMinute.
                                    times |= timeSlot.enabled;
                                    for (ChannelFlag flag : timeSlot.days) {
                                        times |= flag.getBits();
                                    }
                                    timingsData[5 * i] = (byte) times;
                                    timingsData[5 * i + 1] = (byte) timeSlot.startHour;
                                    timingsData[5 * i + 2] = (byte) timeSlot.startMinute;
                                    timingsData[5 * i + 3] = (byte) timeSlot.endHour;
                                    timingsData[5 * i + 4] = (byte) timeSlot.endMinute;
                                }
                                byteBuffer.put(timingsData);
                            } catch (Exception e) {
                                // If packing throws, the error is logged and the packet is still
                                // checksummed and sent with the bytes already written.
                                Log.e("Send", "DeviceNameSetting: " + e.toString());
                            }
                            // After a full pack the buffer position is 4 + 1 + 101 + 1 + 1 + 40 =
                            // 148, so the checksum covers bytes 0 to 147 and is written at 148 and
                            // 149.
                            short checkSum = (short) Checksum.compute(byteBuffer.array(), 0, 148);
                            byteBuffer.putShort(checkSum);

                            byte[] bytes = byteBuffer.array();
                            boolean isGroup = selectedDevice.selected;
                            Device client = (Device) selectedDevice.tag;
                            if (isGroup) {
                                sendBytesToGroup(selectedDevice.key, bytes);
                            } else {
                                client.sendBytesAsync(bytes);
                            }
                            // The list is not changed locally; the spinner runs until the device's
                            // updated playlist arrives as an updateplaylist event.
                            mSwipeRefresh.setRefreshing(true);

                            editDialog.dismiss();
                            return;
                        }

                        ToastUtils.show(resID);
                    });

                    editDialog.show();
                });

                deleteButton.setOnClickListener(v -> {
                    swipeLayout.smoothCloseMenu(0);
                    MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(mainActivity);
                    materialDialogBuilder.content(R.string.device_playlist_dialog_delete_content);
                    materialDialogBuilder.positiveText(R.string.all_submit);
                    materialDialogBuilder.negativeText(R.string.all_cancel);
                    materialDialogBuilder.onPositive((dialog, which) -> {

                        if (selectedDevice == null) return;
                        // The slot is read when the user confirms and converted to 1-based, as the
                        // play and edit packets use.
                        byte[] data = PacketBuilder.buildDelete(0, getAdapterPosition() + 1);

                        boolean isGroup = selectedDevice.selected;
                        Device client = (Device) selectedDevice.tag;
                        if (isGroup) {
                            sendBytesToGroup(selectedDevice.key, data);
                        } else {
                            client.sendBytesAsync(data);
                        }

                        // As with edits, the row stays in place until the device sends back its
                        // playlist.
                        mSwipeRefresh.setRefreshing(true);
                    });
                    materialDialogBuilder.show();
                });
            }
        }
    }

    /**
     * Rebuilds the rows from the client's fileList. An unknown key gives an empty list; file type
     * and frame count are fixed at 0, and the playing state starts equal to the show state.
     */
    public final void loadPlaylist(String deviceKey) {
        List<PlaylistItem> loadedItems = new ArrayList<>();
        Device client = UdpService.connectedDevices.get(deviceKey);
        // build playlist
        if (client != null) {
            for (ProtocolState state : client.fileList) {
                PlaylistItem item = new PlaylistItem();
                item.setFileName(state.name);
                item.setFileType((byte) 0);
                item.setFrameCount((short) 0);
                item.setFrameDuration((short) state.frameDuration);
                item.setRepeatCount((byte) state.repeatCount);
                item.setId(state.id);
                item.setShowState(state.getShowState());
                item.setFileTimes(state.zones);
                item.setPlayingState(state.getShowState());
                loadedItems.add(item);
            }
        }

        // Clear and addAll keep the list object the adapter already holds.
        playlistItems.clear();
        playlistItems.addAll(loadedItems);
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * One row of the send dialog per target key; name starts as the key and is replaced by the
     * device name when the device is connected.
     */
    public class SendProgressItem {
        public String key = "null";
        public String name = "";
        public String progressText = "0%";
        public float progress = 0;
    }

    /**
     * Reads sendItems, so the send setup creates that list before it attaches this adapter.
     */
    public class SendProgressAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_send_progress, parent, false);
            SendProgressViewHolder viewHolder =
                    new SendProgressViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SendProgressViewHolder viewHolder = (SendProgressViewHolder) holder;

            SendProgressItem item = sendItems.get(position);
            viewHolder.nameView.setText(item.name);
            viewHolder.progressTextView.setText(item.progressText);
            // progress is a 0 to 100 float and is truncated; for example 74.9 shows as 74.
            viewHolder.progressBar.setProgress((int) item.progress);
        }

        @Override
        public int getItemCount() {
            return sendItems.size();
        }

        public class SendProgressViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView progressTextView;
            public ProgressBar progressBar;

            public SendProgressViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.device_name);
                progressTextView = itemView.findViewById(R.id.progress_text);
                progressBar = itemView.findViewById(R.id.progress_bar);
            }
        }
    }

    /**
     * Needs deviceKey in UdpService.connectedDevices, since the client is used without a null
     * check. Any node for the key is replaced. A grouped device goes under "group-N", and that
     * group node is created on first use. An emptied old group is not pruned here;
     * onDeviceConnected calls removeDeviceFromTree first for that.
     */
    public final synchronized void addDeviceToTree(String deviceKey) {
        Device client = UdpService.connectedDevices.get(deviceKey);
        TreeItem treeItem = new TreeItem();
        treeItem.title = client.deviceStatus.deviceName;
        treeItem.key = deviceKey;
        // hostVisible mirrors groupEnabled == 1, the same flag doClick uses to find a group's
        // host.
        treeItem.hostVisible = client.deviceStatus.groupEnabled == 1;
        treeItem.tag = client;

        Log.d(logTag, "addDeviceToTree: " + treeItem.title + " key:" + deviceKey);

        // check if it contains this device
        if (treeNodes.containsKey(deviceKey)) {
            TreeModel.TreeNode node = treeNodes.remove(deviceKey);
            deviceTree.remove(node);
        }
        Log.d(logTag, "addDeviceToTree: tree contains:" + deviceTree.containsItem(deviceKey, deviceTree.nodes));


        int index = client.deviceStatus.groupIndex;
        // Indexes above 20 are treated as ungrouped; for example groupIndex 25 puts the device at
        // the root under groupNames[0]'s slot.
        if (index >= 21) index = 0;
        String groupName = groupNames[index];
        TreeModel.TreeNode node;
        if (index == 0) {
            node = deviceTree.addNode(null, treeItem, R.layout.treeview_item_device);
        } else {
            String groupKey = "group-" + index;
            if (treeNodes.containsKey(groupKey)) {
                TreeModel.TreeNode groupNode = treeNodes.get(groupKey);
                node = deviceTree.addNode(groupNode, treeItem, R.layout.treeview_item_device);
            } else {
                TreeItem groupItem = new TreeItem();
                groupItem.title = groupName;
                groupItem.key = groupKey;
                // The group node's tag is the device that created it; selectDevice, the display
                // switch and the edit dialog read that device when the group is selected.
                groupItem.tag = client;
                // selected = true is what marks this node as a group for every send path.
                groupItem.selected = true;
                TreeModel.TreeNode groupNode = deviceTree.addNode(null, groupItem, R.layout.treeview_item_device);
                groupNode.expanded = true;
                treeNodes.put(groupKey, groupNode);

                node = deviceTree.addNode(groupNode, treeItem, R.layout.treeview_item_device);
            }
        }
        treeNodes.put(deviceKey, node);
    }

    public synchronized void onDeviceConnected(String deviceKey) {
        // Removing first prunes a group left empty when a device changes group, which the re-add
        // alone would not do.
        removeDeviceFromTree(deviceKey);
        addDeviceToTree(deviceKey);
        // Only the first node to appear is selected automatically; later connections leave the
        // current selection alone.
        if (selectedDevice == null) {
            mIndicationNoDevice.setVisibility(View.GONE);
            selectDevice(deviceKey);
            deviceTree.expandAll();
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a device that still needs a password under the disabled "group-unlogin" node. Its tag
     * is HostInfo and enabled is false, so selecting it shows the login view, and the guards in
     * doClick, the display switch and the bus handlers skip it.
     */
    public final synchronized void addUnloginDevice(String deviceKey, HostInfo info) {
        TreeItem treeItem = new TreeItem();
        treeItem.title = info.name;
        treeItem.key = deviceKey;
        treeItem.tag = info;
        treeItem.enabled = false;

        // check if it contains this device
        if (treeNodes.containsKey(deviceKey)) {
            TreeModel.TreeNode node = treeNodes.remove(deviceKey);
            deviceTree.remove(node);
        }

        TreeModel.TreeNode node;
        if (treeNodes.containsKey("group-unlogin")) {
            TreeModel.TreeNode groupNode = treeNodes.get("group-unlogin");
            node = deviceTree.addNode(groupNode, treeItem, R.layout.treeview_item_device);
        } else {
            TreeItem groupItem = new TreeItem();
            groupItem.title = getString(R.string.devices_group_unlogin);
            groupItem.key = "group-unlogin";
            groupItem.tag = info;
            groupItem.selected = true;
            groupItem.enabled = false;
            TreeModel.TreeNode groupNode = deviceTree.addNode(null, groupItem, R.layout.treeview_item_device);
            groupNode.expanded = true;
            treeNodes.put("group-unlogin", groupNode);

            node = deviceTree.addNode(groupNode, treeItem, R.layout.treeview_item_device);
        }
        treeNodes.put(deviceKey, node);
    }


    /**
     * Unknown keys do nothing. After removing the node it reads the parent's childCount, and a
     * parent with no children left is removed too. For example, a group with two devices keeps its
     * node after the first removal and loses it after the second. If the removed device or its
     * pruned parent was selected, selectedDevice becomes null, and callers choose a new selection.
     */
    public final synchronized void removeDeviceFromTree(String deviceKey) {
        if (!treeNodes.containsKey(deviceKey)) return;

        TreeModel.TreeNode node = treeNodes.remove(deviceKey);
        TreeModel.TreeNode parent = node.parent;
        deviceTree.remove(node);

        if (parent != null) {
            TreeItem parentItem = (TreeItem) parent.data;
            int parentCount = parent.childCount;

            Log.d(logTag, "removeNodeFromTree: parent count:" + parentCount);

            if (parentCount < 1) {
                String parentKey = parentItem.key;
                TreeModel.TreeNode parentNode = treeNodes.remove(parentKey);
                deviceTree.remove(parentNode);
                if (selectedDevice != null && selectedDevice.key.equals(parentKey)) {
                    selectedDevice = null;
                }
            }
        }
        if (selectedDevice != null && selectedDevice.key.equals(deviceKey)) {
            selectedDevice = null;
        }
    }

    /**
     * Unknown keys are ignored. An enabled item's data is a Device whose playlist is loaded
     * by address; a disabled item's data is HostInfo.
     */
    public final void selectDevice(String deviceKey) {
        if (!treeNodes.containsKey(deviceKey)) return;

        TreeModel.TreeNode node = treeNodes.get(deviceKey);
        selectedDevice = (TreeItem) node.data;
        // The devices button always shows the selected node's title, group names included.
        devicesButton.setText(selectedDevice.title);

        if (selectedDevice.enabled) {
            mPlaylistView.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);

            Device client = (Device) selectedDevice.tag;
            boolean isOn = client.deviceStatus.displayState == 1;
            // The switch is set from the device's displayState; its listener sends nothing when
            // the requested state matches that value.
            switchButton.setChecked(isOn);

            boolean isLock = client.deviceStatus.switchShade == 1;
            if (isLock) {
                mSwitchShade.setVisibility(View.VISIBLE);
            } else {
                mSwitchShade.setVisibility(View.GONE);
            }

            // For a group this loads the playlist of the device stored on the group node.
            loadPlaylist(client.deviceId);
        } else {
            mPlaylistView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);

            HostInfo info = (HostInfo) selectedDevice.tag;
            String formatName = getString(R.string.dialog_logincheck_content);
            // The format string from R.string.dialog_logincheck_content takes the host name.
            loginCheckTitle.setText(String.format(formatName, info.name));
        }
    }

    /**
     * Send state shared by onActivityResult, refreshSendProgress and the bus handlers.
     * hasPendingSend, allSent and allFinished are recomputed on each refresh pass, and
     * sendKeys.length is the divisor for the total progress.
     */
    public boolean hasPendingSend;
    public boolean allSent;
    public boolean allFinished;
    public String[] sendKeys;
    public MediaFile sendMediaFile;
    public double sendProgress;
    public List<SendProgressItem> sendItems;
    public MaterialDialog sendDialog;
    public Timer timer;
    public SendProgressAdapter sendAdapter;

    /**
     * One pass over the send targets. It sets all three flags true, and any device not yet in the
     * matching condition clears them. States 3 and up count sent frames; state 5 shows "100%" and
     * state above 5 shows the failure text; state 1 starts a send; states 2 and 3 count as in
     * flight. It then retries at most one failed device, and either ends the loop or queues the
     * next pass.
     */
    public static void refreshSendProgress(DeviceManagerFragment fragment) {
        fragment.hasPendingSend = false;
        fragment.allFinished = true;
        fragment.allSent = true;

        int totalFrames = 0;
        HashMap<String, Device> clients = UdpService.connectedDevices;
        for (SendProgressItem item : fragment.sendItems) {
            Device client = clients.get(item.key);
            // A target that is no longer connected is skipped and clears none of the flags.
            if (client == null) continue;

            int state = client.getState();
            boolean cancel = client.isCancelled();
            boolean killed = client.killed;
            int sendCount = client.getSendCount();

            if (state >= 3) {
                totalFrames += client.getFrameIndex();

                // Progress per device; for example frame 45 of 60 gives 0.75, shown as 75. It is
                // capped at 0.9999 so a device never shows 100 until it reaches state 5.
                double progress = (float) client.getFrameIndex() / fragment.sendMediaFile.getFrameCount();
                if (progress >= 1) progress = 0.9999;
                String progressText = fragment.getString(R.string.all_progress, new Object[]{"" + (int) (progress * 100)});
                int res;
                // lastStatus 1 to 5 and 7 replace the percentage with an error text. The state
                // checks below run afterwards and win: state above 5 always shows the generic
                // failure and state 5 always shows "100%".
                switch (client.lastStatus) {
                    case 1:
                        res = R.string.send_error_no_space;
                        progressText = fragment.getString(res);
                        break;
                    case 2:
                        res = R.string.send_error_id_conflict;
                        progressText = fragment.getString(res);
                        break;
                    case 3:
                        res = R.string.send_error_sd_error;
                        progressText = fragment.getString(res);
                        break;
                    case 4:
                        res = R.string.send_error_io;
                        progressText = fragment.getString(res);
                        break;
                    case 5:
                        res = R.string.send_error_out_of_limit;
                        progressText = fragment.getString(res);
                        break;
                    case 7:
                        res = R.string.send_error_file_create_fail;
                        progressText = fragment.getString(res);
                        break;
                }

                if (state > 5) {
                    progressText = fragment.getString(R.string.send_file_failer);
                } else if (state == 5) {
                    progressText = "100%";
                }

                item.progress = (float) (progress * 100);
                item.progressText = progressText;

                // One device not at state 5 is enough to clear allSent for this pass.
                if (!(fragment.allSent && state == 5)) {
                    fragment.allSent = false;
                }
                // allFinished survives for a device that is done, cancelled, or failed with no
                // retry left (five attempts).
                if (!(fragment.allFinished && (cancel || state == 5
                        || (state > 5 && sendCount >= 5)))) {
                    fragment.allFinished = false;
                }

                // States 2 and 3 mark a transfer in flight, which blocks the retry below.
                if (state == 2 || state == 3) fragment.hasPendingSend = true;
            } else {
                fragment.allFinished = false;
                fragment.allSent = false;

                // A ready device is started here unless its send was cancelled or the device is
                // gone (killed).
                if (!cancel && (state == 1) && !killed) {
                    // sendMedia is called only when the file is set; the start counts as in flight
                    // at once, so no retry happens in the same pass.
                    MediaFile file = fragment.sendMediaFile;
                    if (file != null) {
                        client.sendMedia(file);
                        fragment.hasPendingSend = true;
                    }
                }

                if (state == 2) {
                    fragment.hasPendingSend = true;
                }
            }
        }

        // Total progress = sum of frame indexes / (frame count × number of keys). For example, 2
        // keys, 100 frames and indexes 100 and 50 give 150 / 200 = 0.75; targets below state 3 add
        // 0.
        fragment.sendProgress = (double) totalFrames / (fragment.sendMediaFile.getFrameCount() * fragment.sendKeys.length);
        if (fragment.sendProgress >= 1) fragment.sendProgress = 0.9999;

        // nothing in flight: restart the first failed device that may retry
        if (!fragment.hasPendingSend) {
            for (SendProgressItem item : fragment.sendItems) {
                Device client = clients.get(item.key);
                if (client == null) continue;
                if (client.killed) continue;
                // Retry is allowed while getSendCount() is 4 or less; at 5 or more the allFinished
                // check above treats the device as finished instead.
                if (!client.isCancelled() && client.getSendCount() <= 4 && client.getState() > 5) {
                    client.resetSend();
                    client.sendMedia(fragment.sendMediaFile);
                    // The break allows one retry per pass, so failed devices restart one at a
                    // time.
                    break;
                }
            }
        }

        // allSent is checked before allFinished, and either one stops the timer. Otherwise a
        // progress event is posted and the next tick is queued 100 ms later.
        if (fragment.allSent) {
            // onBusEvent receives these events on the main thread (ThreadMode.MAIN) and makes the
            // UI changes there.
            fragment.postBusEvent("sendfilesuccess", 0, null, null);
            if (fragment.timer != null) fragment.timer.cancel();
        } else if (fragment.allFinished) {
            if (fragment.timer != null) fragment.timer.cancel();
        } else {
            fragment.postBusEvent("sendfileproccess", 0, null, null);
            DeviceRefreshRetryTask t = new DeviceRefreshRetryTask(fragment);
            // Reschedules on the fragment's timer, so the loop continues 100 ms later only while
            // that timer has not been cancelled.
            fragment.timer.schedule(t, 100);
        }
    }

    /**
     * Uses the same "group-" + groupIndex match as getSelectedDeviceKeys; devices with groupIndex
     * 0 are skipped, and a key such as "group-unlogin" matches no device.
     */
    public final void sendBytesToGroup(String groupKey, byte[] data) {
        Collection<Device> devices = UdpService.connectedDevices.values();
        for (Device client : devices) {
            if (client.deviceStatus.groupIndex == 0) continue;
            String key = "group-" + client.deviceStatus.groupIndex;
            if (key.equals(groupKey)) {
                client.sendBytesAsync(data);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch reads the selected client's deviceId, so results are dropped while nothing
        // is selected.
        if (selectedDevice == null) return;
        Device client = (Device) selectedDevice.tag;

        // Only RESULT_OK is handled. Request codes match the intents started here: 110 is the
        // local picker, 111 the cloud list, and 4 the media editor, whose result starts the send.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 111:
                    LocalResource file = data.getParcelableExtra(
                            "com.dorvevex.3ddisplay.extra.MEDIA_FILE"
                    );
                    // The cloud resource's path is turned into a content Uri through FileProvider;
                    // the authority is the package name plus ".provider".
                    File media = new File(file.getLocation_url());
                    Uri uri = FileProvider.getUriForFile(
                            getActivity(), getActivity().getPackageName() + ".provider", media
                    );

                    String name = file.getName();
                    Intent intent = new Intent(getActivity(), EditMediaActivity.class)
                            .setData(uri)
                            .putExtra("com.dorvevex.missyou.extra.devices", getSelectedDeviceKeys())
                            .putExtra("com.3ddisplay.extra.MEDIA_NAME", name)
                            .putExtra("com.missyou.extra.MEDIA_TYPE", file.getType())
                            .putExtra("com.missyou.extra.MEDIA_FRAMES", file.getFrames())
                            .putExtra("com.3ddisplay.extra.MEDIA_PATH", file.getLocation_url());
                    // Request code 4 routes the editor's result to the send-setup case below;
                    // exportCancelled is cleared before the editor runs.
                    startActivityForResult(intent.putExtra("com.3display.extra.DEVICE_ADDRESS", client.deviceId), 4);
                    App.exportCancelled = false;
                    break;
                case 110:
                    // maxSelectable(1) means the selection list holds one Uri, and only index 0 is
                    // read.
                    Uri selectedMedia = (Uri) data.getParcelableArrayListExtra("extra_result_selection").get(0);
                    Log.d(logTag, "onActivityResult: " + selectedMedia);

                    // Unlike the cloud case, this passes an empty name, type -1 and 0 frames, and
                    // the file path is worked out from the Uri.
                    Intent intent1 = new Intent(getActivity(), EditMediaActivity.class)
                            .setData(selectedMedia)
                            .putExtra("com.dorvevex.missyou.extra.devices", getSelectedDeviceKeys())
                            .putExtra("com.3ddisplay.extra.MEDIA_NAME", "")
                            .putExtra("com.missyou.extra.MEDIA_TYPE", -1)
                            .putExtra("com.missyou.extra.MEDIA_FRAMES", 0)
                            .putExtra("com.3ddisplay.extra.MEDIA_PATH",
                                    UriToPathUtil.getRealPathFromUri(getContext(), selectedMedia));
                    startActivityForResult(intent1.putExtra("com.3display.extra.DEVICE_ADDRESS", client.deviceId), 4);
                    App.exportCancelled = false;
                    break;
                case 4:
                    // Send setup runs in this order: state, header margin, progress items, dialog,
                    // adapter, then the timer. The items and adapter must exist before the first
                    // timer pass reads them.
                    sendMediaFile = data.getParcelableExtra("sendfile");
                    sendKeys = data.getStringArrayExtra("sendkeys");
                    App.fileSending = true;
                    mProgressTotal.setProgress(0);
                    mTextTotal.setText("0%");
                    sendProgress = 0;
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playlistHeader.getLayoutParams();
                    // dpToPx rounds to the nearest pixel; for example, density 3.0 gives 150.5,
                    // truncated to 150.
                    layoutParams.topMargin = dpToPx(mainActivity, 50);

                    playlistHeader.setLayoutParams(layoutParams);
                    sendItems = new ArrayList<>();
                    for (String key : sendKeys) {
                        SendProgressItem item = new SendProgressItem();
                        item.key = key;
                        item.name = key;
                        Device c = UdpService.connectedDevices.get(key);
                        if (c != null) {
                            item.name = c.deviceStatus.deviceName;
                        }
                        sendItems.add(item);
                    }

                    MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(mainActivity);
                    materialDialogBuilder.title(R.string.device_playlist_dialog_sending_title);
                    materialDialogBuilder.customView(R.layout.dialog_file_sending, true);
                    // The dialog cannot be cancelled by back or by an outside touch; Hide only
                    // hides it, and click_total shows it again.
                    materialDialogBuilder.cancelable(false);
                    materialDialogBuilder.canceledOnTouchOutside(false);
                    materialDialogBuilder.positiveText(R.string.button_hide);
                    materialDialogBuilder.negativeText(R.string.all_cancel);
                    sendDialog = materialDialogBuilder.show();

                    LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    View progressList = sendDialog.getCustomView().findViewById(R.id.list_view);

                    // 65 dp per target, capped at 400 dp; for example, 3 targets give 195 dp and 8
                    // give 400. At density 2.75, 195 dp becomes (int) 536.75 = 536 px.
                    int viewHeight = sendItems.size() * 65;
                    if (viewHeight > 400) viewHeight = 400;
                    float scale = mainActivity.getBaseContext().getResources().getDisplayMetrics().density;
                    int pixels = (int) (viewHeight * scale + 0.5);
                    progressList.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, pixels
                    ));
                    ((RecyclerView) progressList).setLayoutManager(layoutManager);

                    sendAdapter = new SendProgressAdapter();
                    ((RecyclerView) progressList).setAdapter(sendAdapter);

                    sendDialog.getActionButton(POSITIVE).setOnClickListener(v -> {
                        // Hiding keeps sendDialog non-null so that click_total can reopen it.
                        sendDialog.hide();
                    });
                    sendDialog.getActionButton(NEGATIVE).setOnClickListener(v -> {
                        MaterialDialog.Builder materialDialogBuilder1 = new MaterialDialog.Builder(mainActivity);
                        materialDialogBuilder1.title(R.string.device_playlist_dialog_cancel_sending_title);
                        materialDialogBuilder1.content(R.string.device_playlist_dialog_cancel_sending_content);
                        materialDialogBuilder1.positiveText(R.string.all_submit);
                        materialDialogBuilder1.negativeText(R.string.all_cancel);
                        materialDialogBuilder1.onPositive((dialog, which) -> {
                            // exportCancelled is raised and the UI reset before the devices are
                            // marked, and the timer is cancelled after the marking.
                            App.exportCancelled = true;
                            sendDialog.dismiss();
                            ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) playlistHeader.getLayoutParams();
                            layoutParams1.topMargin = 0;
                            playlistHeader.setLayoutParams(layoutParams1);
                            mProgressTotal.setProgress(0);
                            mTextTotal.setText("0%");
                            sendDialog = null;

                            // Every target client is marked as cancelled, so refreshSendProgress
                            // neither starts nor retries it. lastStatus -1 clears any error code, state 7 is cancelled.
                            for (String key : sendKeys) {
                                Device c = UdpService.connectedDevices.get(key);
                                if (c != null) {
                                    c.cancelled = true;
                                    c.transferring = false;
                                    c.state = 7;
                                    c.sendCount = 0;
                                    c.lastStatus = -1;
                                }
                            }
                            timer.cancel();

                            // File type 2 shows a blocking progress circle while FFmpegCmd.dismess
                            // runs with a HideDialogCancelListener; other types only call
                            // ToastUtils.reset.
                            if (sendMediaFile.getFileType() == 2) {
                                if (progressDialog == null) {
                                    progressDialog = new LayoutDialog(mainActivity,
                                            R.layout.dialog_progress_circle_text, new int[0]);
                                    progressDialog.setCancelable(false);
                                }
                                progressDialog.show();
                                FFmpegCmd.dismess(new HideDialogCancelListener(this));
                            } else {
                                ToastUtils.reset();
                            }
                            // fileSending is cleared here and on sendfilesuccess, the two ends of
                            // a send.
                            App.fileSending = false;
                        });
                        materialDialogBuilder1.show();
                    });

                    timer = new Timer();
                    DeviceRefreshTask task = new DeviceRefreshTask(this);
                    // The first pass runs after 10 ms for file type 0 and after 2000 ms for any
                    // other type.
                    if (sendMediaFile.getFileType() == 0) {
                        timer.schedule(task, 10);
                    } else {
                        timer.schedule(task, 2000);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicemanager, container, false);
        // The Unbinder is kept so that onDestroyView can release the binding.
        unbinder = ButterKnife.bind(this, view);

        // Loaded before the tree is rebuilt below, since addDeviceToTree indexes into it.
        groupNames = getResources().getStringArray(R.array.groupname);

        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (selectedDevice == null || !selectedDevice.enabled) {
                    ToastUtils.show(R.string.dialog_unkowndevice_tips);
                    return;
                }
                Device client = (Device) selectedDevice.tag;
                // The XOR sends a packet only when the requested state differs from the device's
                // displayState; for example, a device reporting 1 with the switch checked sends
                // nothing, so setting the switch in selectDevice sends no packet. The packet is 7
                // bytes: 2 fixed bytes, length 1, the state byte, and a checksum over bytes 0 to
                // 4.
                if (client.deviceStatus.displayState == 1 ^ isChecked) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(7);
                    byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byteBuffer.put((byte) 0x68);
                    byteBuffer.put((byte) 0x17);
                    byteBuffer.putShort((short) 1);
                    int state = 0;
                    if (isChecked) state = 1;
                    byteBuffer.put((byte) state);
                    byteBuffer.putShort((short) Checksum.compute(byteBuffer.array(), 0, 5));
                    byte[] data = byteBuffer.array();

                    boolean isGroup = selectedDevice.selected;
                    if (isGroup) {
                        sendBytesToGroup(selectedDevice.key, data);
                    } else {
                        Device device = (Device) selectedDevice.tag;
                        device.sendBytesAsync(data);
                    }
                }
            }
        });

        deviceAdapter = new DeviceTreeAdapter(deviceTree, new TreeEventListener() {
            @Override
            public void onNodeSelected(TreeModel.TreeNode node) {
                // select the tapped device or group and close the drop-down
                selectDevice(((TreeItem) node.data).key);
                // Passing deviceView runs doClick's collapse case, which closes the drop-down
                // after a pick.
                doClick(deviceView);
            }
        });
        deviceListView.setLayoutManager(new LinearLayoutManager(getContext()));
        deviceListView.setAdapter(deviceAdapter);

        mPlaylistView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(mainActivity, LinearLayoutManager.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.image_divider);
        // A missing divider drawable stops view creation here rather than later inside the
        // decoration.
        if (drawable == null)
            throw new IllegalArgumentException("Drawable cannot be null.");
        dividerItemDecoration.setDrawable(drawable);
        mPlaylistView.addItemDecoration(dividerItemDecoration);
        playlistAdapter = new PlaylistAdapter();
        mPlaylistView.setAdapter(playlistAdapter);
        // DragCallback is handed the adapter, which implements ItemDragListener and receives the
        // move and drop callbacks.
        DragCallback callback = new DragCallback(playlistAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);

        // attach the drag helper to the playlist, detaching it from any previous list
        itemTouchHelper.attachToRecyclerView(mPlaylistView);

        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Asks the selected device, or every group member, for its playlist; the spinner stays on
        // until an updateplaylist event or the SwipeRefreshTask set for 10 s later.
        mSwipeRefresh.setOnRefreshListener(() -> {
            if (selectedDevice == null) {
                mSwipeRefresh.setRefreshing(false);
                return;
            }

            Device client = (Device) selectedDevice.tag;
            byte[] data = PacketBuilder.buildPlaylistRequest();
            boolean isGroup = selectedDevice.selected;
            if (isGroup) {
                sendBytesToGroup(selectedDevice.key, data);
            } else {
                client.sendBytesAsync(data);
            }

            // This local Timer is separate from the send timer field, so a refresh does not touch
            // a running send.
            Timer timer = new Timer();
            timer.schedule(new SwipeRefreshTask(this), 10000);
        });

        disposables = new CompositeDisposable();

        // On restore the tree is rebuilt straight from the static maps without selecting anything,
        // and the saved key is then reselected; selectDevice ignores it if that device is gone. On
        // a fresh start, onDeviceConnected selects the first device.
        if (savedInstanceState != null) {
            Log.d(logTag, "onCreateView: savedInstanceState");
            String currentDeviceKey = savedInstanceState.getString(STATE_CURRENT_DEVICE_KEY);
            boolean modified = false;
            for (String key : UdpService.connectedDevices.keySet()) {
                addDeviceToTree(key);
                modified = true;
            }
            for (String key : UdpService.pendingLogins.keySet()) {
                addUnloginDevice(key, UdpService.pendingLogins.get(key));
                modified = true;
            }
            if (modified) {
                if (currentDeviceKey != null) selectDevice(currentDeviceKey);
                mIndicationNoDevice.setVisibility(View.GONE);
                deviceTree.expandAll();
                deviceAdapter.notifyDataSetChanged();
            }
        } else {
            int size = UdpService.connectedDevices.size();
            if (size > 0) {
                mIndicationNoDevice.setVisibility(View.GONE);
                for (String key : UdpService.connectedDevices.keySet()) {
                    onDeviceConnected(key);
                }
            }
        }

        // Registration comes last, after the tree is built, so events do not arrive during the
        // rebuild; onDestroyView unregisters.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * msg travels as the event's label and tag, as its key, selects the handler. eventCode is not carried.
     */
    public final <T> void postBusEvent(String tag, int eventCode, String msg, T data) {
        // The event goes to every registered subscriber, including this fragment's onBusEvent,
        // which branches on key.
        TaggedValue<T> v = new TaggedValue<>();
        v.key = tag;
        v.label = msg;
        v.value = data;
        EventBus.getDefault().post(v);
    }

    /**
     * Bundle key under which onSaveInstanceState stores the selected node's key for onCreateView
     * to read back.
     */
    private static final String STATE_CURRENT_DEVICE_KEY = "currentDevice";

    public ItemTouchHelper itemTouchHelper;
    public FragmentActivity mainActivity;

    public Unbinder unbinder;

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; for example 50 dp at density 2.625
     * gives 131.75, which becomes 131.
     */
    public int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is kept at attach time and used as the context for every dialog and
        // activity start here.
        mainActivity = getActivity();
    }

    /**
     * Single click handler for the fragment's buttons; the device tree listener also calls it with
     * deviceView to close the drop-down.
     */
    public void doClick(View view) {
        Drawable drawable;
        switch (view.getId()) {
            case R.id.add_device_or_connect_router:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            case R.id.add_playlist:
                // Adding media is blocked while a send is busy, and while the main activity's
                // projection is running.
                if (App.isFileSendBusy()) return;
                // It needs a selected device or group that is logged in.
                if (selectedDevice == null || !selectedDevice.enabled) return;
                if (MainActivity.appRunning) {
                    ToastUtils.showWarning(R.string.projection_end_projection);
                    return;
                }

                // A lone ungrouped device passes at once. A group needs exactly one member with
                // groupEnabled == 1, and that member's fileList becomes the reference. Every
                // member must then match the reference channel, the file count and the
                // frameDuration at each position. For example, two hosts give the somehost toast
                // and none gives nohost.
                List<ProtocolState> standardFileList = new ArrayList<>();
                List<Device> targetDevices = new ArrayList<>();
                boolean isGroup = selectedDevice.selected;
                String key = selectedDevice.key;
                if (isGroup) {
                    HashMap<String, Device> connectedDevices = UdpService.connectedDevices;
                    for (Device client : connectedDevices.values()) {
                        if (client.deviceStatus.groupIndex == 0) continue;
                        if (("group-" + client.deviceStatus.groupIndex).equals(key)) {
                            targetDevices.add(client);
                        }
                    }
                } else {
                    targetDevices.add(UdpService.connectedDevices.get(key));
                }

                boolean pass = false;
                if ((targetDevices.size() == 1) && (targetDevices.get(0)).deviceStatus.groupIndex == 0) {
                    pass = true;
                } else {
                    int hostCount = 0;
                    for (Device client : targetDevices) {
                        if (client.deviceStatus.groupEnabled == 1) {
                            hostCount++;
                            standardFileList = client.fileList;
                        }
                    }

                    if (hostCount != 1) {
                        int resID = R.string.group_details_syn_somehost;
                        if (hostCount == 0) resID = R.string.group_details_syn_nohost;
                        ToastUtils.show(resID);
                    } else {
                        int hostChannel = 0;
                        // The reference channel is taken from the first device in the list, and
                        // only devices in mode 3 use their channelId; all others count as channel
                        // 0.
                        if (targetDevices.get(0).deviceStatus.mode == 3)
                            hostChannel = targetDevices.get(0).channelId;
                        boolean goOn = true;
                        for (Device client : targetDevices) {
                            int channelId = 0;
                            if (client.deviceStatus.mode == 3)
                                channelId = client.channelId;
                            if (hostChannel != channelId) {
                                ToastUtils.showMessage(getResources().getString(R.string.device_type_diff));
                                goOn = false;
                                break;
                            }
                            if (client.fileList.size() != standardFileList.size()) {
                                ToastUtils.showMessage(getResources().getString(R.string.group_details_syn_filecount
                                        , client.deviceStatus.deviceName));
                                goOn = false;
                                break;
                            }
                            List<ProtocolState> fileList = client.fileList;
                            for (int i = 0; i < standardFileList.size(); i++) {
                                long standardFileModifyTime = standardFileList.get(i).frameDuration;
                                long fileModifyTime = fileList.get(i).frameDuration;
                                if (fileModifyTime != standardFileModifyTime) {
                                    ToastUtils.showMessage(getResources().getString(R.string.group_details_syn_filetime
                                            , fileList.get(i).name));
                                    goOn = false;
                                    break;
                                }
                            }
                            if (!goOn) break;
                        }
                        if (goOn)
                            pass = true;
                    }

                }

                if (pass != true) return;

                // Without storage permission, a dialog explains why. Accepting requests the
                // permission: a denial finishes the activity and a grant opens the same source
                // dialog. Quit only closes the dialog.
                int result = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    MaterialDialog.Builder permissionDialogBuilder = new MaterialDialog.Builder(getActivity());
                    permissionDialogBuilder.title(R.string.launcher_dialog_grant_permission_title);
                    permissionDialogBuilder.content(R.string.launcher_dialog_grant_storage_permission_content);
                    permissionDialogBuilder.negativeText(R.string.all_quit);
                    permissionDialogBuilder.positiveText(R.string.all_submit);
                    permissionDialogBuilder.cancelable(false);
                    permissionDialogBuilder.canceledOnTouchOutside(false);
                    permissionDialogBuilder.onPositive((dialog, which) -> disposables.add(
                            new RxPermissions(getActivity()).request(WRITE_EXTERNAL_STORAGE)
                                    .subscribe((granted) -> {
                                        if (!granted) {
                                            getActivity().finish();
                                        } else {
                                            LayoutDialog dlg = new LayoutDialog(getActivity(),
                                                    R.layout.dialog_select_media,
                                                    new int[]{R.id.click_cancel, R.id.click_cloud,
                                                            R.id.click_local_pic, R.id.click_local_vid}
                                            );
                                            dlg.setOwnerActivity(mainActivity);
                                            dlg.listener = this;
                                            dlg.show();
                                        }
                                    })
                    ));
                    permissionDialogBuilder.onNegative((dialog, which) -> {
                    });

                    permissionDialogBuilder.show();
                    return;
                }

                // The dialog's listener is this fragment, so its four buttons reach onDialogClick.
                LayoutDialog dlg = new LayoutDialog(getActivity(),
                        R.layout.dialog_select_media,
                        new int[]{R.id.click_cancel, R.id.click_cloud,
                                R.id.click_local_pic, R.id.click_local_vid}
                );
                dlg.setOwnerActivity(mainActivity);
                dlg.listener = this;
                dlg.show();
                break;
            case R.id.button_login:
                if (selectedDevice == null) return;
                if (selectedDevice.enabled) return;

                HostInfo info = (HostInfo) selectedDevice.tag;

                String password = loginCheckText.getText().toString();
                // The password must be exactly 8 UTF-8 bytes; for example "12345678" passes, while
                // seven ASCII characters or any multibyte text of another length is refused.
                if (password.getBytes(Charset.forName("UTF-8")).length != 8) {
                    ToastUtils.show(R.string.dialog_logincheck_input_tips);
                    return;
                }

                UdpService.sendLoginCheck(info.address.toString(), password);
                break;
            case R.id.button_setting:
                if (selectedDevice == null ||
                        !selectedDevice.enabled) {
                    ToastUtils.show(R.string.dialog_unkowndevice_tips);
                    break;
                }

                // A group opens GroupDetailsActivity with its member keys; a device opens
                // DeviceDetailsActivity with its deviceId.
                if (selectedDevice.selected) {
                    mainActivity.startActivity(
                            new Intent(mainActivity, GroupDetailsActivity.class)
                                    .putExtra("com.dorvevex.missyou.extra.group.devices", getSelectedDeviceKeys()));
                } else {
                    Device client = (Device) selectedDevice.tag;
                    Intent intent1 = new Intent(mainActivity, DeviceDetailsActivity.class)
                            .setAction("com.xddzkj.rainbowifi.action.SHOW_DEVICE")
                            .putExtra("com.xddzkj.rainbowifi.extra.DEVICE_ADDRESS", client.deviceId);
                    mainActivity.startActivity(intent1);
                }
                break;
            case R.id.click_total:
                // Reopens a send dialog that was hidden with the Hide button; after the send ends
                // sendDialog is null and nothing happens.
                if (sendDialog != null) sendDialog.show();
                break;
            case R.id.help:
                mainActivity.startActivity(new Intent(mainActivity, PdfActivity.class));
                mainActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            case R.id.button_devices:
                // Opens the drop-down with an up arrow; when already open the case falls through
                // into the collapse code.
                if (!deviceViewExpanded) {
                    drawable = getResources().getDrawable(R.drawable.ic_arrow_top);
                    drawable.setBounds(0, 0
                            , drawable.getMinimumWidth(), drawable.getMinimumHeight());

                    deviceViewExpanded = true;
                    deviceView.setVisibility(View.VISIBLE);
                    devicesButton.setCompoundDrawables(null, null, drawable, null);
                    break;
                }
                // already expanded: fall through and collapse
            case R.id.view_device:
                drawable = getResources().getDrawable(R.drawable.ic_arrow_bottom);
                drawable.setBounds(0, 0
                        , drawable.getMinimumWidth(), drawable.getMinimumHeight());
                deviceViewExpanded = false;
                deviceView.setVisibility(View.GONE);
                devicesButton.setCompoundDrawables(null, null, drawable, null);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("WrongConstant")
    public void onBusEvent(TaggedValue<?> taggedValue) {
        TaggedValue<Object> value = (TaggedValue<Object>) taggedValue;
        if (value.key == "checkudppassword") {
            String key = value.label;
            HostInfo info = (HostInfo) value.value;

            // A device that needs a login is added to the unlogin group and selected only if
            // nothing else is.
            addUnloginDevice(key, info);
            if (selectedDevice == null) {
                mIndicationNoDevice.setVisibility(View.GONE);
                selectDevice(key);
                deviceTree.expandAll();
            }
            deviceAdapter.notifyDataSetChanged();
        } else if (value.key == "deviceconnected") {
            String key = taggedValue.label;
            onDeviceConnected(key);
        } else if (value.key == "devicedisconnect") {
            String key = taggedValue.label;

            removeDeviceFromTree(key);

            // removeDeviceFromTree prunes empty groups, so an empty treeNodes means no node is
            // left and the playlist is cleared.
            if (treeNodes.size() < 1) {
                mIndicationNoDevice.setVisibility(View.VISIBLE);
                selectedDevice = null;
                playlistItems.clear();
                playlistAdapter.notifyDataSetChanged();
            } else {
                if (selectedDevice == null) {
                    // The fallback is the first key in HashMap order, which is not defined and may
                    // be a group key; a group shows its creating device's playlist.
                    String fallbackKey = (String) treeNodes.keySet().toArray()[0];
                    mIndicationNoDevice.setVisibility(View.GONE);
                    selectDevice(fallbackKey);
                    deviceTree.expandAll();
                }
            }

            deviceAdapter.notifyDataSetChanged();
        } else if (value.key == "updateplaylist") {
            String deviceKey = value.label;
            if (selectedDevice == null || !selectedDevice.enabled) return;

            Device client = (Device) selectedDevice.tag;
            if (client != null && deviceKey.equals(client.deviceId)) {
                mSwipeRefresh.setRefreshing(false);
                loadPlaylist(client.deviceId);
            }
        } else if (value.key == "playcontrol") {
            String deviceKey = value.label;
            if (selectedDevice == null || !selectedDevice.enabled) return;

            Device client = (Device) selectedDevice.tag;
            if (client != null && deviceKey.equals(client.deviceId)) {
                Map<String, Integer> props = (HashMap<String, Integer>) value.value;
                // sort is the 1-based playing slot and isorderplay picks the state: 0 gives 2 and
                // 1 gives 4, with 8 added when the item is not visible. Other rows that were
                // showing or repeating drop to 1 if they carried 8, or to 0. For example, slot 3
                // playing once while not visible gets 10, and a previous row at 12 becomes 1.
                int playingSlot = props.get("sort");
                int isOrderPlay = props.get("isorderplay");

                for (int j = 0; j < playlistItems.size(); j++) {
                    PlaylistItem item = playlistItems.get(j);
                    int playingState = item.getPlayingState();

                    if (j + 1 == playingSlot) {
                        boolean playable = item.isVisible();
                        if (isOrderPlay == 0) {
                            item.setPlayingState(2);
                        } else if (isOrderPlay == 1) {
                            item.setPlayingState(4);
                        }
                        if (!playable) {
                            item.setPlayingState((byte) (item.getPlayingState() | 8));
                        }
                    } else if ((playingState & 2) != 0
                            || (playingState & 4) != 0) {
                        if ((playingState & 8) != 0) {
                            item.setPlayingState(1);
                        } else {
                            item.setPlayingState(0);
                        }
                    }
                }

                // Payload 1 makes onBindViewHolder update only each row's name, colour and icon,
                // without closing swipe menus or resetting the count.
                playlistAdapter.notifyItemRangeChanged(0, playlistItems.size(), 1);
            }
        } else if (value.key == "deviceinfoupdate") {
            String deviceKey = value.label;
            if (selectedDevice == null || !selectedDevice.enabled) return;

            Device client = (Device) selectedDevice.tag;
            if (client != null && deviceKey.equals(client.deviceId)) {
                devicesButton.setText(client.deviceStatus.deviceName);
            }

            // Past the selection check, the tree title is refreshed for any known key, not just
            // the selected one; this needs the node's tag to be a Device.
            if (!treeNodes.containsKey(deviceKey)) return;
            TreeItem treeItem = (TreeItem) treeNodes.get(deviceKey).data;
            treeItem.title = ((Device) treeItem.tag).deviceStatus.deviceName;
            deviceAdapter.notifyDataSetChanged();
        } else if (value.key == "toasthint") {
            ToastUtils.show((String) value.value);
        } else if (value.key == "sendfilesuccess") {
            // Ends a send the same way a cancel does (dialog, header margin, progress,
            // fileSending), but leaves the devices' send state alone.
            sendDialog.dismiss();
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playlistHeader.getLayoutParams();
            layoutParams.topMargin = 0;
            playlistHeader.setLayoutParams(layoutParams);
            mProgressTotal.setProgress(0);
            mTextTotal.setText("0%");
            sendDialog = null;
            ToastUtils.reset();
            App.fileSending = false;
        } else if (value.key == "sendfileproccess") {
            // Scales sendProgress to a percentage; for example 0.75 becomes 75 on both the bar and
            // the text.
            mProgressTotal.setProgress((int) (sendProgress * 100));
            mTextTotal.setText(getString(R.string.all_progress, new Object[]{"" + (int) (sendProgress * 100)}));
            sendAdapter.notifyDataSetChanged();
        } else if (value.key == "version-not-match") {
            ToastUtils.show(R.string.version_not_match);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the key is saved; onCreateView rebuilds the tree from UdpService and reselects it.
        if (selectedDevice != null) outState.putString(STATE_CURRENT_DEVICE_KEY, selectedDevice.key);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bus is unregistered before the views are unbound, so no handler runs against
        // released views.
        EventBus.getDefault().unregister(this);
        disposables.dispose();
        unbinder.unbind();
    }

    /**
     * Writes the picked start time into the slot's startHour and startMinute and its label. The slot is not
     * restored if the timing dialog is later cancelled.
     */
    public class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        StartTimeClickListener clickListener;

        StartTimeSetListener(StartTimeClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            clickListener.timeSlot.startHour = hourOfDay;
            clickListener.timeSlot.startMinute = minute;
            // Both the label and the slot take the picked time; for example 7:05 is shown as
            // "07:05".
            clickListener.timeView.setText(ToastUtils.formatDate(
                    ToastUtils.parseDate(hourOfDay + ":" + minute, "H:m"), "HH:mm"
            ));
        }
    }

    /**
     * Opens a 24-hour TimePickerDialog set to the slot's current start. The chosen time goes
     * through StartTimeSetListener back into this same slot and label.
     */
    public class StartTimeClickListener implements View.OnClickListener {
        TextView timeView;
        ZoneInfo timeSlot;

        StartTimeClickListener(ZoneInfo timeSlot, TextView timeView) {
            this.timeSlot = timeSlot;
            this.timeView = timeView;
        }

        @Override
        public void onClick(View v) {
            new TimePickerDialog(mainActivity, AlertDialog.THEME_HOLO_LIGHT,
                    new StartTimeSetListener(this),
                    timeSlot.startHour, timeSlot.startMinute, true).show();
        }
    }

    /**
     * Writes the picked end time into the slot's endHour and endMinute and its label, the same way the
     * start listener does.
     */
    public class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        EndTimeClickListener clickListener;

        EndTimeSetListener(EndTimeClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            clickListener.timeSlot.endHour = hourOfDay;
            clickListener.timeSlot.endMinute = minute;
            // Formats the label the same way as the start listener; the end-after-start check is
            // made only when the timing dialog is submitted.
            clickListener.timeView.setText(ToastUtils.formatDate(
                    ToastUtils.parseDate(hourOfDay + ":" + minute, "H:m"), "HH:mm"
            ));
        }
    }

    /**
     * Opens a 24-hour TimePickerDialog set to the slot's current end, and hands itself to
     * EndTimeSetListener so the chosen time reaches this slot and label.
     */
    public class EndTimeClickListener implements View.OnClickListener {
        TextView timeView;
        ZoneInfo timeSlot;

        EndTimeClickListener(ZoneInfo timeSlot, TextView timeView) {
            this.timeSlot = timeSlot;
            this.timeView = timeView;
        }

        @Override
        public void onClick(View v) {
            new TimePickerDialog(mainActivity, AlertDialog.THEME_HOLO_LIGHT,
                    new EndTimeSetListener(this),
                    timeSlot.endHour, timeSlot.endMinute, true).show();
        }
    }
}
