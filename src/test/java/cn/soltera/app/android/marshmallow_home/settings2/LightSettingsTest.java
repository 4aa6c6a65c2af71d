package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.dialog.CustomLayoutDialog;
import app.dialog.ProgressDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.ILightSettings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.ILightSettingsActivity;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The lights' settings: room and light group of one or many lights (q6, one light after another), finding them
 * (q22), the energy panel (q7), and the advanced settings sent to every light.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class LightSettingsTest {
    /**
     * Every light built from this fixture starts with currentMax 500 within a currentPhyMax of
     * 1000, and with levelMax 1; the out-of-range test relies on these values, both for its
     * message and for the unchanged values it reads back. A power of 0.25 is what the energy panel
     * shows as 250 W.
     */
    private static final String LIGHT = "{subgroup:1,currentPhyMax:1000,currentMax:500,workingTime:100,power:0.25,"
            + "powerSavings:1.5,pwmChannels:[87,67],pwmFreqMin:1000,pwmFreqMax:1000,pwrUpMode:2,levelMin:0.1,levelMax:1}";
    private DeviceScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
        // Adds Desk as a further light group, so that the group choice offers an item besides
        // Ceiling for the tests to pick.
        screens.mqtt.gateway.putSubgroup(1, 2, "Desk", 1);
        screens.put("L1", 1, "ILight1", LIGHT);
        // Two lights of the same model are needed by the tests that open a screen with both of
        // them and expect a success count of 2.
        screens.put("L2", 1, "ILight1", LIGHT);
    }

    @After
    public void tearDown() throws Exception {
        screens.mqtt.stop();
    }

    /**
     * Reads a label's current text, so that the test can compare it without any view casting at
     * the call site.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void oneLightsEnergyIsShownAndItIsFoundMovedAndOpensTheAdvancedScreen() throws Exception {
        ILightSettingsActivity screen = screens.open(ILightSettingsActivity.class, "L1");
        // Waits for the loading dialog to close, which means the replies the screen asked for have
        // come and the energy panel is filled in.
        DeviceScreens.awaitLoaded();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_green).getVisibility());
        assertEquals("250", text(screen, R.id.tv_power_active));
        assertEquals("W", text(screen, R.id.tv_power_unit));
        click(screen, R.id.tv_find);
        awaitToast(screen.getString(R.string.ILight_settings_find_message));
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_subgroup);
        // Clicking Ceiling and then Desk in the group choice is expected to leave the light in
        // subgroup 2, the value the wait below polls for.
        DeviceScreens.check("Ceiling", "Desk");
        click(screen, R.id.btn_submit);
        // The save reaches the gateway asynchronously, so the subgroup is polled until it changes;
        // only after that is the room, sent in the same save, read once.
        MqttTestSupport.await(() -> screens.saved("L1").optInt("subgroup") == 2, "the light saved");
        assertEquals(2, screens.saved("L1").getInt("room"));

        // The title bar action hands the devices on to the advanced screen and closes this one, so
        // the test checks the intent that was started and also that the first screen is finishing.
        click(screen, R.id.btn_title_bar_action);
        Intent advanced = awaitStarted(screen);
        assertEquals(ILightSettings2Activity.class.getName(), advanced.getComponent().getClassName());
        assertEquals("L1", new org.json.JSONArray(advanced.getStringExtra("devices")).getJSONObject(0).getString("sn"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void manyLightsAreFoundOneAfterAnotherAndMovedWithProgress() throws Exception {
        ILightSettingsActivity screen = screens.open(ILightSettingsActivity.class, "L1", "L2");
        // With two lights, the find label carries a position prefix, and each find moves it on to
        // the next light, from [1/2] to [2/2].
        assertTrue(text(screen, R.id.tv_find).startsWith("[1/2]"));
        click(screen, R.id.tv_find);
        awaitToast(screen.getString(R.string.ILight_settings_find_message));
        assertTrue(text(screen, R.id.tv_find).startsWith("[2/2]"));
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_subgroup);
        DeviceScreens.check("Ceiling", "Desk");
        click(screen, R.id.btn_submit);
        // For several lights the save shows a progress dialog, and its success counter reaching 2
        // marks both replies as having come in.
        ProgressDialog progress = awaitDialog(ProgressDialog.class);
        MqttTestSupport.await(() -> "2".equals(progress.successView.getText().toString()), "both lights saved");
        for (String sn : new String[]{"L1", "L2"}) {
            assertEquals(2, screens.saved(sn).getInt("room"));
            assertEquals(2, screens.saved(sn).getInt("subgroup"));
        }
    }

    @Test
    public void theAdvancedSettingsOfTheFirstLightGoToEveryLight() throws Exception {
        // Only L2 is read back later, which shows that values edited on the screen for the first
        // light are also sent to the second one.
        ILightSettings2Activity screen = screens.open(ILightSettings2Activity.class, "L1", "L2");
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_currentMax);
        input("800");
        click(screen, R.id.tv_lightModel);
        // Picking RGB is what leads to lightModel 2 in the stored device.
        DeviceScreens.check("RGB");
        click(screen, R.id.cl_pwm);
        CustomLayoutDialog pwm = awaitDialog(CustomLayoutDialog.class);
        pwm.findViewById(R.id.tv_pwmFreqMin).performClick();
        input("500");
        pwm.findViewById(R.id.tv_pwmCh2).performClick();
        // Choosing "R red" for the second PWM channel changes its value from 67 to 82, while the
        // first channel stays at 87.
        DeviceScreens.check("R red");
        pwm.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.cl_pwrUp);
        CustomLayoutDialog pwrUp = awaitDialog(CustomLayoutDialog.class);
        pwrUp.findViewById(R.id.tv_pwrUpMode).performClick();
        DeviceScreens.check("Brightness and colour temperature");
        pwrUp.findViewById(R.id.tv_pwrUpLevel).performClick();
        // Level and percentage inputs are stored as fractions, so 40 becomes pwrUpLevel 0.4, 1
        // becomes levelMin 0.01 and 90 becomes levelMax 0.9.
        input("40");
        pwrUp.findViewById(R.id.tv_pwrUpKelvin).performClick();
        input("3000");
        pwrUp.findViewById(R.id.tv_ok).performClick();
        click(screen, R.id.tv_onTransTime);
        input("5");
        click(screen, R.id.tv_levelMin);
        input("1");
        click(screen, R.id.tv_levelMax);
        input("90");
        click(screen, R.id.btn_submit);

        ProgressDialog progress = awaitDialog(ProgressDialog.class);
        MqttTestSupport.await(() -> "2".equals(progress.successView.getText().toString()), "both lights saved");
        // The second light is read rather than the first, because it was not the light whose
        // values filled the screen.
        JSONObject saved = screens.saved("L2");
        assertEquals(800, saved.getInt("currentMax"));
        assertEquals(2, saved.getInt("lightModel"));
        assertEquals("[87,82]", saved.getJSONArray("pwmChannels").toString());
        assertEquals(500, saved.getInt("pwmFreqMin"));
        assertEquals(3, saved.getInt("pwrUpMode"));
        assertEquals(0.4, saved.getDouble("pwrUpLevel"), 1e-6);
        assertEquals(3000, saved.getInt("pwrUpKelvin"));
        assertEquals(5, saved.getInt("onTransTime"));
        assertEquals(0.01, saved.getDouble("levelMin"), 1e-6);
        assertEquals(0.9, saved.getDouble("levelMax"), 1e-6);
    }

    @Test
    public void aLightWithoutRoomAndValuesOutOfRangeAreRefusedAndNothingIsSent() throws Exception {
        // A light with room 0 is placed first in the list, so the submit is refused before any
        // light is sent.
        screens.put("L3", 1, "ILight1", "{room:0,subgroup:1}");
        ILightSettingsActivity light = screens.open(ILightSettingsActivity.class, "L3", "L1");
        click(light, R.id.btn_submit);
        assertEquals(light.getString(R.string.ILight_settings_room_err), ShadowToast.getTextOfLatestToast());
        // The absence of a progress dialog shows that no save was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        ILightSettings2Activity advanced = screens.open(ILightSettings2Activity.class, "L1");
        DeviceScreens.awaitLoaded();
        click(advanced, R.id.tv_currentMax);
        input("2000");
        // The range message carries the light's currentPhyMax of 1000, so an input of 2000 is
        // refused there.
        assertEquals(advanced.getString(R.string.ILight_settings2_currentMax_range, 1000), ShadowToast.getTextOfLatestToast());
        click(advanced, R.id.tv_levelMax);
        input("0");
        assertEquals(advanced.getString(R.string.ILight_settings2_level_range), ShadowToast.getTextOfLatestToast());
        // The stored values still match the fixture, which proves that neither refused input
        // reached the gateway.
        assertEquals(500, screens.saved("L1").getInt("currentMax"));
        assertEquals(1, screens.saved("L1").getInt("levelMax"));
    }
}
