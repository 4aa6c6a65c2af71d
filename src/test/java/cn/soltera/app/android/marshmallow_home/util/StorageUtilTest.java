/*
 * Checks that what StorageUtil writes can be read back after a simulated restart: a session, the
 * current place and the device list cached for them. restartApp flushes pending preference writes
 * and drops both Android's in-process preference cache and StorageUtil's own cache, so each later
 * read goes back to the files. The second half stores no session and no place, restarts again and
 * checks that the values fall back.
 */
package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Before
    public void setUp() {
        // Starts each test without in-memory state left over from an earlier one.
        StorageUtil.clearCache();
    }

    /**
     * Ends the app's in-memory state: pending writes reach the files, then every store is read
     * from its file again.
     */
    static void restartApp() throws Exception {
        // Waits for preference writes queued with apply() to reach disk.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        // ContextImpl keeps loaded SharedPreferences in this static map. Clearing it forces a
        // fresh read from the file.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        StorageUtil.clearCache();
    }

    @Test
    public void sessionPlaceAndCachedDevicesSurviveARestart() throws Exception {
        Gson gson = new Gson();
        StorageUtil.putSession(gson.fromJson("{sessionId:'s-1',userInfo:{id:7,username:'alice'},mqttId:99}", LoginSession.class));
        StorageUtil.putPlace(gson.fromJson("{id:'p-12',addr:12,name:'Home'}", PlaceInfoBean.class));
        List<DeviceBean> devices = new ArrayList<>();
        devices.add(DeviceBean.fromJson("{sn:'AB01',name:'Lamp',devType:1,room:3,level:40}"));
        StorageUtil.putHomeDeviceList(devices);

        restartApp();

        assertEquals(7, AppSession.getUserId());
        // The client id is the user id 7 as text, and mqttId 99 is kept as the MQTT timestamp
        // under that id.
        assertEquals("7", AppSession.getClientId());
        assertEquals("alice", AppSession.getUserName());
        assertEquals("s-1", AppSession.getSessionId());
        assertEquals(99, StorageUtil.getMqttTimestamp("7"));
        PlaceInfoBean place = AppSession.getCurrentPlace();
        assertEquals("p-12", place.getId());
        assertEquals(12, place.getAddr());
        // The cache prefix joins the user id and the place id with a dot: 7 and p-12 give
        // "7.p-12".
        assertEquals("7.p-12", AppSession.getCachePrefix());
        List<DeviceBean> cached = StorageUtil.getHomeDeviceList(new ArrayList<>());
        assertEquals(1, cached.size());
        assertEquals("AB01", cached.get(0).getSerialNumber());
        assertEquals("Lamp", cached.get(0).getName());
        assertEquals(3, cached.get(0).getRoom());

        // Logging out stores no session and no place; the per-session cache of another place is apart.
        StorageUtil.putSession(null);
        StorageUtil.putPlace(null);
        restartApp();
        assertEquals(0, AppSession.getUserId());
        assertNull(AppSession.getCurrentPlace());
        assertEquals(0, StorageUtil.getHomeDeviceList(new ArrayList<>()).size());
    }
}
