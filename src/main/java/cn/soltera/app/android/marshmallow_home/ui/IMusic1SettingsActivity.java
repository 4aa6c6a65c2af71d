/*
 * Lets the user move a single device to a different room. Each start queries the device's current
 * info over MQTT and replaces the local DeviceBean with the parsed reply, and saving sends only
 * the room assignment. Replies and publish timeouts arrive on the main thread through EventBus and
 * are routed by comparing their ids with saveRequestId and getConfigRequestId, where -1 means no
 * request is pending.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IMusic1SettingsActivity extends BaseActivity {
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public Button btnSubmit;
    public TextView tvRoom;

    public int saveRequestId;

    public int getConfigRequestId;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.btn_submit) {
            saveConfig();
        }
    }

    public IMusic1SettingsActivity() {
        saveRequestId = -1;
        getConfigRequestId = -1;
    }

    /**
     * Handler for the retry button in showConfigError. It only reissues the query.
     */
    private boolean retryGetConfig() {
        loadConfig();

        return true;
    }

    /**
     * Changes only the local device. Nothing is sent until the user submits.
     */
    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());

        refreshView();
    }

    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    /**
     * The loading indicator shown here is hidden either in onDeviceLoaded or in showConfigError,
     * and a failed send goes straight to the error dialog.
     */
    public final void loadConfig() {
        showLoading();
        getConfigRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (getConfigRequestId == -1) {
            showConfigError();
        }
    }

    public final void showConfigError() {
        hideLoading();

        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryGetConfig())
                .show();
    }

    public final void onDeviceLoaded() {
        hideLoading();
        refreshView();
    }

    public final void refreshView() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
    }

    /**
     * Sends only the serial number and the room. The reply or timeout ends in onSaveResult, which
     * hides the loading indicator shown here.
     */
    public final void saveConfig() {
        showLoading();
        saveRequestId = MqttRequests.assignDeviceRoom(device.getSerialNumber(), device.getRoom());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();

        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    /**
     * The final refreshView draws the device from the intent extras before the config reply
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imusic1_settings);

        initData();
        initViews();
        bindListeners();
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();

        if (requestId == getConfigRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                // The whole device object is replaced, so a room picked before the reply arrived
                // is overwritten by the value the device reports.
                device = loaded;
                onDeviceLoaded();
            } else {
                showConfigError();
            }
        } else if (requestId == saveRequestId) {
            onSaveResult(resultCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();

        if (requestId == getConfigRequestId) {
            showConfigError();
        } else if (requestId == saveRequestId) {
            onSaveResult(false);
        }
    }

    /**
     * Registration comes before loadConfig, so the handlers are subscribed by the time the reply
     * or timeout is posted.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        loadConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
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

        btnSubmit.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
    }
}
