package cn.soltera.app.android.marshmallow_home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.CacheStore;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.android.service.MqttService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.GatewayStandIn;
import stubs.MqttBroker;

/**
 * Shared set-up of the tests that reach the MQTT stand-ins: the broker and the gateway on loopback ports, the app's
 * settings pointing at them, a logged-in user with a current place, Wi-Fi up, and the host's part for the services
 * (Robolectric neither creates a started service nor binds a declared one). Every event the app posts on EventBus is
 * recorded in events.
 */
public class MqttTestSupport {
    public static final long USER_ID = 7;
    public static final String SESSION_ID = "session-7";
    public static final String PLACE_ID = "place-12";
    public static final long PLACE_ADDR = 12;

    public final MqttBroker broker = new MqttBroker().start();
    public final GatewayStandIn gateway = new GatewayStandIn(PLACE_ADDR, PLACE_ID);
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The gateway answers discovery with the broker's tls or tcp listener; the server setting names ssl:// or tcp://. */
    public MqttTestSupport(boolean localTls, boolean serverSsl) {
        // frames wait for the clock, which keeps to real time (RealTimeSystemClock): otherwise each animation frame
        // moves the app's clock on, and a spinner's frames end the service's request timeouts before a reply comes
        ShadowChoreographer.setPaused(true);
        gateway.start(broker, localTls);
        StorageUtil.clearCache();
        CacheStore settings = CacheStore.getInstance("local.cache");
        settings.putString("setting.mqttServer", broker.uri(serverSsl), true);
        settings.putString("setting.discovery", gateway.discoveryAddress(), true);
        Gson gson = new Gson();
        UserInfoBean user = gson.fromJson("{id:" + USER_ID + ",username:'alice'}", UserInfoBean.class);
        StorageUtil.putSession(new LoginSession(SESSION_ID, user, 1));
        StorageUtil.putPlace(gson.fromJson("{id:'" + PLACE_ID + "',addr:" + PLACE_ADDR + ",name:'Home'}", PlaceInfoBean.class));
        network(true);
        // apps and screens of earlier tests stay subscribed to the shared bus; only this test's app is to act
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(app);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** The host's part: paho's MqttService bound for MqttAndroidClient, then MyMqttService created as the app starts it. */
    public MqttTestSupport startService() {
        MqttService paho = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.onBind(new Intent()));
        Robolectric.buildService(MyMqttService.class).create();
        return this;
    }

    /** Waits, idling the main looper (paho delivers through it), until both channels are connected. */
    public MqttTestSupport awaitConnected() {
        await(() -> MyMqttService.isLocalConnected() && MyMqttService.isServerConnected(), "both channels connected");
        return this;
    }

    /** Waits for the first recorded event of the type that matches, and returns it. */
    public <T> T await(Class<T> type, Predicate<T> match) {
        Object[] found = new Object[1];
        await(() -> {
            for (Object e : events) {
                if (type.isInstance(e) && match.test(type.cast(e))) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, type.getSimpleName());
        return type.cast(found[0]);
    }

    /** Waits, idling the main looper, until the condition holds; a minute allows for a busy machine. */
    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /**
     * The host's part for paho's keep-alive pings: they are wall-clock alarms (RTC_WAKEUP at the real
     * System.currentTimeMillis), which Robolectric would count on its own clock, decades ahead. Without pings the
     * broker drops a connection that has sent nothing for one and a half keep-alives, and the reconnect loses requests
     * or hands replies on twice.
     */
    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getType() == AlarmManager.RTC_WAKEUP && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Stops the service's threads: with the network down their loops only wait, so the state 3 set here ends them
     * (the service's onDestroy would end the process). Then the stand-ins. The app, and the screens the test left
     * open (no test destroys them), leave EventBus as their process would: the default bus is dropped, so that the
     * next test's events reach only the next test's app.
     */
    public void stop() throws InterruptedException {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        network(false);
        long end = System.currentTimeMillis() + 20_000;
        for (Thread t : new Thread[] {MyMqttService.localThread, MyMqttService.serverThread, MyMqttService.timeoutThread}) {
            // A thread may wait on the main looper (paho's service answers through it): idle it, and give up after 20 s.
            while (t != null && t.isAlive() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                MyMqttService.closeClient(MyMqttService.localClient, true);
                MyMqttService.closeClient(MyMqttService.serverClient, true);
                MyMqttService.setLocalState(3);
                MyMqttService.setServerState(3);
                t.join(500);
            }
        }
        MyMqttService.pendingPublishes.clear();
        gateway.stop();
        broker.stop();
    }

    /** Wi-Fi up, or no network at all. */
    public void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
