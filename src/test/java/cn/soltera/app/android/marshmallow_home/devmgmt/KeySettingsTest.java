/*
 * Drives the key panel and door-window sensor settings screens: each test edits per-key or
 * per-input actions in their dialogs, saves, and checks the JSON the test gateway then holds. Each
 * key or input is one entry of the device's array, a81 for the panel and a99.ie for the sensor,
 * and the tests assert the action code and target fields written into it. Scenes and subgroups
 * come from the place DevicesTestSupport builds: the scene Evening and the subgroup Ceiling. A
 * device put with room 0 opens with submit disabled, and the tests show a refused target and a
 * refused delay.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.EbelongSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IDWCIOSettingsActivity;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * What a key panel's keys (Ebelong) and a door-window sensor's inputs (IDWCIO) do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class KeySettingsTest {
    /**
     * Rebuilt in setUp for each test, with a new MQTT service that tearDown stops.
     */
    private DevicesTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new DevicesTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        s.mqtt.stop();
    }

    /** Picks the place's scene in the scene dialog on screen. */
    private static void pickScene() {
        // The place holds one scene, Evening, so the first row is that scene and its id is
        // DevicesTestSupport.sceneId.
        RecyclerView list = awaitDialog(SceneSelectDialog.class).findViewById(R.id.recycler_view);
        row(list, 0).performClick();
    }

    @Test
    public void aKeyPanelsKeysRunAScenesAndALightSubgroupAndAreSaved() throws Exception {
        // A two-key panel in room 1 by default, whose a81 has one entry per key, both with action
        // 0.
        s.put("K", 2, "EA1K2", "{a81:[{a:0},{a:0}]}");
        EbelongSettingsActivity screen = s.open(EbelongSettingsActivity.class, "K");
        click(screen, R.id.btn1);
        CustomLayoutDialog key = awaitDialog(CustomLayoutDialog.class);
        // Key 1 gets action 400 with the scene as target; its dialog's OK closes it, and the entry
        // is saved later with the panel.
        key.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.EBELONG_a_400));
        key.findViewById(R.id.tv_scene).performClick();
        pickScene();
        key.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.btn2);
        CustomLayoutDialog key2 = awaitDialog(CustomLayoutDialog.class);
        // Key 2 gets action 561 with the subgroup Ceiling; the subgroup dialog needs its own
        // positive click before the key dialog goes on.
        key2.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.EBELONG_a_561));
        key2.findViewById(R.id.tv_lights).performClick();
        choose("Ceiling");
        awaitDialog(SubgroupChoiceDialog.class).findViewById(R.id.positive).performClick();
        key2.findViewById(R.id.tv_room).performClick();
        // room0 is one of the choices in the key dialog's room list, and the field shows its text
        // once picked.
        choose(screen.getString(R.string.room0));
        assertEquals(screen.getString(R.string.room0), ((TextView) key2.findViewById(R.id.tv_room)).getText().toString());
        key2.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        // Submit sends the panel with its new room, Kitchen (id 2), and both key entries, and the
        // success toast marks the saved state.
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = s.saved("K");
        assertEquals(2, saved.getInt("room"));
        // The scene key holds its action and the scene's id under id; the lights key holds its
        // action with r and g as asserted below.
        assertEquals(400, saved.getJSONArray("a81").getJSONObject(0).getInt("a"));
        assertEquals(s.sceneId, saved.getJSONArray("a81").getJSONObject(0).getInt("id"));
        JSONObject lights = saved.getJSONArray("a81").getJSONObject(1);
        assertEquals(561, lights.getInt("a"));
        assertEquals(0, lights.getInt("r"));
        assertEquals(1, lights.getInt("g"));
    }

    @Test
    public void aKeyWithoutItsTargetIsNotTakenAndAPanelWithoutRoomIsNotSaved() throws Exception {
        // room 0 leaves submit disabled; a81 starts with a single entry for this one-key model.
        s.put("K", 2, "EA1K1", "{room:0,a81:[{a:0}]}");
        EbelongSettingsActivity screen = s.open(EbelongSettingsActivity.class, "K");
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        // Switching to the layout_em1k3 model adds keys up to btn6, although a81 began with one
        // entry.
        click(screen, R.id.tv_model);
        awaitDialog(CustomLayoutDialog.class).findViewById(R.id.layout_em1k3).performClick();
        assertNotNull(screen.findViewById(R.id.btn6));
        click(screen, R.id.btn6);
        CustomLayoutDialog key = awaitDialog(CustomLayoutDialog.class);
        key.findViewById(R.id.tv_action).performClick();
        // Action 530 chosen with no target: OK leaves the key dialog open, and the loading dialog
        // is not showing, so no request went out.
        choose(screen.getString(R.string.EBELONG_a_530));
        key.findViewById(R.id.tv_ok).performClick();
        assertTrue(key.isShowing());
        assertFalse(DevicesTestSupport.waiting());
    }

    @Test
    public void aSensorsDelayAndInputsAreSavedAndAShortDelayIsRefused() throws Exception {
        // Delay dt 80, four input entries each with action 0, and room 0 so submit starts
        // disabled.
        s.put("D", 16, "IDWCIO", "{room:0,a99:{dt:80,ie:[{a:0},{a:0},{a:0},{a:0}]}}");
        IDWCIOSettingsActivity screen = s.open(IDWCIOSettingsActivity.class, "D");
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        click(screen, R.id.tv_delay);
        // A delay of 5 is refused with a toast, and the delay dialog takes 150 next.
        input("5");
        assertEquals(screen.getString(R.string.IDWCIO_delay_err), ShadowToast.getTextOfLatestToast());
        input("150");
        click(screen, R.id.view_i1);
        CustomLayoutDialog input1 = awaitDialog(CustomLayoutDialog.class);
        input1.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.IDWCIO_action_400));
        // Input 1 gets action 400, the event chosen by the m0_1 text, and the scene.
        input1.findViewById(R.id.tv_event).performClick();
        choose(screen.getString(R.string.IDWCIO_event_m0_1));
        input1.findViewById(R.id.tv_scene).performClick();
        pickScene();
        input1.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject a99 = s.saved("D").getJSONObject("a99");
        // The delay, the first input's action, event and scene id (saved under s), and the room
        // are all read back from the gateway.
        assertEquals(150, a99.getInt("dt"));
        JSONObject ie = a99.getJSONArray("ie").getJSONObject(0);
        assertEquals(400, ie.getInt("a"));
        assertEquals(1, ie.getInt("e"));
        assertEquals(s.sceneId, ie.getInt("s"));
        assertEquals(2, s.saved("D").getInt("room"));
    }
}
