package cn.soltera.app.android.marshmallow_home.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ApiServer;
import stubs.ScenesGateway;
import stubs.WeatherApi;

/**
 * The home and quick tabs' set-up: the MQTT stand-ins with a place whose living room has a light group, a curtain
 * group, a switch panel, an AC, a thermostat, a music player, a breaker meter and a scene, the HTTP stand-in for
 * the weather and the IP lookup, and the program started as a user starts it with a stored login.
 */
class HomeTestSupport {
    final MqttTestSupport mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
    final ApiServer api = new ApiServer().start();

    HomeTestSupport() throws JSONException {
        StorageUtil.getLocalCache().putString("setting.ipApiUrl", api.getUrl(), true);
        StorageUtil.getLocalCache().putString("setting.weatherUrl", api.getUrl(), true);
        StorageUtil.getLocalCache().putString("setting.cloudBroker", "tcp://127.0.0.1:1", true);
        StorageUtil.setAgreed(true);
        WeatherApi.of(api).locate("203.0.113.5", "Shanghai");
        WeatherApi.of(api).setWeather("101020100", "Sunny", "21");
        WeatherApi.of(api).setWeather("101280101", "Cloudy", "25");
        // the phone's Wi-Fi as a device reports it: the network it is on, its signal, and the router from DHCP
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        mqtt.gateway.putRoom(1, "Living", 1).putRoom(2, "Kitchen", 2);
        mqtt.gateway.putSubgroup(1, 1, "Ceiling", 0).putSubgroup(3, 1, "Windows", 0);
        put("L1", 1, "{subgroup:1,on:0,level:0.5,kelvin:3000,rgb:255}");
        put("L2", 1, "{subgroup:1,on:0,level:0.3,kelvin:3000,rgb:255}");
        put("C1", 3, "{subgroup:1,travel:0.0}");
        put("S1", 2, "{relays:[0,0]}");
        put("A1", 11, "{a64:0,a65:24,a66:1,a67:1}");
        put("T1", 9, "{a109:1,a64:0,a110:1,a111:1,a112:1}");
        JSONArray songs = new JSONArray().put("Song A").put("Song B").put("Song C");
        CRC32 crc = new CRC32();
        crc.update(songs.toString().getBytes(StandardCharsets.UTF_8));
        put("M1", 5, "{playState:0,playingId:0,volume:0.5,playingWholeTime:200,avNum:3}")
                .put("names", songs).put("avAllNamesCrc", crc.getValue());
        put("G1", 20, "{on:1,power:1.5}");
        put("K1", 2, "{room:2,relays:[0]}");
        ScenesGateway.of(mqtt.gateway).putScene(new JSONObject("{name:'Evening',roomId:1,format:0,"
                + "executers:[{kind:1,sn:'L1',deviceType:1,instructs:[{action:4,on:1}]}]}"));
    }

    JSONObject put(String sn, int devType, String more) throws JSONException {
        JSONObject device = new JSONObject(more).put("sn", sn).put("name", sn).put("devType", devType).put("state", 1);
        device.put("room", device.optInt("room", 1));
        mqtt.gateway.putDevice(device);
        return device;
    }

    void stop() throws InterruptedException {
        mqtt.stop();
        api.stop();
    }

    /** The program's start: the launcher goes on to the main screen with the stored login. */
    static ActivityController<MainActivity> start() {
        return launch().setup();
    }

    /** The main screen the launcher opens with the stored login, not yet created. */
    static ActivityController<MainActivity> launch() {
        LoginActivity launcher = AccountTestSupport.start(LoginActivity.class);
        Intent main = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main);
    }

    /** Taps a tab of the bottom navigation, and returns the fragment it shows. */
    static Fragment tab(MainActivity main, int item) {
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.currentFragment;
    }

    /** Waits for the toast a finished sync shows, and clears the toasts. */
    static void awaitSynced(Fragment tab) {
        AccountTestSupport.awaitToast(tab.getString(R.string.data_synchronized));
        ShadowToast.reset();
    }

    /** Slides the bar's thumb to progress with the user's finger (as near as the bar's width lets it). */
    static void slide(SeekBar bar, int progress) {
        MqttTestSupport.await(() -> bar.getWidth() > 0, "the bar laid out");
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * (bar.getProgress() - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float to = bar.getPaddingLeft() + width * (progress - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, y, 0));
    }
}
