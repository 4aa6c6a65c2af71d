/*
 * Lets the user change a repeater's room and save it over MQTT. Picking a room updates the device
 * object and refreshUi rebuilds the title and room label from it. Submit publishes
 * changeDeviceRoom and stores the request id. The EventBus handlers, registered only between
 * onStart and onStop, match replies and timeouts to that id and report success or failure.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.ThreadMode;

public class IRepeaterSettingsActivity extends BaseActivity {

    public DeviceBean device;
    public PlaceSettingsBean placeSettings;

    public Button btnSubmit;
    public TextView tvRoom;

    /**
     * Holds -1 before any save and after a failed publish; replies are matched against it.
     */
    public int saveConfigRequest = -1;

    /**
     * An empty name gives a generic title; otherwise the label is built from the device and its
     * room.
     */
    public final void refreshUi() {
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.IRepeater_title));
        } else {
            setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        }
        // Room 0 counts as unset and is shown blank.
        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }
    }

    public final void showRoomDialog() {
        new RoomChoiceDialog(this).setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::onRoomChosen).show();
    }

    private void onRoomChosen(RoomBean room) {
        device.setRoom(room.getId());
        refreshUi();
    }

    public final void submitConfig() {
        // An unset room blocks submit with a toast, and nothing is sent.
        if (device.getRoom() == 0) {
            showToast(R.string.IRepeater_room_err);
        } else {
            showLoading();
            // A -1 id means the request was not published, so failure is reported at once.
            if ((this.saveConfigRequest = MqttRequests.changeDeviceRoom(device.getSerialNumber(),
                    device.getRoom())) == -1) {
                showSaveResult(false);
            }
        }
    }

    public final void showSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irepeater_settings);
        initData();
        initViews();
        bindListeners();
        // Called last because it writes into tvRoom, which initViews looks up.
        refreshUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so replies are only handled while the
        // activity is started.
        EventBus.getDefault().register(this);
        MqttRequests.queryDeviceInfo(device.getSerialNumber());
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
    public void initViews() {
        super.initViews();
        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        btnSubmit.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomDialog();
        } else if (viewId == R.id.btn_submit) {
            submitConfig();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestType = event.getRequestId();
        int code = event.getResultCode();
        if (requestType == saveConfigRequest) {
            // Result code 0 counts as success.
            showSaveResult(code == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == saveConfigRequest) {
            // A timeout on the save request is reported the same way as a failed reply.
            showSaveResult(false);
        }
    }
}
