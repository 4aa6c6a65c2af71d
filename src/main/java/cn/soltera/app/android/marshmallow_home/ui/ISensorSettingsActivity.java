/*
 * Loads one sensor device's settings over MQTT, lets the user edit its room, absence delay,
 * sensitivity, distance and mode through dialogs, and publishes the edited values back. Intent
 * JSON gives placeSettings and device, and device is the working copy that every dialog callback
 * changes before calling refreshViews. onStart registers with EventBus and then sends a query. The
 * reply, matched by loadRequestId, replaces device. save checks the fields and sends an update
 * whose reply or timeout is matched by saveRequestId. initData must run before initViews, because
 * initViews reads the device's model flags.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * ISensor 配置页：调缺席延时、灵敏度、距离、模式与所属房间。
 * 活动级 int requestId 关联 MQTT 应答（查询设备 / 写配置）。
 */
public class ISensorSettingsActivity extends BaseActivity {
    public Button submitButton;

    public TextView roomView;

    public TextView occupyView;

    public TextView sensitivityView;

    public TextView distanceView;

    public TextView modeView;

    /**
     * Supplies the room list for the picker and turns room ids into names and title labels.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Replaced as a whole when a query reply parses, so any edits made before that reply arrives
     * are lost.
     */
    public DeviceBean device;
    /**
     * Holds the id of the latest request of each kind. A new request overwrites the id, so replies
     * to older requests no longer match and are ignored. MqttRequests returns -1 when nothing was
     * sent, and loadConfig and save both treat that as an immediate failure.
     */
    public int saveRequestId = -1;
    public int loadRequestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_isensor_settings);
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before loadConfig so the reply cannot arrive unheard. Because of
        // onStart, the settings are fetched again each time the page becomes visible.
        EventBus.getDefault().register(this);
        loadConfig();
    }

    @Override
    public void onStop() {
        // Unregistering in onStop means replies that arrive while the page is hidden are dropped,
        // and the next onStart queries again.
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

        submitButton.setOnClickListener(this);
        roomView.setOnClickListener(this);
        occupyView.setOnClickListener(this);
        sensitivityView.setOnClickListener(this);
        modeView.setOnClickListener(this);
        distanceView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        submitButton = (Button) findViewById(R.id.btn_submit);
        roomView = (TextView) findViewById(R.id.tv_room);
        occupyView = (TextView) findViewById(R.id.tv_occupy);
        sensitivityView = (TextView) findViewById(R.id.tv_sensitivity);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        modeView = (TextView) findViewById(R.id.tv_mode);

        // Each field is shown only for the models it applies to. save uses the same
        // isNotISensorSix and isIsensorFive flags, so a hidden sensitivity or distance value is
        // never checked. Mode is never checked and is always sent.
        modeView.setVisibility(device.isIsensorFiveModel() ? View.VISIBLE : View.GONE);
        distanceView.setVisibility(device.isIsensorFive() ? View.VISIBLE : View.GONE);
        sensitivityView.setVisibility(device.isNotISensorSix() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.btn_submit) {
            save();
        } else if (id == R.id.tv_occupy) {
            showOccupyDialog();
        } else if (id == R.id.tv_sensitivity) {
            showSensitivityDialog();
        } else if (id == R.id.tv_distance) {
            showDistanceDialog();
        } else if (id == R.id.tv_mode) {
            showModeDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int respRequestId = event.getRequestId();
        int respResultCode = event.getResultCode();

        if (respRequestId == loadRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                device = loaded;
                onConfigLoaded();
            } else {
                showLoadError();
            }
        } else if (respRequestId == saveRequestId) {
            onSaveResult(respResultCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int timeoutRequestId = event.getRequestId();
        if (timeoutRequestId == saveRequestId) {
            onSaveResult(false);
        } else if (timeoutRequestId == loadRequestId) {
            showLoadError();
        }
    }

    public final void showRoomPicker() {
        // The current room is looked up from device's room id, and picking a room only changes
        // device locally until save is called.
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::setRoom)
                .show();
    }

    public final void loadConfig() {
        // The spinner stays up until a reply, a timeout or a send failure reaches onConfigLoaded
        // or showLoadError.
        showLoading();
        loadRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (loadRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        hideLoading();
        // Retry calls loadConfig again, which issues a new request id.
        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::loadConfig)
                .show();
    }

    public final void onConfigLoaded() {
        hideLoading();
        refreshViews();
    }

    public final void save() {
        // Room id 0 means no room is assigned; refreshViews also shows empty text for it. The
        // checks run in order, and the first failure shows its toast and stops, so nothing is
        // sent.
        if (device.getRoom() == 0) {
            showToast(R.string.ISensor_settings_room_err);
            return;
        }

        if (!NumberFormats.inRange(device.getNobodyDelay(), 0, 255)) {
            showToast(R.string.ISensor_settings_occupy_err);
            return;
        }

        // Sensitivity is stored as a fraction, so an entry of 75 in the dialog is held as 0.75 and
        // checked against 0 and 1.
        if (device.isNotISensorSix() && !NumberFormats.inRange((float) device.getTargetPower(), 0, 1)) {
            showToast(R.string.ISensor_settings_sensitivity_err);
            return;
        }

        if (device.isIsensorFive() && !NumberFormats.inRange(device.getTargetHumidity(), 0.0F, 10.0F)) {
            showToast(R.string.ISensor_settings_distance_err);
            return;
        }

        showLoading();
        // All four values are sent, including fields whose views are hidden for this model.
        saveRequestId = MqttRequests.updateSensorConfig(device.getSerialNumber(), device.getRoom(), device.getNobodyDelay(),
                device.getTargetPower(), device.getTargetHumidity(), device.getA118());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            // On failure the toast text comes from ErrorMessages, with err_save passed in.
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    public final void refreshViews() {
        // A device with no name gets the generic page title. Otherwise the title is a label built
        // from its room and the device.
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.ISensor_settings_title));
        } else {
            setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        }

        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        occupyView.setText(getString(R.string.ISensor_settings_occupy_format, device.getNobodyDelay()));
        // Shows the stored fraction as a percentage, for example 0.75 as a percent string.
        sensitivityView.setText(NumberFormats.formatPercent(device.getTargetPower()));
        distanceView.setText(getString(R.string.ISensor_settings_distance_format, device.getTargetHumidity()));
        modeView.setText(DeviceBean.getSensorModeLabel(device.getA118()));
    }

    public final void showOccupyDialog() {
        // A length of three digits and a range of 0 to 255 match the check that save applies to
        // the absence delay.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_occupy))
                .setNumberInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_occupy_hint)
                .setRange(R.string.ISensor_settings_occupy_err, 0, 255)
                .setOnConfirmListener(this::setOccupy)
                .show();
    }


    public final void showSensitivityDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_sensitivity))
                .setNumberInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_sensitivity_hint)
                .setRange(R.string.ISensor_settings_sensitivity_err, 0, 100)
                .setOnConfirmListener(this::setSensitivity)
                .show();
    }

    public final void showDistanceDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISensor_settings_distance))
                .setDecimalInput()
                .setMaxLength(3)
                .setHint(R.string.ISensor_settings_distance_hint)
                .setRange(R.string.ISensor_settings_distance_err, 0.0F, 10.0F)
                .setOnConfirmListener(this::setDistance)
                .show();
    }

    public final void showModeDialog() {
        List<ChoiceItem> modes = new ArrayList<ChoiceItem>();

        // Each item's value is the raw mode number from SENSOR_MODES, which setMode casts back to
        // Integer.
        for (int mode : DeviceBean.SENSOR_MODES) {
            String label = getString(DeviceBean.getSensorModeLabel(mode));
            modes.add(new ChoiceItem(mode, label, false));
        }

        new ChoiceDialog(this)
                .setItems(modes)
                .setOnChoiceListener(this::setMode)
                .show();
    }

    private void setRoom(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    private boolean setOccupy(String occupy) {
        // Integer.parseInt relies on the dialog's number-only input and range check. The true
        // result is returned to InputDialog's confirm listener.
        device.setNobodyDelay(Integer.parseInt(occupy));
        refreshViews();
        return true;
    }

    private boolean setSensitivity(String sensitivity) {
        // For example, an input of 50 becomes 50 / 100.0, which is 0.5.
        device.setTargetPower(Integer.parseInt(sensitivity) / 100.0);
        refreshViews();
        return true;
    }

    private boolean setDistance(String distance) {
        // Stored in the target-humidity field, which this page shows and validates as distance.
        device.setTargetHumidity(Float.parseFloat(distance));
        refreshViews();
        return true;
    }

    private void setMode(ChoiceItem choice) {
        device.setA118((Integer) choice.getValue());
        refreshViews();
    }
}
