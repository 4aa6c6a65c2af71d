/*
 * Edits the configuration of a four-key device: its room and one record per key. onStart loads the
 * device over MQTT, then loads the scene list, and only then fills the key rows. Tapping a key
 * opens a dialog that edits the working copy draftKey. Sub-dialogs write the chosen target into
 * that copy, and it is copied back into the device only on a valid OK. Replies and timeouts arrive
 * through EventBus on the main thread and are routed by comparing their request id with
 * loadConfigRequest, saveConfigRequest and sceneRequest.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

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
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRFRC1SettingsActivity extends BaseActivity {

    /**
     * Replaced wholesale by the parsed reply in onMqttMessageEvent; its sub records are edited in
     * place by the key dialog and serialized by submitConfig.
     */
    public DeviceBean device;
    /**
     * Used to turn a key's serial number into a display name and room, and as the source list for
     * the device picker.
     */
    public List<DeviceBean> devices;
    public PlaceSettingsBean placeSettings;
    /**
     * Handed to MqttResponseParser.parseScenes and read for scene names, scene rooms and the scene
     * picker.
     */
    public final List<SceneBean> scenes = new ArrayList<>();

    /**
     * Sizes the four per-key view arrays; refreshUi ignores any records past this count.
     */
    private static final int SUB_RECORD_SIZE = 4;

    public Button btnSubmit;
    public TextView tv_room;
    public Button[] btns;
    public TextView[] tv_btns;
    public TextView[] tv_btns_position;
    public TextView[] tv_btns_actions;

    /**
     * Holds -1 until a request is published, and again when publishing fails; incoming events are
     * matched against this id.
     */
    public int loadConfigRequest = -1;

    public int saveConfigRequest = -1;

    /**
     * Retry reruns loadConfig with a fresh request; Back finishes the activity.
     */
    public final void showLoadConfigError() {
        hideLoading();
        new MessageDialog(this).setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config)).setPositiveText(R.string.retry)
                .setNegativeText(R.string.back).setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::closeActivity).show();
    }

    /**
     * Scenes are requested only after the config arrives, so the loading indicator from loadConfig
     * stays up until onScenesLoaded, or an error path, hides it.
     */
    public final void onConfigLoaded() {
        loadScenes();
    }

    public int sceneRequest = -1;

    public final void loadScenes() {
        // A -1 id means nothing was published, so the error is shown at once instead of waiting
        // for an event.
        if ((this.sceneRequest = MqttRequests.queryScenes()) == -1) {
            showSceneLoadError();
        }
    }

    public final void showSceneLoadError() {
        hideLoading();
        // On failure only a toast is shown; the key rows stay unfilled until something else calls
        // refreshUi.
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    public final void onScenesLoaded() {
        hideLoading();
        refreshUi();
    }

    // Working copy of the key being edited in the dialog
    public final DeviceBean.A81 draftKey = new DeviceBean.A81();

    /**
     * updateKeyViews reads its views from this dialog, so it must only run after openKeyDialog has
     * created it.
     */
    public CustomLayoutDialog keyDialog;

    public final void openKeyDialog(int index) {
        // Copying keeps sub-dialog edits off the real record, so cancelling the dialog leaves the
        // device unchanged.
        this.draftKey.copyFrom(this.device.getSubRecords()[index]);
        this.keyDialog = new CustomLayoutDialog(this, R.layout.dialog_irfrc1_key_config);
        this.keyDialog.setTitleText(getString(R.string.IRFRC1_key_title, index + 1)).addClickableIds(R.id.tv_action,
                        R.id.tv_light, R.id.tv_lights, R.id.tv_curtain, R.id.tv_curtains, R.id.tv_scene, R.id.tv_room)
                .setClickListener(v -> onKeyMenuClick(index, v)).show();
        // Runs after show() so the dialog's views can be found and filled from the draft.
        updateKeyViews();
    }

    // Returns true to close the dialog
    private boolean onKeyMenuClick(int index, View menuView) {
        // An invalid draft on OK falls through to return false, which keeps the dialog open. Every
        // other id opens a picker that writes into draftKey.
        int viewId = menuView.getId();
        if (viewId == R.id.tv_ok) {
            if (this.draftKey.isValid()) {
                this.device.getSubRecords()[index].copyFrom(this.draftKey);
                refreshUi();
                return true;
            }
        } else if (viewId == R.id.tv_action) {
            showActionDialog(index);
        } else if (viewId == R.id.tv_light) {
            // Uses the same type numbers, 1 here and 3 for tv_curtain, that showLightsDialog and
            // showCurtainsDialog pass to findGroup.
            showDeviceDialog(1);
        } else if (viewId == R.id.tv_lights) {
            showLightsDialog();
        } else if (viewId == R.id.tv_curtain) {
            showDeviceDialog(3);
        } else if (viewId == R.id.tv_curtains) {
            showCurtainsDialog();
        } else if (viewId == R.id.tv_scene) {
            showSceneDialog();
        } else if (viewId == R.id.tv_room) {
            // false makes the picker edit draftKey.r rather than the device's own room.
            showRoomDialog(false);
        }
        return false;
    }

    /**
     * Each value offered here is also matched by updateKeyViews and describeKey; any value outside
     * this set is displayed as its bare number.
     */
    public final void showActionDialog(int index) {
        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, getString(R.string.IRFRC1_a_0)));
        choices.add(new ChoiceItem(400, getString(R.string.IRFRC1_a_400)));
        choices.add(new ChoiceItem(501, getString(R.string.IRFRC1_a_501)));
        choices.add(new ChoiceItem(503, getString(R.string.IRFRC1_a_503)));
        choices.add(new ChoiceItem(511, getString(R.string.IRFRC1_a_511)));
        choices.add(new ChoiceItem(513, getString(R.string.IRFRC1_a_513)));
        choices.add(new ChoiceItem(521, getString(R.string.IRFRC1_a_521)));
        choices.add(new ChoiceItem(523, getString(R.string.IRFRC1_a_523)));
        choices.add(new ChoiceItem(601, getString(R.string.IRFRC1_a_601)));
        choices.add(new ChoiceItem(603, getString(R.string.IRFRC1_a_603)));
        new ChoiceDialog(this).setTitleText(getString(R.string.IRFRC1_key_title, index + 1)).setItems(choices)
                .setOnChoiceListener(this::onActionChosen).show();
    }

    private void onActionChosen(ChoiceItem choice) {
        // The cast holds because every item above is built with an int value; updateKeyViews then
        // recomputes which target rows are visible.
        draftKey.a = (Integer) choice.getValue();
        updateKeyViews();
    }

    public final void showSceneDialog() {
        new SceneSelectDialog(this).setPlaceSettings(placeSettings).setScenes(scenes)
                .setOnSceneSelectedListener(this::onSceneChosen).show();
    }

    private void onSceneChosen(SceneBean scene) {
        // Only id changes; other target fields already in the draft are kept.
        draftKey.id = scene.getId();
        updateKeyViews();
    }

    /**
     * The devices of the given type are passed as the selectable list. The dialog is single-select
     * with empty not allowed, which onDeviceChosen relies on when it reads entry 0.
     */
    public final void showDeviceDialog(int type) {
        new DeviceSelectDialog(this).setPlaceSettings(placeSettings)
                .setSelectedDevices(DeviceBean.filterByDevType(devices, type)).setRoomIds(type).setAllowEmpty(false)
                .setSingleSelect(true).setConfirmListener(this::onDeviceChosen).show();
    }

    private void onDeviceChosen(List<DeviceBean> deviceBeans) {
        // The serial number is the only field taken from the chosen device.
        draftKey.sn = deviceBeans.get(0).getSerialNumber();
        updateKeyViews();
    }

    // device == true edits the device's own room, otherwise the key's target room
    public final void showRoomDialog(boolean device) {
        // With device true the current room comes from the device itself; otherwise it comes from
        // the draft key.
        RoomBean currentRoom;
        if (device) {
            currentRoom = placeSettings.findRoom(this.device.getRoom());
        } else {
            currentRoom = placeSettings.findRoom(draftKey.r);
        }
        new RoomChoiceDialog(this).setRooms(placeSettings.getRooms(!device)).setCurrentRoom(currentRoom)
                .setOnRoomSelectedListener(room -> onRoomChosen(device, room)).show();
    }

    private void onRoomChosen(boolean device, RoomBean room) {
        if (device) {
            // A device room change goes straight onto the device and the main page. A key room
            // change waits in the draft until OK.
            this.device.setRoom(room.getId());
            refreshUi();
        } else {
            draftKey.r = room.getId();
            updateKeyViews();
        }
    }

    /**
     * Lists light subgroups (type 1) and preselects the group whose id matches draftKey.g.
     */
    public final void showLightsDialog() {
        new SubgroupChoiceDialog(this).setSubgroups(placeSettings.getSubgroups(true))
                .setCurrentSubgroup(placeSettings.findGroup(1, draftKey.g))
                .setOnSubgroupSelectedListener(this::onCurtainsChosen).show();
    }

    /**
     * Same as showLightsDialog but with curtain subgroups (type 3); the pick is written into
     * draftKey.g.
     */
    public final void showCurtainsDialog() {
        new SubgroupChoiceDialog(this).setSubgroups(placeSettings.getCurtainSubgroups(true))
                .setCurrentSubgroup(placeSettings.findGroup(3, draftKey.g))
                .setOnSubgroupSelectedListener(this::onSubgroupChosen).show();
    }

    private void onCurtainsChosen(SubgroupBean curtains) {
        draftKey.g = curtains.getId();
        updateKeyViews();
    }

    private void onSubgroupChosen(SubgroupBean subgroup) {
        draftKey.g = subgroup.getId();
        updateKeyViews();
    }

    /**
     * Sets the label for the current value of draftKey.a, then shows only the target row that
     * value uses. For example, a = 503 shows tv_lights and tv_room and hides tv_scene, tv_light,
     * tv_curtain and tv_curtains.
     */
    public final void updateKeyViews() {
        TextView atagView = (TextView) keyDialog.findViewById(R.id.tv_action);
        if (draftKey.a == 0) {
            atagView.setText(R.string.IRFRC1_a_0);
        } else if (draftKey.a == 400) {
            atagView.setText(R.string.IRFRC1_a_400);
        } else if (draftKey.a == 501) {
            atagView.setText(R.string.IRFRC1_a_501);
        } else if (draftKey.a == 503) {
            atagView.setText(R.string.IRFRC1_a_503);
        } else if (draftKey.a == 511) {
            atagView.setText(R.string.IRFRC1_a_511);
        } else if (draftKey.a == 513) {
            atagView.setText(R.string.IRFRC1_a_513);
        } else if (draftKey.a == 521) {
            atagView.setText(R.string.IRFRC1_a_521);
        } else if (draftKey.a == 523) {
            atagView.setText(R.string.IRFRC1_a_523);
        } else if (draftKey.a == 601) {
            atagView.setText(R.string.IRFRC1_a_601);
        } else if (draftKey.a == 603) {
            atagView.setText(R.string.IRFRC1_a_603);
        } else {
            // Unknown values are shown as their number, e.g. 700 shows "700".
            atagView.setText("" + draftKey.a);
        }

        keyDialog.setViewVisibility(R.id.tv_scene, draftKey.a == 400 ? View.VISIBLE : View.GONE);
        if (draftKey.a == 400) {
            // Scene id 0 is treated as no selection and shown blank.
            keyDialog.setViewText(R.id.tv_scene,
                    draftKey.id == 0 ? "" : SceneBean.findSceneName(scenes, draftKey.id));
        }

        boolean lightRoom = draftKey.a == 501 || draftKey.a == 511 || draftKey.a == 521;
        keyDialog.setViewVisibility(R.id.tv_light, lightRoom ? View.VISIBLE : View.GONE);
        if (lightRoom) {
            keyDialog.setViewText(R.id.tv_light,
                    DeviceBean.findDisplayName(devices, draftKey.sn));
        }

        boolean lightsRoom = draftKey.a == 503 || draftKey.a == 513 || draftKey.a == 523;
        keyDialog.setViewVisibility(R.id.tv_lights, lightsRoom ? View.VISIBLE : View.GONE);
        if (lightsRoom) {
            keyDialog.setViewText(R.id.tv_lights, placeSettings.getGroupName(1, draftKey.g));
        }

        keyDialog.setViewVisibility(R.id.tv_curtain, draftKey.a == 601 ? View.VISIBLE : View.GONE);
        if (draftKey.a == 601) {
            keyDialog.setViewText(R.id.tv_curtain,
                    DeviceBean.findDisplayName(devices, draftKey.sn));
        }

        keyDialog.setViewVisibility(R.id.tv_curtains, draftKey.a == 603 ? View.VISIBLE : View.GONE);
        if (draftKey.a == 603) {
            keyDialog.setViewText(R.id.tv_curtains, placeSettings.getGroupName(3, draftKey.g));
        }

        // Only group actions carry their own room
        boolean room = lightsRoom || draftKey.a == 603;
        // Room is shown for 503, 513, 523 and 603 only.
        keyDialog.setViewVisibility(R.id.tv_room, room ? View.VISIBLE : View.GONE);
        if (room) {
            keyDialog.setViewText(R.id.tv_room, placeSettings.getRoomName(draftKey.r));
        }
    }

    /**
     * Builds {"room": ..., "a81": [...]} from every sub record in array order.
     */
    public final void submitConfig() {
        JSONObject config = new JSONObject();
        JSONArray array = new JSONArray();
        DeviceBean.A81[] subRecords = device.getSubRecords();
        for (DeviceBean.A81 subRecord : subRecords) {
            array.put(subRecord.toJson());
        }
        try {
            config.put("room", device.getRoom());
            config.put("a81", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicator is hidden by showSaveResult, whether the publish fails at once, a reply
        // arrives or a timeout fires.
        showLoading();
        if ((this.saveConfigRequest = MqttRequests.updateDeviceConfig(device.getSerialNumber(), config)) ==
                -1) {
            showSaveResult(false);
        }
    }

    private void retryLoadConfig() {
        loadConfig();
    }

    public final void loadConfig() {
        showLoading();
        // Runs on every onStart and on Retry; each call overwrites loadConfigRequest, so only the
        // newest request's reply is matched.
        if ((loadConfigRequest = MqttRequests.queryDeviceInfo(device.getSerialNumber())) == -1) {
            showLoadConfigError();
        }
    }

    private boolean closeActivity() {
        finish();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initData allocates the arrays that initViews fills, and bindListeners
        // walks btns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irfrc1_settings);
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before loadConfig publishes means the reply has a subscriber. Events
        // arriving after onStop are not delivered, and the next onStart loads again.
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
        // All three inputs arrive as JSON strings in intent extras.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        btns = new Button[SUB_RECORD_SIZE];
        tv_btns = new TextView[SUB_RECORD_SIZE];
        tv_btns_position = new TextView[SUB_RECORD_SIZE];
        tv_btns_actions = new TextView[SUB_RECORD_SIZE];
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(DeviceBean.getDisplayName(device));
        btns[0] = findViewById(R.id.btn1);
        btns[1] = findViewById(R.id.btn2);
        btns[2] = findViewById(R.id.btn3);
        btns[3] = findViewById(R.id.btn4);
        tv_btns[0] = findViewById(R.id.tv_btn1);
        tv_btns[1] = findViewById(R.id.tv_btn2);
        tv_btns[2] = findViewById(R.id.tv_btn3);
        tv_btns[3] = findViewById(R.id.tv_btn4);
        tv_btns_position[0] = findViewById(R.id.tv_btn1_position);
        tv_btns_position[1] = findViewById(R.id.tv_btn2_position);
        tv_btns_position[2] = findViewById(R.id.tv_btn3_position);
        tv_btns_position[3] = findViewById(R.id.tv_btn4_position);
        tv_btns_actions[0] = findViewById(R.id.tv_btn1_state);
        tv_btns_actions[1] = findViewById(R.id.tv_btn2_state);
        tv_btns_actions[2] = findViewById(R.id.tv_btn3_state);
        tv_btns_actions[3] = findViewById(R.id.tv_btn4_state);
        tv_room = findViewById(R.id.tv_room);
        btnSubmit = findViewById(R.id.btn_submit);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        for (Button btn : btns) {
            // Skips slots left null when the layout lacks that id.
            if (btn != null) {
                btn.setOnClickListener(this);
            }
        }
        for (int id : new int[]{R.id.tv_room, R.id.btn_submit}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.tv_room) {
            showRoomDialog(true);
        } else if (viewId == R.id.btn1) {
            openKeyDialog(0);
        } else if (viewId == R.id.btn2) {
            openKeyDialog(1);
        } else if (viewId == R.id.btn3) {
            openKeyDialog(2);
        } else if (viewId == R.id.btn4) {
            openKeyDialog(3);
        } else if (viewId == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * Room 0 counts as unset: the label is blank and submit stays disabled.
     */
    public final void refreshUi() {
        if (device.getRoom() == 0) {
            tv_room.setText("");
        } else {
            tv_room.setText(placeSettings.getRoomName(device.getRoom()));
        }
        DeviceBean.A81[] subRecords = device.getSubRecords();
        boolean subRecordsValid = true;
        // Stops at whichever is shorter, the records or SUB_RECORD_SIZE; a null array leaves the
        // rows untouched but still allows submit.
        for (int i = 0; subRecords != null && i < subRecords.length && i < SUB_RECORD_SIZE; i++) {
            String[] descs = describeKey(subRecords[i]);
            tv_btns[i].setText(descs[0]);
            tv_btns_position[i].setText(descs[1]);
            boolean valid = subRecords[i].isValid();
            if (valid) {
                tv_btns_actions[i].setEnabled(true);
            } else {
                subRecordsValid = false;
                tv_btns_actions[i].setEnabled(false);
            }
        }
        // Submit is enabled only when a room is set and every shown record is valid. For example,
        // room 5 with key 3 invalid disables submit and key 3's state view.
        btnSubmit.setEnabled(device.getRoom() != 0 && subRecordsValid);
    }

    // Returns the key's target name and the name of its room
    public final String[] describeKey(DeviceBean.A81 key) {
        // Picks name and room by the value of key.a. Scenes use the scene's room, single devices
        // use that device's room, and groups use the key's own r. If no scene or device is found,
        // the room stays "".
        String name = "";
        String room = "";
        if (key.a == 0) {
            name = getString(R.string.IRFRC1_a_0);
        } else if (key.a == 400) {
            name = SceneBean.findSceneName(scenes, key.id);
            SceneBean scene = SceneBean.findById(scenes, key.id);
            if (scene != null) {
                room = placeSettings.getRoomName(scene.getRoomId());
            }
        } else if (key.a == 501 || key.a == 511 || key.a == 521 || key.a == 601) {
            name = DeviceBean.findDisplayName(devices, key.sn);
            DeviceBean deviceBean = DeviceBean.findBySerial(devices, key.sn);
            if (deviceBean != null) {
                room = placeSettings.getRoomName(deviceBean.getRoom());
            }
        } else if (key.a == 503 || key.a == 513 || key.a == 523) {
            name = placeSettings.getGroupName(1, key.g);
            room = placeSettings.getRoomName(key.r);
        } else if (key.a == 603) {
            name = placeSettings.getGroupName(3, key.g);
            room = placeSettings.getRoomName(key.r);
        } else {
            name = "" + key.a;
        }
        return new String[]{name, room};
    }

    /**
     * Events whose id matches none of the three pending requests are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestType = event.getRequestId();
        int code = event.getResultCode();
        if (requestType == loadConfigRequest) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                // The loaded device replaces the one from the intent, including its sub records,
                // before scenes are requested.
                this.device = loaded;
                onConfigLoaded();
            } else {
                showLoadConfigError();
            }
        } else if (requestType == saveConfigRequest) {
            // Result code 0 counts as a successful save; any other code is a failure.
            showSaveResult(code == 0);
        } else if (requestType == sceneRequest) {
            // parseScenes fills the shared scenes list and returns whether parsing succeeded.
            if (MqttResponseParser.parseScenes(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneLoadError();
            }
        }
    }

    public final void showSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.err_save);
        }
    }

    /**
     * Each timed-out request takes the same path as a failed reply for that request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == loadConfigRequest) {
            showLoadConfigError();
        } else if (event.getRequestId() == saveConfigRequest) {
            showSaveResult(false);
        } else if (event.getRequestId() == sceneRequest) {
            showSceneLoadError();
        }
    }
}
