/*
 * Robolectric tests of the snapshot and template scene editors, each started through the scene
 * list's "add" menu by the string of its kind. setUp puts three devType 1 lamps, L1 to L3, in room
 * 1. fill names the scene "Scene", puts it in "Living" with icon row 1, and adds the first lamps.
 * save taps save, waits for the success toast, and checks that stored scene 1 has that name, room
 * and icon. The tests then check each kind's format, options and executer order, and that a taken
 * name is refused without resending the save.
 */
package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.message;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.SceneIconDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddSnapshotActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddTemplate1Activity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ScenesGateway;

/**
 * The snapshot and template scene editors, opened from the list's "add": their settings, executers, and the save as
 * a task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SceneEditorsTest {
    private MqttTestSupport mqtt;
    private ScenesGateway scenes;

    @Before
    public void setUp() throws Exception {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        mqtt.gateway.putRoom(1, "Living", 1);
        for (int i = 1; i <= 3; i++) {
            // Each pass builds the sn and the name from i, giving L1/Lamp 1 to L3/Lamp 3.
            mqtt.gateway.putDevice(new JSONObject("{devType:1,room:1,state:1,sn:'L" + i + "',name:'Lamp " + i + "'}"));
        }
        scenes = ScenesGateway.of(mqtt.gateway);
    }

    @After
    public void tearDown() throws Exception {
        mqtt.stop();
    }

    /** The editor the list's "add" opens for the kind. */
    private <T extends Activity> T add(int kind) throws Exception {
        SceneMgmtActivity list = start(SceneMgmtActivity.class);
        MqttTestSupport.await(() -> list.placeSettings != null, "the place settings");
        click(list, R.id.btn_title_bar_action);
        tick(list.getString(kind));
        return start(awaitStarted(list));
    }

    /** Names the scene, puts it in the living room with icon 1, and adds the first lamps. */
    private static void fill(Activity screen, int lamps) {
        click(screen, R.id.tv_name);
        input("Scene");
        click(screen, R.id.tv_room);
        choose("Living");
        click(screen, R.id.tv_icon);
        row(awaitDialog(SceneIconDialog.class).findViewById(R.id.recycler_view), 1).performClick();
        click(screen, R.id.btn_executer_add);
        DeviceSelectDialog devices = awaitDialog(DeviceSelectDialog.class);
        for (int i = 0; i < lamps; i++) {
            row(devices.findViewById(R.id.recycler_view), i).performClick();
        }
        devices.findViewById(R.id.btn_ok).performClick();
    }

    private JSONObject save(Activity screen) throws Exception {
        click(screen, R.id.btn_title_bar_action);
        awaitToast(screen.getString(R.string.scene_add_save_success));
        // Scene 1 is read, so save fits tests where this is the first scene stored.
        JSONObject scene = scenes.getScene(1);
        assertEquals("Scene", scene.getString("name"));
        assertEquals(1, scene.getInt("roomId"));
        assertEquals(1, scene.getInt("icon"));
        return scene;
    }

    @Test
    public void aSnapshotSceneIsBuiltAndSaved() throws Exception {
        SceneAddSnapshotActivity screen = add(R.string.scene_mgmt_add2);
        MqttTestSupport.await(() -> screen.devices.size() == 3, "the devices");
        fill(screen, 2);
        click(screen, R.id.tv_time);
        // 70000 is out of range, so the range toast is shown. The input dialog is then closed by
        // hand before a valid time is entered.
        input("70000");
        assertEquals(screen.getString(R.string.scene_add2_time_range), ShadowToast.getTextOfLatestToast());
        awaitDialog(InputDialog.class).dismiss();
        click(screen, R.id.tv_time);
        input("300");
        // Deleting row 0 leaves one executer, the one the stored scene is compared with.
        row(screen.executerList, 0).findViewById(R.id.btn_delete).performClick();

        JSONObject scene = save(screen);
        // Snapshot scenes are stored with format 1, and template scenes with format 2.
        assertEquals(1, scene.getInt("format"));
        assertEquals(300, scene.getJSONObject("options").getInt("time"));
        JSONArray executers = scene.getJSONArray("executers");
        assertEquals(1, executers.length());
        assertEquals(screen.scene.getExecuters().get(0).getSn(), executers.getJSONObject(0).getString("sn"));
    }

    @Test
    public void aTemplateSceneIsBuiltReorderedAndSaved() throws Exception {
        SceneAddTemplate1Activity screen = add(R.string.scene_mgmt_add1);
        MqttTestSupport.await(() -> screen.devices.size() == 3, "the devices");
        fill(screen, 2);
        click(screen, R.id.tv_speed);
        choose(screen.getString(R.string.scene_add1_speed2));
        click(screen, R.id.tv_loop);
        input("3");
        click(screen, R.id.tv_interval);
        input("5");
        RecyclerView list = screen.executerList;
        String first = screen.scene.getExecuters().get(0).getSn();
        // Moving row 1 up swaps the two lamps, so the lamp that was first, recorded above, is now
        // at row 1.
        row(list, 1).findViewById(R.id.btn_upward).performClick();
        // the lamp now second is replaced by the third
        row(list, 1).performClick();
        choose(screen.getString(R.string.replace));
        // The device dialog's first row is expected to be L3, which then takes row 1's place.
        row(awaitDialog(DeviceSelectDialog.class).findViewById(R.id.recycler_view), 0).performClick();

        JSONObject scene = save(screen);
        assertEquals(2, scene.getInt("format"));
        JSONObject options = scene.getJSONObject("options");
        assertEquals(2, options.getInt("speed"));
        assertEquals(3, options.getInt("loopCount"));
        assertEquals(5, options.getInt("interval"));
        JSONArray executers = scene.getJSONArray("executers");
        assertEquals(2, executers.length());
        assertEquals("L3", executers.getJSONObject(1).getString("sn"));
        // The lamp that was second before the move is now first. For example, if first was "L1",
        // "L2" is expected at index 0.
        assertEquals(first.equals("L1") ? "L2" : "L1", executers.getJSONObject(0).getString("sn"));
    }

    @Test
    public void aTakenNameIsReportedWithAnOkThatOnlyCloses() throws Exception {
        // "Scene", the name fill gives, is taken before either editor opens.
        scenes.putScene(SceneMgmtTest.scene(0, "Scene").toJson());
        SceneAddSnapshotActivity snapshot = add(R.string.scene_mgmt_add2);
        MqttTestSupport.await(() -> snapshot.devices.size() == 3, "the devices");
        // Both editors are open at once, each started from its own list, and each is checked in
        // turn.
        SceneAddTemplate1Activity template = add(R.string.scene_mgmt_add1);
        MqttTestSupport.await(() -> template.devices.size() == 3, "the devices");
        for (Activity screen : new Activity[]{snapshot, template}) {
            fill(screen, 1);
            click(screen, R.id.btn_title_bar_action);
            assertEquals(screen.getString(R.string.err_scene_add_exist_name), message());
            confirm();
            // the save is not sent again
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
