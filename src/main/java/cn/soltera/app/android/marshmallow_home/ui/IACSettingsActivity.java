/*
 * An Android screen for editing one device's settings within a place: its room, a numeric target
 * value, a three-way mode, and two on/off flags. The place and device arrive as JSON intent extras
 * and are reloaded from the device by an MQTT query each time the screen starts. Each edit changes
 * the in-memory DeviceBean, and refreshView then redraws every label. Each MQTT request returns an
 * id, and EventBus replies and timeouts are routed by comparing their id with saveRequestId and
 * loadRequestId. The subscription lasts only from onStart to onStop.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class IACSettingsActivity extends BaseActivity {

    /**
     * Edits change this object in place and submit reads from it. A successful load reply replaces
     * it entirely.
     */
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;

    public TextView roomText, irText, acText, fhText, faText;

    // -1 means the request could not be published
    public int saveRequestId = -1;
    /**
     * Incoming events are checked against saveRequestId first, so if both ids were ever equal, a
     * reply would be handled as a save result.
     */
    public int loadRequestId = -1;

    @Override
    public void initData() {
        super.initData();

        // Both beans must be parsed before refreshView runs, because it dereferences each of them.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void initViews() {
        super.initViews();

        roomText = findViewById(R.id.tv_room);
        irText = findViewById(R.id.tv_ir);
        acText = findViewById(R.id.tv_ac);
        fhText = findViewById(R.id.tv_fh);
        faText = findViewById(R.id.tv_fa);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iac_settings);

        // The order matters: views must be found and data parsed before refreshView. This first
        // refresh shows the intent's data until the load reply arrives.
        initData();
        initViews();
        bindListeners();

        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before loadDevice publishes means a reply posted after the publish can reach
        // this subscriber.
        EventBus.getDefault().register(this);
        // The query runs on every start. When its reply parses, it overwrites any edits not yet
        // submitted.
        loadDevice();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void loadDevice() {
        loadRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        // An unpublished query gets no reply or timeout event, so the error dialog is shown at
        // once.
        if (loadRequestId == -1) {
            showLoadError();
        }
    }

    private void retryLoad() {
        loadDevice();
    }

    public final void showLoadError() {
        hideLoading();
        // Retry calls loadDevice again, which stores a new request id, so replies to the old id no
        // longer match.
        new MessageDialog(this)
                .setMessage(R.string.iac_settings_err_config_message)
                .setTitleText(getString(R.string.iac_settings_err_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retryLoad)
                .show();
    }

    public final void onDeviceLoaded() {
        hideLoading();
        refreshView();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // The five setting rows and the submit button all use the single onClick dispatcher below.
        for (int btnId : new int[]{R.id.tv_room, R.id.tv_ir, R.id.tv_ac, R.id.tv_fh, R.id.tv_fa, R.id.btn_submit}) {
            findViewById(btnId).setOnClickListener(this);
        }
    }

    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::applyRoom)
                .show();
    }

    private void applyRoom(RoomBean room) {
        // Only the room id is stored on the device; refreshView looks up the name through
        // placeSettings.
        device.setRoom(room.getId());
        refreshView();
    }

    public final void submit() {
        showLoading();
        // The current in-memory values are sent, and the id is kept so that onMqttMessageEvent or
        // onMqttPublishTimeoutEvent can route the outcome to onSaveResult.
        saveRequestId = MqttRequests.updateDeviceSettings(
                device.getSerialNumber(),
                device.getRoom(),
                device.getTargetPower(),
                device.getSensorEnabledFlag(),
                device.getMotionFlagValue(),
                device.getLightSwitchState());
        if (saveRequestId == -1) {
            // Handling a publish failure as a failed save also hides the loading indicator shown
            // at the start of submit.
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
            refreshView();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    public final void showAcDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        // These values must match refreshView's branches: 1 shows the VRV label, 2 shows the water
        // label, and anything else shows disabled.
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.iac_settings_ac_vrv)));
        items.add(new ChoiceItem(2, getString(R.string.iac_settings_ac_water)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.iac_settings_ac))
                .setItems(items)
                .setOnChoiceListener(this::applyAcMode)
                .show();
    }

    private void applyAcMode(ChoiceItem item) {
        // The cast relies on every item built in showAcDialog holding an Integer value.
        device.setSensorEnabled((Integer) item.getValue());
        refreshView();
    }

    public final void showFaDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.enable)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.iac_settings_fa))
                .setItems(items)
                .setOnChoiceListener(this::applyFaMode)
                .show();
    }

    private void applyFaMode(ChoiceItem item) {
        device.setLightSwitch((Integer) item.getValue());
        refreshView();
    }

    public final void showFhDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.disable)));
        items.add(new ChoiceItem(1, getString(R.string.enable)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.iac_settings_fh))
                .setItems(items)
                .setOnChoiceListener(this::applyFhMode)
                .show();
    }

    private void applyFhMode(ChoiceItem item) {
        // This stores 0 or 1, and refreshView reads it back through isMotionFlag.
        device.setMotionFlag((Integer) item.getValue());
        refreshView();
    }

    public final void showIrDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.iac_settings_ir))
                .setInputType(InputType.TYPE_CLASS_PHONE)
                .setHint(R.string.iac_settings_ir_hint)
                .setSingleLine()
                .setRange(R.string.iac_settings_ir_err, 0, 100)
                .setOnConfirmListener(this::applyIrValue)
                .show();
    }

    private boolean applyIrValue(String text) {
        // Returning true reports the input as accepted to the dialog.
        device.setTargetPower(Double.parseDouble(text));
        refreshView();
        return true;
    }

    public final void refreshView() {
        // The title is built from the device together with the room found by its id, so a room
        // change also updates the title.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        roomText.setText(placeSettings.getRoomName(device.getRoom()));
        // The target value is formatted with 2 passed as the digits argument.
        irText.setText(NumberFormats.format(device.getTargetPower(), 2));
        // Any flag value other than 1 or 2, including 0, falls through to the disabled label.
        if (device.getSensorEnabledFlag() == 1) {
            acText.setText(R.string.iac_settings_ac_vrv);
        } else if (device.getSensorEnabledFlag() == 2) {
            acText.setText(R.string.iac_settings_ac_water);
        } else {
            acText.setText(R.string.disable);
        }
        fhText.setText(device.isMotionFlag() ? R.string.enable : R.string.disable);
        faText.setText(device.isLightSwitchOn() ? R.string.enable : R.string.disable);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomPicker();
        } else if (viewId == R.id.tv_ir) {
            showIrDialog();
        } else if (viewId == R.id.tv_ac) {
            showAcDialog();
        } else if (viewId == R.id.tv_fh) {
            showFhDialog();
        } else if (viewId == R.id.tv_fa) {
            showFaDialog();
        } else if (viewId == R.id.btn_submit) {
            submit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        final int requestId = event.getRequestId();
        final int resultCode = event.getResultCode();
        if (requestId == saveRequestId) {
            // A result code of 0 counts as success, and any other code is reported as a save
            // failure.
            onSaveResult(resultCode == 0);
        } else if (requestId == loadRequestId) {
            // keep the current device on a failed parse so a retry can still query it
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            // A null result from the parser means the reply could not be turned into a device.
            if (loaded == null) {
                showLoadError();
            } else {
                // Replacing the device here discards any unsaved edits.
                device = loaded;
                onDeviceLoaded();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int requestId = event.getRequestId();

        // Timeouts follow the same routing: a save timeout is reported as a failed save, and a
        // load timeout offers a retry.
        if (requestId == saveRequestId) {
            onSaveResult(false);
        } else if (requestId == loadRequestId) {
            showLoadError();
        }
    }
}
