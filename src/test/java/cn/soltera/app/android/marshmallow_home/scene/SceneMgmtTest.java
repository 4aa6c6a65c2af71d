/*
 * Robolectric tests that drive the scene list screen against a stub gateway reached over MQTT.
 * setUp connects the MQTT support, gives the gateway one room and the lamp L1 (switched off), and
 * wraps that gateway in a ScenesGateway that stores scenes. Each test stores scenes built by
 * scene() and opens the list from the management tab's entry. It waits until the screen's filtered
 * list is as long as the gateway's scene count, then acts through dialogs and checks both the
 * screen and the gateway's stored data. tearDown stops the MQTT support after every test.
 */
package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.openFromManagement;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.QuickActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneAddActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ScenesGateway;

/**
 * The scene list (q28) of the gateway's scenes: filter, rename (q27), run (q30), delete (q25 and q32) and the editors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SceneMgmtTest {
    private MqttTestSupport mqtt;
    /**
     * Scene store over the same stub gateway, used both to seed scenes and to read back what the
     * screen changed.
     */
    private ScenesGateway scenes;

    @Before
    public void setUp() throws Exception {
        // awaitConnected blocks until the app's MQTT service is connected, so the gateway state
        // set up below is there for the screen's first request.
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        mqtt.gateway.putRoom(1, "Living", 1);
        // The lamp starts with on:0, so the run test can see the scene's instruction switch it to
        // 1.
        mqtt.gateway.putDevice(new JSONObject("{sn:'L1',devType:1,room:1,name:'Lamp',state:1,on:0,level:0.2}"));
        scenes = ScenesGateway.of(mqtt.gateway);
    }

    @After
    public void tearDown() throws Exception {
        mqtt.stop();
    }

    /** A scene of the format in room 1 that turns L1 on. */
    static SceneBean scene(int format, String name) {
        // Format 0 uses the no-argument constructor; any other format goes through
        // SceneBean(format, 0), so scene(3, ...) builds the scene that opens QuickActivity.
        SceneBean scene = format == 0 ? new SceneBean() : new SceneBean(format, 0);
        scene.setName(name);
        scene.setRoomId(1);
        SceneBean.Executer executer = new SceneBean.Executer(1, 1, "L1", 0, 1);
        // The single instruction sets on to 1, which is what the run test later reads back from
        // L1.
        SceneBean.Instruct on = new SceneBean.Instruct(1);
        on.setOn(1);
        executer.getInstructs().add(on);
        scene.getExecuters().add(executer);
        return scene;
    }

    /** The scene list, from the management tab's entry. */
    private SceneMgmtActivity open() throws Exception {
        SceneMgmtActivity screen = start(openFromManagement(R.string.scene_mgmt_title));
        // Scenes reach the screen in a gateway reply after it starts, so the list is only complete
        // once filteredScenes matches the gateway's count.
        MqttTestSupport.await(() -> screen.filteredScenes.size() == scenes.sceneCount(), "the scenes");
        return screen;
    }

    @Test
    public void scenesAreListedFilteredRenamedRunAndDeleted() throws Exception {
        // The id of "Evening" is kept to look the scene up in the store after the rename and the
        // delete.
        int id = scenes.putScene(scene(0, "Evening").toJson());
        scenes.putScene(scene(3, "Quick").toJson());
        SceneMgmtActivity screen = open();
        assertEquals("2 scenes", ((TextView) screen.findViewById(R.id.tv_count)).getText().toString());

        // Tapping the count opens the format filter, whose items carry the number of matching
        // scenes in brackets: one scene of format 3, hence "(1)".
        click(screen, R.id.tv_count);
        choose(screen.getString(R.string.scene_mgmt_format_3) + " (1)");
        MqttTestSupport.await(() -> screen.filteredScenes.size() == 1, "the filter");
        assertEquals("Quick", screen.filteredScenes.get(0).getName());
        click(screen, R.id.tv_count);
        // The "all" item counts both scenes, "(2)", and restores the full list.
        choose(screen.getString(R.string.scene_mgmt_format_all) + " (2)");
        MqttTestSupport.await(() -> screen.filteredScenes.size() == 2, "no filter");

        // Row 0 is the scene stored first: the rename shows up on scenes.getScene(id), the id of
        // "Evening".
        row(screen.recyclerView, 0).performLongClick();
        tick(screen.getString(R.string.rename));
        input("Night of the long and quiet winter evenings");
        awaitToast(screen.getString(R.string.scene_mgmt_rename_success));
        // The 43-character input is stored cut to its first 31 characters, ending at "win".
        assertEquals("Night of the long and quiet win", scenes.getScene(id).getString("name"));

        // Running asks for confirmation first; the scene's instruction then switches the lamp, so
        // the gateway's L1 reads on = 1.
        row(screen.recyclerView, 0).findViewById(R.id.btn_exec).performClick();
        confirm();
        awaitToast(screen.getString(R.string.scene_mgmt_exec_success));
        assertEquals(1, mqtt.gateway.getDevice("L1").getInt("on"));

        // Delete also goes through a confirmation, after which the store drops the scene and the
        // list shrinks from 2 to 1.
        row(screen.recyclerView, 0).performLongClick();
        tick(screen.getString(R.string.del));
        confirm();
        awaitToast(screen.getString(R.string.scene_mgmt_del_success));
        assertNull(scenes.getScene(id));
        MqttTestSupport.await(() -> screen.filteredScenes.size() == 1, "the scene gone");
    }

    @Test
    public void aSceneOpensTheEditorOfItsFormat() throws Exception {
        scenes.putScene(scene(0, "A").toJson());
        scenes.putScene(scene(3, "B").toJson());
        SceneMgmtActivity screen = open();
        // Row 0 holds the format-0 scene "A", which opens SceneAddActivity in edit mode, editMode
        // = 1.
        row(screen.recyclerView, 0).performClick();
        Intent intent = awaitStarted(screen);
        assertEquals(SceneAddActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("editMode", -1));
        // Row 1 holds the format-3 scene "B", which opens QuickActivity instead.
        row(screen.recyclerView, 1).performClick();
        assertEquals(QuickActivity.class.getName(), awaitStarted(screen).getComponent().getClassName());
    }
}
