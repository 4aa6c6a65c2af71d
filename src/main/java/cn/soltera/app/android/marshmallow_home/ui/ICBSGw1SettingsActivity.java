/*
 * Shows and edits a gateway device's room and protocol (its mount type) and saves them to the
 * device over MQTT. The place settings and device arrive as JSON intent extras. The room and
 * protocol pickers change the in-memory device and redraw the views. Requests go out through
 * MqttRequests and each returns a request id. Replies and timeouts come back as EventBus events on
 * the main thread, and the code routes them by comparing that id with the stored ones. The bus
 * registration lasts from onStart to onStop, and onStart also re-fetches the device info each
 * time.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICBSGw1SettingsActivity extends BaseActivity {
    /**
     * Both are decoded from intent extras in initData. The pickers edit device in place, and a
     * successful device-info reply replaces it whole.
     */
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public TextView tvRoom, tvProtocol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icbsgw1_settings);

        // The order matters: refreshViews reads placeSettings, device, tvRoom and tvProtocol, so
        // initData and initViews must run before it.
        initData();
        initViews();
        bindListeners();

        refreshViews();
    }

    /**
     * These hold the ids of the outstanding MQTT requests, which incoming events are matched
     * against. -1 means nothing was sent yet or the publish could not be queued.
     */
    public int saveRequestId = -1;
    public int configRequestId = -1;

    @Override
    public void initData() {
        super.initData();

        String placeSettingsJson = getIntent().getStringExtra("placeSettings");
        placeSettings = PlaceSettingsBean.fromJson(placeSettingsJson);

        String deviceJson = getIntent().getStringExtra("device");
        device = DeviceBean.fromJson(deviceJson);
    }

    @Override
    public void initViews() {
        super.initViews();

        tvRoom = findViewById(R.id.tv_room);
        tvProtocol = findViewById(R.id.tv_protocol);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_protocol).setOnClickListener(this);
        findViewById(R.id.tv_settings).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_protocol) {
            showProtocolDialog();
        } else if (id == R.id.tv_settings) {
            openSettings2();
        } else if (id == R.id.btn_submit) {
            saveConfig();
        }
    }

    public final void showRoomDialog() {
        // The dialog marks the device's current room by looking up its room id in the place
        // settings.
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::setRoomFromBean)
                .show();
    }

    private void setRoomFromBean(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    public final void showProtocolDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // There are exactly two choices, values 0 and 1. An item is pre-checked when its value
        // equals the current mount type, so mount type 1 checks the second item and any other
        // value checks neither.
        items.add(new ChoiceItem(
                0,
                protocolName(0),
                device.getMountType() == 0));
        items.add(new ChoiceItem(
                1,
                protocolName(1),
                1 == device.getMountType()));

        new ChoiceDialog(this)
                .setItems(items)
                .setOnChoiceListener(this::setProtocolFromChoice)
                .show();
    }

    private void setProtocolFromChoice(ChoiceItem item) {
        // The choice value is stored as an Object, so it is unboxed from Integer here. The change
        // stays local until saveConfig sends it.
        device.setMountType((Integer) item.getValue());
        refreshViews();
    }

    public final void openSettings2() {
        // Mount type 0 blocks the second screen. Otherwise that screen receives the current device
        // and place settings as JSON, including unsaved picker changes, and this activity
        // finishes.
        if (device.getMountType() == 0) {
            showToast(R.string.icbsgw1_settings_protocol_err);
            return;
        }

        Intent intent = new Intent(this, ICBSGw1Settings2Activity.class);
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    private boolean retryLoadConfig() {
        loadConfig();
        return true;
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    public final void saveConfig() {
        showLoading();
        // Sends the serial number, room id and mount type in one request. A returned id of -1
        // fails at once. Otherwise the result arrives later through onMqttMessageEvent or
        // onMqttPublishTimeoutEvent.
        this.saveRequestId = MqttRequests.setDeviceRoomLayout(device.getSerialNumber(), device.getRoom(), device.getMountType());
        if (saveRequestId == -1) {
            this.onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();

        if (success) {
            showToast(R.string.save_success);
            refreshViews();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    public final void refreshViews() {
        // The title label is rebuilt from the room object found for the device's room id plus the
        // device itself.
        String label = DeviceBean.buildLabel(
                placeSettings.findRoom(device.getRoom()),
                device
        );
        setTitle(label);

        // Room id 0 is treated as unassigned and shown as an empty field instead of being looked
        // up.
        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }
        tvProtocol.setText(protocolName(device.getMountType()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // A save reply succeeds only when the result code is 0. Events whose id matches neither
        // stored request fall through and are ignored.
        int messageId = event.getRequestId();
        int status = event.getResultCode();

        if (messageId == saveRequestId) {
            this.onSaveResult(status == 0);
        } else if (messageId == configRequestId) {
            // This local device shadows the field. The field is replaced only when parsing yields
            // a device, and a null result shows the load-error dialog instead.
            DeviceBean device = MqttResponseParser.parseDevice(event);
            if (device != null) {
                this.device = device;
                this.onDeviceUpdated();
            } else {
                this.showLoadError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int messageId = event.getRequestId();

        // A publish timeout is handled like a failed save or a failed load, depending on which
        // request id timed out.
        if (messageId == this.saveRequestId) {
            this.onSaveResult(false);
        } else if (messageId == configRequestId) {
            this.showLoadError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop. Every start also reloads the
        // config, so a reply overwrites any unsaved picker edits.
        EventBus.getDefault().register(this);

        loadConfig();
    }

    public final void loadConfig() {
        showLoading();
        // Asks the device for its current info. An id of -1 goes straight to the error dialog,
        // which leaves loading and offers retry or exit.
        configRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (configRequestId == -1) {
            this.showLoadError();
        }
    }

    public final void showLoadError() {
        hideLoading();

        // Retry re-sends the query through loadConfig, and Back finishes the activity.
        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    public final void onDeviceUpdated() {
        hideLoading();
        refreshViews();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Maps 0 and 1 to their localized names and falls back to the plain decimal value, so 3
     * becomes "3".
     */
    public final String protocolName(int protocol) {
        if (protocol == 0) {
            return getString(R.string.icbsgw1_settings_protocol_0);
        } else if (protocol == 1) {
            return getString(R.string.icbsgw1_settings_protocol_1);
        } else {
            return "" + protocol;
        }
    }

}
