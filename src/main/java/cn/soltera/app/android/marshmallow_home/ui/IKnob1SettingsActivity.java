/*
 * Edits the settings of a four-key device: its room, an auto-sleep value, an IR percentage and the
 * action each key performs. onCreate reads the place settings, the device and the device list from
 * JSON intent extras, then builds and wires the views. Each onStart registers with EventBus and
 * queries the device over MQTT. Replies come back as events and are matched to the stored request
 * ids; a config reply triggers a scene query, and the scene reply fills the screen. Key edits go
 * into a shared scratch record and are copied back on a valid OK; submit sends the whole
 * configuration and shows the result as a toast.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IKNOB1 配置页面
 */
public class IKnob1SettingsActivity extends BaseActivity {

    public TextView roomView, autoSleepView, irView;
    public Button[] keyButtons;
    public Button submitButton;
    /**
     * Parallel arrays indexed 0 to 3, one slot per key, matching the positions of the device's
     * sub-records.
     */
    public TextView[] keyTexts, keyPositionViews, keyStateViews;
    public DeviceBean device;
    public List<DeviceBean> devices;
    /**
     * Ids of the MQTT requests in flight, used to route incoming reply and timeout events.
     * MqttRequests returns -1 when a request cannot be sent, and each caller then shows its error
     * path straight away.
     */
    public int configRequestId = -1, saveRequestId = -1, sceneRequestId = -1;
    public CustomLayoutDialog keyConfigDialog;
    /**
     * Scratch copy of the key being edited, shared by the key dialog and all its sub-dialogs. It
     * is final and reused; each time a key dialog opens, copyFrom overwrites it from the selected
     * sub-record.
     */
    public final DeviceBean.A81 keyConfig = new DeviceBean.A81();
    /**
     * Filled in place by MqttResponseParser.parseScenes and read to turn scene ids into names and
     * rooms.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    public PlaceSettingsBean placeSettings;

    @Override
    public void initViews() {
        super.initViews();
        // The device must already be set by initData, because the title is built from it here.
        setTitle(DeviceBean.getDisplayName(device));
        this.keyButtons = new Button[4];
        this.keyButtons[0] = (Button) super.findViewById(R.id.btn1);
        this.keyButtons[1] = (Button) super.findViewById(R.id.btn2);
        this.keyButtons[2] = (Button) super.findViewById(R.id.btn3);
        this.keyButtons[3] = (Button) super.findViewById(R.id.btn4);
        this.keyTexts = new TextView[4];
        this.keyTexts[0] = (TextView) super.findViewById(R.id.tv_btn1);
        this.keyTexts[1] = (TextView) super.findViewById(R.id.tv_btn2);
        this.keyTexts[2] = (TextView) super.findViewById(R.id.tv_btn3);
        this.keyTexts[3] = (TextView) super.findViewById(R.id.tv_btn4);
        this.keyPositionViews = new TextView[4];
        this.keyPositionViews[0] = (TextView) super.findViewById(R.id.tv_btn1_position);
        this.keyPositionViews[1] = (TextView) super.findViewById(R.id.tv_btn2_position);
        this.keyPositionViews[2] = (TextView) super.findViewById(R.id.tv_btn3_position);
        this.keyPositionViews[3] = (TextView) super.findViewById(R.id.tv_btn4_position);
        this.keyStateViews = new TextView[4];
        this.keyStateViews[0] = (TextView) super.findViewById(R.id.tv_btn1_state);
        this.keyStateViews[1] = (TextView) super.findViewById(R.id.tv_btn2_state);
        this.keyStateViews[2] = (TextView) super.findViewById(R.id.tv_btn3_state);
        this.keyStateViews[3] = (TextView) super.findViewById(R.id.tv_btn4_state);
        this.roomView = (TextView) super.findViewById(R.id.tv_room);
        this.autoSleepView = (TextView) super.findViewById(R.id.tv_autoSleep);
        this.irView = (TextView) super.findViewById(R.id.tv_ir);
        this.submitButton = (Button) super.findViewById(R.id.btn_submit);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        for (Button keyButton : this.keyButtons) {
            if (keyButton != null) {
                keyButton.setOnClickListener(this);
            }
        }
        // Counting i down from ids.length to 1 and reading ids[length - i] still visits the ids in
        // order. With four ids, i = 4 reads index 0 and i = 1 reads index 3.
        int[] ids = {R.id.tv_room, R.id.tv_autoSleep, R.id.tv_ir, R.id.btn_submit};
        for (int i = ids.length; i > 0; i--) {
            int id = ids[ids.length - i];
            super.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // All three extras are JSON strings passed by the launching screen and parsed into beans.
        this.placeSettings = PlaceSettingsBean.fromJson(super.getIntent().getStringExtra("placeSettings"));
        this.device = DeviceBean.fromJson(super.getIntent().getStringExtra("device"));
        this.devices = DeviceBean.listFromJson(super.getIntent().getStringExtra("devices"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before the layout and views so that the device exists when initViews sets
        // the title.
        initData();
        super.setContentView(R.layout.activity_iknob1_settings);
        initViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();
        if (requestId == this.configRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                this.device = loaded;
                onConfigLoaded();
            } else {
                showLoadError();
            }
        } else if (requestId == this.saveRequestId) {
            showSaveResult(resultCode == 0);
        } else if (requestId == this.sceneRequestId) {
            // parseScenes fills this.scenes and reports whether parsing succeeded.
            if (MqttResponseParser.parseScenes(event, this.scenes))
                onScenesLoaded();
            else
                showSceneError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == this.configRequestId) {
            showLoadError();
        } else if (requestId == this.saveRequestId) {
            showSaveResult(false);
        } else if (requestId == this.sceneRequestId) {
            showSceneError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop, so events arrive only while
        // the screen is started. Because loadConfig runs on every onStart, coming back to the
        // screen reloads the device from MQTT.
        EventBus.getDefault().register(this);
        loadConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void loadConfig() {
        super.showLoading();
        // showLoading stays up until showLoadError, showSceneError or onScenesLoaded hides it.
        this.configRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (this.configRequestId == -1)
            showLoadError();
    }

    public final void showLoadError() {
        super.hideLoading();
        // Retry calls loadConfig again, while back finishes the activity through exitActivity.
        new MessageDialog(this).setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config)).setPositiveText(R.string.retry)
                .setNegativeText(R.string.back).setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::exitActivity).show();
    }


    public final void onConfigLoaded() {
        // refreshKeyViews only sends the scene query. The views are filled later, through
        // onScenesLoaded and refreshDevice, once the scenes are known.
        refreshKeyViews();
    }

    /**
     * Builds a short label from the action code a. 400 gives the scene name for id, and 501, 511,
     * 521 and 601 give the device name for sn. 503, 513 and 523 give a type-1 group name for g,
     * and 603 gives a type-3 group name. 0 gives a fixed string, and any other code gives its
     * digits. The result is passed through NumberFormats.ellipsize with a limit of 12.
     */
    public final String describeKeyAction(DeviceBean.A81 keyConfig) {
        String s = "";
        switch (keyConfig.a) {
            case 400:
                s = SceneBean.findSceneName(scenes, keyConfig.id);
                break;
            case 501:
            case 511:
            case 521:
            case 601:
                s = DeviceBean.findDisplayName(devices, keyConfig.sn);
                break;
            case 503:
            case 513:
            case 523:
                s = this.placeSettings.getGroupName(1, keyConfig.g);
                break;
            case 603:
                s = this.placeSettings.getGroupName(3, keyConfig.g);
                break;
            case 0:
                s = getString(R.string.IRFRC1_a_0);
                break;
            default:
                // s is still empty here, so the label is just the code as text. For example, a =
                // 999 gives "999".
                s += keyConfig.a;
        }
        return NumberFormats.ellipsize(s, 12);
    }

    /**
     * Returns the room name of the key's target: the scene's room for 400, the device's room for
     * device actions, and the key's own r for group actions. It returns an empty string for action
     * 0, for other codes, and when the scene or device is not found.
     */
    public final String describeKeyTarget(DeviceBean.A81 keyConfig) {
        String s = "";
        switch (keyConfig.a) {
            case 400:
                SceneBean scene = SceneBean.findById(scenes, keyConfig.id);
                if (scene != null) {
                    s = this.placeSettings.getRoomName(scene.getRoomId());
                }
                break;
            case 501:
            case 511:
            case 521:
            case 601: {
                DeviceBean device = DeviceBean.findBySerial(devices, keyConfig.sn);
                if (device != null)
                    s = this.placeSettings.getRoomName(device.getRoom());
                break;
            }
            case 503:
            case 513:
            case 523:
            case 603:
                s = this.placeSettings.getRoomName(keyConfig.r);
                break;
        }
        return s;
    }

    public final void refreshKeyViews() {
        this.sceneRequestId = MqttRequests.queryScenes();
        if (this.sceneRequestId == -1)
            showSceneError();
    }

    public final void showSceneError() {
        // The key views are not refreshed on this path, so they keep whatever they showed before.
        super.hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    public final void onScenesLoaded() {
        // Hiding the loader here ends the sequence started by loadConfig. refreshDevice then fills
        // every view from the loaded device and scenes.
        super.hideLoading();
        refreshDevice();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomChoice(true);
        } else if (id == R.id.tv_autoSleep) {
            showSleepDialog();
        } else if (id == R.id.tv_ir) {
            showIrDialog();
        } else if (id == R.id.btn1) {
            openKeyConfigDialog(0);
        } else if (id == R.id.btn2) {
            openKeyConfigDialog(1);
        } else if (id == R.id.btn3) {
            openKeyConfigDialog(2);
        } else if (id == R.id.btn4) {
            openKeyConfigDialog(3);
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    private boolean exitActivity() {
        this.finish();
        return true;
    }

    private void retryLoadConfig() {
        this.loadConfig();
    }

    public final void openKeyConfigDialog(int index) {
        // Editing a copy means closing the dialog without a valid OK leaves the device's record
        // untouched. The sub-records array must have at least index + 1 entries.
        keyConfig.copyFrom(device.getSubRecords()[index]);
        this.keyConfigDialog = new CustomLayoutDialog(this, R.layout.dialog_iknob1_key_config).setTitleText(getString(R.string.IKNOB1_key_title, index + 1))
                .addClickableIds(R.id.tv_action, R.id.tv_light, R.id.tv_lights, R.id.tv_scene, R.id.tv_key_name, R.id.tv_room)
                .setClickListener((view) -> onKeyDialogClick(index, view));
        this.keyConfigDialog.show();
        // refreshUi reads the dialog's views through keyConfigDialog, so it runs after the dialog
        // is created and shown.
        refreshUi();
    }

    /**
     * Returns true only when OK is pressed and the scratch record is valid. In that case the
     * record is copied back into the device and the main screen is redrawn. Every other click
     * opens a sub-dialog and returns false.
     */
    private boolean onKeyDialogClick(int index, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            if (keyConfig.isValid()) {
                device.getSubRecords()[index].copyFrom(keyConfig);
                refreshDevice();
                return true;
            }
        } else if (id == R.id.tv_action) {
            showActionChoice(index);
        } else if (id == R.id.tv_light) {
            // Device type 1 is the filter used for the single-light actions.
            showDeviceChoice(1);
        } else if (id == R.id.tv_lights) {
            showLightsChoice();
        } else if (id == R.id.tv_scene) {
            showSceneChoice();
        } else if (id == R.id.tv_room) {
            showRoomChoice(false);
        } else if (id == R.id.tv_key_name) {
            showKeyNameDialog(index);
        }
        return false;
    }

    public final void showKeyNameDialog(int index) {
        new InputDialog<>(this).setText(keyConfig.n).setTitleText(getString(R.string.IKNOB1_key_name))
                .setHint(describeKeyAction(keyConfig)).setMaxLength(12)
                .setOnConfirmListener(name -> {
                    keyConfig.n = name.trim();
                    // Blank or whitespace-only input falls back to the action description, so a
                    // confirmed name is never empty.
                    if (TextUtils.isEmpty(keyConfig.n))
                        keyConfig.n = describeKeyAction(keyConfig);
                    refreshUi();
                    return true;
                }).show();
    }

    public final void refreshDevice() {
        // Room id 0 is shown as an empty field.
        if (device.getRoom() == 0) {
            this.roomView.setText("");
        } else {
            this.roomView.setText(this.placeSettings.getRoomName(device.getRoom()));
        }
        this.autoSleepView.setText(getString(R.string.IKNOB1_sleep_format, device.getTimerTarget()));
        // The stored power is a fraction that formatPercent displays as a percentage. For example,
        // 0.75 set by onIrEntered from the input "75".
        this.irView.setText(getString(R.string.IKNOB1_ir_format, NumberFormats.formatPercent(device.getTargetPower())));
        // 所有按键都已配置时才允许提交
        boolean configured = true;
        DeviceBean.A81[] subRecords = device.getSubRecords();
        int i = 0;
        // Only the first four records have views. A null array skips the loop and leaves
        // configured true, though submit still depends on the room.
        while (subRecords != null && i < subRecords.length) {
            if (i < 4) {
                String key = subRecords[i].n;
                if (TextUtils.isEmpty(key))
                    key = describeKeyAction(subRecords[i]);
                String desc = describeKeyTarget(subRecords[i]);
                this.keyTexts[i].setText(key);
                this.keyPositionViews[i].setText(desc);
                // keyStateViews act as per-key indicators, enabled for valid records and disabled
                // for invalid ones.
                if (subRecords[i].isValid()) {
                    this.keyStateViews[i].setEnabled(true);
                } else {
                    this.keyStateViews[i].setEnabled(false);
                    configured = false;
                }
            }
            i++;
        }
        // Equivalent to room != 0 && configured. For example, with room 3 and key 2 invalid,
        // submit stays disabled.
        this.submitButton.setEnabled(device.getRoom() == 0 || !configured ? false : true);
    }

    /**
     * Redraws the open key dialog from keyConfig. It shows the action label and only the rows that
     * apply to that action. Codes without a matching string, such as 601 or 603, appear as plain
     * digits.
     */
    public final void refreshUi() {
        // 按键动作
        TextView actionView = this.keyConfigDialog.findViewById(R.id.tv_action);
        if (keyConfig.a == 0) {
            actionView.setText(R.string.IRFRC1_a_0);
        } else if (keyConfig.a == 400) {
            actionView.setText(R.string.IRFRC1_a_400);
        } else if (keyConfig.a == 501) {
            actionView.setText(R.string.IRFRC1_a_501);
        } else if (keyConfig.a == 503) {
            actionView.setText(R.string.IRFRC1_a_503);
        } else if (keyConfig.a == 511) {
            actionView.setText(R.string.IRFRC1_a_511);
        } else if (keyConfig.a == 513) {
            actionView.setText(R.string.IRFRC1_a_513);
        } else if (keyConfig.a == 521) {
            actionView.setText(R.string.IRFRC1_a_521);
        } else if (keyConfig.a == 523) {
            actionView.setText(R.string.IRFRC1_a_523);
        } else {
            actionView.setText("" + keyConfig.a);
        }
        // 场景
        this.keyConfigDialog.setViewVisibility(R.id.tv_scene, keyConfig.a == 400 ? View.VISIBLE : View.GONE);
        if (keyConfig.a == 400) {
            // A scene id of 0 means no scene is chosen yet, so the row is left blank.
            if (keyConfig.id != 0)
                this.keyConfigDialog.setViewText(R.id.tv_scene, SceneBean.findSceneName(scenes, keyConfig.id));
            else
                this.keyConfigDialog.setViewText(R.id.tv_scene, "");
        }
        // 单灯
        boolean showLight = (keyConfig.a == 501 || keyConfig.a == 511 || keyConfig.a == 521);
        this.keyConfigDialog.setViewVisibility(R.id.tv_light, showLight ? View.VISIBLE : View.GONE);
        if (showLight) {
            this.keyConfigDialog.setViewText(R.id.tv_light, DeviceBean.findDisplayName(devices, keyConfig.sn));
        }
        // 灯组
        boolean showLights = keyConfig.a == 503 || keyConfig.a == 513 || keyConfig.a == 523;
        this.keyConfigDialog.setViewVisibility(R.id.tv_lights, showLights ? View.VISIBLE : View.GONE);
        if (showLights) {
            this.keyConfigDialog.setViewText(R.id.tv_lights, this.placeSettings.getGroupName(1, keyConfig.g));
        }
        // 房间
        this.keyConfigDialog.setViewVisibility(R.id.tv_room, showLights ? View.VISIBLE : View.GONE);
        if (showLights) {
            this.keyConfigDialog.setViewText(R.id.tv_room, this.placeSettings.getRoomName(keyConfig.r));
        }
        // 按键名
        this.keyConfigDialog.setViewVisibility(R.id.tv_key_name, keyConfig.a != 0 ? View.VISIBLE : View.GONE);
        if (keyConfig.a != 0)
            this.keyConfigDialog.setViewText(R.id.tv_key_name, keyConfig.n != null ? keyConfig.n : "");
    }

    public final void showDeviceChoice(int devType) {
        // The dialog is single-select and does not allow an empty result, which onDeviceChosen
        // relies on.
        new DeviceSelectDialog(this).setPlaceSettings(this.placeSettings)
                .setSelectedDevices(DeviceBean.filterByDevType(this.devices, devType)).setRoomIds(devType)
                .setAllowEmpty(false).setSingleSelect(true)
                .setConfirmListener(this::onDeviceChosen).show();
    }

    private void onDeviceChosen(List<DeviceBean> devices) {
        // Takes the first entry of the confirmed list, which the dialog settings keep non-empty.
        keyConfig.sn = devices.get(0).getSerialNumber();
        keyConfig.n = describeKeyAction(keyConfig);
        refreshUi();
    }

    public final void showSceneChoice() {
        new SceneSelectDialog(this).setPlaceSettings(this.placeSettings).setScenes(this.scenes)
                .setOnSceneSelectedListener(this::onSceneChosen).show();
    }

    private void onSceneChosen(SceneBean scene) {
        keyConfig.id = scene.getId();
        keyConfig.n = describeKeyAction(keyConfig);
        refreshUi();
    }

    public final void showLightsChoice() {
        // The current group is looked up as type 1, the same group type that describeKeyAction
        // uses for light-group actions.
        new SubgroupChoiceDialog(this).setSubgroups(this.placeSettings.getSubgroups(true))
                .setCurrentSubgroup(this.placeSettings.findGroup(1, keyConfig.g))
                .setOnSubgroupSelectedListener(this::onLightsChosen).show();
    }

    private void onLightsChosen(SubgroupBean subgroup) {
        keyConfig.g = subgroup.getId();
        keyConfig.n = describeKeyAction(keyConfig);
        refreshUi();
    }

    /**
     * The list offers eight codes: 0, 400, 501, 503, 511, 513, 521 and 523. Codes 601 and 603 are
     * not offered, but they are still described if they come from a loaded device.
     */
    public final void showActionChoice(int indexOkey) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.IKNOB1_a_0)));
        items.add(new ChoiceItem(400, getString(R.string.IKNOB1_a_400)));
        items.add(new ChoiceItem(501, getString(R.string.IKNOB1_a_501)));
        items.add(new ChoiceItem(503, getString(R.string.IKNOB1_a_503)));
        items.add(new ChoiceItem(511, getString(R.string.IKNOB1_a_511)));
        items.add(new ChoiceItem(513, getString(R.string.IKNOB1_a_513)));
        items.add(new ChoiceItem(521, getString(R.string.IKNOB1_a_521)));
        items.add(new ChoiceItem(523, getString(R.string.IKNOB1_a_523)));
        new ChoiceDialog(this).setTitleText(getString(R.string.IKNOB1_key_title, indexOkey + 1))
                .setItems(items).setOnChoiceListener(this::onActionChosen).show();
    }

    private void onActionChosen(ChoiceItem item) {
        // The items were built with int values, so each value unboxes back to the action code.
        keyConfig.a = (Integer) item.getValue();
        // Only a change to 0 clears the name. Other action changes keep the name and the existing
        // sn, id, g and r fields.
        if (keyConfig.a == 0)
            keyConfig.n = null;
        refreshUi();
    }

    /**
     * forDevice chooses between the device's own room on the main screen and the key's r field in
     * the key dialog. Its negation is passed to getRooms, and the lambda carries it through to
     * onRoomChosen.
     */
    public final void showRoomChoice(boolean forDevice) {
        RoomBean currentRoom = null;
        if (forDevice) {
            currentRoom = this.placeSettings.findRoom(device.getRoom());
        } else {
            currentRoom = this.placeSettings.findRoom(keyConfig.r);
        }
        new RoomChoiceDialog(this).setRooms(this.placeSettings.getRooms(!forDevice))
                .setCurrentRoom(currentRoom)
                .setOnRoomSelectedListener((room) -> onRoomChosen(forDevice, room)).show();
    }

    private void onRoomChosen(boolean forDevice, RoomBean room) {
        if (forDevice) {
            // Setting a non-zero room here is one of the two conditions refreshDevice checks
            // before enabling submit.
            device.setRoom(room.getId());
            refreshDevice();
        } else {
            keyConfig.r = room.getId();
            refreshUi();
        }
    }

    public final void showIrDialog() {
        // Accepts whole numbers from 0 to 100, at most three characters. onIrEntered stores the
        // entered value divided by 100.
        new InputDialog<>(this).setTitleText(getString(R.string.IKNOB1_ir)).setMaxLength(3)
                .setHint(R.string.IKNOB1_ir_hint).setNumberInput()
                .setRange(R.string.IKNOB1_ir_err, 0, 100).setOnConfirmListener((text) -> onIrEntered(text))
                .show();
    }

    public final void showSaveResult(boolean succeeded) {
        super.hideLoading();
        if (succeeded) {
            super.showToast(R.string.save_success);
        } else {
            super.showToast(R.string.err_save);
        }
    }

    public final void submitConfig() {
        // The payload holds room, a75 (the sleep value), a77 (the power fraction) and a81 (the key
        // records in array order). If a put throws, the stack trace is printed and the partly
        // filled object is still sent.
        JSONObject j = new JSONObject();
        JSONArray subRecords = new JSONArray();
        for (DeviceBean.A81 record : device.getSubRecords()) {
            subRecords.put(record.toJson());
        }
        try {
            j.put("room", device.getRoom());
            j.put("a75", device.getTimerTarget());
            j.put("a77", device.getTargetPower());
            j.put("a81", subRecords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.showLoading();
        // The reply is matched on saveRequestId in onMqttMessageEvent. A -1 means nothing was
        // sent, so failure is reported at once.
        this.saveRequestId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), j);
        if (this.saveRequestId == -1)
            showSaveResult(false);
    }

    private boolean onIrEntered(String text) {
        // parseInt relies on the dialog's numeric input and 0 to 100 range check. For example,
        // "40" is stored as 0.4.
        device.setTargetPower(Integer.parseInt(text) / 100.0);
        refreshDevice();
        return true;
    }

    private boolean onSleepEntered(String text) {
        // The dialog limits input to 0 to 255, and the value is stored unscaled.
        device.setTimerTarget(Integer.parseInt(text));
        refreshDevice();
        return true;
    }

    public final void showSleepDialog() {
        new InputDialog<>(this).setTitleText(getString(R.string.IKNOB1_sleep)).setMaxLength(3)
                .setHint(R.string.IKNOB1_sleep_hint).setNumberInput()
                .setRange(R.string.IKNOB1_sleep_err, 0, 255).setOnConfirmListener((text) -> onSleepEntered(text))
                .show();
    }

}
