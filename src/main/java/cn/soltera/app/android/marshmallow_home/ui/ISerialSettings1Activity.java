/*
 * Builds serial command strings for an ISerial device and shows them so the user can copy them.
 * The user chooses a light, a switch relay or a scene, then steps through chained input dialogs.
 * Light commands carry either a serial number or a room and subgroup address, and every command is
 * wrapped by CommandBuilder.buildSerialCommand with the device's Serial Da value. Intent JSON
 * supplies placeSettings, the device, and a device list split by type into light and switch lists.
 * onStart registers with EventBus and queries the device; the reply only replaces device and hides
 * the spinner. Two buttons open the ISerialSettings3 and ISerialSettings2 pages.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.CommandBuilder;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayControlDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog.SceneSelectDialog;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * ISerial 串口设备页：选择灯光、开关或场景动作，生成对应的串口命令并可复制。
 * Intent 携带 placeSettings、device 与 devices（灯光 / 开关设备列表）。
 */
public class ISerialSettings1Activity extends BaseActivity {
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    /**
     * Id of the latest query, or -1 before one is sent. MqttRequests returns -1 when it cannot
     * send, and loadConfig treats that as a load error.
     */
    public int queryRequestId = -1;

    /**
     * Filled once in initData. lightDevices is preselected in the single-light picker,
     * switchDevices in the switch picker, and allDevices, which holds lights first and then
     * switches, is passed to the custom page.
     */
    public final List<DeviceBean> allDevices = new ArrayList<DeviceBean>();
    public final List<DeviceBean> lightDevices = new ArrayList<DeviceBean>();
    public final List<DeviceBean> switchDevices = new ArrayList<DeviceBean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings1);
        initData();
        initViews();
        bindListeners();
    }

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
        if (device.getSerial() == null) {
            // A device without serial settings gets a default Serial object, so later
            // getSerial().getDa() calls always have one to read.
            device.setSerial(new DeviceBean.Serial(9600, 8, 0, 1, 0, 1));
        }

        // A missing or unparsable device list leaves all three lists empty.
        List<DeviceBean> devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        if (devices != null) {
            // Devices with type code 1 go to the light list and those with type code 2 go to the
            // switch list. Other types are left out of both lists.
            lightDevices.addAll(DeviceBean.filterByDevType(devices, 1));
            switchDevices.addAll(DeviceBean.filterByDevType(devices, 2));
            allDevices.addAll(lightDevices);
            allDevices.addAll(switchDevices);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // All six views share the activity's onClick, which dispatches on the view id.
        int[] ids = {
                R.id.tv_config,
                R.id.tv_scene,
                R.id.tv_light,
                R.id.tv_lights,
                R.id.tv_switch,
                R.id.tv_custom
        };

        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        // Set once from the intent's device, so it is not rebuilt after the query reply replaces
        // device.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.tv_config) {
            openSettings3();
        } else if (view.getId() == R.id.tv_scene) {
            showSceneDialog();
        } else if (view.getId() == R.id.tv_light) {
            // Both light buttons open the same picker and lead to the same action list. They
            // differ only in the mode passed and in whether lightDevices is preselected.
            showDevicePicker(1, lightDevices);
        } else if (view.getId() == R.id.tv_lights) {
            showDevicePicker(2, null);
        } else if (view.getId() == R.id.tv_switch) {
            showSwitchDialog();
        } else if (view.getId() == R.id.tv_custom) {
            openCustomSettings();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int respRequestId = event.getRequestId();

        if (respRequestId == queryRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                device = loaded;
                onConfigLoaded();
            } else {
                showLoadError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == queryRequestId) {
            showLoadError();
        }
    }

    /** 取所选第一个设备：SN 为空按房间 / 子组寻址，否则按 SN 寻址。 */
    private void onLightDevicesPicked(List<DeviceBean> devices) {
        // The picker is opened with setAllowEmpty(false) and setSingleSelect(true), and only the
        // first device is used. The double cast keeps the low 8 bits and sign-extends them, so
        // room 200 becomes byte -56 and then short -56. Serial-number addressing passes -1 for
        // both room and subgroup.
        DeviceBean firstDevice = devices.get(0);
        if (firstDevice.isSnEmpty()) {
            showLightActions(null, (short) (byte) firstDevice.getRoom(), (short) (byte) firstDevice.getSubgroup());
        } else {
            showLightActions(firstDevice.getSerialNumber(), (short) -1, (short) -1);
        }
    }

    private boolean onLightActionPicked(String sn, short room, short subgroup, List<ChoiceItem> choices) {
        // The value is the item's position in the action string array, set in showLightActions.
        // Positions 0, 1, 5 and 11 build a command at once, and the other positions open further
        // dialogs. The cmd and way arguments tell the later steps which builder to call. Values
        // above 13 do nothing, but the method still returns true.
        switch ((Integer) choices.get(0).getValue()) {
            case 0:
                // Every command goes through buildSerialCommand with the device's Serial Da value
                // cast to short. initData ensures a Serial object is present.
                showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildLightPower(sn, room, subgroup, true)));
                break;
            case 1:
                showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildLightPower(sn, room, subgroup, false)));
                break;
            case 2:
                showLevelDialog(sn, room, subgroup);
                break;
            case 3:
                showLevelSpeedDialog(sn, room, subgroup, 6, (short) 0);
                break;
            case 4:
                showLevelSpeedDialog(sn, room, subgroup, 6, (short) 1);
                break;
            case 5:
                showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildLightReset(sn, room, subgroup)));
                break;
            case 6:
                showLevelSpeedDialog(sn, room, subgroup, 7, (short) 0);
                break;
            case 7:
                showLevelSpeedDialog(sn, room, subgroup, 7, (short) 1);
                break;
            case 8:
                showKelvinDialog(sn, room, subgroup);
                break;
            case 9:
                showSpeedDialog(sn, room, subgroup, 10, (short) 0);
                break;
            case 10:
                showSpeedDialog(sn, room, subgroup, 10, (short) 1);
                break;
            case 11:
                showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildLightColor(sn, room, subgroup)));
                break;
            case 12:
                showSpeedDialog(sn, room, subgroup, 11, (short) 0);
                break;
            case 13:
                showSpeedDialog(sn, room, subgroup, 11, (short) 1);
                break;
        }
        return true;
    }

    private void applyScene(SceneBean scene) {
        // The scene is identified only by its id.
        showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildSceneTrigger(scene.getId())));
    }

    private void applyPowerCommand(DeviceBean choiceLight, int choiceIndex, boolean on) {
        // Uses the switch chosen in the picker, the relay index chosen in RelayControlDialog, and
        // the on or off flag.
        showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildRelayAction(choiceLight.getSerialNumber(), choiceIndex, on)));
    }

    private void onSwitchDevicesPicked(List<DeviceBean> devices) {
        // Only the first picked switch is used. The listener captures it so each relay action
        // addresses that switch's serial number.
        DeviceBean choiceLight = devices.get(0);
        new RelayControlDialog(this)
                .setDevice(devices.get(0))
                .setActionListener((choiceIndex, on) -> applyPowerCommand(choiceLight, choiceIndex, on))
                .show();
    }

    /** 弹灯光设备选择框，选完后进入灯光动作选择。 */
    public final void showDevicePicker(int mode, List<DeviceBean> choiceDevices) {
        // The picker allows exactly one device, and its confirm leads into the light action list
        // through onLightDevicesPicked.
        new DeviceSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(choiceDevices)
                .setRoomIds(1)
                .setMode(mode)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setConfirmListener(this::onLightDevicesPicked)
                .show();
    }

    /** SN 空走组寻址（房间 / 子组）。 */
    public final void showLightActions(String sn, short room, short subgroup) {
        String[] cmds = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);

        List<ChoiceItem> lightActions = new ArrayList<ChoiceItem>();

        for (int i = 0; i < cmds.length; i++) {
            // Each item's value is its array index, which is the number onLightActionPicked
            // switches on, so reordering the string array changes which command each entry builds.
            lightActions.add(new ChoiceItem(i, cmds[i]));
        }

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(lightActions)
                .setOnConfirmListener(choices -> onLightActionPicked(sn, room, subgroup, choices))
                .show();
    }

    public final void showSceneDialog() {
        new SceneSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setOnSceneSelectedListener(this::applyScene)
                .show();
    }

    public final void showSwitchDialog() {
        // Only lightDevices and switchDevices are passed in as preselected lists.
        new DeviceSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(switchDevices)
                .setRoomIds(2)
                .setMode(1)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setConfirmListener(this::onSwitchDevicesPicked)
                .show();
    }

    public final void openSettings3() {
        // Passes the current device, which may be the one reloaded by the query, and calls finish
        // so this page is not left on the back stack.
        Intent intent = new Intent(this, ISerialSettings3Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("device", new Gson().toJson(device));
        startActivity(intent);
        finish();
    }

    private void retryLoadConfig() {
        loadConfig();
    }

    public final void showKelvinDialog(String sn, short room, short subgroup) {
        // Takes a colour temperature from 2700 to 6500, which is then passed as the value for cmd
        // 9 in the transition-time step.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ILight_kelvin))
                .setHint(R.string.kelvin_range)
                .setMaxLength(4).setNumberInput().setPositiveText(R.string.next)
                .setRange(R.string.kelvin_range, 2700, 6500)
                .setOnConfirmListener(input -> applyKelvin(sn, room, subgroup, input))
                .show();
    }

    /** 色温 → 下一步填过渡时间。 */
    private boolean applyKelvin(String sn, short room, short subgroup, String kelvinStr) {
        // For example, the input "4000" becomes short 4000. Values up to 6500 fit in a short.
        showTransTimeDialog(sn, room, subgroup, 9, (short) Integer.parseInt(kelvinStr));
        return true;
    }

    public final void showLevelDialog(String sn, short room, short subgroup) {
        // Takes a percentage from 0.01 to 100 with decimals. applyLevel converts it with
        // BrightnessOptions.toBrightness before the transition-time step.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ILight_level))
                .setHint(R.string.level_percent_range)
                .setMaxLength(6).setDecimalInput().setPositiveText(R.string.next)
                .setHelperText(R.string.level_percent_range)
                .setRange(R.string.level_percent_range, 0.01f, 100.0f)
                .setOnConfirmListener(input -> applyLevel(sn, room, subgroup, input))
                .show();
    }

    private boolean applyLevel(String sn, short room, short subgroup, String levelStr) {
        showTransTimeDialog(sn, room, subgroup, 5, (short) BrightnessOptions.toBrightness(Double.parseDouble(levelStr)));
        return true;
    }

    public final void showLevelSpeedDialog(String sn, short room, short subgroup, int cmd, short way) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.level_percent_range)
                .setMaxLength(5).setDecimalInput().setHelperText(R.string.level_percent_range)
                .setRange(R.string.level_percent_range, 0.01f, 100.0f)
                .setOnConfirmListener(input -> applyLevelSpeed(cmd, sn, room, subgroup, way, input))
                .show();
    }

    /** cmd 6 直接生成命令；cmd 7 先填过渡时间。 */
    private boolean applyLevelSpeed(int cmd, String sn, short room, short subgroup, short way, String levelStr) {
        // This path parses the raw string with parseBrightness, whereas applyLevel parses a double
        // first and then calls toBrightness.
        short brightness = (short) BrightnessOptions.parseBrightness(levelStr);
        // For cmd 6, way 0 or 1 becomes a boolean flag for buildSpeedPercent. For cmd 7, the way
        // is folded into the codes 0x700 and 0x701, which only applyTransTime checks for.
        if (cmd == 6) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildSpeedPercent(sn, room, subgroup, way == 0, brightness)));
        } else if (cmd == 7) {
            if (way == 0) {
                showTransTimeDialog(sn, room, subgroup, 0x700, brightness);
            } else {
                showTransTimeDialog(sn, room, subgroup, 0x701, brightness);
            }
        }
        return true;
    }

    public final void showSpeedDialog(String sn, short room, short subgroup, int cmd, short way) {
        // Takes a whole number from 0 to 6500, which fits in a short after the cast in
        // applyKelvinSpeed.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.ISerial_Settings1_speed_kelvin_range)
                .setMaxLength(4).setNumberInput()
                .setRange(R.string.ISerial_Settings1_speed_kelvin_range, 0, 6500)
                .setOnConfirmListener(input -> applyKelvinSpeed(cmd, sn, room, subgroup, way, input))
                .show();
    }

    /** cmd 10 直接生成命令；cmd 11 先填过渡时间。 */
    private boolean applyKelvinSpeed(int cmd, String sn, short room, short subgroup, short way, String speedStr) {
        short speed = (short) Integer.parseInt(speedStr);
        // The same pattern as applyLevelSpeed: cmd 10 builds a command at once, and cmd 11 encodes
        // the way as 0xB00 or 0xB01 for the transition-time step.
        if (cmd == 10) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildSpeedCommand(sn, room, subgroup, way == 0, speed)));
        } else if (cmd == 11) {
            if (way == 0) {
                showTransTimeDialog(sn, room, subgroup, 0xB00, speed);
            } else {
                showTransTimeDialog(sn, room, subgroup, 0xB01, speed);
            }
        }
        return true;
    }

    public final void showTransTimeDialog(String sn, short room, short subgroup, int cmd, short lastValue) {
        // The time entered ranges from 0 to 65535 and is scaled down in applyTransTime.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.trans_time))
                .setHint(R.string.ISerial_Settings1_trans_time_hint)
                .setMaxLength(5).setNumberInput()
                .setHelperText(R.string.ISerial_Settings1_trans_time_range)
                .setRange(R.string.ISerial_Settings1_trans_time_range, 0, 65535)
                .setOnConfirmListener(input -> applyTransTime(cmd, sn, room, subgroup, lastValue, input))
                .show();
    }

    /** 最后一步：过渡时间除以 100 后，按 cmd 生成对应命令。 */
    private boolean applyTransTime(int cmd, String sn, short room, short subgroup, short lastValue, String timeStr) {
        // Integer division by 100 drops the remainder, so 1250 becomes 12, and the maximum of
        // 65535 becomes 655, which fits in a short.
        short time = (short) (Integer.parseInt(timeStr) / 100);
        // Hides the soft keyboard left over from the input dialog before the result dialog opens.
        KeyboardUtils.hideSoftInput(getWindow());
        // The cmd codes set in the earlier steps choose the builder: 5 builds a level command,
        // 0x700 and 0x701 build a gain command, 9 builds a delay command from the kelvin value,
        // and 0xB00 and 0xB01 build a mode command. The first code of each pair passes true as the
        // flag. Any other code shows nothing.
        if (cmd == 5) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildLevelCommand(sn, room, subgroup, lastValue, time)));
        } else if (cmd == 0x700 || cmd == 0x701) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildGainCommand(sn, room, subgroup, cmd == 0x700, lastValue, time)));
        } else if (cmd == 9) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildDelayCommand(sn, room, subgroup, lastValue, time)));
        } else if (cmd == 0xB00 || cmd == 0xB01) {
            showCommandResult(CommandBuilder.buildSerialCommand((short) device.getSerial().getDa(), CommandBuilder.buildModeCommand(sn, room, subgroup, cmd == 0xB00, lastValue, time)));
        }
        return true;
    }

    public final void openCustomSettings() {
        // Passes only the device's serial number and all light and switch devices, and does not
        // finish, so back returns here.
        Intent intent = new Intent(this, ISerialSettings2Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        intent.putExtra("sn", device.getSerialNumber());
        intent.putExtra("devices", DeviceBean.toJsonString(allDevices));
        startActivity(intent);
    }

    public final void showCommandResult(String command) {
        // The command string is shown as the message, and the positive button copies that same
        // string.
        new MessageDialog(this)
                .setTitleText(getString(R.string.ISerial_Settings1_cmd_title))
                .setMessage(command)
                .setNegativeText(R.string.close)
                .setPositiveText(R.string.copy)
                .setOnPositiveListener(() -> copyToClipboard(command))
                .show();
    }

    private boolean copyToClipboard(String text) {
        copyText(text);
        return true;
    }

    public final void copyText(String text) {
        // Places the text on the system clipboard as a plain-text clip, then confirms with a
        // toast.
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("", text));
        showToast(R.string.ISerial_Settings1_copy_success);
    }

    public final void loadConfig() {
        // Each call overwrites queryRequestId, so a late reply to an earlier query no longer
        // matches.
        showLoading();
        queryRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (queryRequestId == -1) {
            showLoadError();
        }
    }

    public final void showLoadError() {
        hideLoading();

        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryLoadConfig())
                .show();
    }

    /**
     * Only hides the spinner, because onMqttMessageEvent has already replaced device and no view
     * on this page shows device fields.
     */
    public final void onConfigLoaded() {
        hideLoading();
    }
}
