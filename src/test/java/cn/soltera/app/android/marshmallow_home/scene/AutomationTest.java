/*
 * Robolectric tests that drive the automation list and editor screens against a gateway simulated
 * over MQTT, then read back the automation JSON the gateway stored. Before each test the gateway
 * holds one room, one devType 7 sensor and one scene named "Evening". The single test adds an
 * automation with a time trigger, a sensor trigger, a time-window condition and that scene, and
 * checks the stored fields. It then reopens the automation from the list to rename it, and deletes
 * it. pickTime and editor wrap the time picker and the wait for the editor's data, so each step
 * runs only once the screen it taps is ready.
 */
package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AutomationAddActivity;
import cn.soltera.app.android.marshmallow_home.ui.AutomationMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.CronTimePickerDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.TriggerChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ScenesGateway;

/**
 * Automations (q71 list, q69 save, q72 one, q70 delete): triggers on time and device states, conditions, the scene
 * they run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class AutomationTest {
    private MqttTestSupport mqtt;
    private ScenesGateway scenes;

    @Before
    public void setUp() throws Exception {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        mqtt.gateway.putRoom(1, "Living", 1);
        mqtt.gateway.putDevice(new JSONObject("{sn:'S1',devType:7,room:1,name:'Sensor',state:1}"));
        // ScenesGateway is built on the same gateway the screens talk to, so scenes put through it
        // are the ones the editor offers, and automations the editor saves are the ones read back
        // here.
        scenes = ScenesGateway.of(mqtt.gateway);
        // This is the only scene on the gateway, and the saved automation is expected to point at
        // sceneId 1, the id it is expected to get.
        scenes.putScene(SceneMgmtTest.scene(0, "Evening").toJson());
    }

    @After
    public void tearDown() throws Exception {
        mqtt.stop();
    }

    /** Sets the picker on screen to every day at hour:minute. */
    private static void pickTime(int hour, int minute) {
        // awaitDialog waits for the picker to show. The values are set straight on the two
        // NumberPickers, and the positive button hands them to whichever field opened the picker.
        CronTimePickerDialog picker = awaitDialog(CronTimePickerDialog.class);
        ((NumberPicker) picker.findViewById(R.id.np_hour)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.np_minute)).setValue(minute);
        picker.findViewById(R.id.positive).performClick();
    }

    /**
     * The list has launched the editor, and start brings that intent up. The wait on
     * savedAutomationJson keeps later taps from reaching an editor that has not yet loaded its
     * devices, scenes and automation.
     */
    private static AutomationAddActivity editor(Activity list) throws Exception {
        AutomationAddActivity screen = start(awaitStarted(list));
        MqttTestSupport.await(() -> screen.savedAutomationJson != null, "the devices, scenes and automation");
        return screen;
    }

    @Test
    public void anAutomationIsAddedListedChangedAndDeleted() throws Exception {
        AutomationMgmtActivity list = start(AutomationMgmtActivity.class);
        click(list, R.id.btn_title_bar_action);
        AutomationAddActivity screen = editor(list);
        click(screen, R.id.btn_title_bar_action);
        // A save with an empty name is expected to stop at a toast and store nothing, so
        // automation 1 is still absent afterwards.
        assertEquals(screen.getString(R.string.automation_add_name_null), ShadowToast.getTextOfLatestToast());
        assertNull(scenes.getAutomation(1));
        ((TextView) screen.findViewById(R.id.et_name)).setText("Night");

        // triggers: at 22:30, and somebody in front of the sensor
        click(screen, R.id.btn_trigger_add);
        TriggerChoiceDialog trigger = awaitDialog(TriggerChoiceDialog.class);
        trigger.findViewById(R.id.rb_cron_time).performClick();
        trigger.findViewById(R.id.tv_time).performClick();
        pickTime(22, 30);
        trigger.findViewById(R.id.btn_title_bar_action).performClick();
        click(screen, R.id.btn_trigger_add);
        trigger = awaitDialog(TriggerChoiceDialog.class);
        trigger.findViewById(R.id.tv_device).performClick();
        row(awaitDialog(DeviceSelectDialog.class).findViewById(R.id.recycler_view), 0).performClick();
        trigger.findViewById(R.id.tv_threshold).performClick();
        // The occupied value picked here is the one stored as threshold 1.0 on the second trigger.
        tick(screen.getString(R.string.automation_add_occupy_true));
        trigger.findViewById(R.id.btn_title_bar_action).performClick();
        // condition: between 20:00 and 06:00, any of them
        click(screen, R.id.btn_condition_add);
        trigger = awaitDialog(TriggerChoiceDialog.class);
        trigger.findViewById(R.id.tv_time_start).performClick();
        pickTime(20, 0);
        trigger.findViewById(R.id.tv_time_end).performClick();
        pickTime(6, 0);
        trigger.findViewById(R.id.btn_title_bar_action).performClick();
        // "any", chosen before the scene, stays
        ((Spinner) screen.findViewById(R.id.sp_expression)).setSelection(1);
        click(screen, R.id.tv_scene);
        row(awaitDialog(SceneSelectDialog.class).findViewById(R.id.recycler_view), 0).performClick();

        click(screen, R.id.btn_title_bar_action);
        awaitToast(screen.getString(R.string.automation_add_save_success));
        JSONObject saved = scenes.getAutomation(1);
        assertEquals("Night", saved.getString("name"));
        assertEquals("|", saved.getString("expression"));
        assertEquals(1, saved.getInt("sceneId"));
        JSONArray triggers = saved.getJSONArray("triggers");
        // The triggers keep the order they were added in: index 0 is the 22:30 time trigger and
        // index 1 is the sensor S1.
        assertEquals(22, triggers.getJSONObject(0).getJSONObject("startTime").getInt("hour"));
        assertEquals("S1", triggers.getJSONObject(1).getString("deviceId"));
        assertEquals(1.0, triggers.getJSONObject(1).getDouble("threshold"), 0);
        assertEquals(6, saved.getJSONArray("conditions").getJSONObject(0).getJSONObject("endTime").getInt("hour"));

        // back on the list, which asks again; the automation is changed and deleted
        screen.onBackPressed();
        // Robolectric does not deliver activity results on its own. The editor's intent is passed
        // back to the list with RESULT_CANCELED, and the list is then expected to reload, listing
        // one automation.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        MqttTestSupport.await(() -> list.mList.size() == 1, "the automation listed");
        row(list.mRecyclerView, 0).findViewById(R.id.btn_modify).performClick();
        screen = editor(list);
        // The editor opened through modify loads both stored triggers.
        assertEquals(2, screen.automation.getTriggerCount());
        ((TextView) screen.findViewById(R.id.et_name)).setText("Late");
        click(screen, R.id.btn_title_bar_action);
        // A save of an existing automation is checked by polling the stored name rather than by a
        // toast.
        MqttTestSupport.await(() -> scenes.getAutomation(1).optString("name").equals("Late"), "the name changed");

        row(list.mRecyclerView, 0).findViewById(R.id.btn_delete).performClick();
        // confirm accepts the delete prompt. Only after that is the success toast shown and the
        // automation gone from the gateway.
        confirm();
        awaitToast(list.getString(R.string.automation_mgmt_del_success));
        assertNull(scenes.getAutomation(1));
    }
}
