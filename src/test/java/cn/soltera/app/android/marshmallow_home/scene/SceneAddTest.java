/*
 * Robolectric tests of the standard scene editor, which is reached from the scene list's "add"
 * menu, from a stored scene's row in the list, or by an intent in copy mode, with the gateway
 * simulated over MQTT. Each test adds devices to the gateway, drives the editor's dialogs, saves,
 * and checks the JSON the gateway stored. The dialogs cover the name, room, icon, executers,
 * instructs and light controls. openNew and instruct share the steps of opening the editor and the
 * instruct dialog. more picks an entry from the editor's popup menu. rowOf turns an executer and
 * instruct index into a row of the instruct list. The tests also check the errors reported for a
 * taken name and for a device with state 0, the prompt on leaving, the clipboard copy and paste,
 * and the save as a picture.
 */
package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.tick;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.TextView;

import app.dialog.AcModeDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.SceneIconDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ScenesGateway;

/**
 * The standard scene editor: a scene built from the list's "add", its executers and instructs, and its save as a
 * task (q24, then q32 until complete).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SceneAddTest {
    private MqttTestSupport mqtt;
    private ScenesGateway scenes;

    @Before
    public void setUp() throws Exception {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        mqtt.gateway.putRoom(1, "Living", 1);
        // Lamp L1 is on the gateway in every test and counts in openNew's deviceCount, so a test
        // that adds one more device passes 2.
        mqtt.gateway.putDevice(new JSONObject("{sn:'L1',devType:1,room:1,name:'Lamp',state:1,on:0,level:0.2,kelvin:3000}"));
        scenes = ScenesGateway.of(mqtt.gateway);
    }

    @After
    public void tearDown() throws Exception {
        mqtt.stop();
    }

    /** The editor as the scene list opens it for a new standard scene, once its devices are in. */
    private SceneAddActivity openNew(int deviceCount) throws Exception {
        SceneMgmtActivity list = start(SceneMgmtActivity.class);
        // The add menu is tapped only once the list holds the place settings. The editor it
        // launches is then taken from the list's started intent.
        MqttTestSupport.await(() -> list.placeSettings != null, "the place settings");
        click(list, R.id.btn_title_bar_action);
        tick(list.getString(R.string.scene_mgmt_add0));
        SceneAddActivity screen = start(awaitStarted(list));
        // Both conditions must hold before the test goes on: every device on the gateway is
        // loaded, and savedJson is set. For example, deviceCount 2 means L1 plus one added lamp.
        MqttTestSupport.await(() -> screen.devices.size() == deviceCount && screen.savedJson != null, "the devices");
        return screen;
    }

    /** The instruct dialog: sets the action, then clicks the value row, leaving the picker to the caller. */
    private static CustomLayoutDialog instruct(String action, int valueRow) {
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        if (action != null) {
            dialog.findViewById(R.id.tv_name).performClick();
            choose(action);
        }
        dialog.findViewById(valueRow).performClick();
        return dialog;
    }

    @Test
    public void aNewSceneIsBuiltAndSaved() throws Exception {
        // Lamp 2 belongs to subgroup 2, so the device dialog also offers its group. The group is
        // expected to be saved as an executer of kind 2 with groupId 2.
        mqtt.gateway.putSubgroup(1, 2, "Ceiling", 0);
        mqtt.gateway.putDevice(new JSONObject("{sn:'L2',devType:1,room:1,subgroup:2,name:'Lamp 2',state:1}"));
        SceneAddActivity screen = openNew(2);
        click(screen, R.id.tv_name);
        input("Evening");
        click(screen, R.id.tv_room);
        choose("Living");
        click(screen, R.id.tv_icon);
        // Icon row 2 is stored as icon 2.
        row(awaitDialog(SceneIconDialog.class).findViewById(R.id.recycler_view), 2).performClick();

        click(screen, R.id.btn_executer_add);
        // the lamp and the ceiling lights' group
        DeviceSelectDialog devices = awaitDialog(DeviceSelectDialog.class);
        row(devices.findViewById(R.id.recycler_view), 0).performClick();
        row(devices.findViewById(R.id.recycler_view), 1).performClick();
        devices.findViewById(R.id.btn_ok).performClick();
        // The scene executer added here is listed first, under "Scenes", and is stored as executer
        // 0 with kind 0. The lamp and the group follow in the order they were picked.
        click(screen, R.id.btn_executer_add_scenes);
        RecyclerView list = screen.findViewById(R.id.rv_instruct);
        // the headers' types: the scene executer's, the lamp's, the group's
        assertEquals("Scenes", ((TextView) row(list, 0).findViewById(R.id.tv_devType)).getText().toString());
        assertEquals("Lights", ((TextView) row(list, 1).findViewById(R.id.tv_devType)).getText().toString());
        assertEquals("Light groups", ((TextView) row(list, 2).findViewById(R.id.tv_devType)).getText().toString());

        // the lamp (header row 1): on, then brightness 40 % after 500 ms
        row(list, 1).findViewById(R.id.btn_add).performClick();
        CustomLayoutDialog dialog = instruct(null, R.id.tv_on);
        choose(screen.getString(R.string.scene_add_on));
        dialog.findViewById(R.id.tv_ok).performClick();
        row(list, 1).findViewById(R.id.btn_add).performClick();
        // The level action's value row opens a LightControlDialog. The 40 typed there is stored as
        // the fraction 0.4.
        dialog = instruct(screen.getString(R.string.scene_add_action_name_level), R.id.tv_level);
        Dialog light = awaitDialog(LightControlDialog.class);
        light.findViewById(R.id.tv_level).performClick();
        input("40");
        // Back closes the light dialog but keeps the value it set, returning to the instruct
        // dialog for the delay.
        light.onBackPressed();
        dialog.findViewById(R.id.tv_delay).performClick();
        input("500");
        dialog.findViewById(R.id.tv_ok).performClick();

        click(screen, R.id.btn_title_bar_action);
        awaitToast(screen.getString(R.string.scene_add_save_success));
        // After the save, the editor's scene holds the id the gateway gave it, and that id is used
        // to read the stored scene.
        JSONObject saved = scenes.getScene(screen.scene.getId());
        assertEquals("Evening", saved.getString("name"));
        assertEquals(1, saved.getInt("roomId"));
        assertEquals(2, saved.getInt("icon"));
        JSONArray executers = saved.getJSONArray("executers");
        assertEquals(0, executers.getJSONObject(0).getInt("kind"));
        assertEquals(2, executers.getJSONObject(2).getInt("kind"));
        assertEquals(2, executers.getJSONObject(2).getInt("groupId"));
        // Executer 1 is the lamp. Its instructs keep their order of adding: "on" first, then the
        // level with its 500 ms delay.
        JSONArray instructs = executers.getJSONObject(1).getJSONArray("instructs");
        assertEquals(1, instructs.getJSONObject(0).getInt("on"));
        assertEquals(0.4, instructs.getJSONObject(1).getDouble("level"), 1e-9);
        assertEquals(500, instructs.getJSONObject(1).getInt("delay"));
    }

    /** Picks the entry of the editor's more menu. */
    private static void more(SceneAddActivity screen, int entry) {
        click(screen, R.id.btn_title_bar_action1);
        RecyclerView menu = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        row(menu, entry).performClick();
    }

    @Test
    public void aTakenNameAndFailedDevicesAreReportedAndLeavingUnsavedAsks() throws Exception {
        // With "Taken" already stored, a save under the same name is expected to be refused.
        scenes.putScene(SceneMgmtTest.scene(0, "Taken").toJson());
        // Lamp 2 has state 0, and saving a scene with it as an executer is expected to report it
        // by name.
        mqtt.gateway.putDevice(new JSONObject("{sn:'L2',devType:1,room:1,name:'Lamp 2',state:0}"));
        SceneAddActivity screen = openNew(2);
        click(screen, R.id.tv_name);
        input("Taken");
        click(screen, R.id.btn_executer_add);
        DeviceSelectDialog devices = awaitDialog(DeviceSelectDialog.class);
        row(devices.findViewById(R.id.recycler_view), 1).performClick();
        devices.findViewById(R.id.btn_ok).performClick();

        click(screen, R.id.btn_title_bar_action);
        // message() reads the text of the message dialog now showing.
        assertEquals(screen.getString(R.string.err_scene_add_exist_name), message());
        confirm();
        // its single OK only closes: the save is not sent again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Still one scene: the refused save stored nothing.
        assertEquals(1, scenes.sceneCount());
        click(screen, R.id.tv_name);
        input("Fresh");
        click(screen, R.id.btn_title_bar_action);
        // The text is the resource message followed by one numbered line per failed device, here
        // "1. Lamp 2\n".
        assertEquals(screen.getString(R.string.err_scene_add_install_config_message) + "1. Lamp 2\n", message());
        // The negative button closes the report, and the scene is already stored as id 2 under its
        // new name.
        awaitDialog(MessageDialog.class).findViewById(R.id.negative).performClick();
        assertEquals("Fresh", scenes.getScene(2).getString("name"));

        screen.onBackPressed();
        assertEquals(screen.getString(R.string.scene_add_not_saved_message), message());
        // Confirming the prompt lets the editor finish.
        confirm();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSceneIsCopiedThroughTheClipboardAndSavedAsAPicture() throws Exception {
        SceneBean evening = SceneMgmtTest.scene(0, "Evening");
        evening.setId(scenes.putScene(evening.toJson()));
        // a copy, as the list opens one (editMode 2): no id, no name until one is given
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneAddActivity.class)
                .putExtra("placeSettings", mqtt.gateway.settings().toString()).putExtra("scenes", "[]")
                .putExtra("id", evening.getId()).putExtra("scene", evening.toJson().toString()).putExtra("editMode", 2);
        SceneAddActivity copy = start(intent);
        // The wait ends once the single executer of the source scene is loaded.
        MqttTestSupport.await(() -> copy.savedJson != null && copy.scene.getExecuters().size() == 1, "the scene");
        click(copy, R.id.btn_title_bar_action);
        assertEquals(copy.getString(R.string.err_scene_add_null_name), ShadowToast.getTextOfLatestToast());
        more(copy, 0);
        ClipboardManager clipboard = (ClipboardManager) copy.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the scene JSON, which includes executer L1's sn.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("\"sn\":\"L1\""));
        click(copy, R.id.tv_name);
        input("Evening 2");
        click(copy, R.id.btn_title_bar_action);
        awaitToast(copy.getString(R.string.scene_add_save_success));
        // Two scenes are stored now: the source and its copy.
        assertEquals(2, scenes.sceneCount());

        // The new editor starts empty. Pasting asks for a confirm and then brings in the
        // clipboard's executer L1.
        SceneAddActivity screen = openNew(1);
        more(screen, 1);
        confirm();
        assertEquals("L1", screen.scene.getExecuters().get(0).getSn());
        // The permission is granted before the picture save. The save inserts the picture through
        // MediaStore, under a relative path that holds the app name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        more(screen, 2);
        assertEquals(screen.getString(R.string.scene_add_more_save_image_success), ShadowToast.getTextOfLatestToast());
        ContentValues picture = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(picture.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).contains(screen.getString(R.string.app_name)));
    }

    /** The row of the executer's header, or of its instruct i. */
    private static android.view.View rowOf(SceneAddActivity screen, int executer, int instruct) {
        SceneBean.Executer target = screen.scene.getExecuters().get(executer);
        for (int i = 0; i < screen.instructItems.size(); i++) {
            if (screen.instructItems.get(i).executer == target) {
                return row(screen.recyclerView, i + 1 + instruct);
            }
        }
        throw new AssertionError("no executer " + executer);
    }

    @Test
    public void instructsOfEachDeviceTypeAreChangedAndTheSceneSaved() throws Exception {
        mqtt.gateway.putDevice(new JSONObject("{sn:'L2',devType:1,room:1,name:'Lamp 2',state:1,on:0,level:0.2,kelvin:3000}"));
        mqtt.gateway.putDevice(new JSONObject("{sn:'R1',devType:2,room:1,name:'Switch',state:1,relays:[0,0],relaysNames:['Fan','Pump']}"));
        mqtt.gateway.putDevice(new JSONObject("{sn:'C1',devType:3,room:1,name:'Curtain',state:1}"));
        mqtt.gateway.putDevice(new JSONObject("{sn:'A1',devType:11,room:1,name:'Aircon',state:1}"));
        // The five added devices have types 1, 2, 3, 11 and 5, which give the lamp, switch,
        // curtain, air-conditioner and music instruct dialogs.
        mqtt.gateway.putDevice(new JSONObject("{sn:'M1',devType:5,room:1,name:'Music',state:1,names:['Song A','Song B']}"));
        SceneBean mix = SceneMgmtTest.scene(0, "Mix");
        SceneBean.Instruct level = new SceneBean.Instruct(1);
        level.setAction(5);
        // as the gateway may keep it, off the slider's steps
        level.setLevel(0.456);
        // The level is appended after executer 0's existing instruct, so the lamp starts with two
        // instructs, at indices 0 and 1.
        mix.getExecuters().get(0).getInstructs().add(level);
        for (String sn : new String[]{"L2", "R1", "C1", "A1", "M1"}) {
            int type = mqtt.gateway.getDevice(sn).getInt("devType");
            // Executers 1 to 5 follow the array's order, and the rowOf indices and the saved-JSON
            // indices below rely on that order.
            mix.getExecuters().add(new SceneBean.Executer(1, type, sn, 0, 1));
        }
        int id = scenes.putScene(mix.toJson());
        SceneMgmtActivity list = start(SceneMgmtActivity.class);
        MqttTestSupport.await(() -> list.filteredScenes.size() == 1, "the scene listed");
        row(list.recyclerView, 0).performClick();
        SceneAddActivity screen = start(awaitStarted(list));
        // Six devices are expected: L1 from setUp plus the five added here.
        MqttTestSupport.await(() -> screen.savedJson != null && screen.devices.size() == 6, "the scene");

        // the lamp: "on" becomes 4000 K, a colour goes before the brightness, which is deleted
        rowOf(screen, 0, 0).performClick();
        choose(screen.getString(R.string.modify));
        CustomLayoutDialog dialog = instruct(screen.getString(R.string.scene_add_action_name_kelvin), R.id.tv_kelvin);
        Dialog light = awaitDialog(LightControlDialog.class);
        light.findViewById(R.id.tv_kelvin).performClick();
        input("4000");
        light.onBackPressed();
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 0, 1).performClick();
        // Inserting before instruct 1 puts the colour at index 1 and moves the level to index 2.
        choose(screen.getString(R.string.insert_before));
        dialog = instruct(screen.getString(R.string.scene_add_action_name_color), R.id.layout_color);
        light = awaitDialog(LightControlDialog.class);
        light.findViewById(R.id.tv_color).performClick();
        input("FF0000");
        light.onBackPressed();
        dialog.findViewById(R.id.tv_ok).performClick();
        // the brightness opens on the slider's step, then goes
        rowOf(screen, 0, 2).performClick();
        choose(screen.getString(R.string.modify));
        dialog = instruct(null, R.id.tv_level);
        light = awaitDialog(LightControlDialog.class);
        // The stored 0.456 is shown as 46%.
        assertEquals("46%", ((TextView) light.findViewById(R.id.tv_level)).getText().toString());
        light.onBackPressed();
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 0, 2).performClick();
        // After the delete, the lamp holds kelvin and then colour, the two instructs both lamps
        // are expected to store.
        choose(screen.getString(R.string.del));
        // copied to the second lamp
        rowOf(screen, 0, -1).findViewById(R.id.btn_copy).performClick();
        rowOf(screen, 1, -1).findViewById(R.id.btn_paste).performClick();
        // the switch's second key, the curtain to 60 %
        rowOf(screen, 2, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(null, R.id.tv_key);
        // The option text is the key label for 2 followed by the relay name. It is stored as
        // keyIndex 1, so keys are counted from zero in the JSON.
        choose(screen.getString(R.string.scene_add_action_key_value, 2) + "(Pump)");
        dialog.findViewById(R.id.tv_button).performClick();
        choose(screen.getString(R.string.scene_add_action_button_open));
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 3, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(null, R.id.tv_opened_percent);
        // The curtain's 60 is stored as openedPercent 60, a whole number, unlike the fractions
        // stored for level and volume.
        input("60");
        dialog.findViewById(R.id.tv_ok).performClick();
        // the air conditioner: mode, fan speed, temperature
        rowOf(screen, 4, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(screen.getString(R.string.scene_add_action_name_vac_mode), R.id.tv_vac_mode);
        // AcModeDialog row 1 is stored as acMode 1.
        row(awaitDialog(AcModeDialog.class).findViewById(R.id.recycler_view), 1).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 4, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(screen.getString(R.string.scene_add_action_name_vac_speed), R.id.tv_vac_speed);
        row(awaitDialog(AcModeDialog.class).findViewById(R.id.recycler_view), 3).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 4, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(screen.getString(R.string.scene_add_action_name_vac_temp), R.id.tv_vac_temp);
        input("26");
        dialog.findViewById(R.id.tv_ok).performClick();
        // the music: a song of its play list (q55), then the volume
        rowOf(screen, 5, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(null, R.id.tv_play);
        choose("Song B");
        dialog.findViewById(R.id.tv_ok).performClick();
        rowOf(screen, 5, -1).findViewById(R.id.btn_add).performClick();
        dialog = instruct(screen.getString(R.string.scene_add_action_name_volume), R.id.tv_volume);
        // The volume 45 is shown as "45%" and stored as 0.45.
        input("45");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("45%", ((TextView) rowOf(screen, 5, 1).findViewById(R.id.tv_instruct_value)).getText().toString());

        click(screen, R.id.btn_title_bar_action);
        awaitToast(screen.getString(R.string.scene_add_save_success));
        JSONArray executers = scenes.getScene(id).getJSONArray("executers");
        // Both lamps are checked, because L2 received L1's pasted instructs.
        for (int e = 0; e < 2; e++) {
            JSONArray lamp = executers.getJSONObject(e).getJSONArray("instructs");
            assertEquals(2, lamp.length());
            assertEquals(4000, lamp.getJSONObject(0).getInt("kelvin"));
            // The mask keeps only the low 24 bits, so any alpha byte in the stored colour does not
            // affect the comparison with FF0000.
            assertEquals(0xFF0000, lamp.getJSONObject(1).getInt("color") & 0xFFFFFF);
        }
        JSONObject key = executers.getJSONObject(2).getJSONArray("instructs").getJSONObject(0);
        assertEquals(1, key.getInt("keyIndex"));
        assertEquals(1, key.getInt("buttonState"));
        assertEquals(60, executers.getJSONObject(3).getJSONArray("instructs").getJSONObject(0).getInt("openedPercent"));
        JSONArray ac = executers.getJSONObject(4).getJSONArray("instructs");
        assertEquals(1, ac.getJSONObject(0).getInt("acMode"));
        assertEquals(26.0, ac.getJSONObject(2).getDouble("acTemperature"), 1e-9);
        JSONArray music = executers.getJSONObject(5).getJSONArray("instructs");
        assertEquals("Song B", music.getJSONObject(0).getString("playName"));
        assertEquals(0.45, music.getJSONObject(1).getDouble("volume"), 1e-9);
    }
}
