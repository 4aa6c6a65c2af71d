/*
 * Drives the smart breaker screen and the breaker gateway screens through Robolectric, seeding
 * devices with DevicesTestSupport and checking the JSON records the screens save. Each test puts
 * devices with s.put, opens a screen for one serial number with s.open, and works its views and
 * dialogs with the AccountTestSupport helpers. Saving tests wait for the success toast and then
 * read the stored record back with s.saved. The refusal tests check the latest toast right after
 * each bad input, then use DevicesTestSupport.waiting to confirm no request is pending, so a
 * refused value never reaches the record.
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
import static org.junit.Assert.assertNull;

import app.dialog.CustomLayoutDialog;
import app.dialog.ModelPickerDialog;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.GaciaSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.ICBSGw1Settings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.ICBSGw1SettingsActivity;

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

/**
 * The smart breaker's settings (Gacia) and the breaker gateway's sub-breakers (ICBSGw1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class BreakerSettingsTest {
    /**
     * Rebuilt before every test, so devices put in one test are not seen by another.
     */
    private DevicesTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new DevicesTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // Running in @After, the stop happens even when an assertion fails, so the MQTT helper
        // never outlives its test.
        s.mqtt.stop();
    }

    @Test
    public void aBreakersRoomModelCurrentAndProtectionAreSaved() throws Exception {
        // The breaker starts as AICB2SP-1P with a129 at 16, so the asserted model and a129 differ
        // from the seed and prove the save wrote them.
        s.put("B1", 20, "AICB2SP-1P", "{a129:16}");
        GaciaSettingsActivity screen = s.open(GaciaSettingsActivity.class, "B1");
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_model);
        // The model is picked in its own ModelPickerDialog; clicking the AICB2SLP-4P layout gives
        // the model asserted below.
        awaitDialog(ModelPickerDialog.class).findViewById(R.id.layout_aicb2slp_4p).performClick();
        click(screen, R.id.tv_current);
        // The current is chosen by its formatted label, so the text must match
        // gacia_settings_current_format with "32"; it is saved as a129 = 32.
        choose(screen.getString(R.string.gacia_settings_current_format, "32"));
        click(screen, R.id.layout_overcurrent);
        // One group dialog holds both the overcurrent warning switch and its threshold, so the
        // same dialog object takes both clicks and is closed with tv_ok.
        CustomLayoutDialog group = awaitDialog(CustomLayoutDialog.class);
        group.findViewById(R.id.tv_overcurrent_warning).performClick();
        choose(screen.getString(R.string.enable));
        group.findViewById(R.id.tv_overcurrent_warning_threshold).performClick();
        input("40");
        group.findViewById(R.id.tv_ok).performClick();
        // The group's edits only reach the record through this submit, confirmed by the save
        // toast.
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = s.saved("B1");
        // Choosing Kitchen is expected to be saved as room 2, the same mapping the other tests
        // rely on.
        assertEquals(2, saved.getInt("room"));
        assertEquals("AICB2SLP-4P", saved.getString("model"));
        assertEquals(32, saved.getDouble("a129"), 1e-6);
        // Enabling the warning saves a190 as 1, and the threshold input 40 lands in a192.
        assertEquals(1, saved.getInt("a190"));
        assertEquals(40, saved.getDouble("a192"), 1e-4);
        // a193 is never entered, yet must come out as 38.4 once a129 is 32 and a192 is 40, so the
        // screen derives it from the other choices when saving.
        assertEquals(38.4, saved.getDouble("a193"), 1e-4);
    }

    @Test
    public void outOfRangeThresholdsAreRefusedWithTheirMessages() throws Exception {
        // Same kind of starting record; each bad value below must be refused on entry, before any
        // submit.
        s.put("B1", 20, "AICB2SLP-1P", "{a129:16}");
        GaciaSettingsActivity screen = s.open(GaciaSettingsActivity.class, "B1");
        click(screen, R.id.layout_voltage);
        CustomLayoutDialog group = awaitDialog(CustomLayoutDialog.class);
        group.findViewById(R.id.tv_voltage_warning_low).performClick();
        // 191 is refused for the low-voltage warning, with that field's own error toast.
        input("191");
        assertEquals(screen.getString(R.string.gacia_settings_voltage_warning_low_err), ShadowToast.getTextOfLatestToast());
        group.findViewById(R.id.tv_voltage_protect_high).performClick();
        // 286 is refused for the high-voltage protection.
        input("286");
        assertEquals(screen.getString(R.string.gacia_settings_voltage_protect_high_err), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.layout_leakage);
        awaitDialog(CustomLayoutDialog.class).findViewById(R.id.tv_leakage_warning_threshold).performClick();
        // 17 is refused as the leakage warning threshold.
        input("17");
        assertEquals(screen.getString(R.string.gacia_settings_leakage_warning_threshold_err), ShadowToast.getTextOfLatestToast());
        // No request may be pending after the refusals, and a201, absent from the seed, still
        // reads as the default 0.
        assertFalse(DevicesTestSupport.waiting());
        assertEquals(0, s.saved("B1").optDouble("a201", 0), 0);
    }

    @Test
    public void aBreakerGatewaysRoomAndProtocolAreSavedAndLeadToItsSubBreakers() throws Exception {
        // The gateway starts with a80 at 0, which the first click below relies on.
        s.put("G", 19, "ICBSGw1", "{a80:0}");
        ICBSGw1SettingsActivity screen = s.open(ICBSGw1SettingsActivity.class, "G");
        // While a80 is 0, opening the sub-breaker settings is refused with the protocol error.
        click(screen, R.id.tv_settings);
        assertEquals(screen.getString(R.string.icbsgw1_settings_protocol_err), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_protocol);
        // Protocol 1 is saved as a80 = 1.
        choose(screen.getString(R.string.icbsgw1_settings_protocol_1));
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        assertEquals(2, s.saved("G").getInt("room"));
        assertEquals(1, s.saved("G").getInt("a80"));
        // The click that was refused before now starts ICBSGw1Settings2Activity, as a80 is no
        // longer 0.
        click(screen, R.id.tv_settings);
        assertEquals(ICBSGw1Settings2Activity.class.getName(),
                AccountTestSupport.awaitStarted(screen).getComponent().getClassName());
    }

    @Test
    public void subBreakersAreAddedWithAnAddressModifiedAndDeleted() throws Exception {
        // The gateway has one slot in a63 at address a79 = 2 holding G-1, and G-1 is a stored
        // breaker named Pump whose name the list shows.
        s.put("G", 19, "ICBSGw1", "{a80:1,a63:[{a79:2,a1:'G-1'}]}");
        s.put("G-1", 20, "AICB2SP-1P", "{name:'Pump',a129:16}");
        ICBSGw1Settings2Activity screen = s.open(ICBSGw1Settings2Activity.class, "G");
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test waits until row 0 shows Pump before acting on
        // it.
        MqttTestSupport.await(() -> "Pump".equals(((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString()), "names");

        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog address = awaitDialog(CustomLayoutDialog.class);
        // With address 2 taken, the address dialog proposes 3.
        assertEquals("3", address.getViewText(R.id.tv_addr));
        address.findViewById(R.id.tv_ok).performClick();
        // The config dialog is only looked up after the address dialog has closed, otherwise
        // awaitDialog could return the address dialog again.
        MqttTestSupport.await(() -> !address.isShowing(), "the address taken");
        CustomLayoutDialog config = awaitDialog(CustomLayoutDialog.class);
        config.findViewById(R.id.tv_model).performClick();
        awaitDialog(ModelPickerDialog.class).findViewById(R.id.layout_aicb2sp_2p).performClick();
        config.findViewById(R.id.tv_current).performClick();
        choose(screen.getString(R.string.icbsgw1_settings2_config2_current_format, "10"));
        config.findViewById(R.id.tv_room).performClick();
        choose("Kitchen");
        config.findViewById(R.id.tv_name).performClick();
        input("Heater");
        config.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.save_success));
        // The new sub-breaker is appended as slot index 1 at address 3, and its record is found
        // through the serial number stored in that slot's a1.
        JSONArray slots = s.saved("G").getJSONArray("a63");
        assertEquals(3, slots.getJSONObject(1).getInt("a79"));
        JSONObject added = s.saved(slots.getJSONObject(1).getString("a1"));
        assertEquals("Heater", added.getString("name"));
        assertEquals(2, added.getInt("room"));
        assertEquals("AICB2SP-2P", added.getString("model"));
        // The current label "10" is saved as a129 = 10, and Kitchen as room 2.
        assertEquals(10, added.getDouble("a129"), 1e-6);

        // Tapping a row offers modify and delete; the modify dialog opens with the stored name
        // Pump.
        row(list, 0).performClick();
        choose(screen.getString(R.string.modify));
        CustomLayoutDialog modify = awaitDialog(CustomLayoutDialog.class);
        assertEquals("Pump", modify.getViewText(R.id.tv_name));
        modify.findViewById(R.id.tv_current).performClick();
        choose(screen.getString(R.string.icbsgw1_settings2_config2_current_format, "20"));
        modify.findViewById(R.id.tv_ok).performClick();
        // Only the current changes, from 16 to 20; a192, never set here, is then expected at 22,
        // so it is recalculated from the new current.
        MqttTestSupport.await(() -> s.saved("G-1").optDouble("a129") == 20, "the sub-breaker modified");
        assertEquals(22, s.saved("G-1").getDouble("a192"), 1e-4);

        row(list, 0).performClick();
        // Deleting removes G-1's record and its slot, leaving only the slot added above, so a63
        // goes from 2 entries to 1.
        choose(screen.getString(R.string.del));
        awaitToast(screen.getString(R.string.ctrl_success));
        MqttTestSupport.await(() -> s.saved("G-1") == null, "the sub-breaker deleted");
        assertEquals(1, s.saved("G").getJSONArray("a63").length());
    }

    @Test
    public void aSubBreakersBadAddressAndMissingFieldsAreRefused() throws Exception {
        // Here the gateway has a protocol but no slots.
        s.put("G", 19, "ICBSGw1", "{a80:1}");
        ICBSGw1Settings2Activity screen = s.open(ICBSGw1Settings2Activity.class, "G");
        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog address = awaitDialog(CustomLayoutDialog.class);
        address.findViewById(R.id.tv_addr).performClick();
        // 17 is refused as an address; the dialog stays open and tv_ok then accepts its proposed
        // address.
        input("17");
        assertEquals(screen.getString(R.string.icbsgw1_settings2_config1_addr_err), ShadowToast.getTextOfLatestToast());
        address.findViewById(R.id.tv_ok).performClick();
        MqttTestSupport.await(() -> !address.isShowing(), "the address taken");
        CustomLayoutDialog config = awaitDialog(CustomLayoutDialog.class);
        // Submitting with nothing chosen fails first on the model, and after a model is picked, on
        // the current, so the checks run in that order.
        config.findViewById(R.id.tv_ok).performClick();
        assertEquals(screen.getString(R.string.icbsgw1_settings2_config2_model_err), ShadowToast.getTextOfLatestToast());
        config.findViewById(R.id.tv_model).performClick();
        awaitDialog(ModelPickerDialog.class).findViewById(R.id.layout_aicb2sp_1p).performClick();
        config.findViewById(R.id.tv_ok).performClick();
        assertEquals(screen.getString(R.string.icbsgw1_settings2_config2_current_err), ShadowToast.getTextOfLatestToast());
        // Every check failed, so no request is pending and no record G-1 exists.
        assertFalse(DevicesTestSupport.waiting());
        assertNull(s.saved("G-1"));
    }
}
