/*
 * Tests the batch-settings screen reached from the device list. setUp seeds a gateway, two lights
 * and a blind, opens DeviceMgmtActivity, waits for its four devices, taps the batch button and
 * starts the activity that button launched. Each action button opens a device dialog in which
 * pick() ticks devices by name. The test then chooses a target or confirms, and checks the saved
 * device data, the progress dialog, or the intent started for the light settings screens.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ProgressDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.ui.BatchSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.ILightSettings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.ILightSettingsActivity;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SubgroupChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Batch settings, opened from the device list: the devices picked get a room, a light subgroup, or are deleted, with
 * the progress shown; the light settings screens get the lights picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class BatchSettingsTest {
    /**
     * Holds the seeded devices and reads back what was saved for each serial; tearDown stops only
     * its mqtt.
     */
    private DevicesTestSupport s;
    private BatchSettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        s = new DevicesTestSupport();
        s.put("GW", 4, "IG1-02", "{placeManager:1}");
        // L1, L2 and C1 all name GW as their gw.
        s.put("L1", 1, "ILight-1", "{name:'Lamp',gw:'GW'}");
        s.put("L2", 1, "ILight-1", "{name:'Desk',gw:'GW'}");
        s.put("C1", 3, "IEC1", "{name:'Blind',gw:'GW'}");
        DeviceMgmtActivity list = start(DeviceMgmtActivity.class);
        MqttTestSupport.await(() -> list.filteredDevices.size() == 4, "the devices");
        list.batchButton.performClick();
        // awaitStarted returns the intent the device list started, and start() runs it, so screen
        // is the activity the batch button opened.
        screen = start(awaitStarted(list));
    }

    @After
    public void tearDown() throws Exception {
        s.mqtt.stop();
    }

    /** Checks the devices of these names in the device dialog on screen, and goes on. */
    private static void pick(String... names) {
        DeviceSelectDialog dialog = awaitDialog(DeviceSelectDialog.class);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // The rows are searched only once the dialog's adapter has at least one item.
        MqttTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, "the devices");
        for (String name : names) {
            // Rows are scanned from 0 upward, each scrolled into view so that row() can reach it;
            // the loop ends only when a row with that name is found.
            for (int i = 0; ; i++) {
                list.scrollToPosition(i);
                View row = row(list, i);
                if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                    row.performClick();
                    break;
                }
            }
        }
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void pickedDevicesGetARoomOrALightSubgroupWithTheProgressShown() throws Exception {
        click(screen, R.id.btn_room);
        pick("Lamp", "Blind");
        choose("Kitchen");
        ProgressDialog progress = awaitDialog(ProgressDialog.class);
        // tv_success reads "2" once both picked devices are done; L1 and C1 then have room 2,
        // while the unpicked L2 keeps room 1.
        MqttTestSupport.await(() -> "2".equals(((TextView) progress.findViewById(R.id.tv_success)).getText().toString()), "the batch");
        assertEquals(2, s.saved("L1").getInt("room"));
        assertEquals(2, s.saved("C1").getInt("room"));
        assertEquals(1, s.saved("L2").getInt("room"));
        // The progress dialog is closed before the next action.
        progress.findViewById(R.id.positive).performClick();

        click(screen, R.id.btn_light_subgroup);
        pick("Desk");
        choose("Ceiling");
        // After "Ceiling" is chosen, the subgroup choice dialog is confirmed, and Desk (L2) is
        // saved with subgroup 1.
        awaitDialog(SubgroupChoiceDialog.class).findViewById(R.id.positive).performClick();
        MqttTestSupport.await(() -> s.saved("L2").optInt("subgroup") == 1, "the subgroup");
    }

    @Test
    public void pickedDevicesAreDeletedOrHandedToTheLightSettings() throws Exception {
        click(screen, R.id.btn_del);
        pick("Blind");
        confirm();
        awaitToast(screen.getString(R.string.save_success));
        // The deleted blind has no saved data left.
        assertNull(s.saved("C1"));

        click(screen, R.id.btn_room_light_subgroup);
        pick("Lamp");
        // The light settings screen receives the picked lights as JSON under the "devices" extra.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ILightSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("L1", DeviceBean.listFromJson(intent.getStringExtra("devices")).get(0).getSerialNumber());
        click(screen, R.id.btn_light_adv);
        pick("Desk");
        // The second light screen's intent is read through awaitStarted rather than taken at once.
        assertEquals(ILightSettings2Activity.class.getName(), awaitStarted(screen).getComponent().getClassName());
    }
}
