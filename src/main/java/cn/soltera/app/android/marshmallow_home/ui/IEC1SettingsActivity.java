/*
 * Loads a curtain motor device's settings over MQTT and shows them. The user can edit the room,
 * subgroup and opening way locally, then save them or send motor control commands. initData reads
 * the place settings and the device from intent JSON, and onStart registers with EventBus and
 * queries the device info. Replies and timeouts arrive in the two subscriber methods, which route
 * each one by comparing its request ID with the ID stored for each request kind. Edits only change
 * the in-memory device and redraw through refreshViews, and each send shows a loading state that
 * the matching result handler hides.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainView;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IEC1SettingsActivity extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Holds the request IDs of the latest config query, save and control publish; -1 means nothing
     * was sent or the publish call failed at once. Each new request overwrites its field, so a
     * late reply to an earlier control command matches no branch and is dropped.
     */
    public int getConfigRequestId = -1;
    public int saveRequestId = -1;
    public int controlRequestId = -1;

    public TextView roomText;
    public TextView openWayText;
    public TextView nameText;
    public CurtainView curtainView;
    public Button travelCalibrationButton;
    public Button travelResetButton;
    public Button travelStartButton;
    public Button travelEndButton;
    public Button angleLeftButton;
    public Button angleRightButton;
    public Button angleStopButton;
    public Button angleCalibrationButton;
    public Button submitButton;

    /**
     * initData must run before initViews, because initViews reads placeSettings and device to
     * build the title; refreshViews later relies on the view fields that initViews assigns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iec1_settings);
        initData();
        initViews();
        bindListeners();
    }

    /**
     * Runs on the main thread so the handlers can touch views. A resultCode of 0 counts as success
     * for save and control. A config reply succeeds only if it parses into a device, which then
     * replaces the copy from the intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int resultCode = event.getResultCode();
        int messageId = event.getRequestId();

        if (messageId == getConfigRequestId) {
            DeviceBean parsedDevice = MqttResponseParser.parseDevice(event);
            if (parsedDevice != null) {
                device = parsedDevice;
                onConfigLoaded();
            } else {
                showGetConfigError();
            }
        } else if (messageId == saveRequestId) {
            onSaveResult(resultCode == 0);
        } else if (messageId == controlRequestId) {
            onControlResult(resultCode == 0);
        }
    }

    /**
     * A publish timeout is routed like a reply but always reported as failure, which still clears
     * the loading state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int messageId = event.getRequestId();
        if (messageId == getConfigRequestId) {
            showGetConfigError();
        } else if (messageId == saveRequestId) {
            onSaveResult(false);
        } else if (messageId == controlRequestId) {
            onControlResult(false);
        }
    }

    /**
     * Registering before requestConfig lets the subscriber receive its reply; the config is
     * queried again every time the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        requestConfig();
    }

    @Override
    public void onStop() {
        // After this, replies and timeouts are no longer delivered to this screen until it starts
        // again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        // Both arrive as JSON strings in the intent extras under these keys; the device is only a
        // starting copy until a config reply replaces it.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        // Every listed view routes to this activity's onClick, which dispatches by view ID.
        super.bindListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_name).setOnClickListener(this);
        findViewById(R.id.tv_open_way).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_open).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_invert).setOnClickListener(this);
        findViewById(R.id.btn_travel_calibration).setOnClickListener(this);
        findViewById(R.id.btn_travel_reset).setOnClickListener(this);
        findViewById(R.id.btn_travel_start).setOnClickListener(this);
        findViewById(R.id.btn_travel_end).setOnClickListener(this);
        findViewById(R.id.btn_angle_left).setOnClickListener(this);
        findViewById(R.id.btn_angle_right).setOnClickListener(this);
        findViewById(R.id.btn_angle_stop).setOnClickListener(this);
        findViewById(R.id.btn_angle_calibration).setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The title is built from the room found by the device's room ID together with the device
        // itself.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        roomText = findViewById(R.id.tv_room);
        openWayText = findViewById(R.id.tv_open_way);
        nameText = findViewById(R.id.tv_name);
        curtainView = findViewById(R.id.curtainView);
        travelCalibrationButton = findViewById(R.id.btn_travel_calibration);
        travelResetButton = findViewById(R.id.btn_travel_reset);
        travelStartButton = findViewById(R.id.btn_travel_start);
        travelEndButton = findViewById(R.id.btn_travel_end);
        angleLeftButton = findViewById(R.id.btn_angle_left);
        angleRightButton = findViewById(R.id.btn_angle_right);
        angleStopButton = findViewById(R.id.btn_angle_stop);
        angleCalibrationButton = findViewById(R.id.btn_angle_calibration);
        submitButton = findViewById(R.id.btn_submit);
    }

    /**
     * Each control button sends its own fixed command code through sendControlCommand, the text
     * fields open pickers, and submit starts a save.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_name) {
            showSubgroupDialog();
        } else if (id == R.id.tv_open_way) {
            showOpenWayDialog();
        } else if (id == R.id.btn_submit) {
            submitSave();
        } else if (id == R.id.btn_open) {
            sendControlCommand(1);
        } else if (id == R.id.btn_stop) {
            sendControlCommand(0);
        } else if (id == R.id.btn_close) {
            sendControlCommand(2);
        } else if (id == R.id.btn_invert) {
            sendControlCommand(5);
        } else if (id == R.id.btn_travel_calibration) {
            sendControlCommand(6);
        } else if (id == R.id.btn_travel_reset) {
            sendControlCommand(15);
        } else if (id == R.id.btn_travel_start) {
            sendControlCommand(13);
        } else if (id == R.id.btn_travel_end) {
            sendControlCommand(14);
        } else if (id == R.id.btn_angle_left) {
            sendControlCommand(8);
        } else if (id == R.id.btn_angle_right) {
            sendControlCommand(9);
        } else if (id == R.id.btn_angle_stop) {
            sendControlCommand(10);
        } else if (id == R.id.btn_angle_calibration) {
            sendControlCommand(7);
        }
    }

    /**
     * Preselects the device's current room; a choice only updates the local device through
     * applyRoom.
     */
    public final void showRoomDialog() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::applyRoom)
                .show();
    }

    public final void showSubgroupDialog() {
        // Lists the place's curtain subgroups and preselects the current one, looked up with the
        // same 3 that refreshViews passes to getGroupName.
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getCurtainSubgroups())
                .setCurrentSubgroup(placeSettings.findGroup(3, device.getSubgroup()))
                .setOnSubgroupSelectedListener(this::applySubgroup)
                .show();
    }

    public final void showOpenWayDialog() {
        // Builds one item per entry in DeviceBean.OPEN_WAYS, resolves its label resource to text,
        // and sets the flag only for the device's current opening way; the int value is boxed,
        // which is why applyOpenWay casts it back to Integer.
        List<ChoiceItem> items = new ArrayList<>();
        for (int openWay : DeviceBean.OPEN_WAYS) {
            String label = getString(DeviceBean.getOpenWayLabel(openWay));
            items.add(new ChoiceItem(openWay, label, openWay == device.getOpenWay()));
        }
        new ChoiceDialog(this)
                .setItems(items)
                .setOnChoiceListener(this::applyOpenWay)
                .show();
    }

    /**
     * Picker results change only the in-memory device and redraw; nothing reaches the device until
     * submitSave.
     */
    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    private void applySubgroup(SubgroupBean subgroup) {
        device.setSubgroup(subgroup.getId());
        refreshViews();
    }

    private void applyOpenWay(ChoiceItem item) {
        device.setOpenWay((Integer) item.getValue());
        refreshViews();
    }

    /**
     * showLoading comes first so that showGetConfigError can hide it. A -1 from queryDeviceInfo
     * means the publish did not go out, so the error dialog appears at once instead of after a
     * timeout.
     */
    public final void requestConfig() {
        showLoading();
        getConfigRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (getConfigRequestId == -1) {
            showGetConfigError();
        }
    }

    /**
     * The dialog's retry button loops back into requestConfig, so the screen keeps asking until a
     * config loads.
     */
    public final void showGetConfigError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.IEC1_settings_get_config_message)
                .setTitleText(getString(R.string.IEC1_settings_get_config_title))
                .setPositiveText(R.string.retry).setOnPositiveListener(this::retryGetConfig)
                .show();
    }

    private void retryGetConfig() {
        requestConfig();
    }

    public final void onConfigLoaded() {
        hideLoading();
        refreshViews();
    }

    public final void submitSave() {
        showLoading();
        // Sends the serial number with the currently selected room, subgroup and opening way; a -1
        // ID is handled like a failed reply.
        saveRequestId = MqttRequests.updateDeviceOpenWay(device.getSerialNumber(), device.getRoom(), device.getSubgroup(), device.getOpenWay());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.err_save);
        }
    }

    public final void sendControlCommand(int ctrl) {
        showLoading();
        // Sends the serial number, subgroup, room, command code and 0.0; a -1 ID reports failure
        // at once.
        controlRequestId = MqttRequests.controlDevice(device.getSerialNumber(), device.getSubgroup(), device.getRoom(), ctrl, 0.0);
        if (controlRequestId == -1) {
            onControlResult(false);
        }
    }

    public final void onControlResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.ctrl_success);
        } else {
            // The failure text comes from ErrorMessages.getStatusMessage, built from
            // err_ctrl_device.
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_ctrl_device));
        }
    }

    /**
     * Redraws everything from the device fields after a config load and after each picker change;
     * an invalid room or subgroup ID shows an empty field.
     */
    public final void refreshViews() {
        if (RoomBean.isValidId(device.getRoom())) {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        } else {
            roomText.setText("");
        }

        if (SubgroupBean.isValidId(device.getSubgroup())) {
            nameText.setText(placeSettings.getGroupName(3, device.getSubgroup()));
        } else {
            nameText.setText("");
        }

        openWayText.setText(DeviceBean.getOpenWayLabel(device.getOpenWay()));

        // For curtain motor opening ways, travel calibration is disabled and dimmed to half
        // opacity; other ways keep it enabled at full opacity.
        boolean isCurtainType = DeviceBean.isCurtainMotorType(device.getOpenWay());
        travelCalibrationButton.setEnabled(!isCurtainType);
        travelCalibrationButton.setAlpha(isCurtainType ? 0.5f : 1f);

        // 非角度类型的所有角度相关控制不生效
        angleLeftButton.setEnabled(device.isOpenWayAngle());
        angleLeftButton.setAlpha(device.isOpenWayAngle() ? 1f : 0.5f);

        angleRightButton.setEnabled(device.isOpenWayAngle());
        angleRightButton.setAlpha(device.isOpenWayAngle() ? 1f : 0.5f);

        angleStopButton.setEnabled(device.isOpenWayAngle());
        angleStopButton.setAlpha(device.isOpenWayAngle() ? 1f : 0.5f);

        angleCalibrationButton.setEnabled(device.isOpenWayAngle());
        angleCalibrationButton.setAlpha(device.isOpenWayAngle() ? 1f : 0.5f);

        // The curtain preview gets the opening way and a travel of 1 when
        // DeviceBean.isAngleOpenWay holds, otherwise 0, and is then redrawn.
        curtainView.setOpenWay(device.getOpenWay()).setTravel((double) (DeviceBean.isAngleOpenWay(device.getOpenWay()) ? 1 : 0)).refresh();

        // Saving needs both a valid room and a valid subgroup. For example, a device with an
        // invalid room ID shows a blank room and a disabled submit button until a room is picked.
        submitButton.setEnabled(RoomBean.isValidId(device.getRoom()) && SubgroupBean.isValidId(device.getSubgroup()));
    }
}
