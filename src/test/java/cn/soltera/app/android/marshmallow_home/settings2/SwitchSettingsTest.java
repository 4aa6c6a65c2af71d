/*
 * Drives the settings screens of three switch types through a user's edits, and checks what the
 * save sent for each device by reading it back with screens.saved. Each test first puts a device
 * into DeviceScreens under a key, with a type number, a model and JSON settings. It then opens the
 * device's screen with that key and waits for the load before touching any field. A key is set in
 * the CustomLayoutDialog that key() opens: an action or type is chosen there, a target is picked,
 * and OK is tapped. The last test checks refusals: out-of-range numbers toast and keep the stored
 * values, and a key missing its target keeps its dialog open, with nothing sent.
 */
package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AddIK3Step3Activity;
import cn.soltera.app.android.marshmallow_home.ui.IKnob1SettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IRFRC1SettingsActivity;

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
 * The switches' settings: the IK3 switch (room, power-up relays, auto-sleep, IR level, each key's function and
 * target), the IKnob1 knob and the IRFRC1 remote (room, sleep and IR where they have them, the keys' actions and
 * targets), loaded with q7 and q28 and saved with q6.
 */
@RunWith(RobolectricTestRunner.class)
// tall enough to lay out every key action of the lists
@Config(shadows = RealTimeSystemClock.class, qualifiers = "h1280dp")
public class SwitchSettingsTest {
    /**
     * Starting settings for the knob and the remote: a75 of 10, a77 of 0.5 and four keys whose a
     * is 0. The refusal test reads the 10 and the 0 back to show that nothing changed.
     */
    private static final String FOUR_KEYS = "{a75:10,a77:0.5,a81:[{a:0},{a:0},{a:0},{a:0}]}";
    /**
     * Built anew in setUp for each test.
     */
    private DeviceScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
    }

    @After
    public void tearDown() throws Exception {
        screens.mqtt.stop();
    }

    /** Opens key's dialog, the settings screen having loaded. */
    private static CustomLayoutDialog key(Activity screen, int button) {
        // The screen must have loaded first, so that the key's dialog has its lists; awaitDialog
        // returns the dialog shown last.
        click(screen, button);
        return awaitDialog(CustomLayoutDialog.class);
    }

    @Test
    public void anIk3SwitchsSettingsAndKeysAreSaved() throws Exception {
        // Two keys with zeroed types, rooms and specs, and two relays named A and B; the saved
        // JSON below is read by these same field names.
        screens.put("K3", 2, "IK3-2B2R", "{autosleep:0,a77:0.5,pwrUpRelaysMode:0,relaysButtons:[-1,-1],relaysNames:['A','B'],"
                + "buttons:{types:[0,0],subtypes:[0,0],rooms:[0,0],specs:[0,0],states:[0,0]}}");
        AddIK3Step3Activity screen = screens.open(AddIK3Step3Activity.class, "K3");
        // Without this wait, the clicks below could reach fields that have not yet been filled
        // from the device's settings.
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_pwrUpRelaysMode);
        choose("All on");
        click(screen, R.id.tv_autoSleep);
        input("30");
        click(screen, R.id.tv_ir);
        // Typed as a percentage; it is saved as a77 of 0.75.
        input("75");

        CustomLayoutDialog dialog = key(screen, R.id.btn1);
        dialog.findViewById(R.id.tv_type).performClick();
        // choose matches the list item by its shown text.
        choose("Scene");
        dialog.findViewById(R.id.tv_scene).performClick();
        // pickScene picks the scene whose id is in screens.sceneId; key 1 then saves that id in
        // specs.
        DeviceScreens.pickScene();
        dialog.findViewById(R.id.tv_ok).performClick();
        dialog = key(screen, R.id.btn2);
        dialog.findViewById(R.id.tv_type).performClick();
        choose("Light group on/off");
        dialog.findViewById(R.id.tv_ok).performClick();
        // Once the key has all it needs, OK closes the dialog.
        assertFalse(dialog.isShowing());

        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = screens.saved("K3");
        // Kitchen is saved as room 2.
        assertEquals(2, saved.getInt("room"));
        // "All on" is saved as pwrUpRelaysMode 1.
        assertEquals(1, saved.getInt("pwrUpRelaysMode"));
        assertEquals(30, saved.getInt("autosleep"));
        assertEquals(0.75, saved.getDouble("a77"), 1e-6);
        JSONObject buttons = saved.getJSONObject("buttons");
        // "Scene" is saved as type 4, and "Light group on/off" as type 5.
        assertEquals("[4,5]", buttons.getJSONArray("types").toString());
        assertEquals("[" + screens.sceneId + ",1]", buttons.getJSONArray("specs").toString());
        // Key 1 has room 2; key 2 was given no room in its dialog and is saved with room 1.
        assertEquals("[2,1]", buttons.getJSONArray("rooms").toString());
    }

    @Test
    public void anIknob1sRoomSleepIrAndKeysAreSaved() throws Exception {
        screens.put("KN", 13, "IKnob1", FOUR_KEYS);
        IKnob1SettingsActivity screen = screens.open(IKnob1SettingsActivity.class, "KN");
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_autoSleep);
        input("60");
        click(screen, R.id.tv_ir);
        input("80");

        CustomLayoutDialog dialog = key(screen, R.id.btn1);
        dialog.findViewById(R.id.tv_action).performClick();
        // The action is picked by its string resource's text, so the test follows the resource
        // when the text changes.
        choose(screen.getString(R.string.IKNOB1_a_400));
        dialog.findViewById(R.id.tv_scene).performClick();
        DeviceScreens.pickScene();
        dialog.findViewById(R.id.tv_ok).performClick();
        dialog = key(screen, R.id.btn2);
        dialog.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.IKNOB1_a_503));
        dialog.findViewById(R.id.tv_lights).performClick();
        // check ticks the light named Ceiling in the multi-choice list.
        DeviceScreens.check("Ceiling");
        dialog.findViewById(R.id.tv_room).performClick();
        choose("Living");
        dialog.findViewById(R.id.tv_ok).performClick();

        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = screens.saved("KN");
        assertEquals(2, saved.getInt("room"));
        // The sleep time typed in, 60, comes back unchanged as a75.
        assertEquals(60, saved.getInt("a75"));
        // The IR level typed in, 80, is saved divided by 100.
        assertEquals(0.8, saved.getDouble("a77"), 1e-6);
        // Key 1 saves its action together with the scene's name n and id.
        assertEquals("{\"a\":400,\"n\":\"Evening\",\"id\":" + screens.sceneId + "}", saved.getJSONArray("a81").get(0).toString());
        // Key 2 saves the light's name, r 1 from the room Living, and g 1.
        assertEquals("{\"a\":503,\"n\":\"Ceiling\",\"r\":1,\"g\":1}", saved.getJSONArray("a81").get(1).toString());
    }

    @Test
    public void anIrfrc1sRoomAndCurtainKeyAreSaved() throws Exception {
        // Same starting settings as the knob, under the remote's model.
        screens.put("RC", 14, "IRFRC1", FOUR_KEYS);
        IRFRC1SettingsActivity screen = screens.open(IRFRC1SettingsActivity.class, "RC");
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        CustomLayoutDialog dialog = key(screen, R.id.btn1);
        dialog.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.IRFRC1_a_603));
        dialog.findViewById(R.id.tv_curtains).performClick();
        DeviceScreens.check("Windows");
        dialog.findViewById(R.id.tv_room).performClick();
        choose("Kitchen");
        dialog.findViewById(R.id.tv_ok).performClick();

        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        assertEquals(2, screens.saved("RC").getInt("room"));
        // The curtain key saves no name: only its action, r 2 from Kitchen, and g 1.
        assertEquals("{\"a\":603,\"r\":2,\"g\":1}", screens.saved("RC").getJSONArray("a81").get(0).toString());
    }

    @Test
    public void aKeyWithoutItsTargetAndValuesOutOfRangeAreRefusedAndNothingIsSent() throws Exception {
        screens.put("KN", 13, "IKnob1", FOUR_KEYS);
        IKnob1SettingsActivity screen = screens.open(IKnob1SettingsActivity.class, "KN");
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_ir);
        // 150 is past the accepted IR range, so it is refused with a toast.
        input("150");
        assertEquals(screen.getString(R.string.IKNOB1_ir_err), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_autoSleep);
        // 300 is past the accepted sleep range, so it is refused with its own toast.
        input("300");
        assertEquals(screen.getString(R.string.IKNOB1_sleep_err), ShadowToast.getTextOfLatestToast());

        CustomLayoutDialog dialog = key(screen, R.id.btn1);
        dialog.findViewById(R.id.tv_action).performClick();
        choose(screen.getString(R.string.IKNOB1_a_400));
        // A scene action chosen with no scene picked.
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK refuses the incomplete key and keeps the dialog up.
        assertTrue(dialog.isShowing());
        DeviceScreens.assertNothingSent();
        // The stored values are untouched: a75 is still 10 and key 1's action is still 0.
        assertEquals(10, screens.saved("KN").getInt("a75"));
        assertEquals(0, screens.saved("KN").getJSONArray("a81").getJSONObject(0).getInt("a"));
    }
}
