/*
 * Manages the sub-device slots stored in a gateway device's extra config. It lists the slots and
 * walks the user through adding a switch device to an empty slot in two dialogs, then deleting
 * one. slots is refilled from the extra config after each change, and deviceList supplies the
 * names and rooms shown for the serial numbers in those slots. Loading runs as a chain: a
 * device-info query, then a page query for the slot serials, then a list refresh. Adding sets the
 * address, creates the device and saves the extra config. Deleting clears the slot and saves.
 * Every MQTT reply or timeout comes back on the EventBus and is routed by request id, where -1
 * means the publish was not queued.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import app.dialog.CustomLayoutDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICSGw1Settings2Activity extends BaseActivity {
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    public RecyclerView recyclerView;

    /**
     * These are the ids of the outstanding requests, one per kind. Each new request overwrites its
     * field, so only the latest reply of each kind is acted on.
     */
    public int deviceRequestId = -1;
    public int listRequestId = -1;
    public int addRequestId = -1;
    public int deleteRequestId = -1;
    /**
     * This is the slot position chosen by the last click. It must stay unchanged until the add or
     * delete it started completes, because setDeviceValue and clearDevice write at this index.
     */
    public int selectedIndex;

    public CustomLayoutDialog stepOneDialog;
    /**
     * This is the slot address, shown and edited as hexadecimal in step one, then sent to the
     * device and later stored with the new serial number.
     */
    public int addressValue;
    public int saveRequestId = -1;

    public int addressRequestId = -1;

    /**
     * Filled by parseDeviceList from the page query. The adapter looks up slot serial numbers here
     * to show a name and room.
     */
    public final List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * A null entry is an empty slot, drawn with the empty layout. The list is refilled in place by
     * listDevices, so the adapter keeps the same instance.
     */
    public final List<DeviceBean.VD> slots = new ArrayList<>(); // placeholder + VD items
    public CustomLayoutDialog stepTwoDialog;

    /**
     * These hold the step-two form state. showStepTwoDialog resets them to null or -1, which mark
     * a value as not yet chosen.
     */
    public String deviceName;
    public RoomBean selectedRoom;
    public SubgroupBean selectedSubgroup;
    public int openWay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icsgw1_settings2);

        initData();

        initViews();
        bindListeners();
    }

    @Override
    public void initData() {
        super.initData();

        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        // Fills slots from the intent's device so the list has content before the first
        // device-info reply arrives.
        device.getExtraConfig().listDevices(slots);
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(DeviceBean.buildLabel(
                placeSettings.findRoom(device.getRoom()),
                device)
        );
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // The device is queried on every start. The load chain runs from here through
        // onDeviceLoaded.
        loadDevice();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void loadDevice() {
        showLoading();
        this.deviceRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (deviceRequestId == -1) {
            this.onLoadDeviceFailed();
        }
    }

    public final void onLoadDeviceFailed() {
        hideLoading();
        // Retry repeats loadDevice, and Back finishes the activity.
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.err_get_config_message))
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::onRetryLoad)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    private void onRetryLoad() {
        this.loadDevice();
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    public final void onDeviceLoaded() {
        // Slots are rebuilt from the fresh extra config and drawn at once. The serial lookup then
        // runs, and its reply redraws the list with names.
        this.device.getExtraConfig().listDevices(slots);
        this.refreshSlotList();
        this.collectSlotSns();
    }

    public final void refreshSlotList() {
        hideLoading();

        // The adapter is created on the first refresh only. Later refreshes just notify it, since
        // slots is the same list refilled in place.
        DeviceSlotAdapter adapter = (DeviceSlotAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceSlotAdapter(R.layout.item_icsgw1_settings2, slots);
            // Tapping the delete button on a row goes to onSlotClick. A plain row tap goes to
            // onSlotLongClick, which only reacts on empty slots.
            adapter.addChildClickViewIds(R.id.btn_del);
            adapter.setOnItemChildClickListener(this::onSlotClick);
            adapter.setOnItemClickListener(this::onSlotLongClick);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void collectSlotSns() {
        List<String> sns = new ArrayList<>();
        // Only non-empty serial numbers are collected. With none to look up, the list is treated
        // as loaded at once and no request is sent.
        for (DeviceBean.VD vd : slots) {
            if (vd != null && !TextUtils.isEmpty(vd.getSn())) {
                sns.add(vd.getSn());
            }
        }

        if (sns.isEmpty()) {
            onDeviceListLoaded(true);
        } else {
            listRequestId = MqttRequests.queryDevicePageBySns(sns);
            if (listRequestId == -1) {
                this.onDeviceListLoaded(false);
            }
        }
    }

    public final void onDeviceListLoaded(boolean success) {
        if (!success) {
            String message = ErrorMessages.getStatusMessage(this, R.string.err_get_device);
            showToast(message);
        } else {
            this.refreshSlotList();
        }
    }

    public class DeviceSlotAdapter extends BaseQuickAdapter<DeviceBean.VD, BaseViewHolder> {
        public DeviceSlotAdapter(int layoutResId, List<DeviceBean.VD> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean.VD vd) {
            // The empty layout shows for a null slot and the normal layout for a filled one. A
            // null slot then stops before reading any fields.
            helper.setGone(R.id.layout_null, vd != null);
            helper.setGone(R.id.layout_normal, vd == null);

            if (vd == null) {
                return;
            }

            // The slot's value code is shown in hexadecimal, so 26 appears as "1a".
            helper.setText(R.id.tv_seq, Integer.toHexString(vd.getValueCode()));

            if (vd.getSn() == null) {
                helper.setText(R.id.tv_sn, "");
                helper.setText(R.id.tv_name, "");
                helper.setText(R.id.tv_room, "");
            } else {
                helper.setText(R.id.tv_sn, getString(R.string.ICSGw1_settings2_sn, vd.getSn()));

                String name = getString(R.string.ICSGw1_settings2_invalid);
                String room = "";
                // A serial number not found in deviceList keeps the "invalid" label and an empty
                // room.
                DeviceBean device = DeviceBean.findBySerial(deviceList, vd.getSn());
                if (device != null) {
                    name = DeviceBean.getDisplayName(device);
                    room = placeSettings.getRoomName(device.getRoom());
                }
                helper.setText(R.id.tv_name, name);
                helper.setText(R.id.tv_room, room);
            }

            setItemBackground(
                    helper.findView(R.id.root),
                    getItemPosition(vd),
                    getItemCount()
            );
        }
    }

    private void onSlotLongClick(BaseQuickAdapter adapter, View view, int pos) {
        DeviceBean.VD vd = (DeviceBean.VD) adapter.getItem(pos);
        // Filled slots are ignored. Only an empty slot starts the add flow.
        if (vd != null) return; // Non-empty

        selectedIndex = pos;
        this.showStepOneDialog();
    }

    private void onSlotClick(BaseQuickAdapter adapter, View view, int pos) {
        DeviceBean.VD vd = (DeviceBean.VD) adapter.getItem(pos);
        int vid = view.getId();

        // The index is recorded for any child click, and only the delete button acts on it.
        selectedIndex = pos;

        if (vid == R.id.btn_del) {
            this.confirmDelete();
        }
    }

    public final void confirmDelete() {
        // The message embeds the serial number of the slot at selectedIndex.
        new MessageDialog(this)
                .setTitleText(getString(R.string.ICSGw1_settings2_del_title))
                .setMessage(getString(R.string.ICSGw1_settings2_del_message, slots.get(selectedIndex).getSn()))
                .setOnPositiveListener(this::onDeleteConfirmed)
                .show();
    }

    private void onDeleteConfirmed() {
        this.deleteDevice();
    }

    public final void deleteDevice() {
        showLoading();
        // The request is keyed by the selected slot's serial number. An id of -1 fails at once
        // with status -1.
        this.deleteRequestId = MqttRequests.queryDeviceBySn(slots.get(selectedIndex).getSn());
        if (deleteRequestId == -1) {
            this.onDeleteFailed(-1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Each stored id is checked in turn, and a result code of 0 means success. The device-info
        // branch instead succeeds when parsing returns a device.
        int messageId = event.getRequestId();
        int status = event.getResultCode();

        if (messageId == deviceRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded == null) {
                onLoadDeviceFailed();
            } else {
                device = loaded;
                onDeviceLoaded();
            }
        } else if (messageId == listRequestId) {
            // parseDeviceList fills deviceList and returns -1 on failure.
            int dataCode = MqttResponseParser.parseDeviceList(event, deviceList);
            if (dataCode == -1) {
                onDeviceListLoaded(false);
            } else {
                onDeviceListLoaded(true);
            }
        } else if (messageId == addressRequestId) {
            if (status == 0) {
                onAddressSaved();
            } else {
                onAddressError(status);
            }
        } else if (messageId == addRequestId) {
            if (status == 0) {
                // The new device's serial number is taken from the reply and written into the
                // chosen slot.
                final String sn = event.getDeviceSn();
                onAddSuccess(sn);
            } else {
                onAddFailed(status);
            }
        } else if (messageId == saveRequestId) {
            if (status == 0) {
                onSaveSuccess();
            } else {
                onSaveFailed();
            }
        } else if (messageId == deleteRequestId) {
            if (status == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed(status);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A timeout goes to the same failure handler as an error reply for that request, with
        // status -1 where one is taken.
        int messageId = event.getRequestId();

        if (messageId == deviceRequestId) {
            onLoadDeviceFailed();
        } else if (messageId == listRequestId) {
            onDeviceListLoaded(false);
        } else if (messageId == addRequestId) {
            onAddFailed(-1);
        } else if (messageId == addressRequestId) {
            onAddressError(-1);
        } else if (messageId == saveRequestId) {
            onSaveFailed();
        } else if (messageId == deleteRequestId) {
            onDeleteFailed(-1);
        }
    }

    public final void onDeleteSuccess() {
        hideLoading();

        showToast(R.string.ICSGw1_settings2_del_success);
        // The slot is cleared in the extra config and slots is rebuilt. The changed config is then
        // sent to the device, because deletion is not complete until that save succeeds.
        device.getExtraConfig().clearDevice(selectedIndex);
        device.getExtraConfig().listDevices(slots);

        saveDevice();
    }

    public final void onDeleteFailed(int status) {
        hideLoading();
        showToast(R.string.ICSGw1_settings2_del_err);
    }

    public final void saveDevice() {
        showLoading();
        // Sends room, mount type and the whole extra config as JSON. The slot layout is persisted
        // only through this call.
        saveRequestId = MqttRequests.setRoomValueWithExtra(device.getSerialNumber(), device.getRoom(), device.getMountType(), device.getExtraConfig().toJson());
        if (saveRequestId == -1) {
            this.onSaveFailed();
        }
    }

    public final void onSaveSuccess() {
        hideLoading();

        showToast(R.string.save_success);
        // After a save the device is reloaded, so the list is rebuilt from what the device
        // reports.
        loadDevice();
    }

    public final void onSaveFailed() {
        hideLoading();
        showToast(R.string.err_save);
    }

    public final void showStepTwoDialog() {
        // The form is cleared so a new add never reuses choices from an earlier one. openWay -1
        // means no open way chosen.
        deviceName = null;
        selectedRoom = null;
        selectedSubgroup = null;
        openWay = -1;

        stepTwoDialog = new CustomLayoutDialog(this, R.layout.dialog_icsgw1_settings2_step2);
        stepTwoDialog
                .setTitleText(getString(R.string.ICSGw1_settings2_step_2_title))
                .addClickableIds(R.id.tv_name, R.id.tv_room, R.id.tv_subgroup, R.id.tv_open_way)
                .setClickListener(this::onStepTwoAction)
                .show()
        ;
    }

    private boolean onStepTwoAction(View v) {
        int id = v.getId();
        // OK submits only when all four values are set. Each missing value shows its own toast and
        // keeps the dialog open.
        if (id == R.id.tv_ok) {

            if (deviceName == null) {
                showToast(R.string.ICSGw1_settings2_step_2_name_null);
                return false;
            }

            if (selectedRoom == null) {
                showToast(R.string.ICSGw1_settings2_room_null);
                return false;
            }

            if (selectedSubgroup == null) {
                showToast(R.string.ICSGw1_settings2_step_2_subgroup_null);
                return false;
            }

            if (openWay == -1) {
                showToast(R.string.ICSGw1_settings2_step_2_open_way_null);
                return false;
            }

            this.submitNewDevice();

        } else if (id == R.id.tv_name) {
            this.showNameInput((TextView) v);
        } else if (id == R.id.tv_room) {
            this.showRoomPicker((TextView) v);
        } else if (id == R.id.tv_subgroup) {
            this.showSubgroupPicker((TextView) v);
        } else if (id == R.id.tv_open_way) {
            this.showOpenWayChoices((TextView) v);
        }

        return false;
    }

    public final void submitNewDevice() {
        showLoading();

        // The new switch is created under the gateway, with this device's serial number, the
        // chosen name, the room id, the subgroup id and the open way.
        this.addRequestId = MqttRequests.addSwitchDevice(
                device.getGateway(),
                device.getSerialNumber(),
                deviceName,
                selectedRoom.getId(),
                selectedSubgroup.getId(),
                openWay
        );
        if (addRequestId == -1) {
            this.onAddFailed(-1);
        }
    }

    public final void onAddSuccess(String sn) {
        // The step-two dialog closes only on success, so a failed add leaves the form open for
        // another try.
        this.stepTwoDialog.dismiss();
        hideLoading();

        showToast(R.string.ICSGw1_settings2_add_success);
        // The new serial number and the address confirmed in step one are written into the
        // selected slot. Slots is then rebuilt and the config is saved.
        device.getExtraConfig().setDeviceValue(selectedIndex, sn, addressValue);
        device.getExtraConfig().listDevices(slots);

        saveDevice();
    }

    public final void onAddFailed(int status) {
        hideLoading();
        showToast(R.string.ICSGw1_settings2_add_err);
    }

    public final void showNameInput(TextView tv) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ICSGw1_settings2_step_2_name))
                .setHint(R.string.ICSGw1_settings2_step_2_name_hint)
                .setMaxLength(32)
                .setText(deviceName)
                .setEmptyError(R.string.ICSGw1_settings2_step_2_name_null)
                .setOnConfirmListener(content -> this.setNameValue(tv, content))
                .show();
    }

    private boolean setNameValue(TextView tv, String input) {
        deviceName = input;
        tv.setText(input);
        return true;
    }

    // Choose open-way
    public final void showOpenWayChoices(TextView tv) {
        List<ChoiceItem> items = new ArrayList<>();
        // There is one choice per entry in DeviceBean.OPEN_WAYS, and none is pre-checked.
        for (int way : DeviceBean.OPEN_WAYS) {
            String description = getString(DeviceBean.getOpenWayLabel(way));
            items.add(new ChoiceItem(
                    way,
                    description,
                    false
            ));
        }

        new ChoiceDialog(this)
                .setItems(items)
                .setOnChoiceListener(item -> this.setOpenWay(tv, item))
                .show();
    }

    private void setOpenWay(TextView tv, ChoiceItem item) {
        // The chosen value is unboxed from the item and its label resource is shown in the field.
        openWay = (Integer) item.getValue();
        tv.setText(DeviceBean.getOpenWayLabel(openWay));
    }

    public final void showRoomPicker(TextView tv) {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(selectedRoom)
                .setOnRoomSelectedListener(data -> this.applyRoom(tv, data))
                .show();
    }

    private void applyRoom(TextView tv, RoomBean data) {
        selectedRoom = data;
        tv.setText(data.getName());
    }

    public final void showSubgroupPicker(TextView tv) {
        // Only the place's curtain subgroups are offered. The current selection is passed in as
        // the dialog's current subgroup.
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getCurtainSubgroups())
                .setCurrentSubgroup(selectedSubgroup)
                .setOnSubgroupSelectedListener(data -> this.applySubgroup(tv, data))
                .show();
    }

    private void applySubgroup(TextView tv, SubgroupBean data) {
        selectedSubgroup = data;
        tv.setText(data.getName());
    }

    public final void showStepOneDialog() {
        // The address starts at the device's default for this slot index. A slot that already
        // holds an entry supplies its own value code instead.
        addressValue = device.getDefaultAddress(selectedIndex);

        int message = R.string.ICSGw1_settings2_step_1_confirm_1;

        if (slots.get(selectedIndex) != null) {
            addressValue = slots.get(selectedIndex).getValueCode();
        }

        // The confirmation text depends on mount type. Types 2 to 6 each have their own message,
        // and any other type keeps the first one.
        switch (device.getMountType()) {
            case 2: {
                message = R.string.ICSGw1_settings2_step_1_confirm_2;
                break;
            }
            case 3: {
                message = R.string.ICSGw1_settings2_step_1_confirm_3;
                break;
            }
            case 4: {
                message = R.string.ICSGw1_settings2_step_1_confirm_4;
                break;
            }
            case 5: {
                message = R.string.ICSGw1_settings2_step_1_confirm_5;
                break;
            }
            case 6: {
                message = R.string.ICSGw1_settings2_step_1_confirm_6;
                break;
            }
        }

        stepOneDialog = new CustomLayoutDialog(this, R.layout.dialog_icsgw1_settings2_step1);
        stepOneDialog
                .setTitleText(getString(R.string.ICSGw1_settings2_step_1_title))
                .addClickableIds(R.id.cb_confirm)
                .setPositiveTextRes(R.string.next)
                .setClickListener(this::onStepOneAction)
                .show();
        // OK starts disabled and is enabled only while the confirm checkbox is checked. The
        // address field shows the address in hexadecimal.
        stepOneDialog
                .setViewText(R.id.et_addr, Integer.toHexString(addressValue))
                .setViewTextRes(R.id.cb_confirm, message)
                .setViewEnabled(R.id.tv_ok, false);
    }

    private boolean onStepOneAction(View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {

            String address = stepOneDialog.getViewText(R.id.et_addr);
            // An empty field is rejected before parsing.
            if (TextUtils.isEmpty(address)) {
                showToast(R.string.ICSGw1_settings2_addr_err);
                return false;
            }

            try {
                // The text is read as hexadecimal, so "1a" gives 26. Text that is not hexadecimal
                // shows the address error and leaves the dialog open.
                addressValue = Integer.parseInt(address, 16);
            } catch (NumberFormatException e) {
                showToast(R.string.ICSGw1_settings2_addr_err);
                return false;
            }

            this.checkAddress();

        } else if (id == R.id.cb_confirm) {
            CheckBox cb = (CheckBox) v;
            stepOneDialog.setViewEnabled(R.id.tv_ok, cb.isChecked());
        }

        return false;
    }

    public final void checkAddress() {
        showLoading();
        // Sends the parsed address to the device. Only a successful reply moves on to step two,
        // through onAddressSaved.
        this.addressRequestId = MqttRequests.setDeviceAddress(device.getSerialNumber(), addressValue);
        if (addressRequestId == -1) {
            this.onAddressError(-1);
        }
    }

    public final void onAddressError(int status) {
        hideLoading();
        showToast(R.string.ICSGw1_settings2_addr_err);
    }

    public final void onAddressSaved() {
        // Step one closes only after the address is accepted. On failure it stays open so the
        // address can be corrected.
        stepOneDialog.dismiss();

        hideLoading();
        this.showStepTwoDialog();
    }
}
