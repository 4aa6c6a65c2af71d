/*
 * Shows and edits the protection settings of one device, then publishes them over MQTT. initData
 * parses the place settings and the device from JSON intent extras, and refreshViews renders
 * device into the screen. Each section (imbalance, leakage, overcurrent, voltage, temperature)
 * opens a dialog whose view tags hold working values until its OK copies them into device. onStart
 * registers with EventBus and requests the current config, and replies and timeouts come back as
 * events matched to their request by id; submitSettings serialises device into a JSON object, and
 * the outcome lands in onSaveResult.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.dialog.CustomLayoutDialog;
import app.dialog.ModelPickerDialog;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pickers, dialog OK handlers and config replies all write into the single device field, and each
 * of those paths calls refreshViews afterwards to re-render it. No separate copy of edited values
 * exists, so device is both what the screen shows and what submitSettings sends.
 */
public class GaciaSettingsActivity extends BaseActivity {
    /**
     * Parsed once from the placeSettings extra and never reloaded; used to resolve the room id in
     * device to a room and a name, and to list rooms for the room picker.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Working copy of the device. Pickers and dialog OK handlers write to it, submitSettings reads
     * every sent field from it, and a parsed config reply replaces the whole object.
     */
    public DeviceBean device;
    public TextView roomView;
    public TextView modelView;
    public TextView currentView;

    /**
     * Id returned by the last updateDeviceConfig call. It is -1 until a submit is made, and also
     * when the publish could not be started. Events are routed by comparing their id with this
     * field and configRequestId.
     */
    public int submitRequestId = -1;
    /**
     * Id of the last queryDeviceInfo call, compared the same way to recognise the config reply or
     * its timeout. Each loadConfig overwrites it, so a retry stops matching events for the earlier
     * request.
     */
    public int configRequestId = -1;

    /**
     * super.onClick runs first for every click. The ids checked here are the ones registered in
     * bindListeners, and an id not listed does nothing further.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_current) {
            showCurrentPicker();
        } else if (id == R.id.tv_model) {
            showModelPicker();
        } else if (id == R.id.layout_imbalance) {
            showImbalanceDialog();
        } else if (id == R.id.layout_leakage) {
            showLeakageDialog();
        } else if (id == R.id.layout_overcurrent) {
            showOvercurrentDialog();
        } else if (id == R.id.layout_voltage) {
            showVoltageDialog();
        } else if (id == R.id.layout_temperature) {
            showTemperatureDialog();
        } else if (id == R.id.btn_submit) {
            submitSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gacia_settings);

        // Order matters: refreshViews dereferences placeSettings and device, which initData sets,
        // and writes to roomView, modelView and currentView, which initViews sets. So both must
        // run before the first render.
        initData();
        initViews();
        bindListeners();

        // Renders the copy passed in the intent straight away. onStart then asks the device for
        // fresh config, and that reply renders again.
        refreshViews();
    }

    /**
     * Runs on the main thread, so it may touch views and show dialogs. The result code is
     * consulted only for the submit reply, where 0 means success. For the config reply, success
     * depends only on whether parseDevice returns a device. Events with any other request id are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int error = event.getResultCode();

        if (requestId == submitRequestId) {
            onSaveResult(error == 0);
        } else if (requestId == configRequestId) {
            DeviceBean updatedDevice = MqttResponseParser.parseDevice(event);
            if (updatedDevice != null) {
                // A parsed reply replaces device outright. Values edited on this screen but not
                // yet submitted are therefore replaced by what the device reported.
                device = updatedDevice;
                onConfigLoaded();
            } else {
                showLoadError();
            }
        }
    }

    /**
     * A publish that got no answer in time becomes the matching failure. For the submit request
     * that is a failed save; for the config request it is the retry dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == submitRequestId) {
            onSaveResult(false);
        } else if (requestId == configRequestId) {
            showLoadError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before loadConfig publishes anything means the reply to that request cannot
        // arrive while this activity is unsubscribed.
        EventBus.getDefault().register(this);
        // Config is requested on every start, not only on creation. Coming back to this screen
        // therefore reloads device from the device's answer.
        loadConfig();
    }

    @Override
    public void onStop() {
        // While stopped, replies and timeouts are not delivered here. The next onStart issues a
        // new request anyway, which replaces configRequestId.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        // Both extras are JSON strings handed to the fromJson parsers. refreshViews assumes both
        // calls produced usable objects.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        findViewById(R.id.tv_room).setOnClickListener(this);
        findViewById(R.id.tv_model).setOnClickListener(this);
        findViewById(R.id.tv_current).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.layout_voltage).setOnClickListener(this);
        findViewById(R.id.layout_imbalance).setOnClickListener(this);
        findViewById(R.id.layout_leakage).setOnClickListener(this);
        findViewById(R.id.layout_overcurrent).setOnClickListener(this);
        findViewById(R.id.layout_temperature).setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        // Kept in fields because refreshViews rewrites these three labels on every call; all other
        // labels are looked up by id each time.
        roomView = (TextView) findViewById(R.id.tv_room);
        modelView = (TextView) findViewById(R.id.tv_model);
        currentView = (TextView) findViewById(R.id.tv_current);
    }

    /**
     * Rebuilds every label from device and placeSettings, so it is called after each change to
     * device. Each warning or protect line starts with stateLabel of its switch and appends its
     * threshold only when that switch is exactly 1. For example, a leakage warning switch of 1
     * with getScheduleEnd 0.03 appends a threshold built from 0.03 × 1000 = 30.
     */
    public final void refreshViews() {
        // The title combines the room found for device.getRoom() with the device itself, and the
        // room label uses placeSettings.getRoomName for the same id.
        RoomBean currentRoom = placeSettings.findRoom(device.getRoom());
        setTitle(DeviceBean.buildLabel(currentRoom, device));
        roomView.setText(placeSettings.getRoomName(device.getRoom()));
        modelView.setText(device.getModel());
        // The rated current shown here is the getHumidityThreshold value, the same field
        // setRatedCurrent writes and submitSettings sends under a129.
        currentView.setText(getString(R.string.gacia_settings_current_format, NumberFormats.format(device.getHumidityThreshold(), 1)));
        // The imbalance section is shown only when isAicbFourPole is true. Its two labels are
        // filled either way, so they are ready if the section becomes visible.
        findViewById(R.id.layout_imbalance).setVisibility(device.isAicbFourPole() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_imbalance_warning)).setText(getString(R.string.gacia_settings_imbalance_warning, stateLabel(device.getCountF())));
        ((TextView) findViewById(R.id.tv_imbalance_protect)).setText(getString(R.string.gacia_settings_imbalance_protect, stateLabel(device.getCountG())));

        // Likewise, the leakage section is visible only when isAicbLeafPole is true.
        findViewById(R.id.layout_leakage).setVisibility(device.isAicbLeafPole() ? View.VISIBLE : View.GONE);
        TextView leakageWarningView = (TextView) findViewById(R.id.tv_leakage_warning);
        String leakageWarningText = getString(R.string.gacia_settings_leakage_warning, stateLabel(device.getScheduleMode()));
        // Leakage thresholds are held in amperes and shown in milliamperes, hence the × 1000
        // before formatting.
        if (device.getScheduleMode() == 1) {
            leakageWarningText = leakageWarningText + getString(R.string.gacia_settings_leakage_threshold,
                    NumberFormats.format(device.getScheduleEnd() * 1000, 2));
        }
        leakageWarningView.setText(leakageWarningText);

        TextView leakageProtectView = (TextView) findViewById(R.id.tv_leakage_protect);
        String leakageProtectText = getString(R.string.gacia_settings_leakage_protect, stateLabel(device.getScheduleStart()));
        if (device.getScheduleStart() == 1) {
            leakageProtectText = leakageProtectText + getString(R.string.gacia_settings_leakage_threshold,
                    NumberFormats.format(device.getScheduleOffset() * 1000, 2));
        }
        leakageProtectView.setText(leakageProtectText);


        // The overcurrent switches getTimerA and getTimerB gate the thresholds getSpeedFactor and
        // getSpeedRatio respectively.
        TextView overcurrentWarningView = (TextView) findViewById(R.id.tv_overcurrent_warning);
        String overcurrentWarningText = getString(R.string.gacia_settings_overcurrent_warning, stateLabel(device.getTimerA()));
        if (device.getTimerA() == 1) {
            overcurrentWarningText = overcurrentWarningText + getString(R.string.gacia_settings_overcurrent_threshold,
                    NumberFormats.format(device.getSpeedFactor(), 2));
        }
        overcurrentWarningView.setText(overcurrentWarningText);

        TextView overcurrentProtectView = (TextView) findViewById(R.id.tv_overcurrent_protect);
        String overcurrentProtectText = getString(R.string.gacia_settings_overcurrent_protect, stateLabel(device.getTimerB()));
        if (device.getTimerB() == 1) {
            overcurrentProtectText = overcurrentProtectText + getString(R.string.gacia_settings_overcurrent_threshold,
                    NumberFormats.format(device.getSpeedRatio(), 2));
        }
        overcurrentProtectView.setText(overcurrentProtectText);

        TextView overcurrentView = (TextView) findViewById(R.id.tv_overcurrent_time);
        // The overcurrent diagnose time from getSpeedOffset is shown whatever the switches are.
        String overcurrentViewText = getString(R.string.gacia_settings_overcurrent_diagnose, NumberFormats.format(device.getSpeedOffset(), 2));
        overcurrentView.setText(overcurrentViewText);


        TextView voltageWarningView = (TextView) findViewById(R.id.tv_voltage_warning);
        // The voltage warning uses getHoldTime as its switch and shows getA201 then getGainA. In
        // the dialog, getA201 is the low limit and getGainA the high one, so the threshold string
        // receives low before high.
        String voltageWarningText = getString(R.string.gacia_settings_voltage_warning, stateLabel(device.getHoldTime()));
        if (device.getHoldTime() == 1) {
            voltageWarningText = voltageWarningText + getString(R.string.gacia_settings_voltage_threshold,
                    NumberFormats.format(device.getA201(), 2),
                    NumberFormats.format(device.getGainA(), 2));
        }
        voltageWarningView.setText(voltageWarningText);
        TextView voltageProtectView = (TextView) findViewById(R.id.tv_voltage_protect);
        // The protect line follows the same order: getA202 is the protect low limit and getA200
        // the protect high limit.
        String voltageProtectText = getString(R.string.gacia_settings_voltage_protect, stateLabel(device.getDelayA()));
        if (device.getDelayA() == 1) {
            voltageProtectText = voltageProtectText + getString(R.string.gacia_settings_voltage_threshold,
                    NumberFormats.format(device.getA202(), 2),
                    NumberFormats.format(device.getA200(), 2));
        }
        voltageProtectView.setText(voltageProtectText);
        ((TextView) findViewById(R.id.tv_voltage_diagnose)).setText(getString(R.string.
                gacia_settings_voltage_diagnose_format, NumberFormats.format(device.getA203(), 2)));

        ((TextView) findViewById(R.id.tv_voltage_repair)).setText(getString(R.string.
                gacia_settings_voltage_repair_format,
                (device.getDelayB() == 1) ? getString(R.string.gacia_settings_voltage_repair_time_format,
                        NumberFormats.format(device.getA204(), 2)) : stateLabel(device.getDelayB())));


        TextView temperatureWarningView = (TextView) findViewById(R.id.tv_temperature_warning);
        // The temperature switches getCountA and getCountB gate the thresholds getCountC and
        // getCountD, and getCountE is shown unconditionally as the diagnose time.
        String temperatureWarningText = getString(R.string.gacia_settings_temperature_warning, stateLabel(device.getCountA()));
        if (device.getCountA() == 1) {
            temperatureWarningText = temperatureWarningText + getString(R.string.gacia_settings_temperature_threshold,
                    NumberFormats.format(device.getCountC(), 2));
        }
        temperatureWarningView.setText(temperatureWarningText);

        TextView temperatureProtectView = (TextView) findViewById(R.id.tv_temperature_protect);
        String temperatureProtectText = getString(R.string.gacia_settings_temperature_protect, stateLabel(device.getCountB()));
        if (device.getCountB() == 1) {
            temperatureProtectText = temperatureProtectText + getString(R.string.gacia_settings_temperature_threshold,
                    NumberFormats.format(device.getCountD(), 2));
        }
        temperatureProtectView.setText(temperatureProtectText);

        TextView temperatureView = (TextView) findViewById(R.id.tv_temperature_time);
        String temperatureViewText = getString(R.string.gacia_settings_temperature_diagnose, NumberFormats.format(device.getCountE(), 2));
        temperatureView.setText(temperatureViewText);

    }

    /**
     * Offers eleven fixed rated currents from 6 to 100. Each item keeps the number as its value
     * and labels it with no decimals, and setRatedCurrent reads the value back with a Float cast.
     */
    public final void showCurrentPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        float[] values = {6, 10, 16, 20, 25, 32, 40, 50, 63, 80, 100};
        for (float value : values) {
            items.add(new ChoiceItem(value, getString(R.string.gacia_settings_current_format, NumberFormats.format(value, 0))));
        }
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.gacia_settings_current))
                .setItems(items)
                .setOnChoiceListener(item -> setRatedCurrent(item))
                .show();
    }

    /**
     * Choosing a model writes it to device and re-renders at once; nothing is sent until
     * submitSettings runs.
     */
    public final void showModelPicker() {
        new ModelPickerDialog(this)
                .setOnModelSelectedListener(model -> {
                    device.setModel(model);
                    refreshViews();
                })
                .show();
    }

    /**
     * The dialog is preselected with the room matching device.getRoom(). Choosing a room stores
     * only its id in device, and the names are resolved again by refreshViews.
     */
    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> {
                    device.setRoom(room.getId());
                    refreshViews();
                })
                .show();
    }

    /**
     * Shows the loading state before publishing. A return of -1 means the query was not sent, so
     * the error dialog appears at once instead of waiting for a timeout event. Otherwise loading
     * stays up until an event matching configRequestId arrives.
     */
    public final void loadConfig() {
        showLoading();
        configRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (configRequestId == -1) {
            showLoadError();
        }
    }

    /**
     * Builds the payload from the current device fields under the fixed keys below and publishes
     * it. The result reaches onSaveResult either immediately, when the publish cannot start, or
     * later from the matching reply or timeout event.
     */
    public final void submitSettings() {
        showLoading();

        JSONObject settings = new JSONObject();
        // If a put throws, the exception is only printed, and the keys added before it are still
        // published because the send below runs regardless.
        try {
            // room and a4 carry the room id and the model. a129 is the rated current. The numbered
            // groups hold, in turn, the leakage fields (a185–a188), the overcurrent fields
            // (a190–a194), the voltage fields (a196–a204), the temperature fields (a205–a210) and
            // the imbalance switches (a212–a213), matching the getters refreshViews displays.
            settings.put("room", device.getRoom());
            settings.put("a4", device.getModel());
            settings.put("a129", device.getHumidityThreshold());
            settings.put("a185", device.getScheduleMode());
            settings.put("a186", device.getScheduleStart());
            settings.put("a187", device.getScheduleEnd());
            settings.put("a188", device.getScheduleOffset());

            settings.put("a190", device.getTimerA());
            settings.put("a191", device.getTimerB());
            settings.put("a192", device.getSpeedFactor());
            settings.put("a193", device.getSpeedRatio());
            settings.put("a194", device.getSpeedOffset());

            settings.put("a196", device.getHoldTime());
            settings.put("a197", device.getDelayA());
            settings.put("a198", device.getDelayB());
            settings.put("a199", device.getGainA());
            settings.put("a200", device.getA200());
            settings.put("a201", device.getA201());
            settings.put("a202", device.getA202());
            settings.put("a203", device.getA203());
            settings.put("a204", device.getA204());

            settings.put("a205", device.getCountA());
            settings.put("a206", device.getCountB());
            settings.put("a208", device.getCountC());
            settings.put("a209", device.getCountD());
            settings.put("a210", device.getCountE());
            settings.put("a212", device.getCountF());
            settings.put("a213", device.getCountG());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        // submitRequestId is replaced before any reply can be matched, so only the newest submit
        // is recognised by the event handlers.
        submitRequestId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), settings);
        // -1 means the update was not published. It is reported as a failed save without waiting
        // for a timeout.
        if (submitRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Called after a config reply has replaced device; it clears loading and renders the new
     * values.
     */
    public final void onConfigLoaded() {
        hideLoading();
        refreshViews();
    }

    /**
     * Retry re-runs loadConfig, which shows loading again and issues a new request id; Back
     * finishes the activity. Both listeners return true to the dialog.
     */
    public final void showLoadError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> {
                    loadConfig();
                    return true;
                })
                .setOnNegativeListener(() -> {
                    finish();
                    return true;
                })
                .show();
    }

    /**
     * Clears loading in every case. On success it re-renders from device, which already holds what
     * was sent. On failure device keeps the local edits, so the user can submit again without
     * re-entering them.
     */
    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
            refreshViews();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    /**
     * Stores the chosen rated current through setHumidityThreshold and re-renders. The overcurrent
     * dialog later derives its default thresholds from this value.
     */
    private void setRatedCurrent(ChoiceItem item) {
        device.setHumidityThreshold((Float) item.getValue());
        refreshViews();
    }

    /**
     * Handles every click inside the temperature dialog. Only OK writes to device, copying the
     * five tags seeded by showTemperatureDialog. Its casts require the switch tags to be Integer
     * and the threshold tags Float, so anything stored as a tag must keep those types. Other ids
     * open a picker or an input dialog that changes only the clicked row's tag and text. Only OK
     * returns true.
     */
    private boolean handleTemperatureClick(CustomLayoutDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setCountA((Integer) dialog.getViewTag(R.id.tv_temperature_warning));
            device.setCountC((Float) dialog.getViewTag(R.id.tv_temperature_warning_threshold));
            device.setCountB((Integer) dialog.getViewTag(R.id.tv_temperature_protect));
            device.setCountD((Float) dialog.getViewTag(R.id.tv_temperature_protect_threshold));
            device.setCountE((Float) dialog.getViewTag(R.id.tv_temperature_diagnose));
            refreshViews();
            return true;
        } else if (id == R.id.tv_temperature_warning) {
            showSwitchChoice(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_temperature_warning_threshold) {
            // Five characters of decimal input are allowed. The range 45 to 145 and its error
            // message are handed to the input dialog, and the entered string reaches
            // applyTemperatureWarningValue.
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_temperature_warning_threshold_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.
                            gacia_settings_temperature_warning_threshold_err,
                            45f, 145f)
                    .setOnConfirmListener(val -> applyTemperatureWarningValue(v, val))
                    .show();
        } else if (id == R.id.tv_temperature_protect) {
            showSwitchChoice(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_temperature_protect_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_temperature_protect_threshold_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.
                            gacia_settings_temperature_protect_threshold_err,
                            45f, 145f)
                    .setOnConfirmListener(val -> applyTemperatureProtectValue(v, val))
                    .show();
        } else if (id == R.id.tv_temperature_diagnose) {
            // The diagnose time allows four decimal characters within 0 to 60.
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_diagnose))
                    .setHint(R.string.gacia_settings_temperature_diagnose_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.
                            gacia_settings_temperature_diagnose_err, 0f, 60f)
                    .setOnConfirmListener(val -> applyTemperatureDiagnoseValue(v, val))
                    .show();
        }
        return false;
    }

    /**
     * Parses the entered string into a Float tag for OK to read, and builds the label from the
     * string as typed, not from the parsed number. Returns true to the input dialog's listener.
     */
    private boolean applyTemperatureDiagnoseValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_diagnose_format, val));
        return true;
    }


    /**
     * Same handling for the protect threshold, using the temperature label format.
     */
    private boolean applyTemperatureProtectValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_temperature_format, val));
        return true;
    }

    /**
     * Same handling for the warning threshold; its tag is read by OK as getCountC's new value.
     */
    private boolean applyTemperatureWarningValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_temperature_format, val));
        return true;
    }

    /**
     * Shows the dialog first, then replaces out-of-range thresholds and seeds each row's tag and
     * label from device. For example, a stored warning threshold of 30 fails 45–145 and becomes
     * 85. These defaults are written into device itself, not only into the dialog, so they stay in
     * device and would be sent even if OK is never pressed.
     */
    public final void showTemperatureDialog() {
        CustomLayoutDialog dialog = new CustomLayoutDialog(this, R.layout.dialog_gacia_settings_temperature);

        dialog.setTitleText(getString(R.string.gacia_settings_temperature))
                .addClickableIds(R.id.tv_temperature_warning,
                        R.id.tv_temperature_warning_threshold,
                        R.id.tv_temperature_protect,
                        R.id.tv_temperature_protect_threshold,
                        R.id.tv_temperature_diagnose)
                .setClickListener(v -> handleTemperatureClick(dialog, v))
                .show();

        if (!NumberFormats.inRange(device.getCountC(), 45f, 145f)) {
            device.setCountC(85f);
        }
        if (!NumberFormats.inRange(device.getCountD(), 45f, 145f)) {
            device.setCountD(95f);
        }
        if (!NumberFormats.inRange(device.getCountE(), 0f, 60f)) {
            device.setCountE(5f);
        }

        // Each switch row's tag gets its int state and each threshold row its float, matching the
        // casts in handleTemperatureClick.
        dialog.setViewTag(R.id.tv_temperature_warning, device.getCountA());
        dialog.setViewText(R.id.tv_temperature_warning, stateLabel(device.getCountA()));
        dialog.setViewTag(R.id.tv_temperature_warning_threshold, device.getCountC());
        dialog.setViewText(R.id.tv_temperature_warning_threshold, getString(R.string.gacia_settings_temperature_format,
                NumberFormats.format(device.getCountC(), 2)));
        dialog.setViewTag(R.id.tv_temperature_protect, device.getCountB());
        dialog.setViewText(R.id.tv_temperature_protect, stateLabel(device.getCountB()));
        dialog.setViewTag(R.id.tv_temperature_protect_threshold, device.getCountD());
        dialog.setViewText(R.id.tv_temperature_protect_threshold, getString(R.string.gacia_settings_temperature_format,
                NumberFormats.format(device.getCountD(), 2)));
        dialog.setViewTag(R.id.tv_temperature_diagnose, device.getCountE());
        dialog.setViewText(R.id.tv_temperature_diagnose, getString(R.string.gacia_settings_diagnose_format,
                NumberFormats.format(device.getCountE(), 2)));
    }

    /**
     * Same pattern as the temperature handler, for nine voltage rows: three Integer switch tags
     * (warning, protect, repair) and six Float values. The high limits accept 250 to 285, the low
     * limits 0 to 190, and the diagnose and repair times 0 to 60.
     */
    private boolean handleVoltageClick(CustomLayoutDialog dialog, View v) {
        int id = v.getId();
        // OK maps the high rows to setGainA and setA200 and the low rows to setA201 and setA202.
        // refreshViews relies on that mapping when it prints low before high.
        if (id == R.id.tv_ok) {
            device.setA203((Float) dialog.getViewTag(R.id.tv_voltage_diagnose));
            device.setHoldTime((Integer) dialog.getViewTag(R.id.tv_voltage_warning));
            device.setGainA((Float) dialog.getViewTag(R.id.tv_voltage_warning_high));
            device.setA201((Float) dialog.getViewTag(R.id.tv_voltage_warning_low));
            device.setDelayA((Integer) dialog.getViewTag(R.id.tv_voltage_protect));
            device.setA200((Float) dialog.getViewTag(R.id.tv_voltage_protect_high));
            device.setA202((Float) dialog.getViewTag(R.id.tv_voltage_protect_low));
            device.setDelayB((Integer) dialog.getViewTag(R.id.tv_voltage_repair));
            device.setA204((Float) dialog.getViewTag(R.id.tv_voltage_repair_threshold));
            refreshViews();
            return true;
        } else if (id == R.id.tv_voltage_warning) {
            showSwitchChoice(getString(R.string.gacia_settings_warning_err), (TextView) v);
        } else if (id == R.id.tv_voltage_warning_high) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_warning_high))
                    .setHint(R.string.gacia_settings_voltage_warning_high_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_warning_high_err,
                            250f, 285f)
                    .setOnConfirmListener(val -> applyVoltageWarningHighValue(v, val))
                    .show();
        } else if (id == R.id.tv_voltage_warning_low) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_warning_low))
                    .setHint(R.string.gacia_settings_voltage_warning_low_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_warning_low_err,
                            0f, 190f)
                    .setOnConfirmListener(val -> applyVoltageWarningLowValue(v, val))
                    .show();
        } else if (id == R.id.tv_voltage_protect) {
            showSwitchChoice(getString(R.string.gacia_settings_protect_err), (TextView) v);
        } else if (id == R.id.tv_voltage_protect_high) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_protect_high))
                    .setHint(R.string.gacia_settings_voltage_protect_high_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_protect_high_err,
                            250f, 285f)
                    .setOnConfirmListener(val -> applyVoltageProtectHighValue(v, val))
                    .show();
        } else if (id == R.id.tv_voltage_protect_low) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_protect_low))
                    .setHint(R.string.gacia_settings_voltage_protect_low_hint)
                    .setMaxLength(5)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_protect_low_err,
                            0f, 190f)
                    .setOnConfirmListener(val -> applyVoltageProtectLowValue(v, val))
                    .show();
        } else if (id == R.id.tv_voltage_diagnose) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_voltage_diagnose))
                    .setHint(R.string.gacia_settings_voltage_diagnose_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_diagnose_err,
                            0f, 60f)
                    .setOnConfirmListener(val -> applyVoltageDiagnoseValue(v, val))
                    .show();
        } else if (id == R.id.tv_voltage_repair) {
            showSwitchChoice(getString(R.string.gacia_settings_voltage_repair), (TextView) v);
        } else if (id == R.id.tv_voltage_repair_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_repair))
                    .setHint(R.string.gacia_settings_voltage_repair_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_voltage_repair_err,
                            0f, 60f)
                    .setOnConfirmListener(val -> applyVoltageRepairValue(v, val))
                    .show();
        }
        return false;
    }

    /**
     * Stores the repair time as a Float tag and labels it with the diagnose format, the same
     * format used by the diagnose row.
     */
    private boolean applyVoltageRepairValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_diagnose_format, val));
        return true;
    }

    /**
     * Stores the diagnose time as a Float tag for OK to copy into setA203.
     */
    private boolean applyVoltageDiagnoseValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_diagnose_format, val));
        return true;
    }

    /**
     * The four voltage limit methods are identical apart from the row they serve; each keeps the
     * parsed Float as the tag and shows the typed string in the voltage format.
     */
    private boolean applyVoltageProtectLowValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_voltage_format, val));
        return true;
    }

    private boolean applyVoltageProtectHighValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_voltage_format, val));
        return true;
    }

    private boolean applyVoltageWarningLowValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_voltage_format, val));
        return true;
    }

    private boolean applyVoltageWarningHighValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_voltage_format, val));
        return true;
    }

    /**
     * This is the one dialog in this file that turns on a cancel button. Out-of-range values are
     * replaced before seeding. For example, a warning high limit of 240 fails 250–285 and becomes
     * 250, and a protect low limit of 200 fails 0–190 and becomes 175. As in the other sections,
     * the replacements go straight into device.
     */
    public final void showVoltageDialog() {
        CustomLayoutDialog dialog = new CustomLayoutDialog(this, R.layout.dialog_gacia_settings_voltage);

        dialog.setTitleText(getString(R.string.gacia_settings_voltage))
                .setShowCancel(true)
                .addClickableIds(
                        R.id.tv_voltage_diagnose,
                        R.id.tv_voltage_warning,
                        R.id.tv_voltage_warning_high,
                        R.id.tv_voltage_warning_low,
                        R.id.tv_voltage_protect,
                        R.id.tv_voltage_protect_high,
                        R.id.tv_voltage_protect_low,
                        R.id.tv_voltage_repair,
                        R.id.tv_voltage_repair_threshold)
                .setClickListener(v -> handleVoltageClick(dialog, v))
                .show();

        if (!NumberFormats.inRange(device.getA203(), 0f, 60f)) {
            device.setA203(5f);
        }

        if (!NumberFormats.inRange(device.getGainA(), 250f, 285f)) {
            device.setGainA(250f);
        }
        if (!NumberFormats.inRange(device.getA201(), 0f, 190f)) {
            device.setA201(190f);
        }

        if (!NumberFormats.inRange(device.getA200(), 250f, 285f)) {
            device.setA200(275f);
        }
        if (!NumberFormats.inRange(device.getA202(), 0f, 190f)) {
            device.setA202(175f);
        }

        // The repair time default of 30 applies to getA204 whether or not the repair switch
        // getDelayB is 1.
        if (!NumberFormats.inRange(device.getA204(), 0f, 60f)) {
            device.setA204(30f);
        }

        // Each row gets its current value as the tag, read back by handleVoltageClick on OK, and a
        // formatted label.
        dialog.setViewTag(R.id.tv_voltage_diagnose, device.getA203());
        dialog.setViewText(R.id.tv_voltage_diagnose, getString(R.string.gacia_settings_diagnose_format,
                NumberFormats.format(device.getA203(), 2)));

        dialog.setViewTag(R.id.tv_voltage_warning, device.getHoldTime());
        dialog.setViewText(R.id.tv_voltage_warning, stateLabel(device.getHoldTime()));

        dialog.setViewTag(R.id.tv_voltage_warning_high, device.getGainA());
        dialog.setViewText(R.id.tv_voltage_warning_high,
                getString(R.string.gacia_settings_voltage_format, NumberFormats.format(device.getGainA(), 2)));

        dialog.setViewTag(R.id.tv_voltage_warning_low, device.getA201());
        dialog.setViewText(R.id.tv_voltage_warning_low,
                getString(R.string.gacia_settings_voltage_format, NumberFormats.format(device.getA201(), 2)));


        dialog.setViewTag(R.id.tv_voltage_protect, device.getDelayA());
        dialog.setViewText(R.id.tv_voltage_protect, stateLabel(device.getDelayA()));
        dialog.setViewTag(R.id.tv_voltage_protect_high, device.getA200());
        dialog.setViewText(R.id.tv_voltage_protect_high,
                getString(R.string.gacia_settings_voltage_format, NumberFormats.format(device.getA200(), 2)));

        dialog.setViewTag(R.id.tv_voltage_protect_low, device.getA202());
        dialog.setViewText(R.id.tv_voltage_protect_low,
                getString(R.string.gacia_settings_voltage_format, NumberFormats.format(device.getA202(), 2)));

        dialog.setViewTag(R.id.tv_voltage_repair, device.getDelayB());
        dialog.setViewText(R.id.tv_voltage_repair, stateLabel(device.getDelayB()));
        dialog.setViewTag(R.id.tv_voltage_repair_threshold, device.getA204());
        dialog.setViewText(R.id.tv_voltage_repair_threshold,
                getString(R.string.gacia_settings_diagnose_format, NumberFormats.format(device.getA204(), 2)));
    }

    /**
     * OK copies the two Integer switch tags and three Float tags into device. Both thresholds take
     * up to four decimal characters within 3 to 100, and the diagnose time takes 0 to 60.
     */
    private boolean handleOvercurrentClick(CustomLayoutDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setTimerA((Integer) dialog.getViewTag(R.id.tv_overcurrent_warning));
            device.setSpeedFactor((Float) dialog.getViewTag(R.id.tv_overcurrent_warning_threshold));
            device.setTimerB((Integer) dialog.getViewTag(R.id.tv_overcurrent_protect));
            device.setSpeedRatio((Float) dialog.getViewTag(R.id.tv_overcurrent_protect_threshold));
            device.setSpeedOffset((Float) dialog.getViewTag(R.id.tv_overcurrent_diagnose));
            refreshViews();
            return true;
        } else if (id == R.id.tv_overcurrent_warning) {
            showSwitchChoice(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_overcurrent_warning_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_overcurrent_warning_threshold_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_overcurrent_warning_threshold_err,
                            3f, 100f)
                    .setOnConfirmListener(val -> applyOvercurrentWarningValue(v, val))
                    .show();
        } else if (id == R.id.tv_overcurrent_protect) {
            showSwitchChoice(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_overcurrent_protect_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_overcurrent_protect_threshold_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_overcurrent_protect_threshold_err,
                            3f, 100f)
                    .setOnConfirmListener(val -> applyCurrentProtectValue(v, val))
                    .show();
        } else if (id == R.id.tv_overcurrent_diagnose) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_diagnose))
                    .setHint(R.string.gacia_settings_overcurrent_diagnose_threshold_hint)
                    .setMaxLength(4)
                    .setDecimalInput()
                    .setRange(R.string.gacia_settings_overcurrent_diagnose_threshold_err, 0f, 60f)
                    .setOnConfirmListener(val -> applyOvercurrentDiagnoseValue(v, val))
                    .show();
        }
        return false;
    }

    private boolean applyOvercurrentDiagnoseValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_diagnose_format, val));
        return true;
    }


    /**
     * Despite its name, this serves the overcurrent protect threshold. It is identical to
     * applyOvercurrentWarningValue, and both label the value with the current format.
     */
    private boolean applyCurrentProtectValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_current_format, val));
        return true;
    }

    /**
     * Its tag becomes getSpeedFactor's new value when OK is pressed.
     */
    private boolean applyOvercurrentWarningValue(View v, String val) {
        v.setTag(Float.parseFloat(val));
        ((TextView) v).setText(getString(R.string.gacia_settings_current_format, val));
        return true;
    }

    /**
     * Uses the same show-then-seed order as the other section dialogs, with defaults written
     * straight into device before the rows are seeded.
     */
    public final void showOvercurrentDialog() {
        CustomLayoutDialog dialog = new CustomLayoutDialog(this, R.layout.dialog_gacia_settings_overcurrent);

        dialog.setTitleText(getString(R.string.gacia_settings_overcurrent))
                .addClickableIds(R.id.tv_overcurrent_warning,
                        R.id.tv_overcurrent_warning_threshold,
                        R.id.tv_overcurrent_protect,
                        R.id.tv_overcurrent_protect_threshold,
                        R.id.tv_overcurrent_diagnose)
                .setClickListener(v -> handleOvercurrentClick(dialog, v))
                .show();

        // Defaults derive from the rated current
        if (!NumberFormats.inRange(device.getSpeedFactor(), 3f, 100f)) {
            // With a rated current of 32, an out-of-range warning threshold becomes 32 × 1.1 =
            // 35.2, and an out-of-range protect threshold becomes 32 × 1.2 = 38.4.
            device.setSpeedFactor(device.getHumidityThreshold() * 1.1f);
        }
        if (!NumberFormats.inRange(device.getSpeedRatio(), 3f, 100f)) {
            device.setSpeedRatio(device.getHumidityThreshold() * 1.2f);
        }
        if (!NumberFormats.inRange(device.getSpeedOffset(), 0f, 60f)) {
            device.setSpeedOffset(5f);
        }


        // The diagnose row is labelled with the shared diagnose format, the same one the voltage
        // and temperature time rows use.
        dialog.setViewTag(R.id.tv_overcurrent_warning, device.getTimerA());
        dialog.setViewText(R.id.tv_overcurrent_warning, stateLabel(device.getTimerA()));
        dialog.setViewTag(R.id.tv_overcurrent_warning_threshold, device.getSpeedFactor());
        dialog.setViewText(R.id.tv_overcurrent_warning_threshold, getString(R.string.gacia_settings_current_format,
                NumberFormats.format(device.getSpeedFactor(), 2)));
        dialog.setViewTag(R.id.tv_overcurrent_protect, device.getTimerB());
        dialog.setViewText(R.id.tv_overcurrent_protect, stateLabel(device.getTimerB()));
        dialog.setViewTag(R.id.tv_overcurrent_protect_threshold, device.getSpeedRatio());
        dialog.setViewText(R.id.tv_overcurrent_protect_threshold, getString(R.string.gacia_settings_current_format,
                NumberFormats.format(device.getSpeedRatio(), 2)));
        dialog.setViewTag(R.id.tv_overcurrent_diagnose, device.getSpeedOffset());
        dialog.setViewText(R.id.tv_overcurrent_diagnose, getString(R.string.gacia_settings_diagnose_format,
                NumberFormats.format(device.getSpeedOffset(), 2)));
    }

    /**
     * The two leakage thresholds are whole milliamperes: two characters, number input rather than
     * decimal, range 18 to 60. OK copies the two switch tags and the ampere values held in the
     * threshold tags into device.
     */
    private boolean handleLeakageClick(CustomLayoutDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setScheduleMode((Integer) dialog.getViewTag(R.id.tv_leakage_warning));
            device.setScheduleEnd((Float) dialog.getViewTag(R.id.tv_leakage_warning_threshold));
            device.setScheduleStart((Integer) dialog.getViewTag(R.id.tv_leakage_protect));
            device.setScheduleOffset((Float) dialog.getViewTag(R.id.tv_leakage_protect_threshold));
            refreshViews();
            return true;
        } else if (id == R.id.tv_leakage_warning) {
            showSwitchChoice(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_leakage_warning_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_warning_threshold))
                    .setHint(R.string.gacia_settings_leakage_warning_threshold_hint)
                    .setMaxLength(2)
                    .setNumberInput()
                    .setRange(R.string.gacia_settings_leakage_warning_threshold_err,
                            18f, 60f)
                    .setOnConfirmListener(val -> applyLeakageWarningValue(v, val))
                    .show();
        } else if (id == R.id.tv_leakage_protect) {
            showSwitchChoice(getString(R.string.gacia_settings_protect), (TextView) v);
        } else if (id == R.id.tv_leakage_protect_threshold) {
            new InputDialog<>(this)
                    .setTitleText(getString(R.string.gacia_settings_protect_threshold))
                    .setHint(R.string.gacia_settings_leakage_protect_threshold_hint)
                    .setMaxLength(2)
                    .setNumberInput()
                    .setRange(R.string.gacia_settings_leakage_protect_threshold_err,
                            18f, 60f)
                    .setOnConfirmListener(val -> applyLeakageProtectValue(v, val))
                    .show();
        }
        return false;
    }

    // Entered in milliamperes, stored in amperes
    private boolean applyLeakageProtectValue(View v, String val) {
        // Dividing by 1000f keeps the result fractional; integer division would give 0. Entering
        // 24 stores 0.024 as the tag, while the label keeps the typed 24.
        v.setTag(Integer.parseInt(val) / 1000f);
        ((TextView) v).setText(getString(R.string.gacia_settings_current_m_format, val));
        return true;
    }

    /**
     * Same conversion for the warning threshold. Integer.parseInt rejects a decimal point, so this
     * depends on the dialog's number input.
     */
    private boolean applyLeakageWarningValue(View v, String val) {
        v.setTag(Integer.parseInt(val) / 1000f);
        ((TextView) v).setText(getString(R.string.gacia_settings_current_m_format, val));
        return true;
    }

    /**
     * Range checks are done in milliamperes. A stored 0.01 A is 10 mA, which is outside 18–60, so
     * it is reset to 0.018 (18 mA); the protect default is 0.024 (24 mA). Labels show milliamperes
     * with no decimals while the tags keep amperes.
     */
    public final void showLeakageDialog() {
        CustomLayoutDialog dialog = new CustomLayoutDialog(this, R.layout.dialog_gacia_settings_leakage);

        dialog.setTitleText(getString(R.string.gacia_settings_leakage))
                .addClickableIds(R.id.tv_leakage_warning,
                        R.id.tv_leakage_warning_threshold,
                        R.id.tv_leakage_protect,
                        R.id.tv_leakage_protect_threshold)
                .setClickListener(v -> handleLeakageClick(dialog, v))
                .show();

        if (!NumberFormats.inRange(device.getScheduleEnd() * 1000, 18f, 60f)) {
            device.setScheduleEnd(0.018f);
        }
        if (!NumberFormats.inRange(device.getScheduleOffset() * 1000, 18f, 60f)) {
            device.setScheduleOffset(0.024f);
        }

        // The threshold tags are seeded in amperes, so OK can copy them back without converting.
        dialog.setViewTag(R.id.tv_leakage_warning, device.getScheduleMode());
        dialog.setViewText(R.id.tv_leakage_warning, stateLabel(device.getScheduleMode()));
        dialog.setViewTag(R.id.tv_leakage_warning_threshold, device.getScheduleEnd());
        dialog.setViewText(R.id.tv_leakage_warning_threshold, getString(R.string.gacia_settings_current_m_format,
                NumberFormats.format(device.getScheduleEnd() * 1000, 0)));
        dialog.setViewTag(R.id.tv_leakage_protect, device.getScheduleStart());
        dialog.setViewText(R.id.tv_leakage_protect, stateLabel(device.getScheduleStart()));
        dialog.setViewTag(R.id.tv_leakage_protect_threshold, device.getScheduleOffset());
        dialog.setViewText(R.id.tv_leakage_protect_threshold, getString(R.string.gacia_settings_current_m_format,
                NumberFormats.format(device.getScheduleOffset() * 1000, 0)));
    }

    /**
     * Only 1 counts as enabled; 0 and any other value, such as 2, show the disable string. Every
     * line and row label in this screen uses this rule.
     */
    public final String stateLabel(int state) {
        return state == 1 ? getString(R.string.enable) : getString(R.string.disable);
    }

    /**
     * Two switches only, with no thresholds and no defaults to repair; the tags are seeded from
     * getCountF and getCountG after the dialog is shown.
     */
    public final void showImbalanceDialog() {
        CustomLayoutDialog dialog = new CustomLayoutDialog(this, R.layout.dialog_gacia_settings_imbalance);

        dialog.setTitleText(getString(R.string.gacia_settings_imbalance))
                .addClickableIds(R.id.tv_imbalance_warning, R.id.tv_imbalance_protect)
                .setClickListener(v -> handleImbalanceClick(dialog, v))
                .show();

        dialog.setViewTag(R.id.tv_imbalance_warning, device.getCountF());
        dialog.setViewText(R.id.tv_imbalance_warning, stateLabel(device.getCountF()));
        dialog.setViewTag(R.id.tv_imbalance_protect, device.getCountG());
        dialog.setViewText(R.id.tv_imbalance_protect, stateLabel(device.getCountG()));
    }

    /**
     * OK writes both Integer tags to device and re-renders. The two switch rows open the
     * enable/disable picker, and every click other than OK returns false.
     */
    private boolean handleImbalanceClick(CustomLayoutDialog dialog, View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            device.setCountF((Integer) dialog.getViewTag(R.id.tv_imbalance_warning));
            device.setCountG((Integer) dialog.getViewTag(R.id.tv_imbalance_protect));
            refreshViews();
            return true;
        } else if (id == R.id.tv_imbalance_warning) {
            showSwitchChoice(getString(R.string.gacia_settings_warning), (TextView) v);
        } else if (id == R.id.tv_imbalance_protect) {
            showSwitchChoice(getString(R.string.gacia_settings_protect), (TextView) v);
        }
        return false;
    }

    /**
     * Offers enable (1) and disable (0). Picking one rewrites only the clicked dialog row's tag
     * and text through bindChoiceItem, leaving device untouched until the section's OK.
     */
    public final void showSwitchChoice(String title, TextView view) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, stateLabel(1)));
        items.add(new ChoiceItem(0, stateLabel(0)));

        // The same picker serves every switch row in every section; only the title differs.
        new ChoiceDialog(this)
                .setTitleText(title)
                .setItems(items)
                .setOnChoiceListener(item -> bindChoiceItem(view, item))
                .show();
    }

    /**
     * The value is cast to int and then autoboxed, so the tag is an Integer, matching the Integer
     * casts in the section OK handlers.
     */
    public static void bindChoiceItem(TextView view, ChoiceItem item) {
        view.setTag((int) item.getValue());
        view.setText(item.getText());
    }

}
