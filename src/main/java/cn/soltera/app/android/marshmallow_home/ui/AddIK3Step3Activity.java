/*
 * Lets the user configure a device's keys, relays, room, power-up mode, sleep timer and IR value,
 * then publishes the result over MQTT. On each start it registers on the EventBus and runs a load
 * chain: scenes first, then device info. Each reply or timeout event is matched against the stored
 * request ids, and a parsed device reply replaces deviceBean and redraws the screen through
 * refreshUi. Key and relay edits are staged in per-key arrays or in dialog views, and are written
 * into deviceBean only on the dialog's OK. submitConfig serialises deviceBean to JSON and
 * publishes it, and the save outcome ends in a toast.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.ColorTempOptions;
import cn.soltera.app.android.marshmallow_home.util.DeviceActions;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeCatalog;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

/**
 * Uses the BaseActivity hooks initData, initViews, bindListeners, showLoading, hideLoading and
 * onClick; clicks reach onClick because bindListeners registers this activity as the listener.
 */
public class AddIK3Step3Activity extends BaseActivity {
    /**
     * Device being edited. It is parsed from the "device" intent extra in initData and replaced
     * wholesale by each parsed device reply, so edits not yet submitted are lost when the load
     * chain runs again.
     */
    public DeviceBean deviceBean;
    /**
     * Rooms, subgroups and their names, used to label rows and to pick defaults. Parsed once from
     * the "placeSettings" intent extra.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * Filled by MqttResponseParser.parseScenes from the scenes reply, and read by the key labels,
     * the scene picker and the key dialog's scene row.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Ids of the three MQTT requests; -1 when MqttRequests could not send one. Reply and timeout
     * events are routed by comparing their id with these, in the order device, save, scenes.
     */
    public int getConfigRequestId = -1;
    public int saveConfigRequestId = -1;
    public int queryConfigRequestId = -1;
    /**
     * Per-key views with eight slots indexed by key. A slot stays null when the chosen layout
     * lacks that key's view.
     */
    public TextView[] keyNameViews;
    public TextView[] keyPositionViews;
    public TextView[] keyStateViews;
    public Button[] buttons;
    public TextView pwrUpView;
    public TextView roomView;
    public TextView sleepView;
    public TextView irView;
    /**
     * Views inside the open relay dialog, cached by bindRelayViews. Until OK they hold the staged
     * bind index (as the tag) and the staged name.
     */
    public TextView relayBindView;
    public TextView relayNameView;
    public Button submitButton;
    /**
     * Current key dialog, replaced by each showKeyDialog. updateKeyView writes into it, so it must
     * exist before any key picker's callback runs.
     */
    public CustomLayoutDialog keyDialog;
    public CustomLayoutDialog relayDialog;
    /**
     * Working copy of the button fields for the key being edited, indexed by key. showKeyDialog
     * loads field 1 into functionTypes, 2 into actionIds, 4 into targetIds and 3 into roomIds, and
     * onKeyItemClick writes them back the same way on OK.
     */
    public int[] functionTypes;
    public int[] targetIds;
    public int[] actionIds;
    public int[] roomIds;
    /**
     * Rows are relay row layouts, relay bind views, relay name views and relay title strings. The
     * column is the relay index 0 to 3, so at most four relays are drawn or edited.
     */
    public int[][] resourceIdTable = {
            new int[]{
                    R.id.layout_L1,
                    R.id.layout_L2,
                    R.id.layout_L3,
                    R.id.layout_L4
            },
            new int[]{
                    R.id.tv_relay1_bind,
                    R.id.tv_relay2_bind,
                    R.id.tv_relay3_bind,
                    R.id.tv_relay4_bind
            },
            new int[]{
                    R.id.tv_relay1_name,
                    R.id.tv_relay2_name,
                    R.id.tv_relay3_name,
                    R.id.tv_relay4_name
            },
            new int[]{
                    R.string.add_IK3_step3_L1,
                    R.string.add_IK3_step3_L2,
                    R.string.add_IK3_step3_L3,
                    R.string.add_IK3_step3_L4
            }
    };

    /**
     * Stores the chosen value in the view's tag, where onRelayItemClick reads it back as an
     * Integer. Items passed here must therefore carry Integer values.
     */
    public static void bindChoiceToView(TextView view, ChoiceItem item) {
        view.setTag(item.getValue());
        view.setText(item.getText());
    }

    /**
     * Second step of the load chain, run after scenes parse. The reply is handled in
     * onMqttMessageEvent. A -1 id means nothing was sent, so the retry dialog appears at once. It
     * shows no loading indicator itself and relies on the one queryConfig raised.
     */
    public final void requestConfig() {
        getConfigRequestId = MqttRequests.queryDeviceInfo(deviceBean.getSerialNumber());
        if (getConfigRequestId == -1) {
            showConfigError();
        }
    }

    /**
     * First step of the load chain, run from onStart. It shows the loading indicator and asks for
     * scenes, and a parsed scenes reply moves on to requestConfig.
     */
    public final void queryConfig() {
        showLoading();
        queryConfigRequestId = MqttRequests.queryScenes();
        if (queryConfigRequestId == -1) {
            showQueryError();
        }
    }

    /**
     * Runs after a parsed device reply has replaced deviceBean. It redraws everything and, by
     * passing the relay-swap id to setButtonVisibility, starts on the key layout.
     */
    public final void onConfigLoaded() {
        hideLoading();
        refreshUi();
        setButtonVisibility(R.id.btn_swap_relay);
    }

    /**
     * Offers only retry, which resends the device request without reloading scenes.
     */
    public final void showConfigError() {
        hideLoading();
        AddIK3Step3Activity activity = this;
        new MessageDialog(this)
                .setMessage(R.string.err_add_ik3_get_config_message)
                .setTitleText(getString(R.string.err_add_ik3_get_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> activity.retryGetConfig())
                .show();
    }

    /**
     * Offers retry, which restarts the chain from the scenes request, or back, which closes the
     * activity.
     */
    public final void showQueryError() {
        hideLoading();
        AddIK3Step3Activity activity = this;
        new MessageDialog(this)
                .setMessage(R.string.err_add_ik3_get_config_message)
                .setTitleText(getString(R.string.err_add_ik3_get_config_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> activity.retryQueryConfig())
                .setOnNegativeListener(() -> activity.finishActivity())
                .show();
    }

    private void retryGetConfig() {
        requestConfig();
    }

    private void retryQueryConfig() {
        queryConfig();
    }

    /**
     * Returns true as the negative listener's result.
     */
    private boolean finishActivity() {
        finish();
        return true;
    }

    /**
     * Lists every entry of the pwrUp string array. Each entry's index is its value, and the index
     * equal to the current mode is marked as chosen.
     */
    public final void showPwrUpPicker() {
        String[] values = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            items.add(new ChoiceItem(i, values[i], i == deviceBean.getPwrUpRelaysMode()));
        }

        AddIK3Step3Activity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_pwrUp))
                .setItems(items)
                .setOnChoiceListener(item -> activity.setPwrUpMode(item))
                .show();
    }

    /**
     * The chosen index becomes the mode as is. refreshUi labels only modes 0 to 2 and leaves the
     * field blank for any other value.
     */
    private void setPwrUpMode(ChoiceItem item) {
        deviceBean.setPwrUpRelaysMode((Integer) item.getValue());
        refreshUi();
    }

    /**
     * The dialog limits input to three digits and validates the range 0 to 255. refreshUi shows 0
     * as disabled.
     */
    public final void showSleepDialog() {
        AddIK3Step3Activity activity = this;
        new InputDialog<>(this)
                .setTitleText(getString(R.string.add_IK3_step3_sleep))
                .setMaxLength(3)
                .setHint(getString(R.string.add_IK3_step3_sleep_hint))
                .setNumberInput()
                .setRange(R.string.add_IK3_step3_sleep_err, 0, 255)
                .setOnConfirmListener(text -> activity.setSleepTime(text))
                .show();
    }

    /**
     * parseInt relies on the dialog's number-only input and range check having passed.
     */
    private boolean setSleepTime(String text) {
        deviceBean.setAutosleep(Integer.parseInt(text));
        refreshUi();
        return true;
    }

    /**
     * Entered as a whole percent from 0 to 100.
     */
    public final void showIrDialog() {
        AddIK3Step3Activity activity = this;
        new InputDialog<>(this)
                .setTitleText(getString(R.string.add_IK3_step3_ir))
                .setMaxLength(3)
                .setHint(getString(R.string.add_IK3_step3_ir_hint))
                .setNumberInput()
                .setRange(R.string.add_IK3_step3_ir_err, 0, 100)
                .setOnConfirmListener(text -> activity.setIrValue(text))
                .show();
    }

    /**
     * Stored as a fraction: entering 50 sets targetPower to 0.5, which refreshUi formats back with
     * NumberFormats.formatPercent.
     */
    private boolean setIrValue(String text) {
        deviceBean.setTargetPower(Integer.parseInt(text) / 100.0);
        refreshUi();
        return true;
    }

    /**
     * -1 means the relay is bound to no key. Any other value is a zero-based key index shown
     * one-based, so 0 reads as key 1.
     */
    public final String relayBindText(int bindIndex) {
        if (bindIndex == -1) {
            return getString(R.string.add_IK3_step3_relay_unbind);
        }
        return getString(R.string.add_IK3_step3_key, bindIndex + 1);
    }

    /**
     * Changes only the name view in the open relay dialog. The name reaches deviceBean only when
     * that dialog's OK is pressed. The hint is the relay's default title from resourceIdTable row
     * 3.
     */
    public final void showRelayNameDialog(int relayIndex, TextView nameView) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.add_IK3_step3_relay_name))
                .setMaxLength(64)
                .setHint(resourceIdTable[3][relayIndex])
                .setText(deviceBean.getRelayName(relayIndex))
                .setOnConfirmListener(text -> setRelayName(nameView, text))
                .show();
    }

    /**
     * With bothDevice true it edits the device's own room, applied straight to deviceBean. With
     * false it edits the room of the key at index, which is staged in roomIds until the key
     * dialog's OK.
     */
    public final void showRoomPicker(boolean bothDevice, int index) {
        RoomBean currentRoom;
        if (bothDevice) {
            currentRoom = placeSettings.findRoom(deviceBean.getRoom());
        } else {
            currentRoom = placeSettings.findRoom(roomIds[index]);
        }
        AddIK3Step3Activity activity = this;
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(currentRoom)
                .setOnRoomSelectedListener(room -> activity.onRoomPicked(bothDevice, index, room))
                .show();
    }

    /**
     * The key branch calls updateKeyView, which writes into keyDialog, so that branch is only
     * valid while a key dialog is open.
     */
    private void onRoomPicked(boolean bothDevice, int index, RoomBean room) {
        if (bothDevice) {
            deviceBean.setRoom(room.getId());
            refreshUi();
        } else {
            roomIds[index] = room.getId();
            updateKeyView(index);
        }
    }

    /**
     * Offers the scene list loaded at the start of the load chain.
     */
    public final void showScenePicker(int index) {
        AddIK3Step3Activity activity = this;
        new SceneSelectDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setOnSceneSelectedListener(scene -> activity.onScenePicked(index, scene))
                .show();
    }

    /**
     * A scene sets both the key's target and its room, so the room row then shows the scene's
     * room.
     */
    private void onScenePicked(int index, SceneBean scene) {
        targetIds[index] = scene.getId();
        roomIds[index] = scene.getRoomId();
        updateKeyView(index);
    }

    /**
     * Static helper used as an input dialog's confirm listener; it returns true as the listener's
     * result.
     */
    public static boolean setRelayName(TextView view, String text) {
        view.setText(text);
        return true;
    }

    /**
     * Redraws the main screen from deviceBean and also changes it: for key types 2 and 3 the
     * subtype is copied into field 4. It must run after initViews, because it reads the cached
     * views, and after scenes load, because key labels can name scenes.
     */
    public final void refreshUi() {
        if (deviceBean.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(deviceBean.getRoom()));
        }
        // Modes outside 0 to 2 leave the field blank rather than reading past the label array.
        if (deviceBean.getPwrUpRelaysMode() >= 0 && deviceBean.getPwrUpRelaysMode() <= 2) {
            String[] values = getResources().getStringArray(R.array.add_IK3_step3_pwrUp);
            pwrUpView.setText(values[deviceBean.getPwrUpRelaysMode()]);
        } else {
            pwrUpView.setText("");
        }
        if (deviceBean.getAutosleep() == 0) {
            sleepView.setText(R.string.add_IK3_step3_sleep_disabled);
        } else {
            sleepView.setText(getString(R.string.add_IK3_step3_sleep_format, deviceBean.getAutosleep()));
        }

        // targetPower is a fraction, so 0.5 is formatted as a percent before being placed in the
        // IR text.
        String formatNumber = NumberFormats.formatPercent(deviceBean.getTargetPower());

        irView.setText(getString(R.string.add_IK3_step3_ir_format, formatNumber));

        // The field indices read below are 1 type, 2 subtype, 3 room and 4 spec, the same slots
        // the key dialog loads and writes back.
        for (int i = 0; i < deviceBean.getButtons().getNum(); i++) {
            int type = deviceBean.getButtons().getFieldArrayValue(1, i);
            int subtype = deviceBean.getButtons().getFieldArrayValue(2, i);
            int spec = deviceBean.getButtons().getFieldArrayValue(4, i);
            int room = deviceBean.getButtons().getFieldArrayValue(3, i);
            // Types 2 and 3 keep their subtype mirrored into the spec slot
            if (type == 2 || type == 3) {
                deviceBean.getButtons().setFieldArrayValue(4, i, subtype);
            }
            // Returns the key's label in slot 0 and its position text in slot 1.
            String[] keyLabels = DeviceTypeCatalog.buildKeyTexts(i, deviceBean, scenes, placeSettings);
            // Keys the layout lacks have no name view and are skipped. The position and state
            // views are assumed to exist whenever the name view does.
            if (keyNameViews[i] != null) {
                keyNameViews[i].setText(keyLabels[0]);
                keyPositionViews[i].setText(keyLabels[1]);
                // The state view is enabled only when the key's stored fields pass isValidKey.
                keyStateViews[i].setEnabled(DeviceTypeCatalog.isValidKey(type, subtype, spec, room));
            }
        }

        int[] relayBinds = deviceBean.getRelaysButtons();
        String[] relayNames = deviceBean.getRelaysNames();

        // Relay labels are drawn only when both the bind and name arrays exist. Each loop stops at
        // four, the width of resourceIdTable.
        if (relayBinds != null && relayNames != null) {
            for (int i = 0; i < relayBinds.length; i++) {
                if (i >= resourceIdTable[1].length) {
                    break;
                }

                TextView bindView = findViewById(resourceIdTable[1][i]);
                if (bindView != null) {
                    String bindText = relayBindText(relayBinds[i]);
                    bindView.setText(bindText);
                }
            }

            for (int i = 0; i < relayNames.length; i++) {
                if (i >= resourceIdTable[2].length) {
                    break;
                }
                TextView nameView = findViewById(resourceIdTable[2][i]);
                if (nameView != null) {
                    nameView.setText(relayNames[i]);
                }
            }
        }
        // Rows from the relay count up to four are hidden. With two binds, L3 and L4 are hidden;
        // if either array is null, all four are hidden. Each layout_L view is used without a null
        // check.
        int relayCount = relayBinds != null && relayNames != null ? relayBinds.length : 0;
        for (int i = relayCount; i < resourceIdTable[0].length; i++) {
            findViewById(resourceIdTable[0][i]).setVisibility(View.GONE);
        }
        // Submitting needs a room other than 0 and a true result from computeStates on the
        // buttons.
        submitButton.setEnabled(deviceBean.getRoom() != 0 && deviceBean.getButtons().computeStates());
    }

    /**
     * Loads the key's stored fields into the working arrays, which discards unconfirmed edits from
     * an earlier dialog for that key. It then builds the dialog and fills it through
     * updateKeyView, which may also fill in defaults.
     */
    public final void showKeyDialog(int index) {
        functionTypes[index] = deviceBean.getButtons().getFieldArrayValue(1, index);
        actionIds[index] = deviceBean.getButtons().getFieldArrayValue(2, index);
        targetIds[index] = deviceBean.getButtons().getFieldArrayValue(4, index);
        roomIds[index] = deviceBean.getButtons().getFieldArrayValue(3, index);

        AddIK3Step3Activity activity = this;
        keyDialog = new CustomLayoutDialog(this, R.layout.dialog_ik3_key_config);
        keyDialog.setTitleText(getString(R.string.add_IK3_step3_key_title, index + 1))
                .addClickableIds(
                        R.id.tv_type,
                        R.id.tv_kelvin,
                        R.id.tv_light,
                        R.id.tv_level,
                        R.id.tv_curtain,
                        R.id.tv_curtain_name,
                        R.id.tv_scene,
                        R.id.tv_room
                )
                .setClickListener(view -> activity.onKeyItemClick(index, view))
                .show();
        // Must follow the dialog's creation, because updateKeyView writes into keyDialog.
        updateKeyView(index);
    }

    /**
     * An entry is pre-selected when its function supports the key's current type value.
     */
    public final void showTypePicker(int index) {
        List<ChoiceItem> items = new ArrayList<>();
        for (DeviceTypeCatalog.KeyFunction function : DeviceTypeCatalog.getKeyFunctions()) {
            items.add(new ChoiceItem(function, function.getName(), function.supports(functionTypes[index])));
        }

        AddIK3Step3Activity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_key_title, index + 1))
                .setItems(items)
                .setOnChoiceListener(item -> activity.setKeyFunction(index, item))
                .show();
    }

    /**
     * Switching to a function that does not support the current type clears target, action and
     * room to 0, so updateKeyView refills them with defaults. Choosing a function that does
     * support it keeps the old values.
     */
    private void setKeyFunction(int index, ChoiceItem item) {
        DeviceTypeCatalog.KeyFunction keyFunction = (DeviceTypeCatalog.KeyFunction) item.getValue();
        if (!keyFunction.supports(functionTypes[index])) {
            targetIds[index] = 0;
            actionIds[index] = 0;
            roomIds[index] = 0;
        }

        functionTypes[index] = keyFunction.getValue();
        updateKeyView(index);
    }

    /**
     * The current entry is looked up with group kind 1, the same kind updateKeyView uses to name
     * the light row.
     */
    public final void showLightPicker(int index) {
        AddIK3Step3Activity activity = this;
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getSubgroups())
                .setCurrentSubgroup(placeSettings.findGroup(1, targetIds[index]))
                .setOnSubgroupSelectedListener(subgroup -> activity.setKeyLight(index, subgroup))
                .show();
    }

    private void setKeyLight(int index, SubgroupBean subgroup) {
        targetIds[index] = subgroup.getId();
        updateKeyView(index);
    }

    public final void showLevelPicker(int index) {
        List<ChoiceItem> items = new ArrayList<>();
        for (DeviceAction action : BrightnessOptions.getOptions()) {
            items.add(new ChoiceItem(action, action.getName(), action.matches(actionIds[index])));
        }
        AddIK3Step3Activity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_key_title, index + 1))
                .setItems(items)
                .setOnChoiceListener(item -> activity.setLevelAction(index, item))
                .show();
    }

    /**
     * Stores one value as both action and target, matching the subtype-to-field-4 copy refreshUi
     * makes for types 2 and 3.
     */
    private void setLevelAction(int index, ChoiceItem item) {
        DeviceAction action = (DeviceAction) item.getValue();
        targetIds[index] = action.getValue();
        actionIds[index] = action.getValue();
        updateKeyView(index);
    }

    public final void showKelvinPicker(int index) {
        List<ChoiceItem> items = new ArrayList<>();
        for (DeviceAction action : ColorTempOptions.getOptions()) {
            items.add(new ChoiceItem(action, action.getName(), action.matches(actionIds[index])));
        }
        AddIK3Step3Activity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_key_title, index + 1))
                .setItems(items)
                .setOnChoiceListener(item -> activity.setKelvinAction(index, item))
                .show();
    }

    /**
     * Same as setLevelAction, but the value comes from the colour-temperature options.
     */
    private void setKelvinAction(int index, ChoiceItem item) {
        DeviceAction action = (DeviceAction) item.getValue();
        actionIds[index] = action.getValue();
        targetIds[index] = action.getValue();
        updateKeyView(index);
    }

    /**
     * Lists subgroups from getCurtainSubgroups(true). The current entry is found with group kind
     * 3, which updateKeyView also uses for the curtain name.
     */
    public final void showCurtainNamePicker(int index) {
        AddIK3Step3Activity activity = this;
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getCurtainSubgroups(true))
                .setCurrentSubgroup(placeSettings.findGroup(3, targetIds[index]))
                .setOnSubgroupSelectedListener(subgroup -> activity.setKeyLightTarget(index, subgroup))
                .show();
    }

    private void setKeyLightTarget(int index, SubgroupBean subgroup) {
        targetIds[index] = subgroup.getId();
        updateKeyView(index);
    }

    public final void showCurtainPicker(int index) {
        List<ChoiceItem> items = new ArrayList<>();
        for (DeviceAction action : DeviceActions.getActions()) {
            items.add(new ChoiceItem(action, action.getName(), action.matches(actionIds[index])));
        }
        AddIK3Step3Activity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_key_title, index + 1))
                .setItems(items)
                .setOnChoiceListener(item -> activity.setKeyType(index, item))
                .show();
    }

    /**
     * Only the action changes; the curtain target is set separately by the curtain name picker.
     */
    private void setKeyType(int index, ChoiceItem item) {
        DeviceAction action = (DeviceAction) item.getValue();
        actionIds[index] = action.getValue();
        updateKeyView(index);
    }

    /**
     * Shows only the rows the key's function supports and writes defaults for missing values back
     * into the working arrays. Those defaults are committed on OK even if no picker was opened.
     * Example: for a level function, an action id that findOption does not know becomes the first
     * brightness option, and both action and target take its value.
     */
    public final void updateKeyView(int index) {
        DeviceTypeCatalog.KeyFunction keyFunction = DeviceTypeCatalog.findKeyFunction(deviceBean.getModel(), index, functionTypes[index]);
        keyDialog.setViewText(R.id.tv_type, keyFunction.getName());

        // The light target defaults to the first subgroup when it is 0 or negative and subgroups
        // exist. Otherwise the name is looked up from the value as it stands.
        if (keyFunction.supports(5) || keyFunction.supports(7)) {
            keyDialog.setViewVisibility(R.id.tv_light, View.VISIBLE);
            if (targetIds[index] <= 0 && !placeSettings.getSubgroups().isEmpty()) {
                targetIds[index] = placeSettings.getSubgroups().get(0).getId();
            }
            keyDialog.setViewText(R.id.tv_light, placeSettings.getGroupName(1, targetIds[index]));
        } else {
            keyDialog.setViewVisibility(R.id.tv_light, View.GONE);
        }

        if (keyFunction.supports(2)) {
            keyDialog.setViewVisibility(R.id.tv_level, View.VISIBLE);
            DeviceAction levelAction = BrightnessOptions.findOption(actionIds[index]);
            if (levelAction == null) {
                levelAction = BrightnessOptions.getOptions().get(0);
                targetIds[index] = levelAction.getValue();
                actionIds[index] = levelAction.getValue();
            }
            keyDialog.setViewText(R.id.tv_level, levelAction.getName());
        } else {
            keyDialog.setViewVisibility(R.id.tv_level, View.GONE);
        }

        if (keyFunction.supports(3)) {
            keyDialog.setViewVisibility(R.id.tv_kelvin, View.VISIBLE);
            DeviceAction kelvinAction = ColorTempOptions.findOption(actionIds[index]);
            if (kelvinAction == null) {
                kelvinAction = ColorTempOptions.getOptions().get(0);
                targetIds[index] = kelvinAction.getValue();
                actionIds[index] = kelvinAction.getValue();
            }
            keyDialog.setViewText(R.id.tv_kelvin, kelvinAction.getName());
        } else {
            keyDialog.setViewVisibility(R.id.tv_kelvin, View.GONE);
        }

        // Scenes get no default. A target of 0 shows blank, and an id missing from scenes shows
        // the unknown-scene text with that id.
        if (keyFunction.supports(4)) {
            keyDialog.setViewVisibility(R.id.tv_scene, View.VISIBLE);
            SceneBean scene = SceneBean.findById(scenes, targetIds[index]);
            if (scene == null) {
                int targetId = targetIds[index];
                if (targetId == 0) {
                    keyDialog.setViewText(R.id.tv_scene, "");
                } else {
                    keyDialog.setViewText(R.id.tv_scene, getString(R.string.IK3_unknown_scene, targetId));
                }
            } else {
                keyDialog.setViewText(R.id.tv_scene, scene.getName());
            }
        } else {
            keyDialog.setViewVisibility(R.id.tv_scene, View.GONE);
        }

        // The curtain action defaults to the first action. The target is defaulted only when
        // negative, so a target of 0 is kept.
        if (keyFunction.supports(6)) {
            keyDialog.setViewVisibility(R.id.cl_curtain, View.VISIBLE);
            DeviceAction curtainAction = DeviceActions.findAction(actionIds[index]);
            if (curtainAction == null) {
                curtainAction = DeviceActions.getActions().get(0);
                actionIds[index] = curtainAction.getValue();
            }
            keyDialog.setViewText(R.id.tv_curtain, curtainAction.getName());
            if (targetIds[index] < 0 && !placeSettings.getCurtainSubgroups().isEmpty()) {
                targetIds[index] = placeSettings.getCurtainSubgroups().get(0).getId();
            }
            keyDialog.setViewText(R.id.tv_curtain_name, placeSettings.getGroupName(3, targetIds[index]));
        } else {
            keyDialog.setViewVisibility(R.id.cl_curtain, View.GONE);
        }

        // The room defaults to the first room when it is 0 and rooms exist.
        if (keyFunction.usesRoom()) {
            keyDialog.setViewVisibility(R.id.tv_room, View.VISIBLE);
            if (roomIds[index] == 0 && !placeSettings.getRooms().isEmpty()) {
                roomIds[index] = placeSettings.getRooms().get(0).getId();
            }
            keyDialog.setViewText(R.id.tv_room, placeSettings.getRoomName(roomIds[index]));
        } else {
            keyDialog.setViewVisibility(R.id.tv_room, View.GONE);
        }
    }

    /**
     * Returns true only when OK commits the key; every other id opens a picker and returns false.
     * On OK the working fields must pass isValidKey. If they pass, they are written back with the
     * same field mapping showKeyDialog used to read them; if they fail, nothing is written.
     */
    private boolean onKeyItemClick(int index, View view) {
        boolean dismiss = false;
        int viewId = view.getId();
        if (viewId == R.id.tv_ok) {
            if (DeviceTypeCatalog.isValidKey(functionTypes[index], actionIds[index], targetIds[index], roomIds[index])) {
                DeviceBean.SwitchButtons buttons = deviceBean.getButtons();
                buttons.setFieldArrayValue(1, index, functionTypes[index]);
                buttons.setFieldArrayValue(2, index, actionIds[index]);
                buttons.setFieldArrayValue(4, index, targetIds[index]);
                buttons.setFieldArrayValue(3, index, roomIds[index]);
                dismiss = true;
                refreshUi();
            }
        } else if (viewId == R.id.tv_type) {
            showTypePicker(index);
        } else if (viewId == R.id.tv_kelvin) {
            showKelvinPicker(index);
        } else if (viewId == R.id.tv_light) {
            showLightPicker(index);
        } else if (viewId == R.id.tv_level) {
            showLevelPicker(index);
        } else if (viewId == R.id.tv_curtain) {
            showCurtainPicker(index);
        } else if (viewId == R.id.tv_curtain_name) {
            showCurtainNamePicker(index);
        } else if (viewId == R.id.tv_scene) {
            showScenePicker(index);
        } else if (viewId == R.id.tv_room) {
            showRoomPicker(false, index);
        }
        return dismiss;
    }

    /**
     * The title comes from resourceIdTable row 3, so relayIndex must be 0 to 3.
     */
    public final void showRelayDialog(int relayIndex) {
        AddIK3Step3Activity activity = this;
        relayDialog = new CustomLayoutDialog(this, R.layout.dialog_ik3_relay_config);
        relayDialog.setTitleText(getString(resourceIdTable[3][relayIndex]))
                .addClickableIds(R.id.tv_name, R.id.tv_bind)
                .setClickListener(view -> activity.onRelayItemClick(relayIndex, view))
                .show();
        bindRelayViews(relayIndex);
    }

    /**
     * OK copies the staged bind tag and name text into deviceBean and redraws. The name and bind
     * rows open editors that write only into this dialog's views.
     */
    private boolean onRelayItemClick(int relayIndex, View view) {
        boolean dismiss = false;
        int viewId = view.getId();
        if (viewId == R.id.tv_ok) {
            deviceBean.setRelayButton(relayIndex, (Integer) relayBindView.getTag());
            deviceBean.setRelayName(relayIndex, relayNameView.getText().toString());
            dismiss = true;
            refreshUi();
        } else if (view.getId() == R.id.tv_name) {
            showRelayNameDialog(relayIndex, relayNameView);
        } else if (view.getId() == R.id.tv_bind) {
            showBindPicker(relayIndex, relayBindView);
        }
        return dismiss;
    }

    /**
     * Runs after relayDialog is built, so that its views can be found. The tag is seeded with the
     * stored bind, so pressing OK without a new choice keeps that bind.
     */
    public final void bindRelayViews(int relayIndex) {
        relayNameView = (TextView) relayDialog.getView(R.id.tv_name);
        relayNameView.setText(deviceBean.getRelayName(relayIndex));
        relayBindView = (TextView) relayDialog.getView(R.id.tv_bind);
        relayBindView.setText(relayBindText(deviceBean.getRelaysButtons()[relayIndex]));
        relayBindView.setTag(deviceBean.getRelaysButtons()[relayIndex]);
    }

    /**
     * The choices are unbound (-1), then one per key index from 0 to getNum() minus 1. The choice
     * is written only into the dialog's bind view.
     */
    public final void showBindPicker(int relayIndex, TextView bindView) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(-1, relayBindText(-1)));
        for (int i = 0; i < deviceBean.getButtons().getNum(); i++) {
            items.add(new ChoiceItem(i, relayBindText(i)));
        }

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IK3_step3_relay_bind))
                .setItems(items)
                .setOnChoiceListener(item -> bindChoiceToView(bindView, item))
                .show();
    }

    /**
     * btn_swap switches to the relay layout. Any other id switches to the key layout and shows
     * btn_swap only when the device reports at least one relay bind.
     */
    public final void setButtonVisibility(int viewId) {
        if (viewId == R.id.btn_swap) {
            findViewById(R.id.btn_swap).setVisibility(View.GONE);
            findViewById(R.id.layout_button).setVisibility(View.GONE);
            findViewById(R.id.layout_relay).setVisibility(View.VISIBLE);
        } else {
            if (deviceBean.getRelaysButtons() != null && deviceBean.getRelaysButtons().length > 0) {
                findViewById(R.id.btn_swap).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_swap).setVisibility(View.GONE);
            }
            findViewById(R.id.layout_button).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_relay).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the device's configuration from deviceBean and publishes it, and the reply or timeout
     * is matched on saveConfigRequestId. Relay arrays are included only when present. The button
     * fields are sent as four arrays named types, subtypes, specs and rooms inside a buttons
     * object.
     */
    public final void submitConfig() {
        JSONObject targetJson = new JSONObject();
        JSONObject buttonsJson = new JSONObject();
        JSONObject typeJson = new JSONObject();
        JSONObject subjectJson = new JSONObject();
        try {
            targetJson.put("room", deviceBean.getRoom());
            targetJson.put("pwrUpRelaysMode", deviceBean.getPwrUpRelaysMode());
            targetJson.put("autosleep", deviceBean.getAutosleep());
            // targetPower is sent as the stored fraction, for example 0.5.
            targetJson.put("a77", deviceBean.getTargetPower());

            if (deviceBean.getRelaysButtons() != null) {
                JSONArray relaysButtonsArray = new JSONArray(deviceBean.getRelaysButtons());
                targetJson.put("relaysButtons", relaysButtonsArray);
            }

            if (deviceBean.getRelaysNames() != null) {
                JSONArray relaysNamesArray = new JSONArray(deviceBean.getRelaysNames());
                targetJson.put("relaysNames", relaysNamesArray);
            }

            JSONArray typesArray = new JSONArray(deviceBean.getButtons().getTypes());
            buttonsJson.put("types", typesArray);

            JSONArray subtypesArray = new JSONArray(deviceBean.getButtons().getSubtypes());
            buttonsJson.put("subtypes", subtypesArray);

            JSONArray specsArray = new JSONArray(deviceBean.getButtons().getSpecs());
            buttonsJson.put("specs", specsArray);

            JSONArray roomsArray = new JSONArray(deviceBean.getButtons().getRooms());
            buttonsJson.put("rooms", roomsArray);

            targetJson.put("buttons", buttonsJson);

        } catch (JSONException e) {
            // A JSON failure is only logged, and the partly filled object is still published
            // below.
            e.printStackTrace();
        }
        showLoading();
        // A -1 id means nothing was sent, so the failure is reported at once.
        saveConfigRequestId = MqttRequests.updateDeviceConfig(deviceBean.getSerialNumber(), targetJson);
        if (saveConfigRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * super.onClick runs first. btn1 to btn8 open the dialog for keys 0 to 7, and tv_room edits
     * the device's room, not a key's room.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int viewId = view.getId();
        if (viewId == R.id.tv_room) {
            showRoomPicker(true, 0);
        } else if (viewId == R.id.btn1) {
            showKeyDialog(0);
        } else if (viewId == R.id.btn2) {
            showKeyDialog(1);
        } else if (viewId == R.id.btn3) {
            showKeyDialog(2);
        } else if (viewId == R.id.btn4) {
            showKeyDialog(3);
        } else if (viewId == R.id.btn5) {
            showKeyDialog(4);
        } else if (viewId == R.id.btn6) {
            showKeyDialog(5);
        } else if (viewId == R.id.btn7) {
            showKeyDialog(6);
        } else if (viewId == R.id.btn8) {
            showKeyDialog(7);
        } else if (viewId == R.id.btn_swap || viewId == R.id.btn_swap_relay) {
            setButtonVisibility(view.getId());
        } else if (viewId == R.id.tv_pwrUpRelaysMode) {
            showPwrUpPicker();
        } else if (viewId == R.id.tv_autoSleep) {
            showSleepDialog();
        } else if (viewId == R.id.tv_ir) {
            showIrDialog();
        } else if (viewId == R.id.layout_L1) {
            showRelayDialog(0);
        } else if (viewId == R.id.layout_L2) {
            showRelayDialog(1);
        } else if (viewId == R.id.layout_L3) {
            showRelayDialog(2);
        } else if (viewId == R.id.layout_L4) {
            showRelayDialog(3);
        } else if (viewId == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * Ends the save flow in every case: a reply, where result code 0 means success, a send
     * failure, or a timeout.
     */
    public final void onSaveResult(boolean success) {
        hideLoading();
        showToast(success ? R.string.save_success : R.string.err_save);
    }

    /**
     * The order matters. initData must parse deviceBean before its model picks the layout,
     * initViews needs the layout in place, and bindListeners needs the views that initViews
     * cached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        String model = deviceBean.getModel();

        // Models listed together share a layout, and any model not listed falls back to the ik3_4n
        // layout.
        if (model.equals("SF-KZA01") || model.equals("IK3-1B1R") || model.equals("IK3-0B1R")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_01);

        } else if (model.equals("SF-KZA02") || model.equals("IK3-2B2R")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_02);

        } else if (model.equals("SF-KZA03") || model.equals("IK3-3B3R")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_03);

        } else if (model.equals("SF-KZA04") || model.equals("IK3-4B4R")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_04);

        } else if (model.equals("SF-KZA06")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_06);
        } else if (model.equals("SF-KZA08")) {
            setContentView(R.layout.activity_add_ik3_step3_sf_kza_08);
        } else {
            setContentView(R.layout.activity_add_ik3_step3_ik3_4n);
        }

        initViews();
        bindListeners();

    }

    /**
     * Delivered on the main thread. A device reply that parses replaces deviceBean; one that does
     * not shows the retry dialog. A save reply succeeds only with result code 0. A scenes reply
     * that parses moves the chain on to the device request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();
        if (requestId == getConfigRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                deviceBean = loaded;
                onConfigLoaded();
            } else {
                showConfigError();
            }
        } else if (requestId == saveConfigRequestId) {
            onSaveResult(resultCode == 0);
        } else if (requestId == queryConfigRequestId) {
            if (MqttResponseParser.parseScenes(event, scenes)) {
                retryQueryOnSuccess();
            } else {
                showQueryError();
            }
        }
    }

    /**
     * Continues the load chain once scenes have parsed.
     */
    public final void retryQueryOnSuccess() {
        requestConfig();
    }

    /**
     * A timeout is handled like a failed reply for whichever request it names.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == getConfigRequestId) {
            showConfigError();
        } else if (requestId == saveConfigRequestId) {
            onSaveResult(false);
        } else if (requestId == queryConfigRequestId) {
            showQueryError();
        }
    }

    /**
     * Registration comes before queryConfig so that the reply can be delivered. Every start reruns
     * the whole load chain and reloads deviceBean.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        queryConfig();
    }

    /**
     * After unregistering, replies and timeouts are not delivered here until the next start.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Allocates fixed eight-slot key arrays. A device without buttons gets an eight-key
     * SwitchButtons, so later button reads have something to index.
     */
    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        deviceBean = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        if (deviceBean.getButtons() == null) {
            deviceBean.setButtons(new DeviceBean.SwitchButtons(8));
        }
        buttons = new Button[8];
        keyNameViews = new TextView[8];
        keyPositionViews = new TextView[8];
        keyStateViews = new TextView[8];
        functionTypes = new int[8];
        targetIds = new int[8];
        actionIds = new int[8];
        roomIds = new int[8];
    }

    /**
     * Per-key views missing from the chosen layout come back null and are left null. The shared
     * views below are cast directly.
     */
    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.add_IK3_step3_title);
        buttons[0] = findViewById(R.id.btn1);
        buttons[1] = findViewById(R.id.btn2);
        buttons[2] = findViewById(R.id.btn3);
        buttons[3] = findViewById(R.id.btn4);
        buttons[4] = findViewById(R.id.btn5);
        buttons[5] = findViewById(R.id.btn6);
        buttons[6] = findViewById(R.id.btn7);
        buttons[7] = findViewById(R.id.btn8);

        keyNameViews[0] = findViewById(R.id.tv_btn1);
        keyNameViews[1] = findViewById(R.id.tv_btn2);
        keyNameViews[2] = findViewById(R.id.tv_btn3);
        keyNameViews[3] = findViewById(R.id.tv_btn4);
        keyNameViews[4] = findViewById(R.id.tv_btn5);
        keyNameViews[5] = findViewById(R.id.tv_btn6);
        keyNameViews[6] = findViewById(R.id.tv_btn7);
        keyNameViews[7] = findViewById(R.id.tv_btn8);

        keyPositionViews[0] = findViewById(R.id.tv_btn1_position);
        keyPositionViews[1] = findViewById(R.id.tv_btn2_position);
        keyPositionViews[2] = findViewById(R.id.tv_btn3_position);
        keyPositionViews[3] = findViewById(R.id.tv_btn4_position);
        keyPositionViews[4] = findViewById(R.id.tv_btn5_position);
        keyPositionViews[5] = findViewById(R.id.tv_btn6_position);
        keyPositionViews[6] = findViewById(R.id.tv_btn7_position);
        keyPositionViews[7] = findViewById(R.id.tv_btn8_position);

        keyStateViews[0] = findViewById(R.id.tv_btn1_state);
        keyStateViews[1] = findViewById(R.id.tv_btn2_state);
        keyStateViews[2] = findViewById(R.id.tv_btn3_state);
        keyStateViews[3] = findViewById(R.id.tv_btn4_state);
        keyStateViews[4] = findViewById(R.id.tv_btn5_state);
        keyStateViews[5] = findViewById(R.id.tv_btn6_state);
        keyStateViews[6] = findViewById(R.id.tv_btn7_state);
        keyStateViews[7] = findViewById(R.id.tv_btn8_state);
        roomView = (TextView) findViewById(R.id.tv_room);
        pwrUpView = (TextView) findViewById(R.id.tv_pwrUpRelaysMode);
        sleepView = (TextView) findViewById(R.id.tv_autoSleep);
        irView = (TextView) findViewById(R.id.tv_ir);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }

    /**
     * Key buttons are null-checked, but every id in clickViewIds must exist in each layout,
     * because the result of findViewById is used directly.
     */
    @Override
    public void bindListeners() {
        super.bindListeners();
        for (View view : buttons) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        int[] clickViewIds = new int[]{
                R.id.tv_room,
                R.id.btn_submit,
                R.id.btn_swap,
                R.id.btn_swap_relay,
                R.id.tv_autoSleep,
                R.id.tv_pwrUpRelaysMode,
                R.id.tv_ir,
                R.id.layout_L1,
                R.id.layout_L2,
                R.id.layout_L3,
                R.id.layout_L4
        };
        for (int clickViewId : clickViewIds) {
            findViewById(clickViewId).setOnClickListener(this);
        }
    }
}
