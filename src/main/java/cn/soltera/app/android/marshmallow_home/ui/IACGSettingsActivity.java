/*
 * Shows which room a device is in and lets the user move it to another room, saving the change
 * through an MQTT request; it also opens the page for the device's sub-units. Picking a room
 * changes the local device at once, keeps the old room in roomBeforeSave, and sends
 * updateDeviceRoom. The reply or timeout event that matches saveRequest calls onSaveResult, which
 * restores the old room if the save failed. The device and placeSettings arrive as JSON extras and
 * are passed on, serialized again, to IACGSettings2Activity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.ThreadMode;

import com.google.gson.Gson;

public class IACGSettingsActivity extends BaseActivity {

    public DeviceBean device;
    public PlaceSettingsBean placeSettings;

    public TextView roomView;

    /**
     * Id of the latest room-save request, with -1 when none has been sent or sending failed;
     * events with other ids are ignored.
     */
    public int saveRequest = -1;

    /** The device's room before an unconfirmed room change, put back if the save fails. */
    private Integer roomBeforeSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iacg_settings);

        initData();
        initViews();
        bindListeners();

        // Fills the title and the room row from the room stored on the device as it arrived.
        refreshTitleAndRoom();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received from the first onStart until onDestroy, so a reply arriving while the
        // page is stopped is still handled.
        if (!EventBus.getDefault().isRegistered(this)) {
            // onStart runs again each time the page returns, and EventBus throws when the same
            // subscriber is registered twice, so registration happens only once.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();

        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        roomView.setOnClickListener(this);
        findViewById(R.id.tv_settings).setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        roomView = (TextView) findViewById(R.id.tv_room);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_settings) {
            openDeviceSettings();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == saveRequest) {
            // A result code of 0 means the room was saved; any other code counts as failure.
            onSaveResult(statusCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == saveRequest) {
            onSaveResult(false);
        }
    }

    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::onRoomSaved)
                .setAutoClose(true)
                .show();
    }

    private void onRoomSaved(RoomBean room) {
        // The room id is changed on the local device before the request is sent. If the save
        // fails, the room kept here is put back.
        roomBeforeSave = device.getRoom();
        device.setRoom(room.getId());
        saveDevice();
    }

    public final void saveDevice() {
        // 执行保存
        showLoading();
        saveRequest = MqttRequests.updateDeviceRoom(device.getSerialNumber(), device.getRoom());
        // An id of -1 means the request was never sent, so the failure path runs at once and the
        // old room is restored.
        if (saveRequest == -1) onSaveResult(false);
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
            // The title and the room row change only after a confirmed save; on failure their text
            // was never changed.
            refreshTitleAndRoom();
        } else {
            if (roomBeforeSave != null) device.setRoom(roomBeforeSave);
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
        // Cleared after every result so a later result cannot restore an out-of-date room.
        roomBeforeSave = null;
    }

    public final void refreshTitleAndRoom() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        roomView.setText(placeSettings.getRoomName(device.getRoom()));
    }

    public final void openDeviceSettings() {
        Intent intent = new Intent(this, IACGSettings2Activity.class);
        // The device is serialized with its latest room, so the next page sees any room change
        // already saved.
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        // This page closes, so going back from the next page skips it.
        finish();
    }

}
