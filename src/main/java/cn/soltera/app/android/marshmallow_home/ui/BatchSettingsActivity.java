/*
 * Applies one of five bulk actions to devices the user picks from the device list and place
 * settings passed in the intent. A click records the action and opens a device picker. The
 * confirmed selection is then handled in one of three ways: handed to a light settings page, given
 * a room or subgroup and sent device by device over MQTT, or sent as one serial-number query after
 * a delete confirmation. Each MQTT request id is kept in a field and matched against EventBus
 * reply and timeout events; -1 stands for a request that could not be sent. After a batch, or on
 * return from a light settings page, the device list is refetched page by page and cached.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import app.dialog.ProgressDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description 描述：批量设置Activity
 */

public class BatchSettingsActivity extends BaseActivity {

    /**
     * Parsed from the "placeSettings" intent extra; it supplies the room and subgroup choices and
     * is passed on as JSON to the light settings pages.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Parsed from the "devices" intent extra; paged device-list replies are also parsed into this
     * list before it is sorted and cached.
     */
    public List<DeviceBean> devices;
    /**
     * Id of the button last clicked; sendNextDevice reads it to choose between a room update and a
     * subgroup update for each device in the batch.
     */
    public int actionId;
    public ProgressDialog progressDialog;

    /**
     * Ids of the latest request of each kind; -1 means nothing is pending or sending failed.
     * Incoming replies are routed by comparing against these.
     */
    public int deviceRequestId = -1;
    public int syncRequestId = -1;
    public int fetchRequestId = -1;

    /**
     * Batch counters: currentIndex counts devices already sent, the other two count results
     * received. A batch is finished when success plus failure reaches the selection size.
     */
    public int currentIndex = 0;
    public int successCount = 0;
    public int failureCount = 0;

    /**
     * Working copy of the picker's selection; the chosen room or subgroup is written onto these
     * device objects before the batch sends them.
     */
    public final List<DeviceBean> selectedDevices = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_settings);
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.batch_settings_title);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        for (int id : new int[]{
                R.id.btn_room_light_subgroup,
                R.id.btn_light_subgroup,
                R.id.btn_room,
                R.id.btn_del,
                R.id.btn_light_adv}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btn_room_light_subgroup ||
                id == R.id.btn_light_subgroup ||
                id == R.id.btn_room ||
                id == R.id.btn_del ||
                id == R.id.btn_light_adv) {
            // Stored because sendNextDevice runs later from reply events, when the click's id is
            // no longer at hand.
            actionId = id;
            showActionDialog(id);
        }
    }

    public final void showActionDialog(final int actionId) {
        DeviceSelectDialog dialog = new DeviceSelectDialog(this);
        dialog.setPlaceSettings(placeSettings)
                .setSelectedDevices(devices)
                .setAllowEmpty(false)
                .setConfirmListener(selectedDevices -> onDevicesSelected(actionId, selectedDevices));

        // The three light actions pass 1 to setRoomIds. Delete limits the picker's source to
        // devices of type 0x04, and every other action gets the "next" label instead.
        if (actionId == R.id.btn_room_light_subgroup || actionId == R.id.btn_light_subgroup || actionId == R.id.btn_light_adv) {
            dialog.setRoomIds(1);
        }
        if (actionId == R.id.btn_del) {
            dialog.setSourceDevices(DeviceBean.filterByDevType(devices, 0X04));
        } else {
            dialog.setTitleRes2(R.string.next);
        }

        dialog.show();
    }

    /**
     * Routes the confirmed selection by action: light actions open a settings page, subgroup and
     * room actions open a picker, and delete asks for confirmation.
     */
    private void onDevicesSelected(int actionId, List<DeviceBean> selectedDevices) {
        this.selectedDevices.clear();
        this.selectedDevices.addAll(selectedDevices);

        if (actionId == R.id.btn_room_light_subgroup || actionId == R.id.btn_light_adv) {
            openLightSettings(actionId);
        } else if (actionId == R.id.btn_light_subgroup) {
            showSubgroupPicker(actionId);
        } else if (actionId == R.id.btn_room) {
            showRoomPicker(actionId);
        } else if (actionId == R.id.btn_del) {
            showDeleteConfirm();
        }
    }

    public final void openLightSettings(int actionId) {
        Intent intent = null;
        if (actionId == R.id.btn_room_light_subgroup) {
            intent = new Intent(this, ILightSettingsActivity.class);
        } else if (actionId == R.id.btn_light_adv) {
            intent = new Intent(this, ILightSettings2Activity.class);
        }

        if (intent != null) {
            intent.putExtra("devices", DeviceBean.toJsonString(selectedDevices));
            intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
            // onActivityResult checks for request code 7878 and refetches the device list,
            // whatever result code the page returns.
            startActivityForResult(intent, 7878);
        }
    }

    public final void showSubgroupPicker(final int actionId) {
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getSubgroups())
                .setOnSubgroupSelectedListener(subgroup -> applySubgroup(actionId, subgroup))
                .show();
    }

    /**
     * Writes the chosen subgroup id onto each selected device; only the light-subgroup action then
     * starts the batch, which sends each device's room and subgroup together.
     */
    private void applySubgroup(int actionId, SubgroupBean subgroup) {
        for (DeviceBean device : selectedDevices) {
            device.setSubgroup(subgroup.getId());
        }

        if (actionId == R.id.btn_light_subgroup) {
            startBatch();
        }
    }

    public final void showRoomPicker(final int actionId) {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setOnRoomSelectedListener(room -> applyRoom(actionId, room))
                .show();
    }

    /**
     * Same pattern for rooms: the room id is set on each selected device, and the room action
     * starts the batch.
     */
    private void applyRoom(int actionId, RoomBean room) {
        for (DeviceBean device : selectedDevices) {
            device.setRoom(room.getId());
        }

        if (actionId == R.id.btn_room) {
            startBatch();
        }
    }

    public final void showDeleteConfirm() {
        new MessageDialog(this)
                .setMessage(getString(R.string.batch_settings_del_confirm, selectedDevices.size()))
                .setTitleText(getString(R.string.tips))
                .setOnPositiveListener(this::onDeleteConfirmed)
                .show();
    }

    private void onDeleteConfirmed() {
        submitDeviceNames();
    }

    /**
     * Collects the selected devices' serial numbers and sends them in one query. The reply's
     * status code, or a failed send, decides which toast onSyncResult shows.
     */
    public final void submitDeviceNames() {
        showLoading();

        List<String> sourceDevices = new ArrayList<>();
        for (DeviceBean device : selectedDevices) {
            sourceDevices.add(device.getSerialNumber());
        }
        syncRequestId = MqttRequests.queryDevicesBySns(sourceDevices);
        if (syncRequestId == -1) {
            onSyncResult(false);
        }
    }

    public final void onSyncResult(boolean result) {
        hideLoading();
        if (result) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.save_fail);
        }
    }

    /**
     * Fetches one page of the device list starting at fromIndex. onMqttMessageEvent keeps calling
     * this with the next index the parser returns, until that index is 0.
     */
    public final void requestDeviceList(int fromIndex) {
        showLoading();
        fetchRequestId = MqttRequests.queryDevicesFromIndex(fromIndex);
        if (fetchRequestId == -1) {
            onDeviceListResult(false);
        }
    }

    /**
     * On success the refilled, sorted devices list is cached as JSON under "deviceList". On
     * failure only a toast is shown, and the cache keeps its earlier value.
     */
    public final void onDeviceListResult(boolean success) {
        hideLoading();
        if (success) {
            StorageUtil.putCachedString("deviceList", DeviceBean.toJsonString(devices).toString());
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_device));
        }
    }

    /**
     * Resets the counters and shows the progress dialog at zero before sending the first device;
     * the rest go out one at a time as each result arrives.
     */
    public final void startBatch() {
        failureCount = currentIndex = successCount = 0;
        showProgress(selectedDevices.size(), failureCount, successCount, currentIndex);
        sendNextDevice();
    }

    public final void sendNextDevice() {
        if (currentIndex >= selectedDevices.size()) {
            return;
        }
        // Post-increment: with three devices, the first call sends index 0 and leaves currentIndex
        // at 1, which the progress dialog shows as one sent.
        DeviceBean device = selectedDevices.get(currentIndex++);
        // Cleared before sending, so a failed send, or an action that matches neither branch,
        // leaves -1 and is counted at once as a failure.
        deviceRequestId = -1;
        if (actionId == R.id.btn_room) {
            deviceRequestId = MqttRequests.updateDeviceRoom(device.getSerialNumber(), device.getRoom());
        } else if (actionId == R.id.btn_light_subgroup) {
            deviceRequestId = MqttRequests.updateDeviceSubgroup(device.getSerialNumber(), device.getRoom(), device.getSubgroup());
        }
        if (deviceRequestId == -1) {
            onDeviceResult(false);
        }
    }

    /**
     * Example with three devices: after results success, failure, success the counters are 2 and
     * 1. Their sum equals 3, so the list is refetched instead of sending more.
     */
    public final void onDeviceResult(boolean success) {
        if (success) {
            successCount++;
        } else {
            failureCount++;
        }
        showProgress(selectedDevices.size(), failureCount, successCount, currentIndex);
        // The device list is reloaded once, only after every selected device has had its result.
        // An empty batch never reloads the device list here.
        if (successCount + failureCount < selectedDevices.size()) {
            sendNextDevice();
        } else {
            requestDeviceList(0);
        }
    }

    /**
     * The dialog is created once and reused, so later calls only update its numbers.
     */
    public final void showProgress(int total, int fail, int success, int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressData(total, fail, success, progress).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7878) {
            requestDeviceList(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int status = event.getResultCode();

        if (requestId == fetchRequestId) {
            // The parser fills devices and returns -1 on error, 0 when the last page is in, or
            // otherwise the index to request next.
            int nextIndex = MqttResponseParser.parseDeviceList(event, devices);
            if (nextIndex == -1) {
                onDeviceListResult(false);
            } else if (nextIndex == 0) {
                DeviceBean.sort(devices);
                onDeviceListResult(true);
            } else {
                requestDeviceList(nextIndex);
            }
        } else if (requestId == deviceRequestId) {
            // Status 0 counts as success; any other status counts as a failure, and the batch
            // carries on either way.
            onDeviceResult(status == 0);
        } else if (requestId == syncRequestId) {
            onSyncResult(status == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        // A publish timeout is treated as a failed reply for whichever pending request it matches,
        // so a running batch keeps moving.
        if (requestId == deviceRequestId) {
            onDeviceResult(false);
        } else if (requestId == syncRequestId) {
            onSyncResult(false);
        } else if (requestId == fetchRequestId) {
            onDeviceListResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received from the first onStart until onDestroy, so a reply arriving while the
        // page is stopped is still handled.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the guarded register in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
