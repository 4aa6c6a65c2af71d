package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.IMusic1SettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IRFGw1SettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IRepeaterSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.ISensorSettingsActivity;
import cn.soltera.app.android.marshmallow_home.ui.IVACSettingsActivity;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings of the music player, IVAC, repeater (room), RF gateway (room, mount type, address) and sensor (room,
 * absence delay, sensitivity, distance, mode), saved with q6.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class RoomSettingsTest {
    private DeviceScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
    }

    @After
    public void tearDown() throws Exception {
        screens.mqtt.stop();
    }

    @Test
    public void theRoomOfAMusicPlayerAnIvacAndARepeaterIsSaved() throws Exception {
        // The screen classes and the devTypes array are paired by index, so they must stay the
        // same length and in the same order.
        Class<?>[] types = {IMusic1SettingsActivity.class, IVACSettingsActivity.class, IRepeaterSettingsActivity.class};
        int[] devTypes = {5, 11, 8};
        for (int i = 0; i < types.length; i++) {
            // Clearing the toasts stops awaitToast from matching the save_success toast left over
            // from an earlier pass through the loop.
            ShadowToast.reset();
            // An empty JSON object gives each device room 1 by default, so a stored room of 2
            // proves the Kitchen choice was saved.
            screens.put("D" + i, devTypes[i], "M" + i, "{}");
            Activity screen = screens.open(types[i].asSubclass(Activity.class), "D" + i);
            DeviceScreens.awaitLoaded();
            click(screen, R.id.tv_room);
            choose("Kitchen");
            assertEquals("Kitchen", ((TextView) screen.findViewById(R.id.tv_room)).getText().toString());
            click(screen, R.id.btn_submit);
            awaitToast(screen.getString(R.string.save_success));
            assertEquals(2, screens.saved("D" + i).getInt("room"));
        }
    }

    @Test
    public void anRfGatewaysRoomMountTypeAndAddressAreSaved() throws Exception {
        // With a80 set to 2, the mount type label shows the second option; the wait that follows
        // uses that label to tell when the config has arrived.
        screens.put("RF", 12, "IRFGw1", "{a80:2,a79:7}");
        IRFGw1SettingsActivity screen = screens.open(IRFGw1SettingsActivity.class, "RF");
        MqttTestSupport.await(() -> screen.tvDev.getText().toString().equals(screen.getString(R.string.IFRGw1_dev2)), "the config");
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_dev);
        DeviceScreens.check(screen.getString(R.string.IFRGw1_dev1));
        click(screen, R.id.tv_addr);
        input("300");
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        assertEquals(2, screens.saved("RF").getInt("room"));
        // Choosing the first mount option stores a80 as 1, and the address input of 300 is stored
        // as a79.
        assertEquals(1, screens.saved("RF").getInt("a80"));
        assertEquals(300, screens.saved("RF").getInt("a79"));
    }

    @Test
    public void aSensorsSettingsAreSaved() throws Exception {
        // The starting values differ from the inputs below, so each assertion shows that its own
        // field really changed.
        screens.put("S5", 7, "ISensor-5", "{nobodyDelay:10,a77:0.5,a76:2,a118:0}");
        ISensorSettingsActivity screen = screens.open(ISensorSettingsActivity.class, "S5");
        DeviceScreens.awaitLoaded();
        click(screen, R.id.tv_room);
        choose("Kitchen");
        click(screen, R.id.tv_occupy);
        input("30");
        click(screen, R.id.tv_sensitivity);
        input("60");
        click(screen, R.id.tv_distance);
        input("5.5");
        click(screen, R.id.tv_mode);
        choose(screen.getString(R.string.ISensor_settings_mode_move));
        click(screen, R.id.btn_submit);
        awaitToast(screen.getString(R.string.save_success));
        assertEquals(2, screens.saved("S5").getInt("room"));
        assertEquals(30, screens.saved("S5").getInt("nobodyDelay"));
        // A sensitivity entered as 60 is stored as the fraction 0.6, while a distance of 5.5 is
        // stored unchanged as a76.
        assertEquals(0.6, screens.saved("S5").getDouble("a77"), 1e-6);
        assertEquals(5.5, screens.saved("S5").getDouble("a76"), 1e-6);
        // The move mode is stored as a118 1, replacing the starting value of 0.
        assertEquals(1, screens.saved("S5").getInt("a118"));
    }

    @Test
    public void badInputIsRefusedWithItsMessageAndNothingIsSent() throws Exception {
        screens.put("S5", 7, "ISensor-5", "{room:0,nobodyDelay:10}");
        ISensorSettingsActivity sensor = screens.open(ISensorSettingsActivity.class, "S5");
        DeviceScreens.awaitLoaded();
        click(sensor, R.id.tv_occupy);
        // An absence delay of 300 is refused with the occupy message; the room check on submit
        // then reports the second problem, room 0.
        input("300");
        assertEquals(sensor.getString(R.string.ISensor_settings_occupy_err), ShadowToast.getTextOfLatestToast());
        click(sensor, R.id.btn_submit);
        assertEquals(sensor.getString(R.string.ISensor_settings_room_err), ShadowToast.getTextOfLatestToast());
        DeviceScreens.assertNothingSent();

        screens.put("RF", 12, "IRFGw1", "{room:0,a80:1,a79:7}");
        IRFGw1SettingsActivity gateway = screens.open(IRFGw1SettingsActivity.class, "RF");
        // The gateway screen shows the address 7 only after its config has loaded, so the test
        // waits for it before typing.
        MqttTestSupport.await(() -> gateway.tvAddr.getText().toString().equals("7"), "the config");
        click(gateway, R.id.tv_addr);
        input("70000");
        assertEquals(gateway.getString(R.string.IFRGw1_addr_err), ShadowToast.getTextOfLatestToast());
        click(gateway, R.id.btn_submit);
        assertEquals(gateway.getString(R.string.IFRGw1_room_err), ShadowToast.getTextOfLatestToast());
        DeviceScreens.assertNothingSent();
        // The sensor's delay is still 10, which confirms that the refused value of 300 was never
        // saved.
        assertEquals(10, screens.saved("S5").getInt("nobodyDelay"));
    }
}
