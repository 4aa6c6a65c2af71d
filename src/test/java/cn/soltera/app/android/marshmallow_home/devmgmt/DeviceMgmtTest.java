/*
 * Drives the device list screen against a gateway that returns two devices per page, with gateway
 * GW and three devices attached to it seeded before each test. Tests open the list from the
 * management tab, wait for filteredDevices to reach a count, and act on rows found by serial
 * number, reading the screen's fields such as devices, filteredDevices, tabLayout and typeView
 * directly. One test makes the gateway's handler fail to reach the failure dialog and its three
 * ways out: network repair, the cached list and a retry. The last test checks which settings
 * activity a tap starts and the extras it carries.
 */
package cn.soltera.app.android.marshmallow_home.devmgmt;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.EbelongSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.GaciaSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IEC1SettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IG1Activity;
import cn.soltera.app.android.marshmallow_home.ui.NetworkRepairActivity;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStandIn;

/**
 * The device list, opened from the management tab: its pages, filters, refresh and cache, the long-press actions and
 * the settings screens a tap opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class DeviceMgmtTest {
    /**
     * Rebuilt before each test with the same four devices.
     */
    private DevicesTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new DevicesTestSupport();
        // Two per page makes the four seeded devices span two pages, so reaching four shows later
        // pages are fetched too.
        s.gateway.pageSize = 2;
        s.put("GW", 4, "IG1-02", "{placeManager:1}");
        s.put("L1", 1, "ILight-1", "{name:'Lamp',gw:'GW'}");
        // L2 is the only device seeded with state 0, which the offline filter below depends on.
        s.put("L2", 1, "ILight-1", "{name:'Desk',gw:'GW',room:2,state:0}");
        s.put("C1", 3, "IEC1", "{name:'Blind',gw:'GW',room:2}");
    }

    @After
    public void tearDown() throws Exception {
        s.mqtt.stop();
    }

    /** Opens the device list from the management tab, and waits for its devices. */
    private static DeviceMgmtActivity openList(int count) throws ClassNotFoundException {
        // Devices arrive after start returns, so the count is awaited rather than read at once.
        DeviceMgmtActivity screen = start(SceneTestSupport.openFromManagement(R.string.device_mgmt_title));
        MqttTestSupport.await(() -> screen.filteredDevices.size() == count, count + " devices");
        return screen;
    }

    /**
     * Looks the serial number up in filteredDevices, so only devices passing the current filters
     * are found; any other fails the test.
     */
    private static View rowOf(DeviceMgmtActivity screen, String sn) {
        for (int i = 0; i < screen.filteredDevices.size(); i++) {
            if (screen.filteredDevices.get(i).getSerialNumber().equals(sn)) {
                // Scrolling first lets the RecyclerView lay out that row, as rows far off screen
                // have no view to return.
                screen.recyclerView.scrollToPosition(i);
                return row(screen.recyclerView, i);
            }
        }
        throw new AssertionError(sn + " not listed");
    }

    /**
     * Builds the label the type filter shows: the type's name followed by its count in
     * parentheses, for example " (2)" after the name of type 1 for its two devices.
     */
    private static String typeItem(int type, int count) {
        return DeviceTypeNames.getTypeName(type) + " (" + count + ")";
    }

    @Test
    public void everyPageIsListedAndFilteredByRoomTypeAndState() throws Exception {
        DeviceMgmtActivity screen = openList(4);
        // The list offers three tabs, and selecting the one at index 2 narrows it to two devices.
        assertEquals(3, screen.tabLayout.getTabCount());
        screen.tabLayout.selectTab(screen.tabLayout.getTabAt(2));
        assertEquals(2, screen.filteredDevices.size());
        click(screen, R.id.btn_room);
        // Choosing All in the room filter brings back all four.
        choose("All");
        assertEquals(4, screen.filteredDevices.size());
        click(screen, R.id.tv_count);
        // Filtering by type 1 leaves L1 and L2, with L2 second.
        choose(typeItem(1, 2));
        assertEquals("L2", screen.filteredDevices.get(1).getSerialNumber());
        click(screen, R.id.tv_count);
        // The offline entry counts 1 device, L2, the only one seeded with state 0.
        choose(screen.getString(R.string.device_mgmt_offline) + " (1)");
        assertEquals("L2", screen.filteredDevices.get(0).getSerialNumber());
        click(screen, R.id.tv_count);
        choose(typeItem(96, 3));
        assertEquals(3, screen.filteredDevices.size());
        // Each row shows its serial number through device_mgmt_sn.
        assertEquals(screen.getString(R.string.device_mgmt_sn, "C1"),
                ((TextView) rowOf(screen, "C1").findViewById(R.id.tv_sn)).getText().toString());

        s.put("C2", 3, "IEC1", "{gw:'GW'}");
        // After C2 is added, a refresh is expected to reach 4 under the same type filter, so the
        // filter survives a refresh.
        screen.onRefresh();
        MqttTestSupport.await(() -> screen.filteredDevices.size() == 4, "the new device");
    }

    @Test
    public void withoutTheGatewayTheListIsRetriedLoadedFromCacheOrTheNetworkRepaired() throws Exception {
        openList(4);
        // The working handler for CENTER 33 is kept so it can be put back before the retry.
        GatewayStandIn.Handler settings = s.mqtt.gateway.handler(GatewayStandIn.CENTER, 33);
        // Every request to that handler now fails, so each screen started below opens the failure
        // dialog.
        s.mqtt.gateway.on(GatewayStandIn.CENTER, 33, (request, data) -> {
            throw new GatewayStandIn.Failure(1);
        });
        DeviceMgmtActivity screen = start(DeviceMgmtActivity.class);
        TextView message = awaitDialog(MessageDialog.class).findViewById(R.id.message);
        // The message carries a clickable link; clicking it starts NetworkRepairActivity for a
        // result with request code 7879.
        ClickableSpan repair = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];
        repair.onClick(message);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NetworkRepairActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7879, started.requestCode);

        DeviceMgmtActivity cached = start(DeviceMgmtActivity.class);
        // The negative button falls back to the cached list: the four devices loaded by openList,
        // with typeView showing the use-cache text.
        awaitDialog(MessageDialog.class, cached).findViewById(R.id.negative).performClick();
        assertEquals(4, cached.filteredDevices.size());
        assertEquals(cached.getString(R.string.device_mgmt_use_cache), cached.typeView.getText().toString());

        DeviceMgmtActivity retried = start(DeviceMgmtActivity.class);
        MessageDialog dialog = awaitDialog(MessageDialog.class, retried);
        // The handler is restored before the positive button is pressed, so the retry reaches the
        // gateway and loads the four devices.
        s.mqtt.gateway.on(GatewayStandIn.CENTER, 33, settings);
        dialog.findViewById(R.id.positive).performClick();
        MqttTestSupport.await(() -> retried.filteredDevices.size() == 4, "the devices");
    }

    @Test
    public void aLongPressRenamesLocatesSetsTheRoomRestartsReconnectsAndDeletes() throws Exception {
        DeviceMgmtActivity screen = openList(4);
        rowOf(screen, "L1").performLongClick();
        choose(screen.getString(R.string.rename));
        InputDialog<?> rename = awaitDialog(InputDialog.class);
        // btn_extra is pressed before naming; afterwards the gateway holds two locate requests,
        // the first for L1.
        rename.findViewById(R.id.btn_extra).performClick();
        input("");
        // An empty name is refused and the dialog takes a second input.
        assertEquals(screen.getString(R.string.err_rename_null), ShadowToast.getTextOfLatestToast());
        input("Reading");
        awaitToast(screen.getString(R.string.rename_device_success));
        assertEquals("Reading", s.saved("L1").getString("name"));
        assertEquals(2, s.gateway.located.size());
        assertEquals("L1", s.gateway.located.get(0).getString("sn"));

        rowOf(screen, "L1").performLongClick();
        choose(screen.getString(R.string.device_mgmt_set_room));
        choose("Kitchen");
        awaitToast(screen.getString(R.string.set_room_success));
        assertEquals(2, s.saved("L1").getInt("room"));

        rowOf(screen, "L1").performLongClick();
        choose(screen.getString(R.string.device_mgmt_restart));
        confirm();
        awaitToast(screen.getString(R.string.device_mgmt_restart_success));
        assertEquals("L1", s.gateway.restarted.get(0));

        rowOf(screen, "L1").performLongClick();
        choose(screen.getString(R.string.device_mgmt_network_reconnect));
        confirm();
        awaitToast(screen.getString(R.string.device_mgmt_network_reconnect_success));
        assertEquals("L1", s.gateway.rejoined.get(0));

        // Before deleting, the test waits until the screen's devices show the new name for L1.
        MqttTestSupport.await(() -> "Reading".equals(DeviceBean.findDisplayName(screen.devices, "L1")), "the list reloaded");
        rowOf(screen, "L1").performLongClick();
        choose(screen.getString(R.string.del));
        confirm();
        awaitToast(screen.getString(R.string.del_device_success));
        assertNull(s.saved("L1"));
        // The deleted device leaves the list, taking it from 4 to 3.
        MqttTestSupport.await(() -> screen.filteredDevices.size() == 3, "the device gone");
    }

    @Test
    public void aTapOpensTheSettingsOfTheDevicesModelOrType() throws Exception {
        // B1 and K1 add models with their own screens, and X1 one with none, bringing the list to
        // seven.
        s.put("B1", 20, "AICB2SP-1P", "{}");
        s.put("K1", 2, "EA1K2", "{}");
        s.put("X1", 99, "X", "{}");
        DeviceMgmtActivity screen = openList(7);
        // Pairs of a serial number and the activity a tap on that row must start.
        String[][] opens = {{"GW", IG1Activity.class.getName()}, {"B1", GaciaSettingsActivity.class.getName()},
                {"K1", EbelongSettingsActivity.class.getName()}, {"C1", IEC1SettingsActivity.class.getName()}};
        for (String[] open : opens) {
            rowOf(screen, open[0]).performClick();
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(open[1], intent.getComponent().getClassName());
            assertEquals(open[0], intent.getStringExtra("sn"));
            assertEquals(open[0], DeviceBean.fromJson(intent.getStringExtra("device")).getSerialNumber());
            // Each settings intent carries sn, the device as JSON and placeSettings; K1's also
            // carries the whole list, checked at seven.
            assertTrue(intent.hasExtra("placeSettings"));
            if (open[0].equals("K1")) {
                assertEquals(7, DeviceBean.listFromJson(intent.getStringExtra("devices")).size());
            }
        }
        rowOf(screen, "X1").performClick();
        // A device with no matching screen gets the not-supported toast instead.
        assertEquals(screen.getString(R.string.device_mgmt_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
