/*
 * Edits the room and subgroup of one or more lamp devices that arrive as JSON extras, then writes
 * that assignment to each device over MQTT, one device at a time. The first device in the list
 * drives everything shown on screen, while room and subgroup picks are written into every device
 * in the list. Replies and publish timeouts come back on the main thread through EventBus and are
 * matched to the pending operation by the stored request ids. With exactly one device, each start
 * also fetches its live configuration for the power panel, and the title-bar advance button passes
 * the edited state on to a second settings screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import app.dialog.ProgressDialog;

import com.google.gson.Gson;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ILightSettingsActivity extends BaseActivity {
    /**
     * Id of the subgroup update now in flight. Incoming events are compared against it, and -1
     * means no update is pending.
     */
    public int settingRequestId;
    public PlaceSettingsBean placeSettings;
    public List<DeviceBean> devices;
    public ProgressDialog progressDialog;

    public Button btnSubmit;
    public TextView tvRoom;
    public TextView tvSubgroup;
    public TextView tvFind;
    public TextView tvPowerActive;
    public TextView tvPowerUnit;
    public TextView tvPowerSavings;
    public TextView tvPowerWork;

    /**
     * Progress counters for the batch started by saveAll. They are reset there and passed
     * unchanged to the progress dialog after every result.
     */
    public int settedCount;
    public int failedCount;
    /**
     * Index of the next device to send. It is incremented before the request goes out, so it also
     * counts the devices attempted so far.
     */
    public int settingIndex;
    public Button advanceButton;
    /**
     * Position of the next device to locate. It wraps back to 0 after the last device.
     */
    public int findIndex;
    public int findRequestId;

    public int getConfigRequestId;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_subgroup) {
            showSubgroupPicker();
        } else if (id == R.id.btn_submit) {
            saveAll();
        } else if (id == R.id.tv_find) {
            findNextDevice();
        } else if (id == R.id.btn_title_bar_action) {
            openSettings2();
        }
    }

    /**
     * Request ids start at -1, which is the same value MqttRequests returns when a request cannot
     * be sent.
     */
    public ILightSettingsActivity() {
        settingRequestId = -1;
        findRequestId = -1;
        getConfigRequestId = -1;
        findIndex = 0;
        settingIndex = 0;
        settedCount = 0;
        failedCount = 0;
    }

    /**
     * Handler for the retry button in showGetConfigError. It only reissues the config query.
     */
    private boolean retryGetConfig() {
        loadConfig();

        return true;
    }

    /**
     * Serializes the current device list and place settings into the extras, so any room, subgroup
     * or copied config edits made here carry over to the next screen. finish() then removes this
     * screen from the back stack.
     */
    public final void openSettings2() {
        Intent intent = new Intent(this, ILightSettings2Activity.class);
        Gson jsonParser = new Gson();

        intent.putExtra("devices", DeviceBean.toJsonString(devices));
        intent.putExtra("placeSettings", jsonParser.toJson(placeSettings));

        startActivity(intent);
        finish();
    }

    /**
     * Writes the subgroup into every device, so the next batch save sends the same subgroup to all
     * of them.
     */
    private void applySubgroup(SubgroupBean subgroup) {
        for (DeviceBean device : devices) {
            device.setSubgroup(subgroup.getId());
        }

        refreshView();
    }

    private void applyRoom(RoomBean room) {

        for (DeviceBean device : devices) {
            device.setRoom(room.getId());
        }

        refreshView();
    }

    /**
     * Preselects the room of the first device, because the screen mirrors that device.
     */
    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(devices.get(0).getRoom()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    /**
     * Uses the same first argument 1 that refreshView passes to getGroupName.
     */
    public final void showSubgroupPicker() {
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getSubgroups())
                .setCurrentSubgroup(placeSettings.findGroup(1, devices.get(0).getSubgroup()))
                .setOnSubgroupSelectedListener(subgroup -> applySubgroup(subgroup))
                .show();
    }

    /**
     * Each tap queries one device and advances the cursor. For example, with 3 devices and
     * findIndex 2 it queries devices[2], then findIndex becomes 3 and is reset to 0, so the label
     * then reads [1/3]. The result arrives later through findRequestId.
     */
    public final void findNextDevice() {
        DeviceBean device;

        device = devices.get(findIndex);
        findRequestId = MqttRequests.queryDevicesFilteredBySn(device.getSerialNumber());

        // A -1 id means the request was never sent, so the failure is reported at once instead of
        // waiting for an event.
        if (findRequestId == -1) {
            showFindResult(false);
        }

        findIndex++;

        if (findIndex >= devices.size()) {
            findIndex = 0;
        }

        refreshView();
    }

    public final void showFindResult(boolean success) {
        if (success) {
            showToast(R.string.ILight_settings_find_message);
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_ctrl_device));
        }
    }

    /**
     * Queries only the first device. The reply goes through onMqttMessageEvent to either
     * copyDeviceConfig or showGetConfigError.
     */
    public final void loadConfig() {
        showLoading();
        getConfigRequestId = MqttRequests.queryDeviceInfo(devices.get(0).getSerialNumber());
        if (getConfigRequestId == -1) {
            showGetConfigError();
        }
    }

    public final void showGetConfigError() {
        hideLoading();

        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryGetConfig())
                .show();
    }

    /**
     * Copies the listed fields from the parsed reply into the existing first list entry instead of
     * replacing that entry, so any field not copied keeps its value from the intent. When the
     * reply device is null, this only hides the loading indicator and redraws.
     */
    public final void copyDeviceConfig(DeviceBean device) {
        hideLoading();

        DeviceBean target;

        target = devices.get(0);

        if (device != null) {
            target.setRoom(device.getRoom());
            target.setSubgroup(device.getSubgroup());
            target.setCurrentMax(device.getCurrentMax());
            target.setLightModel(device.getLightModel());
            target.setPwmChannels(device.getPwmChannels());
            target.setPwmFreqMin(device.getPwmFreqMin());
            target.setPwmFreqMax(device.getPwmFreqMax());
            target.setPwrUpMode(device.getPwrUpMode());
            target.setPwrUpScene(device.getPwrUpScene());
            target.setPwrUpLevel(device.getPwrUpLevel());
            target.setPwrUpRgb(device.getPwrUpRgb());
            target.setPwrUpKelvin(device.getPwrUpKelvin());
            target.setOnTransTime(device.getOnTransTime());
            target.setOffTransTime(device.getOffTransTime());
            target.setLevelMin(device.getLevelMin());
            target.setLevelMax(device.getLevelMax());
            target.setKelvinMin(device.getKelvinMin());
            target.setKelvinMax(device.getKelvinMax());
            target.setWorkingTime(device.getWorkingTime());
            target.setPower(device.getPower());
            target.setPowerSavings(device.getPowerSavings());

            // Reveals the advance button when the loaded config reports a positive current
            // maximum. Nothing in this method hides it again.
            if (target.getCurrentMax() > 0) {
                advanceButton.setVisibility(View.VISIBLE);
            }
        }

        refreshView();
    }

    /**
     * Sends one device per call. The next call comes from onSettingResult, so updates run in
     * sequence with only one in flight, and the chain stops quietly once settingIndex reaches the
     * list size.
     */
    public final void sendNextSetting() {
        if (settingIndex >= devices.size()) {
            return;
        }

        DeviceBean device = devices.get(settingIndex);
        settingIndex++;

        settingRequestId = MqttRequests.updateDeviceSubgroup(
                device.getSerialNumber(), device.getRoom(), device.getSubgroup());

        // A send failure goes straight through onSettingResult, which counts it and moves on to
        // the next device.
        if (settingRequestId == -1) {
            onSettingResult(false);
        }
    }

    /**
     * Validates only the first device's room and subgroup before updating the whole list.
     */
    public final void saveAll() {
        DeviceBean device = devices.get(0);

        if (device.getRoom() <= 0) {
            showToast(R.string.ILight_settings_room_err);
            return;
        }

        if (device.getSubgroup() <= 0) {
            showToast(R.string.ILight_settings_subgroup_err);
            return;
        }

        // Counters are reset so that a repeated save starts fresh. For example, with 3 devices the
        // dialog first shows (3, 0, 0, 0) before the first send.
        failedCount = 0;
        settingIndex = 0;
        settedCount = 0;

        showProgress(devices.size(), failedCount, settedCount, settingIndex);
        sendNextSetting();
    }

    /**
     * Counts the result, redraws progress and sends the next device. Example with 3 devices where
     * the second fails: after three results settedCount is 2, failedCount is 1 and settingIndex is
     * 3, so sendNextSetting returns without sending. A success also rebuilds the title from the
     * first device.
     */
    public final void onSettingResult(boolean success) {
        if (success) {
            settedCount++;
            setTitle(DeviceBean.buildLabel(placeSettings.findRoom(devices.get(0).getRoom()), devices.get(0)));
        } else {
            failedCount++;
        }

        showProgress(devices.size(), failedCount, settedCount, settingIndex);
        sendNextSetting();
    }

    /**
     * Creates the dialog once and reuses it, pushing new numbers into it on every update.
     */
    public final void showProgress(int total, int failedCount, int settedCount, int settingIndex) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog
                .setProgressData(total, failedCount, settedCount, settingIndex)
                .show();
    }

    /**
     * Renders from the first device only. A room or subgroup of 0 or less leaves its field blank.
     */
    public final void refreshView() {
        String text;
        DeviceBean device;

        device = devices.get(0);

        if (device.getRoom() <= 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }

        if (device.getSubgroup() <= 0) {
            tvSubgroup.setText("");
        } else {
            tvSubgroup.setText(placeSettings.getGroupName(1, device.getSubgroup()));
        }

        // The green panel appears only for a single device that has a positive working time.
        if (devices.size() == 1 && devices.get(0).getWorkingTime() > 0) {
            findViewById(R.id.ll_green).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_green).setVisibility(View.GONE);
        }

        // With several devices the find label shows the 1-based position of the next device to be
        // queried.
        if (devices.size() > 1) {
            text = "[" + (findIndex + 1) + "/" + devices.size() + "] ";
            text += getString(R.string.ILight_settings_find);
            tvFind.setText(text);
        } else {
            tvFind.setText(R.string.ILight_settings_find);

            // A value of 1.0 or more is shown as is with kW. A smaller value is multiplied by 1000
            // and shown with W, so 0.25 is displayed as 250 W.
            if (device.getPower() >= 1.0) {
                tvPowerActive.setText(NumberFormats.format(device.getPower(), 3));
                tvPowerUnit.setText("kW");
            } else {
                tvPowerActive.setText(NumberFormats.format(device.getPower() * 1_000D, 3));
                tvPowerUnit.setText("W");
            }

            tvPowerSavings.setText(NumberFormats.format(device.getPowerSavings(), 6));
            tvPowerWork.setText(String.valueOf(device.getWorkingTime()));
        }
    }

    /**
     * initData must run before initViews, because initViews reads devices and placeSettings.
     * bindListeners must come after initViews, because it uses the views found there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ilight_settings);

        initData();
        initViews();
        bindListeners();
        refreshView();
    }

    /**
     * Routes each reply by its request id. For updates and find queries, a result code of 0 counts
     * as success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();

        if (requestId == getConfigRequestId) {
            DeviceBean device = MqttResponseParser.parseDevice(event);
            if (device != null) {
                copyDeviceConfig(device);
            } else {
                showGetConfigError();
            }
        } else if (requestId == settingRequestId) {
            onSettingResult(resultCode == 0);
        } else if (requestId == findRequestId) {
            showFindResult(resultCode == 0);
        }
    }

    /**
     * A timeout is treated as a failure of whichever pending operation owns the id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();

        if (requestId == settingRequestId) {
            onSettingResult(false);
        } else if (requestId == findRequestId) {
            showFindResult(false);
        } else if (requestId == getConfigRequestId) {
            showGetConfigError();
        }
    }

    /**
     * The subscriber is registered on every start and unregistered in onStop. A single device
     * therefore has its config reloaded each time the screen comes back.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        if (devices.size() == 1) {
            loadConfig();
        }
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
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        btnSubmit.setOnClickListener(this);
        tvSubgroup.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
        tvFind.setOnClickListener(this);
        advanceButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        DeviceBean device;

        device = devices.get(0);

        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
        tvSubgroup = findViewById(R.id.tv_subgroup);
        tvFind = findViewById(R.id.tv_find);

        advanceButton = addTitleButton(R.string.advance);

        // The advance button stays visible only when there is exactly one device and its physical
        // current maximum is positive.
        if (devices.size() != 1 || device.getCurrentPhyMax() <= 0) {
            advanceButton.setVisibility(View.GONE);
        }

        tvPowerActive = findViewById(R.id.tv_power_active);
        tvPowerUnit = findViewById(R.id.tv_power_unit);
        tvPowerSavings = findViewById(R.id.tv_power_savings);
        tvPowerWork = findViewById(R.id.tv_power_work);
    }
}
