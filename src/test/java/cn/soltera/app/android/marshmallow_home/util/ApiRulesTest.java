/*
 * Tests plain rules of ApiUrls and ResponseParser under Robolectric, with no server: how URLs are
 * built from the apiUrl setting, and how paged session responses are gathered into one list.
 */
package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;

import cn.soltera.app.android.marshmallow_home.bean.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {

    @Test
    public void urlsUseTheApiSettingAndCarryTheAppParametersOnce() {
        // The base address comes from the apiUrl setting in the local cache; each URL carries the
        // app parameters exactly once, and the privacy URL puts manufacturer before them.
        StorageUtil.getLocalCache().putString("setting.apiUrl", "http://127.0.0.1:8080", true);
        String app = "appOs=android&appVersion=1.0&appVersionNum=1";
        assertEquals("http://127.0.0.1:8080/env/queryEnvList?" + app + "&manufacturer=VENDOR", ApiUrls.getEnvListUrl());
        assertEquals("http://127.0.0.1:8080/env/queryEnv?envKey=k1&" + app + "&manufacturer=VENDOR", ApiUrls.getQueryEnvUrl("k1"));
        assertEquals("http://127.0.0.1:8080/privacy?manufacturer=VENDOR&" + app, ApiUrls.getPrivacyUrl());
    }

    @Test
    public void pagesAreCollectedUntilTheLastOne() throws Exception {
        List<Session> sessions = new ArrayList<>();
        sessions.add(new Session());
        String page = "{code:200,data:{pageNum:%d,pageSize:2,totalPage:2,totalCount:3,list:%s}}";
        // Page 1 of 2 replaces the list's one existing entry with its 2 and returns 2, the next
        // page; page 2 appends to make 3 and returns 0 as the last page.
        assertEquals(2, ResponseParser.parseSessions(new JSONObject(String.format(page, 1, "[{id:1},{id:2}]")), sessions));
        assertEquals(2, sessions.size());
        assertEquals(0, ResponseParser.parseSessions(new JSONObject(String.format(page, 2, "[{id:3}]")), sessions));
        assertEquals(3, sessions.size());
        // A non-200 code returns -1 and leaves the list unchanged, and parseBaseBean keeps that
        // code.
        assertEquals(-1, ResponseParser.parseSessions(new JSONObject("{code:401,msg:'login expired'}"), sessions));
        assertEquals(3, sessions.size());
        assertEquals(401, ResponseParser.parseBaseBean(new JSONObject("{code:401,msg:'login expired'}")).code);
    }
}
