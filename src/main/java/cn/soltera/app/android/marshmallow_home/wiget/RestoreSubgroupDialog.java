/*
 * Lets the user pair each scanned device with an existing device of the same type that it
 * replaces, then reports the chosen pairs. setScanResults fills scanResults, devices and
 * placeSettings and merges the scan list into items, one RestoreItem per serial number.
 * refreshItems binds items to the RecyclerView and enables submit only while some item has an old
 * device. Tapping replace on a row opens a ChoiceDialog of unclaimed matching devices, and the
 * choice is written back into that item. The overflow menu copies scanResults to the clipboard as
 * JSON or pastes such JSON back through setScanResults, and submit passes the pairs to
 * confirmListener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceScanBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.TitleBarDialog;

/**
 * Dialog that maps scanned devices to the existing devices they replace.
 *
 * <p>The scanned device list can be copied to or pasted from the clipboard as JSON.
 */
public class RestoreSubgroupDialog extends TitleBarDialog {

    /**
     * Overflow action button in the title bar, set in initViews and used as the anchor of the copy
     * and paste dropdown.
     */
    public ImageButton moreButton;

    public RecyclerView recyclerView;

    public Button submitButton;

    /**
     * Latest scan list as given to setScanResults; copyToClipboard serializes it and it is the
     * source of new rows.
     */
    public final List<DeviceScanBean> scanResults = new ArrayList<>();

    /**
     * Existing devices that can be chosen as the old device; replaceDevice filters it by the row's
     * type.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    /**
     * Turns a device's room number into a room name, both for the choice labels and for the chosen
     * old room.
     */
    public PlaceSettingsBean placeSettings;

    /**
     * One row per scanned serial number, kept in step with scanResults by setScanResults; the
     * adapter holds this same list, so changes show once refreshItems runs.
     */
    public final List<RestoreItem> items = new ArrayList<>();

    @Nullable
    public OnConfirmListener confirmListener = null;

    @Nullable
    public OnBackListener backListener = null;

    @Nullable
    public OnRefreshListener refreshListener = null;

    @Nullable
    public OnFindListener findListener = null;

    /**
     * Handles the child buttons registered in refreshItems: find passes the row's serial number to
     * findListener, and replace opens the old device chooser.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        RestoreItem item = (RestoreItem) adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.btn_find) {
            findDevice(item.sn);
        } else if (id == R.id.btn_replace) {
            replaceDevice(item);
        }
    }

    /**
     * The index follows the order in which showPopupMenu adds its entries: 0 is copy and 1 is
     * paste, and any other index does nothing.
     */
    private void onPopupItemClick(int index, Object data) {
        if (index == 0) {
            copyToClipboard();
        } else if (index == 1) {
            pasteFromClipboard();
        }

    }

    /**
     * deviceList is the filtered list built in replaceDevice, so an index of 0 or more points into
     * it, while -1 is the none entry and clears the row's old serial number, type and room. For
     * example, choosing index 1 from [D1, D2] stores D2's serial number, type and room name.
     */
    private void onDeviceChosen(RestoreItem restoreItem, List deviceList, ChoiceItem choice) {
        if (choice.getIndex() == -1) {
            restoreItem.applyOldDevice(null, -1, null);
        } else {
            DeviceBean device = (DeviceBean) deviceList.get(choice.getIndex());
            restoreItem.applyOldDevice(
                    device.getSerialNumber(),
                    device.getDevType(),
                    placeSettings.getRoomName(device.getRoom())
            );
        }
        // Rebinds the rows and rechecks whether submit should be enabled.
        refreshItems();
    }

    /**
     * The title bar back button goes through notifyBack rather than dismissing directly.
     */
    private void onTitleBackClick(View view) {
        notifyBack();
    }

    private void onMoreClick(View view) {
        showPopupMenu();
    }

    private void onSubmitClick(View view) {
        confirmSelection();
    }

    private void onRefreshClick(View view) {
        requestRefresh();
    }

    private void onRestoreConfirmed(List restored) {
        // Pass a copy: setScanResults clears the devices list before refilling it
        setScanResults(restored, new ArrayList<>(devices), placeSettings);
        // setScanResults only changes lists, so the rows must be rebound here to show the pasted
        // scan list.
        refreshItems();
    }

    /**
     * Does nothing when no find listener is set.
     */
    public final void findDevice(String sn) {
        if (findListener != null) {
            findListener.onFind(sn);
        }
    }

    /**
     * A back listener takes over closing: while one is set, the dialog is not dismissed here.
     */
    public final void notifyBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * Builds two parallel lists in row order, where the old serial number at a position is
     * replaced by the new one at the same position, and rows without an old device are skipped.
     * The dialog is dismissed whether or not a listener is set, so with no listener nothing is
     * reported.
     */
    public final void confirmSelection() {
        if (confirmListener != null) {
            List<String> oldSns = new ArrayList<>();
            List<String> newSns = new ArrayList<>();
            for (RestoreItem item : items) {
                if (item.hasOldSn()) {
                    oldSns.add(item.oldSn);
                    newSns.add(item.sn);
                }
            }
            confirmListener.onConfirm(oldSns, newSns);
        }
        dismiss();
    }

    /**
     * Only forwards the refresh tap; nothing in the dialog changes here.
     */
    public final void requestRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Opens a single choice list for one row: a none entry first, then existing devices of the
     * row's type. The row's current old device is marked selected, and the none entry is selected
     * when the row has no old device.
     */
    public final void replaceDevice(RestoreItem restoreItem) {
        final List<ChoiceItem> choices = new ArrayList<>();
        // Position -1 clears the old device of this item
        choices.add(new ChoiceItem("", getContext().getString(R.string.dialog_choice_restore_sub_replace_none), -1, !restoreItem.hasOldSn()));

        final List<DeviceBean> matched = DeviceBean.filterByDevType(devices, restoreItem.type);

        // Hide old devices already assigned to other items;
        // removing from the end keeps indexes consistent
        for (int i = matched.size() - 1; i >= 0; i--) {
            DeviceBean candidate = matched.get(i);
            RestoreItem other = RestoreItem.findSelectedByOldSn(items, candidate.getSerialNumber());
            // A device stays listed when no row has chosen it, or when the row that chose it is
            // this one, so the row still sees its own choice. Example: if matched is [D1, D2, D3]
            // and another row already took D2, the list becomes [D1, D3] with choice positions 0
            // and 1.
            if (other != null && !other.sn.equals(restoreItem.sn)) {
                matched.remove(i);
            }
        }

        // The position i given to each choice is the index onDeviceChosen later reads back from
        // matched, so matched must not change between here and the choice.
        for (int i = 0; i < matched.size(); i++) {
            DeviceBean device = matched.get(i);
            // Label format is serial number, name and room name, separated by vertical bars.
            StringBuilder builder = new StringBuilder().append(device.getSerialNumber());
            builder
                    .append(" | ")
                    .append(device.getName())
                    .append(" | ")
                    .append(placeSettings.getRoomName(device.getRoom()))
            ;

            boolean selected = device.matchesSn(restoreItem.oldSn);
            ChoiceItem item = new ChoiceItem("", builder.toString(), i, selected);
            choices.add(item);
        }

        // The listener captures matched, the same filtered list whose positions the choices carry.
        new ChoiceDialog(activity)
                .setTitleText(getContext().getString(R.string.dialog_choice_restore_sub_replace_title))
                .setItems(choices)
                .setOnChoiceListener(choice -> onDeviceChosen(restoreItem, matched, choice))
                .show();

    }

    /**
     * Reads the first item of the primary clip as plain text and parses it as a JSON list of scan
     * results. The do-while(false) block runs once, and each break leaves it with valid still
     * false; the label lets the break inside the for loop leave the whole block as well.
     */
    public final void pasteFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        boolean valid = false;
        List<DeviceScanBean> scanResults = null;
        parse:
        do {
            if (!clipboardManager.hasPrimaryClip()) {
                break;
            }

            ClipDescription description = clipboardManager.getPrimaryClipDescription();
            boolean hasText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            if (!hasText) {
                break;
            }

            ClipData clipData = clipboardManager.getPrimaryClip();
            // Only the first clip item is read; any others are ignored.
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence value = item.getText();
            if (value == null || TextUtils.isEmpty(value.toString())) {
                break;
            }

            try {
                Gson parser = new Gson();
                // A parse failure is caught and leaves scanResults null, which the next check
                // rejects, as it does an empty list.
                scanResults = parser.fromJson(value.toString(), new TypeToken<List<DeviceScanBean>>() { }.getType());
            } catch (Exception e) {
                // JSON parsing failed
                e.printStackTrace();
            }

            if (scanResults == null || scanResults.size() == 0) {
                break;
            }

            // One invalid entry rejects the whole paste, so nothing is applied in part.
            for (DeviceScanBean scanResult : scanResults) {
                if (!scanResult.isValid()) {
                    break parse;
                }
            }

            valid = true;
        } while (false);

        // The same error dialog covers every failure: no clip, a non-text clip, empty text, bad
        // JSON, an empty list or an invalid entry.
        if (!valid) {
            new MessageDialog(activity)
                    .setCancelable(true)
                    .setMessage(R.string.dialog_choice_restore_sub_paste_fail)
                    .setTitleText(getContext().getString(R.string.error))
                    .show();
            return;
        }

        // Nothing changes until the user taps the continue button; only then does
        // onRestoreConfirmed replace the scan list.
        final List<DeviceScanBean> restored = scanResults;
        new MessageDialog(activity)
                .setMessage(R.string.dialog_choice_restore_sub_paste_success)
                .setTitleText(getContext().getString(R.string.tips))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(() -> onRestoreConfirmed(restored))
                .show();
    }

    /**
     * Writes scanResults as a Gson JSON array in a plain-text clip with an empty label, the format
     * pasteFromClipboard accepts. An empty list shows the failure toast and leaves the clipboard
     * as it was.
     */
    public final void copyToClipboard() {
        if (scanResults == null || scanResults.size() == 0) {
            showToast(R.string.dialog_choice_restore_sub_copy_fail);
            return;
        }

        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", new Gson().toJson(scanResults));
        clipboardManager.setPrimaryClip(clipData);
        showToast(R.string.dialog_choice_restore_sub_copy_success);
    }

    /**
     * Entries are added copy first, then paste, matching the indexes handled in onPopupItemClick;
     * the menu drops down under the overflow button.
     */
    public final void showPopupMenu() {
        List<String> data = new ArrayList<>();
        data.add(getContext().getString(R.string.dialog_choice_restore_sub_copy));
        data.add(getContext().getString(R.string.dialog_choice_restore_sub_paste));
        new DropdownWindow(activity,  data)
                .setListener((index, item) -> onPopupItemClick(index, item))
                .showAsDropDown(moreButton);
    }

    public RestoreSubgroupDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_restore_sub);
        // Touching outside and the system back key do not close the dialog, so closing goes
        // through notifyBack or confirmSelection.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        // On the first show, super.show runs onCreate, which creates the views refreshItems needs,
        // so the rows can only be bound after it.
        super.show();
        refreshItems();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshItems() {
        // The first call creates the adapter around the items list itself and registers the find
        // and replace buttons as child click views. Later calls only notify, because the adapter
        // already sees the updated list.
        RestoreItemAdapter adapter = (RestoreItemAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new RestoreItemAdapter(R.layout.item_choice_restore_sub, items);
            adapter.addChildClickViewIds(R.id.btn_find, R.id.btn_replace);
            adapter.setOnItemChildClickListener((a, view, position) -> {
                onItemChildClick(a, view, position);
            });
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Submit is enabled only while at least one row has an old device chosen.
        submitButton.setEnabled(RestoreItem.anySelected(items));
    }

    /**
     * Copies the given lists into this dialog's own lists, and a null list leaves the copy empty.
     * Rows whose serial number left the scan list are removed, rows still present keep their
     * chosen old device, and new serial numbers are appended in scan order. Example: rows [A with
     * old X, B] and scan list [B, C] give [B, C], with B unchanged. Views are not touched, so this
     * can be called before show, and the rows are rebound by show or refreshItems.
     */
    public RestoreSubgroupDialog setScanResults(List<DeviceScanBean> scanResults, List<DeviceBean> devices, PlaceSettingsBean placeSettings) {
        this.scanResults.clear();
        if (scanResults != null) {
            this.scanResults.addAll(scanResults);
        }
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        this.placeSettings = placeSettings;

        // Remove items that are no longer in scanResults
        for (int i = items.size() - 1; i >= 0; i--) {
            // Going backwards lets remove(i) run without skipping the row that follows.
            RestoreItem item = items.get(i);
            if (!DeviceScanBean.containsSn(scanResults, item.sn)) {
                items.remove(i);
            }
        }

        // Add items from scanResults that are not already in items list
        for (DeviceScanBean scanResult : this.scanResults) {
            // A duplicate serial number in the scan list finds the row added for its first
            // occurrence, so each serial number gets one row.
            if (RestoreItem.findBySn(items, scanResult.getSn()) != null) {
                continue;
            }

            // New rows start with the placeholder room text and no old device.
            items.add(new RestoreItem(
                    scanResult.getSn(),
                    scanResult.getType(),
                    getContext().getString(R.string.dialog_choice_restore_sub_room_none)
            ));
        }

        return this;
    }

    public RestoreSubgroupDialog setOnFindListener(@Nullable OnFindListener listener) {
        this.findListener = listener;
        return this;
    }

    public RestoreSubgroupDialog setOnBackListener(@Nullable OnBackListener backListener) {
        this.backListener = backListener;
        return this;
    }

    public RestoreSubgroupDialog setOnConfirmListener(@Nullable OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    public RestoreSubgroupDialog setOnRefreshListener(@Nullable OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        return this;
    }

    /**
     * Must run after setContentView because it looks up views in the layout. It makes the window
     * fill the screen and wires the title bar, list, submit and refresh buttons.
     */
    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        WindowUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);

        getBackView().setOnClickListener(this::onTitleBackClick);
        setTitleRes(R.string.dialog_choice_restore_sub_title);
        // The returned button is kept in moreButton as the popup anchor.
        moreButton = showActionImage(R.drawable.ic_more_vert);
        moreButton.setOnClickListener(this::onMoreClick);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this::onSubmitClick);

        View refreshButton = findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this::onRefreshClick);
    }

    /**
     * Define restore item model
     */
    public static class RestoreItem {

        /**
         * Item SN
         */
        public String sn;

        /**
         * Item room
         */
        public String room;

        /**
         * Item device type
         */
        public int type;

        /**
         * Old item SN, may be null
         */
        @Nullable
        public String oldSn;

        /**
         * Old item room, may be null
         */
        @Nullable
        public String oldRoom;

        /**
         * Old item device type
         */
        public int oldType;

        /**
         * Constructor.
         *
         * @param sn Device serial number.
         * @param type Device type.
         * @param room Fallback room name.
         */
        public RestoreItem(String sn, int type, String room) {
            this.sn = sn;
            this.room = room;
            this.type = type;
        }

        /**
         * Linear search by new serial number; returns null for a null list, a null serial number
         * or no match.
         */
        public static RestoreItem findBySn(@Nullable List<RestoreItem> items, @Nullable String sn) {
            if (items == null || sn == null) {
                return null;
            }

            for (RestoreItem item : items) {
                if (item.sn.equals(sn)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Finds the row that has already claimed the given old serial number; rows without an old
         * device are skipped.
         */
        @Nullable
        public static RestoreItem findSelectedByOldSn(@Nullable List<RestoreItem> items, @Nullable String oldSn) {
            if (items == null || oldSn == null) {
                return null;
            }

            for (RestoreItem item : items) {
                if (item.hasOldSn() && item.oldSn.equals(oldSn)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * True when any row has an old device chosen; confirmSelection reports exactly those rows.
         */
        public static boolean anySelected(List<RestoreItem> items) {
            for (RestoreItem item : items) {
                if (item.hasOldSn()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Treats both null and the empty string as no old device.
         */
        public boolean hasOldSn() {
            return !TextUtils.isEmpty(this.oldSn);
        }

        /**
         * Passing null and -1 clears the choice, as onDeviceChosen does for the none entry.
         */
        public void applyOldDevice(@Nullable String oldSn, int oldType, @Nullable String oldRoom) {
            this.oldSn = oldSn;
            this.oldType = oldType;
            this.oldRoom = oldRoom;
        }
    }

    /**
     * Adapter that displays {@link RestoreItem} rows.
     */
    public class RestoreItemAdapter extends BaseQuickAdapter<RestoreItem, BaseViewHolder> {

        /**
         * Adapter that displays {@link RestoreItem} rows.
         *
         * @param layoutResId Layout resource id for each row.
         * @param data Restore rows.
         */
        public RestoreItemAdapter(int layoutResId, @Nullable List<RestoreItem> data) {
            super(layoutResId, data);
        }

        /**
         * Bind new device values with replacement details when available.
         *
         * @param holder RecyclerView view holder.
         * @param item Restore row data.
         */
        @Override
        public void convert(@NonNull BaseViewHolder holder, RestoreItem item) {
            holder.setText(R.id.tv_sn, item.sn);
            // room holds the placeholder text from setScanResults, while the old room is a
            // looked-up room name.
            holder.setText(R.id.tv_room, item.room);
            holder.setText(R.id.tv_type, DeviceTypeNames.getTypeName(item.type));

            // Old fields are set to gone or visible in both branches because rows are reused, and
            // a reused row would otherwise keep a previous item's old values.
            if (TextUtils.isEmpty(item.oldSn)) {
                holder.setGone(R.id.tv_sn_old, true);
                holder.setGone(R.id.tv_room_old, true);
                holder.setGone(R.id.tv_type_old, true);
            } else {
                holder.setGone(R.id.tv_sn_old, false);
                holder.setGone(R.id.tv_room_old, false);
                holder.setGone(R.id.tv_type_old, false);

                holder.setText(R.id.tv_sn_old, item.oldSn);
                holder.setText(R.id.tv_room_old, item.oldRoom);
                holder.setText(R.id.tv_type_old, DeviceTypeNames.getTypeName(item.oldType));
            }
        }
    }

    /**
     * Listener for the item-level find button.
     */
    public interface OnFindListener {

        /**
         * Callback fired when the user taps the find button for one device serial number.
         *
         * @param sn Device serial number.
         */
        void onFind(String sn);
    }

    /**
     * Receives the title back tap through notifyBack; while it is set, the dialog does not dismiss
     * itself on back.
     */
    public interface OnBackListener {

        void onBack();
    }

    /**
     * Listener for the confirm flow.
     */
    public interface OnConfirmListener {

        /**
         * Callback fired after the user confirms the selected replacements.
         *
         * @param oldSns Serial numbers of the replaced devices.
         * @param newSns Serial numbers of the scanned devices replacing them.
         */
        void onConfirm(List<String> oldSns, List<String> newSns);
    }

    /**
     * Listener for the refresh button.
     */
    public interface OnRefreshListener {

        /**
         * Callback fired when the user taps the refresh button.
         */
        void onRefresh();
    }
}
