/*
 * Robolectric tests of two scene screens. The first starts a stub API server with an account, a
 * place and a terminal session, stores that session and place locally, and points the editor URL
 * setting at the server's editor page. It then opens the web editor from the management tab and
 * checks the loaded URL and the served page. The second walks the first step of a new timeline
 * scene through its name, room and icon checks, then starts the timeline screen from the resulting
 * intent and exercises its task list, zoom buttons and add dialog.
 */
package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.openFromManagement;
import static cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.SceneIconDialog;
import app.dialog.SceneTaskDialog;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.SceneActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneAdd1Activity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmt2Activity;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.TimeScaleView;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.SceneEditorPage;

/**
 * The web scene editor of the current place and session, and the timeline scene screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneWebAndTimelineTest {

    @Test
    public void theWebEditorOpensThePageOfThePlaceAndSession() throws Exception {
        // The server is stopped in the finally block, so a failed assertion still frees it.
        ApiServer api = new ApiServer().start();
        try {
            // The utility library is set up with the test application before the StorageUtil calls
            // below.
            Utils.init(RuntimeEnvironment.getApplication());
            api.addAccount("alice@home.example", "secret1");
            ApiServer.Place place = api.addPlace("alice@home.example", "Cottage");
            String session = api.addTerminal("alice@home.example", "phone", "127.0.0.1").sessionId;
            Gson gson = new Gson();
            // The session id comes from the terminal just registered with the stub server, so the
            // page request below matches a session that server knows.
            StorageUtil.putSession(new LoginSession(session, gson.fromJson("{id:1,userKey:'k1'}", UserInfoBean.class), 1));
            StorageUtil.putPlace(gson.fromJson("{key:'" + place.key + "',id:'" + place.id + "'}", PlaceInfoBean.class));
            // The editor URL is read from this local setting, so the WebView loads the stub
            // server's page.
            StorageUtil.getLocalCache().putString("setting.sceneEditorUrl", api.getUrl() + SceneEditorPage.PATH, true);

            SceneMgmt2Activity screen = start(openFromManagement(R.string.mgmt_scene_v2));
            String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
            // startsWith leaves room for further query parameters after envKey (the place key) and
            // sessionId.
            assertTrue(url, url.startsWith(api.getUrl() + SceneEditorPage.PATH + "?envKey=" + place.key + "&sessionId=" + session));
            // Fetching the loaded URL shows the server resolves envKey and sessionId: the page
            // title names the place, "Cottage".
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());
            try (InputStream in = page.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Scenes of Cottage"));
            }
        } finally {
            api.stop();
        }
    }

    @Test
    public void aTimelineSceneIsStartedAndItsTimeScaleZoomed() throws Exception {
        // The room list comes in as placeSettings JSON with one room, id 1 "Living"; editMode 0
        // starts a new scene.
        Intent first = new Intent(RuntimeEnvironment.getApplication(), SceneAdd1Activity.class)
                .putExtra("placeSettings", "{rooms:[{id:1,name:'Living'}]}").putExtra("editMode", 0);
        SceneAdd1Activity screen = start(first);
        // With nothing filled in, "next" refuses with the name error; once a name is set, it
        // refuses with the room error, so the name is checked first.
        click(screen, R.id.btn_next);
        assertEquals(screen.getString(R.string.scene_add1_err_name), ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.et_name)).setText("Morning");
        click(screen, R.id.btn_next);
        assertEquals(screen.getString(R.string.scene_add1_err_room), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.tv_room);
        choose("Living");
        click(screen, R.id.tv_icon);
        // The third icon (index 2) is picked; its label is shown on the screen and its value
        // travels in the next intent as "icon".
        row(awaitDialog(SceneIconDialog.class).findViewById(R.id.recycler_view), 2).performClick();
        IconUtil.AcMode icon = IconUtil.getSceneIcons().get(2);
        assertEquals(icon.getLabel(), ((TextView) screen.findViewById(R.id.tv_icon)).getText().toString());
        click(screen, R.id.btn_next);
        // The intent that "next" starts carries the chosen room's id 1, its name "Living" and the
        // icon value.
        Intent next = awaitStarted(screen);
        assertEquals(1, next.getIntExtra("room", 0));
        assertEquals("Living", next.getStringExtra("roomName"));
        assertEquals(icon.getValue(), next.getIntExtra("icon", -1));

        SceneActivity timeline = start(next);
        RecyclerView tasks = timeline.findViewById(R.id.recycler_view);
        // The timeline screen's task list starts with 15 rows.
        assertEquals(15, tasks.getAdapter().getItemCount());
        TimeScaleView scale = timeline.findViewById(R.id.timeScaleView);
        int unit = scale.getUnitWidth();
        // Zooming in changes the scale's unit width, and zooming out once brings it back to the
        // value it started with.
        click(timeline, R.id.btn_zoom_in);
        assertNotEquals(unit, scale.getUnitWidth());
        click(timeline, R.id.btn_zoom_out);
        assertEquals(unit, scale.getUnitWidth());
        click(timeline, R.id.btn_add);
        awaitDialog(SceneTaskDialog.class);
    }
}
