/*
 * Lets the user move a device to another room and saves that single change over MQTT. Place and
 * device are parsed from JSON intent extras in initData. The room dialog's callback updates the
 * in-memory device, and refreshViews redraws the title and the room row. submitSettings records
 * the request ID returned by updateDeviceRoom; a reply or timeout event with that ID ends the
 * loading state through onSaveResult.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备基本设置页面
 * <p>
 * 支持修改设备所属房间
 */
public class IVACSettingsActivity extends BaseActivity {

    /**
     * Set in initData. applyRoom changes the device's room only in memory until it is submitted.
     */
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public TextView tvRoom;

    /** 等待响应的请求 ID，-1 表示无 */
    public int pendingRequestId = -1;

    /**
     * 应用房间选择结果
     */
    private void applyRoom(RoomBean selectedRoom) {
        device.setRoom(selectedRoom.getId());
        refreshViews();
    }

    /**
     * 显示房间选择对话框
     */
    public final void showRoomDialog() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::applyRoom)
                .show();
    }

    /**
     * 提交基本设置（修改房间）
     */
    public final void submitSettings() {
        showLoading();
        // Only the serial number and the room ID are sent. The returned ID is matched by the
        // EventBus handlers, and -1 is reported as a failure at once.
        pendingRequestId = MqttRequests.updateDeviceRoom(device.getSerialNumber(), device.getRoom());
        if (pendingRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * 处理保存结果（成功 / 失败）
     */
    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
            // On success the views are redrawn, so the title built from the room matches what was
            // saved.
            refreshViews();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    /**
     * 刷新页面视图
     */
    public final void refreshViews() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.btn_submit) {
            submitSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ivac_settings);

        initData();
        initViews();
        bindListeners();

        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int status = event.getResultCode();
        // Replies for other request IDs are ignored; result code 0 means the room change was
        // saved, any other code means failure.
        if (requestId == pendingRequestId) {
            onSaveResult(status == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the pending request ends in the same failure toast as a failed
        // reply.
        if (event.getRequestId() == pendingRequestId) {
            onSaveResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received from the first onStart until onDestroy, so a reply arriving while the
        // page is stopped is still handled.
        if (!EventBus.getDefault().isRegistered(this)) {
            // Guarded because onStart repeats after every stop, and EventBus rejects a second
            // registration of the same subscriber.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Only delegates to super, so the EventBus subscription stays active while the page is
        // stopped.
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering here ends the subscription begun in the first onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();

        // Both extras hold JSON text under the keys "placeSettings" and "device".
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // These IDs must match the branches in onClick.
        int[] ids = new int[]{R.id.tv_room, R.id.btn_submit};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        tvRoom = findViewById(R.id.tv_room);
    }
}
