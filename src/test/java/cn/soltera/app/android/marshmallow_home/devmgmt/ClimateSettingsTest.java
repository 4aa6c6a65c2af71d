/*
 * Drives the climate gateway screens and the thermostat screen, seeding devices with
 * DevicesTestSupport and checking the records they save. The gateway test covers saving the room,
 * starting the slot screen, and adding a VAC to the one slot that has no serial number. The
 * thermostat test waits for the screen's own load reply before reading its fields, then refuses an
 * out-of-range value and saves the rest on submit.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.ui.IACGSettings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.IACGSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IACSettingsActivity;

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
 * The climate gateway (IACG) with its VAC slots, and the thermostat (IAC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class ClimateSettingsTest {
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
    public void aClimateGatewaysRoomIsSavedAndAVacIsAddedToAFreeSlot() throws Exception {
        // The gateway has two VAC slots: a70 = 1 bound to AG-1 through sn, and a70 = 2 with no sn,
        // the free slot the new VAC goes into.
        s.put("AG", 10, "IACGw1", "{VAC:[{a70:1,a71:0,sn:'AG-1'},{a70:2,a71:0}]}");
        s.put("AG-1", 11, "IVAC-X1", "{name:'Hall'}");
        IACGSettingsActivity gateway = s.open(IACGSettingsActivity.class, "AG");
        click(gateway, R.id.tv_room);
        choose("Kitchen");
        // Picking a room on the gateway screen saves at once, with no submit button, and is
        // confirmed through the toast.
        awaitToast(gateway.getString(R.string.save_success));
        assertEquals(2, s.saved("AG").getInt("room"));
        click(gateway, R.id.tv_settings);
        assertEquals(IACGSettings2Activity.class.getName(), awaitStarted(gateway).getComponent().getClassName());

        // Opened directly rather than through the intent captured above, so the screen starts with
        // the serial number AG.
        IACGSettings2Activity screen = s.open(IACGSettings2Activity.class, "AG");
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        MqttTestSupport.await(() -> "Hall".equals(((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString()), "names");
        row(list, 0).performClick();
        // A bound slot does not open the add dialog; the bind toast is shown instead.
        assertEquals(screen.getString(R.string.iacg_settings2_bind), ShadowToast.getTextOfLatestToast());
        row(list, 1).performClick();
        CustomLayoutDialog vac = awaitDialog(CustomLayoutDialog.class);
        vac.findViewById(R.id.tv_ok).performClick();
        // tv_ok with no name yet sends nothing, so no request is waiting.
        assertFalse(DevicesTestSupport.waiting());
        vac.findViewById(R.id.tv_name).performClick();
        input("");
        // An empty name is refused by the input itself, and the same input then takes Study.
        assertEquals(screen.getString(R.string.iacg_settings2_name_null), ShadowToast.getTextOfLatestToast());
        input("Study");
        vac.findViewById(R.id.tv_room).performClick();
        choose("Kitchen");
        vac.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.iacg_settings2_add_success));
        // The new VAC's serial number is read back from slot index 1, the free slot, and its
        // record holds the entered name and Kitchen as room 2.
        String sn = s.saved("AG").getJSONArray("VAC").getJSONObject(1).getString("sn");
        assertEquals("Study", s.saved(sn).getString("name"));
        assertEquals(2, s.saved(sn).getInt("room"));
        // The list then refreshes row 1 to the new name.
        MqttTestSupport.await(() -> "Study".equals(((TextView) row(list, 1).findViewById(R.id.tv_name)).getText().toString()), "the new VAC");
    }

    @Test
    public void aThermostatsSettingsAreSavedAndAnOutOfRangeIrValueIsRefused() throws Exception {
        s.put("T", 9, "IAC-1", "{a77:20}");
        IACSettingsActivity screen = s.open(IACSettingsActivity.class, "T");
        // The screen loads its record by a request; waiting for the reply carrying loadRequestId
        // keeps the next line from reading tv_ir before it is filled from a77 = 20.
        s.mqtt.await(MqttMessageEvent.class, e -> e.getRequestId() == screen.loadRequestId);
        assertEquals("20", ((TextView) screen.findViewById(R.id.tv_ir)).getText().toString());
        click(screen, R.id.tv_ir);
        input("101");
        // 101 is refused, and the same input then accepts 55, saved as a77.
        assertEquals(screen.getString(R.string.iac_settings_ir_err), ShadowToast.getTextOfLatestToast());
        input("55");
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_ac);
        choose(screen.getString(R.string.iac_settings_ac_vrv));
        click(screen, R.id.tv_fh);
        choose(screen.getString(R.string.enable));
        click(screen, R.id.tv_fa);
        choose(screen.getString(R.string.enable));
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        JSONObject saved = s.saved("T");
        assertEquals(2, saved.getInt("room"));
        assertEquals(55, saved.getDouble("a77"), 1e-6);
        // The air-conditioning, fh and fa choices are each expected to save 1, in a110, a111 and
        // a112.
        assertEquals(1, saved.getInt("a110"));
        assertEquals(1, saved.getInt("a111"));
        assertEquals(1, saved.getInt("a112"));
    }
}
