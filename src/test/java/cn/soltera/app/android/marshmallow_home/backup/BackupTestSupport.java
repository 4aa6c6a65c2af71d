package cn.soltera.app.android.marshmallow_home.backup;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;
import stubs.BackupGateway;
import stubs.HassBoxStandIn;

/**
 * The stand-ins of the backup, HassBox and voice screens: the HTTP API with the account's place, the MQTT broker and
 * the place's gateway (which records its system backups with that API), and the app's stored login: the server's
 * session, and the place by its key on the server and its gateway's topics. The host's part of DNS-SD discovery is
 * played here too: Robolectric's NsdManager records the app's discovery and resolve requests, and advertise answers
 * them with HassBoxes.
 */
public class BackupTestSupport {
    public static final String ACCOUNT = "alice@example.com";
    public final ApiServer api = new ApiServer().start();
    public final MqttTestSupport mqtt;
    public final ApiServer.Place place;
    private final List<HassBoxStandIn> boxes = new ArrayList<>();
    private volatile boolean advertising;

    public BackupTestSupport() {
        // screens of earlier tests stay subscribed to the shared bus; only this test's app is to act
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
        mqtt = new MqttTestSupport(false, false);
        StorageUtil.getLocalCache().putString("setting.apiUrl", api.getUrl(), true);
        api.addAccount(ACCOUNT, "secret1");
        place = api.addPlace(ACCOUNT, "Home");
        Gson gson = new Gson();
        UserInfoBean user = gson.fromJson("{id:" + MqttTestSupport.USER_ID + ",username:'" + ACCOUNT + "'}", UserInfoBean.class);
        StorageUtil.putSession(new LoginSession(api.addTerminal(ACCOUNT, "phone", "127.0.0.1").sessionId, user, 1));
        StorageUtil.putPlace(gson.fromJson("{key:'" + place.key + "',id:'" + MqttTestSupport.PLACE_ID + "',addr:"
                + MqttTestSupport.PLACE_ADDR + ",name:'Home'}", PlaceInfoBean.class));
        BackupGateway.of(mqtt.gateway).backUpTo(api, place.key);
        mqtt.startService().awaitConnected();
    }

    public void stop() throws InterruptedException {
        advertising = false;
        for (HassBoxStandIn box : boxes) {
            box.stop();
        }
        mqtt.stop();
        api.stop();
    }

    /** Answers every discovery of HassBoxes, and every resolve of one, with these boxes (started here). */
    public void advertise(HassBoxStandIn... found) {
        for (HassBoxStandIn box : found) {
            boxes.add(box.start());
        }
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        Set<Object> answered = new HashSet<>();
        advertising = true;
        Thread host = new Thread(() -> {
            while (advertising) {
                // the shadow gives null while there is no listener
                List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(HassBoxStandIn.SERVICE_TYPE);
                for (NsdManager.DiscoveryListener discovery : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
                    for (HassBoxStandIn box : boxes) {
                        if (answered.add(discovery + box.name)) {
                            discovery.onServiceFound(service(box, false));
                        }
                    }
                }
                for (HassBoxStandIn box : boxes) {
                    List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(service(box, false));
                    for (NsdManager.ResolveListener resolve : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
                        if (answered.add(resolve)) {
                            resolve.onServiceResolved(service(box, true));
                        }
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "nsd-host");
        host.setDaemon(true);
        host.start();
    }

    /** The box's service as found (name and type), or resolved (with its address, port and sn record). */
    private static NsdServiceInfo service(HassBoxStandIn box, boolean resolved) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(box.name);
        info.setServiceType(HassBoxStandIn.SERVICE_TYPE);
        if (resolved) {
            info.setHost(InetAddress.getLoopbackAddress());
            info.setPort(box.getPort());
            info.setAttribute("sn", box.sn);
        }
        return info;
    }
}
