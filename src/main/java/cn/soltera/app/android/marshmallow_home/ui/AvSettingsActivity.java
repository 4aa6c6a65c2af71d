/*
 * Edits one AV device's settings: its room, its network mode (value 1 for Wi-Fi with an SSID and
 * password, 4 for Ethernet) and two event scene ids named prs and pss. Place settings and a
 * starting device arrive as JSON intent extras. Each onStart then re-reads the device over MQTT;
 * when that reply replaces device, the page loads the scene list, and only after that does it call
 * refreshUi. Each setting dialog writes its value into device and redraws through refreshUi, which
 * enables submit only when the settings are complete, and submitSettings sends them back as one
 * JSON object. Replies and timeouts are matched against the three ids held in the msgId fields.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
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
 * AV 设置页面。
 */
public class AvSettingsActivity extends BaseActivity {

    public Button submitButton;
    public TextView roomText;
    public TextView networkText;
    public TextView ssidText;
    public TextView passwordText;
    public TextView eventText;
    public CustomLayoutDialog eventDialog;

    /**
     * Provides the room list, room lookup by id and room names for the dialogs and labels.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * The working copy that each setting dialog edits. It is replaced wholesale by the device
     * parsed from each config reply.
     */
    public DeviceBean device;

    /**
     * Scratch scene ids for the event dialog. They are loaded from the device's extra config when
     * the dialog opens, written back only on OK, and set to 0 when a selection is cleared.
     */
    public int prsSceneId;
    public int pssSceneId;

    /**
     * Each is -1 until its request is sent, and -1 is also the value the request methods treat as
     * a failed send.
     */
    public int configMsgId = -1;
    public int saveMsgId = -1;
    public int sceneMsgId = -1;

    /**
     * Filled by the scene reply parser and read for scene names by refreshEventText and refreshUi.
     */
    public final List<SceneBean> scenes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are parsed before the layout is set; this step does not touch any view.
        initData();
        setContentView(R.layout.activity_av_settings);
        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        roomText = (TextView) findViewById(R.id.tv_room);
        networkText = (TextView) findViewById(R.id.tv_network);
        ssidText = (TextView) findViewById(R.id.tv_ssid);
        passwordText = (TextView) findViewById(R.id.tv_password);
        eventText = (TextView) findViewById(R.id.tv_event);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initData() {
        super.initData();
        // Both extras are JSON strings stored under the keys "placeSettings" and "device".
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        for (int id : new int[]{
                R.id.tv_room,
                R.id.tv_network,
                R.id.tv_ssid,
                R.id.tv_password,
                R.id.tv_event,
                R.id.btn_submit
        }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Every start reloads the device config. Because the reply replaces device, edits not yet
        // submitted are overwritten when the page comes back to the foreground.
        requestConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showNetworkModeDialog();
        } else if (id == R.id.tv_ssid) {
            showSsidDialog();
        } else if (id == R.id.tv_password) {
            showPasswordDialog();
        } else if (id == R.id.tv_event) {
            showEventDialog();
        } else if (id == R.id.btn_submit) {
            submitSettings();
        }
    }

    public final void showNetworkModeDialog() {
        List<ChoiceItem> modes = new ArrayList<>();
        // The values 1 and 4 become the device's stepNo, which refreshUi and submitSettings read
        // as Wi-Fi and Ethernet.
        modes.add(new ChoiceItem(1, getString(R.string.AV_network_mode_wifi)));
        modes.add(new ChoiceItem(4, getString(R.string.AV_network_mode_eth)));

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.AV_network_mode))
                .setItems(modes)
                .setOnChoiceListener(this::onNetworkModeSelected)
                .show();
    }

    private void onNetworkModeSelected(ChoiceItem choiceItem) {
        // The cast relies on the values being the Integers built in showNetworkModeDialog.
        device.setStepNo((Integer) choiceItem.getValue());
        refreshUi();
    }

    public final void showRoomDialog() {
        // The dialog is preselected with the room whose id matches the device's current room.
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::onRoomSelected)
                .show();
    }

    private void onRoomSelected(RoomBean room) {
        device.setRoom(room.getId());
        refreshUi();
    }

    public final void showEventSceneDialog(boolean prs) {
        // A chosen scene's id goes into the scratch field for the row that opened the picker (prs
        // when true). A dismiss reported by the picker sets that field to 0. Neither change
        // reaches device until OK is pressed in the event dialog.
        new SceneSelectDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setOnSceneSelectedListener(scene -> onEventSelected(prs, scene))
                .setSceneDismissListener(() -> onEventCleared(prs))
                .show();
    }

    private void onEventSelected(boolean prs, SceneBean scene) {
        if (prs) {
            prsSceneId = scene.getId();
        } else {
            pssSceneId = scene.getId();
        }

        // refreshEventText reads eventDialog; this runs only from a picker opened by that dialog,
        // so the dialog exists.
        refreshEventText();
    }

    private void onEventCleared(boolean prs) {
        if (prs) {
            prsSceneId = 0;
        } else {
            pssSceneId = 0;
        }

        refreshEventText();
    }

    public final void submitSettings() {
        JSONObject json = new JSONObject();
        JSONObject presData = new JSONObject();

        try {
            // The payload is "room" (room id) and "a90" (network mode). "a91" (SSID) and "a92"
            // (password) are added only for Wi-Fi, so an Ethernet payload omits them. "a99" is a
            // nested object holding pss and prs.
            json.put("room", device.getRoom());
            json.put("a90", device.getStepNo());

            if (device.getStepNo() == 1) {
                json.put("a91", device.getTextA());
                json.put("a92", device.getTextB());
            }

            presData.put("pss", device.getExtraConfig().getPss());
            presData.put("prs", device.getExtraConfig().getPrs());
            json.put("a99", presData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        // The config goes out under the device's serial number; -1 is handled at once as a failed
        // save.
        saveMsgId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), json);
        if (saveMsgId == -1) {
            onSaveResult(false);
        }
    }

    public final void requestConfig() {
        showLoading();
        // The loading state shown here stays up through both the config and the scene requests. It
        // is hidden by onScenesLoaded, showSceneError or showGetConfigError.
        configMsgId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (configMsgId == -1) {
            showGetConfigError();
        }
    }

    public final void showGetConfigError() {
        hideLoading();
        // Retry calls requestConfig again, and back finishes the page, so the page never stays
        // open without a loaded config unless the dialog is dismissed another way.
        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryGetConfig)
                .setOnNegativeListener(this::exitPage)
                .show();
    }

    private void retryGetConfig() {
        requestConfig();
    }

    private boolean exitPage() {
        finish();
        return true;
    }

    public final void onConfigLoaded() {
        // Scenes are requested only after the device config has loaded, so a page with no config
        // never asks for them.
        requestScenes();
    }

    public final void requestScenes() {
        sceneMsgId = MqttRequests.queryScenes();
        if (sceneMsgId == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        hideLoading();
        // After a scene failure refreshUi is not called, so the fields are not filled from the
        // loaded device.
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    public final void onScenesLoaded() {
        hideLoading();
        refreshUi();
    }

    public final void refreshEventText() {
        boolean hasPrs, hasPss;
        TextView prsText, pssText;

        // The rows are read from eventDialog, so this may run only after showEventDialog has
        // created it; on a null dialog it would throw. A valid id shows the scene's name from
        // scenes; otherwise the row shows the "none" text.
        prsText = (TextView) eventDialog.findViewById(R.id.tv_event_prs);
        hasPrs = SceneBean.isValidId(prsSceneId);
        if (hasPrs) {
            prsText.setText(SceneBean.findSceneName(scenes, prsSceneId));
        } else {
            prsText.setText(R.string.AV_event_none);
        }

        pssText = (TextView) eventDialog.findViewById(R.id.tv_event_pss);
        hasPss = SceneBean.isValidId(pssSceneId);
        if (hasPss) {
            pssText.setText(SceneBean.findSceneName(scenes, pssSceneId));
        } else {
            pssText.setText(R.string.AV_event_none);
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

    public final void showPasswordDialog() {
        // Starts from the current password. The dialog gets a maximum length of 63 and a
        // validation rule with 8 and 63 plus its error text, and on confirm the text is stored as
        // textB.
        new InputDialog<String>(this)
                .setText(device.getTextB())
                .setTitleText(getString(R.string.AV_network_password))
                .setHint(R.string.password_hint_wifi)
                .setInputLimit(144)
                .setPositiveText(R.string.save)
                .setMaxLength(63)
                .setValidation(R.string.AV_network_password_err, 8, 63)
                .setOnConfirmListener(this::onPasswordEntered)
                .show();
    }

    private boolean onPasswordEntered(String password) {
        device.setTextB(password);
        refreshUi();
        // Returns true after storing the value. refreshUi then shows the password only as a mask.
        return true;
    }

    public final void showSsidDialog() {
        // Starts from the current SSID, limited to 31 characters, and an empty value is refused
        // with the SSID error text.
        new InputDialog<String>(this)
                .setTitleText(getString(R.string.AV_network_ssid))
                .setHint(R.string.case_sensitive)
                .setText(device.getTextA())
                .setMaxLength(31)
                .setEmptyError(R.string.AV_network_ssid_err)
                .setOnConfirmListener(this::onSsidEntered)
                .show();
    }

    private boolean onSsidEntered(String value) {
        device.setTextA(value);
        refreshUi();
        return true;
    }

    public final void showEventDialog() {
        // With no extra config, the scratch ids keep their previous values; both start at 0 as int
        // fields.
        if (device.getExtraConfig() != null) {
            prsSceneId = device.getExtraConfig().getPrs();
            pssSceneId = device.getExtraConfig().getPss();
        }

        // A new dialog is built on each open, and eventDialog always points at the latest one,
        // which refreshEventText reads.
        eventDialog = new CustomLayoutDialog(this, R.layout.dialog_av_event);
        eventDialog.setTitleText(getString(R.string.AV_event))
                .addClickableIds(R.id.tv_event_prs, R.id.tv_event_pss)
                .setClickListener(this::onEventDialogClick)
                .show();

        refreshEventText();
    }

    /**
     * OK commits both ids and returns true, which closes the dialog. The two scene rows open the
     * picker, and they and any other id return false, so the dialog stays open.
     */
    private boolean onEventDialogClick(View v) {
        int id = v.getId();

        if (id == R.id.tv_ok) {
            // The scratch ids are committed to the device's extra config here. They reach the
            // device itself only through a later submit.
            device.getExtraConfig().setPrs(prsSceneId);
            device.getExtraConfig().setPss(pssSceneId);
            refreshUi();
        } else {
            if (id == R.id.tv_event_prs) {
                showEventSceneDialog(true);
            } else if (id == R.id.tv_event_pss) {
                showEventSceneDialog(false);
            }
            return false;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int msgId = event.getRequestId();
        int code = event.getResultCode();

        if (msgId == configMsgId) {
            // The parser returns null when the reply cannot be read. A non-null result replaces
            // device and moves on to loading scenes.
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                device = loaded;
                onConfigLoaded();
            } else {
                showGetConfigError();
            }
        } else if (msgId == saveMsgId) {
            // A result code of 0 is the only value reported as a successful save.
            onSaveResult(code == 0);
        } else if (msgId == sceneMsgId) {
            // The parser fills scenes and returns whether it succeeded.
            if (MqttResponseParser.parseScenes(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int msgId = event.getRequestId();

        // Each timeout takes the same error path as a failed reply for that request.
        if (msgId == configMsgId) {
            showGetConfigError();
        } else if (msgId == saveMsgId) {
            onSaveResult(false);
        } else if (msgId == sceneMsgId) {
            showSceneError();
        }
    }

    public final void refreshUi() {
        String rname;
        boolean valid;

        // The title is built from the device and its room, found by id in the place settings.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        // A room id of 0 means no room: the row is blank and, further down, submit stays disabled.
        if (device.getRoom() == 0) {
            roomText.setText("");
        } else {
            roomText.setText(placeSettings.getRoomName(device.getRoom()));
        }

        // Any mode other than 4 or 1 leaves the network row blank.
        if (device.getStepNo() == 4) {
            networkText.setText(R.string.AV_network_mode_eth);
        } else if (device.getStepNo() == 1) {
            networkText.setText(R.string.AV_network_mode_wifi);
        } else {
            networkText.setText("");
        }

        // The SSID and password rows appear only in Wi-Fi mode (1).
        ssidText.setVisibility(device.getStepNo() == 1 ? View.VISIBLE : View.GONE);
        passwordText.setVisibility(device.getStepNo() == 1 ? View.VISIBLE : View.GONE);

        if (device.getStepNo() == 1) {
            ssidText.setText(device.getTextA());
            // The password is never shown; a non-empty one is replaced by six asterisks.
            passwordText.setText(TextUtils.isEmpty(device.getTextB()) ? "" : "******");
        }

        // Submit requires a room, and in Wi-Fi mode also a non-empty SSID and password. For
        // example, room 3 in Wi-Fi mode with SSID "x" and an empty password gives false, while
        // room 3 in Ethernet mode (4) gives true.
        valid = device.getRoom() != 0;
        if (valid && device.getStepNo() == 1) {
            valid = !TextUtils.isEmpty(device.getTextA()) && !TextUtils.isEmpty(device.getTextB());
        }

        // The summary reads "pss | prs". For example, no pss and a prs scene named Movie gives the
        // "none" text, then " | ", then Movie.
        rname = "";
        if (SceneBean.isValidId(device.getExtraConfig().getPss())) {
            rname = SceneBean.findSceneName(scenes, device.getExtraConfig().getPss());
        } else {
            rname = rname + getString(R.string.AV_event_none);
        }

        if (SceneBean.isValidId(device.getExtraConfig().getPrs())) {
            rname = rname + " | " + SceneBean.findSceneName(scenes, device.getExtraConfig().getPrs());
        } else {
            rname = rname + " | " + getString(R.string.AV_event_none);
        }
        eventText.setText(rname);

        submitButton.setEnabled(valid);
    }
}
