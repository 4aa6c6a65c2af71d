/*
 * Drives the curtain gateway screens and the curtain screen, seeding devices with
 * DevicesTestSupport and reading back what the screens store. The gateway screen only starts its
 * two sub-screens; the RS485 screen starts with submit disabled and saves once room and protocol
 * are chosen. The slot screen adds a curtain in two dialogs, an address step and then a details
 * step, and deletes one after a confirmation. The curtain test saves room, subgroup and opening
 * way, then checks that the control buttons send commands and that the angle buttons follow the
 * opening way.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.ICSGw1Settings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.ICSGw1Settings3Activity;
import cn.soltera.app.android.marshmallow_home.ui.ICSGw1SettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IEC1SettingsActivity;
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
 * The curtain gateway (ICSGw1) with its RS485 settings and VD slots, and the curtain (IEC1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class CurtainSettingsTest {
    /**
     * Rebuilt before every test, so each test sees only the devices it puts.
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

    @Test
    public void aCurtainGatewaysRs485SettingsAreSaved() throws Exception {
        s.put("CG", 18, "ICSGw1", "{room:0,a80:1}");
        ICSGw1SettingsActivity gateway = s.open(ICSGw1SettingsActivity.class, "CG");
        click(gateway, R.id.tv_mgmt);
        // tv_mgmt leads to the slot list and tv_config to the RS485 settings.
        assertEquals(ICSGw1Settings2Activity.class.getName(), awaitStarted(gateway).getComponent().getClassName());
        click(gateway, R.id.tv_config);
        assertEquals(ICSGw1Settings3Activity.class.getName(), awaitStarted(gateway).getComponent().getClassName());

        ICSGw1Settings3Activity screen = s.open(ICSGw1Settings3Activity.class, "CG");
        // Submit starts disabled, so the record is only written after a change.
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_protocol);
        // The third RS485 choice is saved as a80 = 3.
        choose(screen.getString(R.string.curtain_rs485_3));
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        assertEquals(2, s.saved("CG").getInt("room"));
        assertEquals(3, s.saved("CG").getInt("a80"));
    }

    @Test
    public void aCurtainIsAddedToAnEmptySlotWithItsAddressAndDeleted() throws Exception {
        // Only slot vd1 is used, at address a = 1 with CG-1, so row 1 is the empty slot the new
        // curtain goes into.
        s.put("CG", 18, "ICSGw1", "{a80:2,a99:{vd1:{a:1,sn:'CG-1'}}}");
        s.put("CG-1", 3, "IVEC-1", "{name:'Left'}");
        ICSGw1Settings2Activity screen = s.open(ICSGw1Settings2Activity.class, "CG");
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        MqttTestSupport.await(() -> "Left".equals(((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString()), "names");

        row(list, 1).performClick();
        CustomLayoutDialog address = awaitDialog(CustomLayoutDialog.class);
        // The empty second slot proposes address 2, and tv_ok stays disabled until cb_confirm is
        // checked.
        assertEquals("2", address.getViewText(R.id.et_addr));
        assertFalse(address.findViewById(R.id.tv_ok).isEnabled());
        ((CheckBox) address.findViewById(R.id.cb_confirm)).performClick();
        ((TextView) address.findViewById(R.id.et_addr)).setText("1");
        // Address 1 already belongs to vd1, so it is refused with the address error and the dialog
        // stays open.
        address.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.ICSGw1_settings2_addr_err));
        ((TextView) address.findViewById(R.id.et_addr)).setText("a");
        address.findViewById(R.id.tv_ok).performClick();
        // "a" is accepted and later stored as 10 in vd2.a, consistent with the address being read
        // as hexadecimal.
        MqttTestSupport.await(() -> !address.isShowing(), "the address taken");
        CustomLayoutDialog curtain = awaitDialog(CustomLayoutDialog.class);
        curtain.findViewById(R.id.tv_ok).performClick();
        // The details dialog refuses tv_ok while the name is empty.
        assertEquals(screen.getString(R.string.ICSGw1_settings2_step_2_name_null), ShadowToast.getTextOfLatestToast());
        curtain.findViewById(R.id.tv_name).performClick();
        input("Right");
        curtain.findViewById(R.id.tv_room).performClick();
        choose("Kitchen");
        curtain.findViewById(R.id.tv_subgroup).performClick();
        choose("Windows");
        // Choosing Windows needs the SubgroupChoiceDialog's positive button to take effect.
        awaitDialog(SubgroupChoiceDialog.class).findViewById(R.id.positive).performClick();
        curtain.findViewById(R.id.tv_open_way).performClick();
        choose(screen.getString(R.string.curtain_open_right));
        curtain.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.save_success));
        JSONObject vd2 = s.saved("CG").getJSONObject("a99").getJSONObject("vd2");
        // The new curtain lands in vd2, the slot tapped, with a = 10 from the input "a"; its
        // record keeps the name, Kitchen as room 2 and the right-opening choice as openWay 1.
        assertEquals(10, vd2.getInt("a"));
        JSONObject added = s.saved(vd2.getString("sn"));
        assertEquals("Right", added.getString("name"));
        assertEquals(2, added.getInt("room"));
        assertEquals(1, added.getInt("openWay"));

        MqttTestSupport.await(() -> "Right".equals(((TextView) row(list, 1).findViewById(R.id.tv_name)).getText().toString()), "the new curtain");
        // The add's save toast is still the latest, so it is cleared before waiting for the
        // delete's own save toast.
        ShadowToast.reset();
        row(list, 0).findViewById(R.id.btn_del).performClick();
        // The delete needs a confirmation, and it removes both CG-1's record and the vd1 key from
        // a99.
        confirm();
        awaitToast(screen.getString(R.string.save_success));
        assertTrue(s.saved("CG-1") == null);
        assertFalse(s.saved("CG").getJSONObject("a99").has("vd1"));
    }

    @Test
    public void aCurtainsSettingsAreSavedAndItsButtonsControlIt() throws Exception {
        // The curtain starts with room and openWay at 0.
        s.put("C", 3, "IEC1", "{room:0,openWay:0}");
        IEC1SettingsActivity screen = s.open(IEC1SettingsActivity.class, "C");
        assertFalse(screen.findViewById(R.id.btn_submit).isEnabled());
        // With openWay 0 the angle button is disabled; it is enabled once an angle opening way is
        // chosen.
        assertFalse(screen.findViewById(R.id.btn_angle_left).isEnabled());
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_name);
        // On this screen tv_name opens the subgroup choice, and the chosen subgroup's name is then
        // shown in tv_name.
        choose("Windows");
        awaitDialog(SubgroupChoiceDialog.class).findViewById(R.id.positive).performClick();
        assertEquals("Windows", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        click(screen, R.id.tv_open_way);
        choose(screen.getString(R.string.curtain_open_both_angle));
        assertTrue(screen.findViewById(R.id.btn_angle_left).isEnabled());
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = s.saved("C");
        assertEquals(2, saved.getInt("room"));
        assertEquals(1, saved.getInt("subgroup"));
        // Windows is saved as subgroup 1 and the both-angle opening way as openWay 7.
        assertEquals(7, saved.getInt("openWay"));

        click(screen, R.id.btn_open);
        awaitToast(screen.getString(R.string.ctrl_success));
        // Open is expected to leave the record's travel at 1.0.
        assertEquals(1.0, s.saved("C").getDouble("travel"), 0);
        // Cleared so the next awaitToast cannot match the open command's toast.
        ShadowToast.reset();
        click(screen, R.id.btn_angle_left);
        awaitToast(screen.getString(R.string.ctrl_success));
        // The angle command is the second control sent, after open, and carries action 8.
        assertEquals(8, s.gateway.controls.get(1).getInt("action"));
    }
}
