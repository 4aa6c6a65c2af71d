/*
 * Lets the user set a device's room, its model and the record behind each of its keys, then
 * publishes the result over MQTT. The device, the other devices and the place settings arrive as
 * JSON intent extras. On each start the activity queries the device config and then the scene
 * list, and refreshView builds the key grid once both replies are in. Each key record is edited
 * through the scratch record a81 in a key dialog whose rows are shown or hidden by the record's a
 * value, and the edit is copied back only when it is valid. Replies and timeouts delivered by
 * EventBus are matched to requests through the stored codes configCode, sceneCode and
 * setConfigCode.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbelongSettingsActivity extends BaseActivity {

    /**
     * Filled in place by MqttResponseParser.parseScenes from the scene reply. buildActionText,
     * buildPositionText and the scene picker all read it, so it is empty until that reply arrives.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Scratch record for the key dialog. showKeyConfig copies the chosen key's record in, each
     * picker writes one field, and onKeyOptionClicked copies it back only when isValid passes.
     */
    public final DeviceBean.A81 a81 = new DeviceBean.A81();
    /**
     * Other devices from the intent. Serial numbers stored in key records are resolved against
     * this list for names and rooms, and the single-device picker draws from it.
     */
    public List<DeviceBean> devices;
    /**
     * The key dialog that is open now. refreshKeyDialog reads its rows through this field, so the
     * field must be set before that method runs.
     */
    public CustomLayoutDialog dialog;
    public TextView roomView;
    public TextView modelView;
    /**
     * The four arrays below have six slots, the largest key count in the model map. bindButtons
     * fills them again after each layout inflation.
     */
    public Button[] buttons;
    public TextView[] actionTexts;
    public TextView[] positionTexts;
    public TextView[] stateTexts;
    public Button submitButton;
    public DeviceBean device;
    public PlaceSettingsBean placeSettings;
    /**
     * Key count of the current model, set by refreshView from the model map. It bounds both the
     * display loop and the records that saveConfig sends.
     */
    public int keyCount = 0;

    // model name -> {key count, button layout}
    public HashMap<String, int[]> model = new HashMap<>();

    /**
     * Request codes returned by MqttRequests, -1 before the first request or when a send failed.
     * Incoming events are routed by comparing their request id with these three.
     */
    public int configCode = -1;
    public int setConfigCode = -1;
    public int sceneCode = -1;

    @Override
    public void initData() {
        super.initData();

        // All three extras are JSON strings. device is later replaced by the parsed config reply,
        // so these values only seed the screen until that reply arrives.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
        buttons = new Button[6];
        actionTexts = new TextView[6];
        positionTexts = new TextView[6];
        stateTexts = new TextView[6];
        // Each entry is {key count, layout}. For example, EP1K4 gives 4 keys inflated from
        // model_ep1k4. A model missing from this map makes refreshView show an error toast and
        // draw no keys.
        model.put("EA1K1", new int[]{1, R.layout.model_ea1k1});
        model.put("EA1K2", new int[]{2, R.layout.model_ea1k2});
        model.put("EA1K3", new int[]{3, R.layout.model_ea1k3});
        model.put("EP1K4", new int[]{4, R.layout.model_ep1k4});
        // EM1K3 is given 6 keys, the full size of the per-key arrays.
        model.put("EM1K3", new int[]{6, R.layout.model_em1k3});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebelong_settings);
        // initData must run before initViews, which reads device for the title.
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Only the fixed views are bound here. The key buttons live in the per-model layout, so
        // bindButtons binds them after inflation.
        int[] ids = {R.id.tv_room, R.id.tv_model, R.id.btn_submit};
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(DeviceBean.getDisplayName(device));
        roomView = findViewById(R.id.tv_room);
        modelView = findViewById(R.id.tv_model);
        submitButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // true edits the device's own room, not a key record's room.
        if (id == R.id.tv_room) {
            showRoomPicker(true);
        } else if (id == R.id.tv_model) {
            showModelPicker();
        } else if (id == R.id.btn1) {
            showKeyConfig(0);
        } else if (id == R.id.btn2) {
            showKeyConfig(1);
        } else if (id == R.id.btn3) {
            showKeyConfig(2);
        } else if (id == R.id.btn4) {
            showKeyConfig(3);
        } else if (id == R.id.btn5) {
            showKeyConfig(4);
        } else if (id == R.id.btn6) {
            showKeyConfig(5);
        } else if (id == R.id.btn_submit) {
            saveConfig();
        }
    }

    /**
     * Each clickable layout id stands for one model. onModelChosen maps the clicked id to the
     * model string used as a key in the model map.
     */
    public final void showModelPicker() {
        new CustomLayoutDialog(this, R.layout.dialog_ebelong_model)
                .setTitleText(getString(R.string.EBELONG_model_title))
                .setShowOk(false)
                .setShowCancel(true)
                .addClickableIds(R.id.layout_ea1k1, R.id.layout_ea1k2, R.id.layout_ea1k3, R.id.layout_ep1k4, R.id.layout_em1k3)
                .setClickListener(this::onModelChosen).show();
    }

    /**
     * Sets the model and redraws the key grid, which also resizes the sub-record array to the new
     * key count. It returns true for every click, unknown ids included.
     */
    private boolean onModelChosen(final View v) {
        int id = v.getId();
        if (id == R.id.layout_ea1k1) {
            device.setModel("EA1K1");
        } else if (id == R.id.layout_ea1k2) {
            device.setModel("EA1K2");
        } else if (id == R.id.layout_ea1k3) {
            device.setModel("EA1K3");
        } else if (id == R.id.layout_ep1k4) {
            device.setModel("EP1K4");
        } else if (id == R.id.layout_em1k3) {
            device.setModel("EM1K3");
        } else {
            return true;
        }
        refreshView();
        return true;
    }

    /**
     * Rebuilds the screen from device: the room and model labels, the inflated key layout, each
     * key's action and position text, and whether submit is enabled. scenes, devices and
     * placeSettings must already be loaded, because the texts are resolved from them.
     */
    public final void refreshView() {
        if (device.getRoom() == 0) {
            roomView.setText("");
        } else {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        }
        String model = device.getModel();
        modelView.setText(model);
        ViewGroup parent = findViewById(R.id.layout_button);
        // Clearing first keeps the layout of a previously chosen model from stacking up with the
        // new one.
        parent.removeAllViews();
        if (!this.model.containsKey(model)) {
            showToast(R.string.EBELONG_model_err);
            return;
        }
        int[] buttonList = this.model.get(model);
        keyCount = buttonList[0];
        int layout = buttonList[1];
        View v = LayoutInflater.from(this).inflate(layout, parent, false);
        parent.addView(v);
        // Must follow addView so that findViewById can reach the views of the new layout.
        bindButtons();
        DeviceBean.A81[] subRecords = device.getSubRecords();
        // Grows the record array to keyCount without losing existing records. Arrays.copyOf pads
        // with null: 2 records and a switch to EP1K4 give length 4 with slots 2 and 3 null. A
        // longer array is kept as is, and only its first keyCount entries are shown or saved.
        if (subRecords == null) {
            device.setSubRecords(new DeviceBean.A81[keyCount]);
        } else if (subRecords.length < keyCount) {
            device.setSubRecords(Arrays.copyOf(subRecords, keyCount));
        }
        // Replaces nulls with empty records so that the dialog and isValid never see null.
        for (int i = 0; i < keyCount; i++) {
            if (device.getSubRecords()[i] == null) {
                device.getSubRecords()[i] = new DeviceBean.A81();
            }
        }
        subRecords = device.getSubRecords();
        // Submit is enabled only when every shown key record passes isValid and the device has a
        // nonzero room. One invalid key, or room 0, disables it.
        boolean isOk = true;
        for (int i = 0; subRecords != null && i < subRecords.length && i < keyCount; i++) {
            String name = buildActionText(subRecords[i]);
            String position = buildPositionText(subRecords[i]);
            actionTexts[i].setText(name);
            positionTexts[i].setText(position);
            if (subRecords[i].isValid()) {
                stateTexts[i].setEnabled(true);
            } else {
                stateTexts[i].setEnabled(false);
                isOk = false;
            }
        }
        if (device.getRoom() == 0) {
            isOk = false;
        }
        submitButton.setEnabled(isOk);
    }

    /**
     * Builds a key's label as a target name, then an optional slash and hint. Example: a = 531
     * with a known sn gives that device's display name from devices, shortened with limit 12, then
     * "/" and the open string. Codes 532 and 562 get no hint. A code that appears in no list is
     * shown as its number.
     */
    public final String buildActionText(final DeviceBean.A81 a) {
        String cmd = "" + a.a;
        String hint = "";
        if (a.a == 530 || a.a == 560 || a.a == 632 || a.a == 662) {
            hint = getString(R.string.close);
        } else if (a.a == 660 || a.a == 630) {
            hint = getString(R.string.stop);
        } else if (a.a == 531 || a.a == 561 || a.a == 631 || a.a == 661) {
            hint = getString(R.string.open);
        } else if (a.a == 535 || a.a == 565) {
            hint = getString(R.string.light_level_up);
        } else if (a.a == 536 || a.a == 566) {
            hint = getString(R.string.light_level_down);
        } else if (a.a == 537 || a.a == 567) {
            hint = getString(R.string.kelvin_up);
        } else if (a.a == 538 || a.a == 568) {
            hint = getString(R.string.kelvin_down);
        }
        // The slash is added only when a hint exists, so codes such as 0 or 400 show just the
        // name.
        hint = hint.isEmpty() ? hint : "/" + hint;

        // The name comes from a different source per code: the disable string for 0, the scene
        // list by id for 400, devices by sn for the 53x and 63x codes, and the place-settings
        // group of type 1 or 3 by g for the 56x and 66x codes.
        if (a.a == 0) {
            cmd = getString(R.string.disable);
        } else if (a.a == 400) {
            cmd = SceneBean.findSceneName(scenes, a.id);
        } else if (a.a == 530 || a.a == 531 || a.a == 532 || a.a == 535 || a.a == 536 || a.a == 537 || a.a == 538 || a.a == 630 || a.a == 631 || a.a == 632) {
            cmd = DeviceBean.findDisplayName(devices, a.sn);
        } else if (a.a == 560 || a.a == 561 || a.a == 562 || a.a == 565 || a.a == 566 || a.a == 567 || a.a == 568) {
            cmd = placeSettings.getGroupName(1, a.g);
        } else if (a.a == 660 || a.a == 661 || a.a == 662) {
            cmd = placeSettings.getGroupName(3, a.g);
        }
        // The name is shortened before the hint is appended, so the hint itself is never cut.
        cmd = NumberFormats.ellipsize(cmd, 12);

        return cmd + hint;
    }

    /**
     * Resolves the room name shown on a key's second line. For 400 it is the scene's room, for
     * single-device codes the target device's room, and for group codes the room stored in r. It
     * stays empty for 0, for other codes, and when the scene or device cannot be found.
     */
    public final String buildPositionText(final DeviceBean.A81 a) {
        String position = "";
        if (a.a == 400) {
            SceneBean s = SceneBean.findById(scenes, a.id);
            if (s != null) {
                position = placeSettings.getRoomName(s.getRoomId());
            }
        } else if (a.a == 530 || a.a == 531 || a.a == 532 || a.a == 535 || a.a == 536 || a.a == 537 || a.a == 538 || a.a == 630 || a.a == 631 || a.a == 632) {
            DeviceBean d = DeviceBean.findBySerial(devices, a.sn);
            if (d != null) {
                position = placeSettings.getRoomName(d.getRoom());
            }
        } else if (a.a == 560 || a.a == 561 || a.a == 562 || a.a == 565 || a.a == 566 || a.a == 567 || a.a == 568) {
            position = placeSettings.getRoomName(a.r);
        } else if (a.a == 660 || a.a == 661 || a.a == 662) {
            position = placeSettings.getRoomName(a.r);
        }
        return position;
    }

    /**
     * Opens the key dialog for one index. refreshKeyDialog runs only after dialog has been
     * assigned, because it reads the dialog's views through that field.
     */
    public final void showKeyConfig(final int index) {
        // Edits a copy, so closing the dialog any way other than a valid OK leaves the stored
        // record unchanged.
        a81.copyFrom(device.getSubRecords()[index]);
        (dialog = new CustomLayoutDialog(this, R.layout.dialog_ebelong_key_config))
                .setTitleText(getString(R.string.EBELONG_key_title, index + 1))
                .addClickableIds(R.id.tv_action, R.id.tv_light, R.id.tv_lights, R.id.tv_curtain, R.id.tv_curtains, R.id.tv_scene, R.id.tv_room)
                .setClickListener(v -> onKeyOptionClicked(index, v)).show();
        refreshKeyDialog();
    }

    /**
     * Only an OK click with a valid scratch record commits and returns true. Every other click
     * returns false, including OK with an invalid record; option clicks first open the matching
     * picker.
     */
    private boolean onKeyOptionClicked(final int index, final View v) {
        int id = v.getId();
        if (id == R.id.tv_ok) {
            if (a81.isValid()) {
                device.getSubRecords()[index].copyFrom(a81);
                refreshView();
                return true;
            }
        } else if (id == R.id.tv_action) {
            showActionPicker(index);
        } else if (id == R.id.tv_light) {
            // One device picker serves two rows: type 1 for tv_light and type 3 for tv_curtain.
            // Both write the chosen serial number into sn.
            showLightPicker(1);
        } else if (id == R.id.tv_lights) {
            showLightsPicker();
        } else if (id == R.id.tv_curtain) {
            showLightPicker(3);
        } else if (id == R.id.tv_curtains) {
            showCurtainsPicker();
        } else if (id == R.id.tv_scene) {
            showScenePicker();
        } else if (id == R.id.tv_room) {
            showRoomPicker(false);
        }
        return false;
    }

    public final void showActionPicker(int index) {
        final List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.EBELONG_a_0)));
        // The hex values equal the decimal codes used elsewhere, for example 0x190 is 400, 0x212
        // is 530 and 0x294 is 660. The chosen value therefore matches the checks in
        // buildActionText and refreshKeyDialog.
        items.add(new ChoiceItem(0x190, getString(R.string.EBELONG_a_400)));
        items.add(new ChoiceItem(0x212, getString(R.string.EBELONG_a_530)));
        items.add(new ChoiceItem(0x213, getString(R.string.EBELONG_a_531)));
        items.add(new ChoiceItem(0x214, getString(R.string.EBELONG_a_532)));
        // The 535 to 538 and 565 to 568 entries are offered only for EP1K4 and EM1K3.
        if (device.getModel().equals("EP1K4") || device.getModel().equals("EM1K3")) {
            items.add(new ChoiceItem(0x217, getString(R.string.EBELONG_a_535)));
            items.add(new ChoiceItem(0x218, getString(R.string.EBELONG_a_536)));
            items.add(new ChoiceItem(0x219, getString(R.string.EBELONG_a_537)));
            items.add(new ChoiceItem(0x21A, getString(R.string.EBELONG_a_538)));
        }
        items.add(new ChoiceItem(0x230, getString(R.string.EBELONG_a_560)));
        items.add(new ChoiceItem(0x231, getString(R.string.EBELONG_a_561)));
        items.add(new ChoiceItem(0x232, getString(R.string.EBELONG_a_562)));
        if (device.getModel().equals("EP1K4") || device.getModel().equals("EM1K3")) {
            items.add(new ChoiceItem(0x235, getString(R.string.EBELONG_a_565)));
            items.add(new ChoiceItem(0x236, getString(R.string.EBELONG_a_566)));
            items.add(new ChoiceItem(0x237, getString(R.string.EBELONG_a_567)));
            items.add(new ChoiceItem(0x238, getString(R.string.EBELONG_a_568)));
        }
        items.add(new ChoiceItem(0x276, getString(R.string.EBELONG_a_630)));
        items.add(new ChoiceItem(0x277, getString(R.string.EBELONG_a_631)));
        items.add(new ChoiceItem(0x278, getString(R.string.EBELONG_a_632)));
        items.add(new ChoiceItem(0x294, getString(R.string.EBELONG_a_660)));
        items.add(new ChoiceItem(0x295, getString(R.string.EBELONG_a_661)));
        items.add(new ChoiceItem(0x296, getString(R.string.EBELONG_a_662)));

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.EBELONG_key_title, index + 1))
                .setItems(items)
                .setOnChoiceListener(this::onActionChosen)
                .show();
    }

    private void onActionChosen(final ChoiceItem item) {
        // Only a is replaced. sn, g, id and r keep their earlier values when the action changes.
        a81.a = (Integer) item.getValue();
        refreshKeyDialog();
    }

    /**
     * Single select with empty selection disallowed, which onLightChosen relies on when it reads
     * element 0.
     */
    public final void showLightPicker(int devType) {
        final List<DeviceBean> lights = DeviceBean.filterByDevType(devices, devType);
        new DeviceSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(lights)
                .setRoomIds(devType)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setConfirmListener(this::onLightChosen).show();
    }

    private void onLightChosen(final List<DeviceBean> deviceBeans) {
        a81.sn = deviceBeans.get(0).getSerialNumber();
        refreshKeyDialog();
    }

    /**
     * Group type 1 is used both for the current selection here and for the name shown in
     * refreshKeyDialog.
     */
    public final void showLightsPicker() {
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getSubgroups(true))
                .setCurrentSubgroup(placeSettings.findGroup(1, a81.g))
                .setOnSubgroupSelectedListener(this::onLightsChosen).show();
    }

    private void onLightsChosen(final SubgroupBean subgroup) {
        a81.g = subgroup.getId();
        refreshKeyDialog();
    }

    /**
     * Same flow as showLightsPicker, but with curtain subgroups and group type 3. Both pickers
     * write into the shared g field.
     */
    public final void showCurtainsPicker() {
        new SubgroupChoiceDialog(this)
                .setSubgroups(placeSettings.getCurtainSubgroups(true))
                .setCurrentSubgroup(placeSettings.findGroup(3, a81.g))
                .setOnSubgroupSelectedListener(this::onCurtainsChosen).show();
    }

    private void onCurtainsChosen(final SubgroupBean subgroup) {
        a81.g = subgroup.getId();
        refreshKeyDialog();
    }

    public final void showScenePicker() {
        new SceneSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setScenes(scenes)
                .setOnSceneSelectedListener(this::onSceneChosen).show();
    }

    private void onSceneChosen(final SceneBean scene) {
        a81.id = scene.getId();
        refreshKeyDialog();
    }

    /**
     * One picker for two targets: true reads and writes the device's room, false reads and writes
     * the scratch record's r. The room list is requested with the negated flag.
     */
    public final void showRoomPicker(final boolean setRoomView) {
        RoomBean r;
        if (setRoomView) {
            r = placeSettings.findRoom(device.getRoom());
        } else {
            r = placeSettings.findRoom(a81.r);
        }
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms(!setRoomView))
                .setCurrentRoom(r)
                .setOnRoomSelectedListener(room -> onRoomChosen(setRoomView, room)).show();
    }

    /**
     * Redraws only the view whose value changed: the main screen for the device room, the key
     * dialog for r.
     */
    private void onRoomChosen(final boolean setRoomView, final RoomBean room) {
        if (setRoomView) {
            device.setRoom(room.getId());
            refreshView();
        } else {
            a81.r = room.getId();
            refreshKeyDialog();
        }
    }

    /**
     * Syncs the key dialog with the scratch record: first the action label, then which target rows
     * are visible. Example: a = 561 shows tv_lights with the type 1 group name for g and tv_room
     * with the name for r, and hides the scene, light, curtain and curtains rows. a = 0 hides
     * every target row.
     */
    public final void refreshKeyDialog() {
        TextView tv0 = dialog.findViewById(R.id.tv_action);
        if (a81.a == 0) {
            tv0.setText(R.string.EBELONG_a_0);
        } else if (a81.a == 400) {
            tv0.setText(R.string.EBELONG_a_400);
        } else if (a81.a == 530) {
            tv0.setText(R.string.EBELONG_a_530);
        } else if (a81.a == 531) {
            tv0.setText(R.string.EBELONG_a_531);
        } else if (a81.a == 532) {
            tv0.setText(R.string.EBELONG_a_532);
        } else if (a81.a == 535) {
            tv0.setText(R.string.EBELONG_a_535);
        } else if (a81.a == 536) {
            tv0.setText(R.string.EBELONG_a_536);
        } else if (a81.a == 537) {
            tv0.setText(R.string.EBELONG_a_537);
        } else if (a81.a == 538) {
            tv0.setText(R.string.EBELONG_a_538);
        } else if (a81.a == 560) {
            tv0.setText(R.string.EBELONG_a_560);
        } else if (a81.a == 561) {
            tv0.setText(R.string.EBELONG_a_561);
        } else if (a81.a == 562) {
            tv0.setText(R.string.EBELONG_a_562);
        } else if (a81.a == 565) {
            tv0.setText(R.string.EBELONG_a_565);
        } else if (a81.a == 566) {
            tv0.setText(R.string.EBELONG_a_566);
        } else if (a81.a == 567) {
            tv0.setText(R.string.EBELONG_a_567);
        } else if (a81.a == 568) {
            tv0.setText(R.string.EBELONG_a_568);
        } else if (a81.a == 630) {
            tv0.setText(R.string.EBELONG_a_630);
        } else if (a81.a == 631) {
            tv0.setText(R.string.EBELONG_a_631);
        } else if (a81.a == 632) {
            tv0.setText(R.string.EBELONG_a_632);
        } else if (a81.a == 660) {
            tv0.setText(R.string.EBELONG_a_660);
        } else if (a81.a == 661) {
            tv0.setText(R.string.EBELONG_a_661);
        } else if (a81.a == 662) {
            tv0.setText(R.string.EBELONG_a_662);
        } else {
            // Codes without a label string are shown as their number.
            tv0.setText(a81.a + "");
        }

        dialog.setViewVisibility(R.id.tv_scene, a81.a == 400 ? View.VISIBLE : View.GONE);
        if (a81.a == 400) {
            // An id of 0 means no scene has been picked yet, so the row shows empty text.
            if (a81.id != 0) {
                dialog.setViewText(R.id.tv_scene, SceneBean.findSceneName(scenes, a81.id));
            } else {
                dialog.setViewText(R.id.tv_scene, "");
            }
        }
        boolean aLight = a81.a == 530 || a81.a == 531 || a81.a == 532
                || a81.a == 535 || a81.a == 536 || a81.a == 537 || a81.a == 538;
        dialog.setViewVisibility(R.id.tv_light, aLight ? View.VISIBLE : View.GONE);
        if (aLight) {
            dialog.setViewText(R.id.tv_light, DeviceBean.findDisplayName(devices, a81.sn));
        }
        boolean aLights = a81.a == 560 || a81.a == 561 || a81.a == 562
                || a81.a == 565 || a81.a == 566 || a81.a == 567 || a81.a == 568;
        dialog.setViewVisibility(R.id.tv_lights, aLights ? View.VISIBLE : View.GONE);
        if (aLights) {
            dialog.setViewText(R.id.tv_lights, placeSettings.getGroupName(1, a81.g));
        }
        boolean aCurtain = a81.a == 630 || a81.a == 631 || a81.a == 632;
        dialog.setViewVisibility(R.id.tv_curtain, aCurtain ? View.VISIBLE : View.GONE);
        if (aCurtain) {
            dialog.setViewText(R.id.tv_curtain, DeviceBean.findDisplayName(devices, a81.sn));
        }
        boolean aCurtains = a81.a == 660 || a81.a == 661 || a81.a == 662;
        dialog.setViewVisibility(R.id.tv_curtains, aCurtains ? View.VISIBLE : View.GONE);
        if (aCurtains) {
            dialog.setViewText(R.id.tv_curtains, placeSettings.getGroupName(3, a81.g));
        }
        // The room row appears only for group codes (56x and 66x). Scene and single-device targets
        // take their room from the target itself, as in buildPositionText.
        dialog.setViewVisibility(R.id.tv_room, aCurtains || aLights ? View.VISIBLE : View.GONE);
        if (aCurtains || aLights) {
            dialog.setViewText(R.id.tv_room, placeSettings.getRoomName(a81.r));
        }
    }

    /**
     * Looks up the key views in the newly inflated layout. An id missing from that layout gives
     * null; only the click-listener loop checks for it, and refreshView touches indices below
     * keyCount only.
     */
    public final void bindButtons() {
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6};
        buttons[0] = findViewById(R.id.btn1);
        buttons[1] = findViewById(R.id.btn2);
        buttons[2] = findViewById(R.id.btn3);
        buttons[3] = findViewById(R.id.btn4);
        buttons[4] = findViewById(R.id.btn5);
        buttons[5] = findViewById(R.id.btn6);
        actionTexts[0] = findViewById(R.id.tv_btn1);
        actionTexts[1] = findViewById(R.id.tv_btn2);
        actionTexts[2] = findViewById(R.id.tv_btn3);
        actionTexts[3] = findViewById(R.id.tv_btn4);
        actionTexts[4] = findViewById(R.id.tv_btn5);
        actionTexts[5] = findViewById(R.id.tv_btn6);
        positionTexts[0] = findViewById(R.id.tv_btn1_position);
        positionTexts[1] = findViewById(R.id.tv_btn2_position);
        positionTexts[2] = findViewById(R.id.tv_btn3_position);
        positionTexts[3] = findViewById(R.id.tv_btn4_position);
        positionTexts[4] = findViewById(R.id.tv_btn5_position);
        positionTexts[5] = findViewById(R.id.tv_btn6_position);
        stateTexts[0] = findViewById(R.id.tv_btn1_state);
        stateTexts[1] = findViewById(R.id.tv_btn2_state);
        stateTexts[2] = findViewById(R.id.tv_btn3_state);
        stateTexts[3] = findViewById(R.id.tv_btn4_state);
        stateTexts[4] = findViewById(R.id.tv_btn5_state);
        stateTexts[5] = findViewById(R.id.tv_btn6_state);
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Sends the room, the model under key a4 and the key records under key a81, one JSON object
     * per key up to keyCount. A returned code of -1 means the request was not sent and is reported
     * at once as a failed save. Otherwise loading lasts until a reply or a timeout with
     * setConfigCode arrives.
     */
    public final void saveConfig() {
        JSONObject c = new JSONObject();
        JSONArray a81 = new JSONArray();
        for (int i = 0; i < keyCount && i < device.getSubRecords().length; i++) {
            a81.put(device.getSubRecords()[i].toJson());
        }
        try {
            c.put("room", device.getRoom());
            c.put("a4", device.getModel());
            c.put("a81", a81);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoading();
        setConfigCode = MqttRequests.updateDeviceConfig(device.getSerialNumber(), c);
        if (setConfigCode == -1) {
            onSaveConfig(false);
        }
    }

    /**
     * First step of the load chain. The reply carrying configCode leads to onConfigInfo and then
     * to loadScenes.
     */
    public final void loadConfig() {
        showLoading();
        configCode = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (configCode == -1) {
            showLoadError();
        }
    }

    /**
     * Retry restarts the chain from loadConfig; back finishes the activity.
     */
    public final void showLoadError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry).setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::exitOnFailure).show();
    }

    public final void onConfigInfo() {
        loadScenes();
    }

    /**
     * The loading state from loadConfig stays up across this second request. It is hidden only in
     * onGetSceneInfo or showSceneLoadError.
     */
    public final void loadScenes() {
        sceneCode = MqttRequests.queryScenes();
        if (sceneCode == -1) {
            showSceneLoadError();
        }
    }

    public final void showSceneLoadError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    /**
     * Both the device and the scenes are in at this point, so refreshView can resolve every name.
     */
    public final void onGetSceneInfo() {
        hideLoading();
        refreshView();
    }

    public final void onSaveConfig(boolean ok) {
        hideLoading();
        if (ok) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.err_save);
        }
    }

    private void retryLoadConfig() {
        loadConfig();
    }

    private boolean exitOnFailure() {
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Each start queries the config again, and the reply replaces device. Edits not yet saved
        // are therefore replaced whenever the activity starts again.
        loadConfig();
    }

    @Override
    public void onStop() {
        // After unregistering, replies and timeouts are no longer delivered to this screen while
        // it is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread, so results can update views directly. Config replies replace device
     * and lead on to the scene query, save replies succeed only on result code 0, and scene
     * replies fill scenes in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int messageId = event.getRequestId();
        int status = event.getResultCode();
        if (messageId == configCode) {
            // The result code is not checked here. A null parse result is the only failure signal.
            DeviceBean device = MqttResponseParser.parseDevice(event);
            if (device != null) {
                this.device = device;
                onConfigInfo();
            } else {
                showLoadError();
            }
        } else if (messageId == setConfigCode) {
            onSaveConfig(status == 0);
        } else if (messageId == sceneCode) {
            if (MqttResponseParser.parseScenes(event, scenes)) {
                onGetSceneInfo();
            } else {
                showSceneLoadError();
            }
        }
    }

    /**
     * Timeouts use the same routing as replies and end in the same failure paths as a failed
     * reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(final MqttPublishTimeoutEvent event) {
        int messageId = event.getRequestId();
        if (messageId == configCode) {
            showLoadError();
        } else if (messageId == setConfigCode) {
            onSaveConfig(false);
        } else if (messageId == sceneCode) {
            showSceneLoadError();
        }
    }
}
