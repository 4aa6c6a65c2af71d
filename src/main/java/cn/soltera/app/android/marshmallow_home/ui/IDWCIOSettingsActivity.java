/*
 * Edits a device's room, its delay value and four input entries, then saves them as one JSON
 * config over MQTT. Each entry is an A99.IE holding an action kind, an event entry and a scene
 * key. On each start it queries the device and then the scene list, so scene names can be shown,
 * and the loading indicator stays up through both replies. Each entry is edited in a dialog on the
 * scratch copy editedA99, which is written back only when it passes isValid. Replies are routed by
 * the request id stored for the query, scene and save requests.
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
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IDWCIOSettingsActivity extends BaseActivity {

    /**
     * Number of entry rows on screen. ITEM_NAME_IDS holds their label views in the same order,
     * with index 0 for i1.
     */
    private static final int ITEM_COUNT = 4;
    private static final int ID_OK = R.id.tv_ok;
    private static final int ID_ACTION = R.id.tv_action;
    private static final int ID_EVENT = R.id.tv_event;
    private static final int ID_SCENE = R.id.tv_scene;
    private static final int ITEM_NAME_IDS[] = {
            R.id.tv_i1_name, R.id.tv_i2_name, R.id.tv_i3_name, R.id.tv_i4_name
    };

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Scratch copy shared by the entry dialog and its pickers. showItemDialog overwrites it from
     * the device each time, so it holds one entry at a time.
     */
    public final DeviceBean.A99.IE editedA99 = new DeviceBean.A99.IE();
    /**
     * Filled in place by MqttResponseParser.parseScenes and read by the scene picker and the
     * scene-name lookups. It is empty until the scene reply arrives.
     */
    public final List<SceneBean> scenes = new ArrayList<SceneBean>();

    public TextView roomView;
    public TextView delayView;
    public Button submitButton;
    /**
     * The entry dialog opened last. refreshItemViews writes through this field, so it must be set
     * before that method runs.
     */
    public CustomLayoutDialog dialog;
    public int queryRequestId = -1;
    public int saveRequestId = -1;
    /**
     * Each id is -1 until its request is sent, and stays -1 when sending fails.
     */
    public int sceneRequestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before setContentView here; it reads only intent extras, so it does not
        // depend on the layout.
        initData();
        setContentView(R.layout.activity_idwcio_settings);
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        queryConfig();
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
    public void bindListeners() {
        super.bindListeners();
        int[] viewIds = {
                R.id.tv_room,
                R.id.tv_delay,
                R.id.view_i1,
                R.id.view_i2,
                R.id.view_i3,
                R.id.view_i4,
                R.id.btn_submit
        };
        for (int i = 0; i < viewIds.length; i++) {
            findViewById(viewIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        roomView = findViewById(R.id.tv_room);
        delayView = findViewById(R.id.tv_delay);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_delay) {
            showDelayPicker();
        } else if (id == R.id.view_i1) {
            showItemDialog(0);
        } else if (id == R.id.view_i2) {
            showItemDialog(1);
        } else if (id == R.id.view_i3) {
            showItemDialog(2);
        } else if (id == R.id.view_i4) {
            showItemDialog(3);
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * Scene replies go through parseScenes, which fills scenes and reports success. On failure
     * only a toast is shown, and the config already loaded stays on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == queryRequestId) {
            DeviceBean result = MqttResponseParser.parseDevice(event);
            if (result == null) {
                showQueryError();
            } else {
                device = result;
                onConfigLoaded();
            }
        } else if (requestId == saveRequestId) {
            showSaveResult(statusCode == 0);
        } else if (requestId == sceneRequestId) {
            if (MqttResponseParser.parseScenes(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        }
    }

    /**
     * A timeout is handled like a failed reply for whichever request it matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == queryRequestId) {
            showQueryError();
        } else if (requestId == saveRequestId) {
            showSaveResult(false);
        } else if (requestId == sceneRequestId) {
            showSceneError();
        }
    }

    public final void queryConfig() {
        showLoading();
        queryRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (queryRequestId == -1) {
            showQueryError();
        }
    }

    /**
     * Leaves the loading indicator up and chains the scene query. This first refresh runs before
     * scenes is filled, and onScenesLoaded refreshes again once it is.
     */
    public final void onConfigLoaded() {
        refreshViews();
        loadScenes();
    }

    public final void showQueryError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryQuery());
        dialog.show();
    }

    /**
     * A returned id of -1 means the scene query was not sent, and then only the scene error toast
     * appears.
     */
    public final void loadScenes() {
        sceneRequestId = MqttRequests.queryScenes();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    public final void onScenesLoaded() {
        hideLoading();
        refreshViews();
    }

    public final void showSceneError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    /**
     * Changes only the in-memory room through applyRoom; nothing is sent until submitConfig.
     */
    public final void showRoomPicker() {
        RoomChoiceDialog dialog = new RoomChoiceDialog(this);
        dialog.setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    /**
     * The dialog accepts up to three digits and only values from 10 to 200; the confirmed text
     * goes to applyDelay.
     */
    public final void showDelayPicker() {
        InputDialog<String> dialog = new InputDialog<String>(this);
        dialog.setTitleText(getString(R.string.IDWCIO_delay))
                .setMaxLength(3)
                .setHint(R.string.IDWCIO_delay_hint)
                .setNumberInput()
                .setEmptyError(R.string.IDWCIO_delay_err)
                .setRange(R.string.IDWCIO_delay_err, 10, 200)
                .setOnConfirmListener(value -> applyDelay(value))
                .show();
    }

    /**
     * Loads the chosen device entry into editedA99 before building the dialog. refreshItemViews is
     * called only after the dialog field is assigned, because it writes through that field.
     */
    public final void showItemDialog(int index) {
        editedA99.copyFrom(device.getExtraConfig().getIeArray()[index]);
        dialog = new CustomLayoutDialog(this, R.layout.dialog_idwcio_config);
        dialog.setTitleText("i" + (index + 1))
                .addClickableIds(ID_ACTION, ID_EVENT, ID_SCENE)
                .setClickListener(view -> onItemMenuClick(index, view))
                .show();
        refreshItemViews();
    }

    /**
     * Returns true only for OK with a valid edit, after copying editedA99 back into the device
     * entry and refreshing the main rows. OK with an invalid edit and every picker click return
     * false, and the pickers change only editedA99.
     */
    private boolean onItemMenuClick(int index, View view) {
        int id = view.getId();
        if (id == ID_OK) {
            if (editedA99.isValid()) {
                device.getExtraConfig().getIeArray()[index].copyFrom(editedA99);
                refreshViews();
                return true;
            }
            return false;
        }
        if (id == ID_ACTION) {
            showActionPicker();
        } else if (id == ID_EVENT) {
            showEventPicker();
        } else if (id == ID_SCENE) {
            showScenePicker();
        }
        return false;
    }

    /**
     * Offers action kinds 0, 1 and 400, the same kinds that actionName and the summaries handle by
     * name.
     */
    public final void showActionPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.IDWCIO_action_0)));
        items.add(new ChoiceItem(1, getString(R.string.IDWCIO_action_1)));
        items.add(new ChoiceItem(400, getString(R.string.IDWCIO_action_400)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.IDWCIO_action))
                .setItems(items)
                .setOnChoiceListener(item -> applyAction(item))
                .show();
    }

    /**
     * Any other kind is shown as its number; for example, 7 yields "7".
     */
    public final String actionName(int action) {
        if (action == 0) {
            return getString(R.string.IDWCIO_action_0);
        }
        if (action == 1) {
            return getString(R.string.IDWCIO_action_1);
        }
        if (action == 400) {
            return getString(R.string.IDWCIO_action_400);
        }
        return "" + action;
    }

    public final void showEventPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, eventName(0)));
        items.add(new ChoiceItem(1, eventName(1)));
        items.add(new ChoiceItem(2, eventName(2)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.IDWCIO_event))
                .setItems(items)
                .setOnChoiceListener(item -> applyEvent(item))
                .show();
    }

    /**
     * Any other event value is shown as its number.
     */
    public final String eventName(int event) {
        if (event == 0) {
            return getString(R.string.IDWCIO_event_m0_0);
        }
        if (event == 1) {
            return getString(R.string.IDWCIO_event_m0_1);
        }
        if (event == 2) {
            return getString(R.string.IDWCIO_event_m0_2);
        }
        return "" + event;
    }

    public final void showScenePicker() {
        SceneSelectDialog dialog = new SceneSelectDialog(this);
        dialog.setScenes(scenes).setPlaceSettings(placeSettings).setOnSceneSelectedListener(scene -> applyScene(scene)).show();
    }

    /**
     * The input dialog limits the text to digits from 10 to 200, so parseInt receives a number in
     * that range. For example, "75" sets dt to 75, and the delay row then shows it through
     * IDWCIO_delay_value. Returns true to the confirm listener.
     */
    private boolean applyDelay(String delay) {
        int value = Integer.parseInt(delay);
        device.getExtraConfig().setDt(value);
        refreshViews();
        return true;
    }

    /**
     * Changing the kind updates the open dialog's rows at once, while the device entry stays
     * untouched until OK.
     */
    private void applyAction(ChoiceItem item) {
        int value = (Integer) item.getValue();
        editedA99.setKind(value);
        refreshItemViews();
    }

    private void applyEvent(ChoiceItem item) {
        int value = (Integer) item.getValue();
        editedA99.setEntry(value);
        refreshItemViews();
    }

    private void applyScene(SceneBean scene) {
        editedA99.setSortKey(scene.getId());
        refreshItemViews();
    }

    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    /**
     * Room 0 counts as no room: the room text is blanked and the submit button is disabled.
     */
    public final void refreshViews() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        // Delay and entry rows are filled only when the device has an extra config.
        if (device.hasExtraConfig()) {
            DeviceBean.A99 config = device.getExtraConfig();
            delayView.setText(getString(R.string.IDWCIO_delay_value, config.getDt()));
            // Stops at ITEM_COUNT or at the array length, whichever is smaller; with a two-entry
            // array, only i1 and i2 are written.
            for (int i = 0; i < ITEM_COUNT && config.getIeArray() != null && i < config.getIeArray().length; i++) {
                TextView nameView = (TextView) findViewById(ITEM_NAME_IDS[i]);
                int action = config.getIeArray()[i].getKind();
                String summary = actionName(action);
                // Kind 1 appends the event name, and kind 400 appends the scene name. For example,
                // kind 400 gives the action label, then " | ", then the name looked up in scenes
                // for that entry's scene key.
                if (action == 1) {
                    summary += " | " + eventName(config.getIeArray()[i].getEntry());
                } else if (action == 400) {
                    summary += " | " + SceneBean.findSceneName(scenes, config.getIeArray()[i].getSortKey());
                }
                nameView.setText(summary);
            }
        }
        submitButton.setEnabled(device.getRoom() != 0);
    }

    /**
     * The event row is shown for every nonzero kind, so kind 400 shows both the event row and the
     * scene row. The scene text stays blank until a key passing SceneBean.isValidId is chosen.
     */
    public final void refreshItemViews() {
        dialog.setViewText(ID_ACTION, actionName(editedA99.getKind()));
        if (editedA99.getKind() != 0) {
            dialog.setViewVisibility(ID_EVENT, View.VISIBLE);
            dialog.setViewText(ID_EVENT, eventName(editedA99.getEntry()));
        } else {
            dialog.setViewVisibility(ID_EVENT, View.GONE);
        }
        if (editedA99.getKind() == 400) {
            dialog.setViewVisibility(ID_SCENE, View.VISIBLE);
            dialog.setViewText(ID_SCENE, SceneBean.isValidId(editedA99.getSortKey()) ? SceneBean.findSceneName(scenes, editedA99.getSortKey()) : "");
        } else {
            dialog.setViewVisibility(ID_SCENE, View.GONE);
        }
    }

    /**
     * Sends the whole extra config under "a99", converted by Gson into a JSONObject, plus the room
     * id. A JSONException is only printed, and the request still goes out with the fields added
     * before it.
     */
    public final void submitConfig() {
        showLoading();
        JSONObject request = new JSONObject();
        try {
            request.put("a99", new JSONObject(new Gson().toJson(device.getExtraConfig())));
            request.put("room", device.getRoom());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        saveRequestId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), request);
        if (saveRequestId == -1) {
            showSaveResult(false);
        }
    }

    /**
     * Hides the indicator shown by submitConfig; success here means the save reply had result code
     * 0.
     */
    public final void showSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.err_save);
        }
    }

    private void retryQuery() {
        queryConfig();
    }
}
