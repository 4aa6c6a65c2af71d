/*
 * Tests the main screen, reached by a real login through the login form against the API server
 * from AccountTestSupport, with one account and one place named Home. The tests cover the bottom
 * navigation's four tabs, the management and personal entries, and the launcher's choice of screen
 * when a session is stored. They also cover logout with the MQTT service stopped, and the reaction
 * to SessionEvent posts on EventBus. The shadows of the activity and the application record the
 * activities and services that were started. Each getNext call takes the next one from that queue,
 * so the checks depend on the order in which they were started.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import home.HomeFragment;
import home.ManagementFragment;
import home.PersonalFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ACCOUNT = "alice@example.com";
    /**
     * The test application, whose shadow records started activities and services, and stopped
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountTestSupport support;

    @Before
    public void setUp() {
        support = new AccountTestSupport();
        support.api.addAccount(ACCOUNT, "secret1");
        support.api.addPlace(ACCOUNT, "Home");
    }

    @After
    public void tearDown() {
        support.api.stop();
    }

    @Test
    public void theFourTabsSwitchAndHomeAndQuickOpen() throws Exception {
        // After login the main screen starts on the home tab, showing the place's name.
        MainActivity main = logIn();
        assertTrue(main.currentFragment instanceof HomeFragment);
        assertEquals("Home", text(main.currentFragment.getView(), R.id.tv_place));

        // The tabs are tapped in this order and end back on home; items[i] pairs with tabs[i].
        int[] items = {R.id.navigation_quick, R.id.navigation_mgmt, R.id.navigation_personal, R.id.navigation_home};
        Class<?>[] tabs = {QuickFragment.class, ManagementFragment.class, PersonalFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            Fragment shown = tab(main, items[i]);
            assertTrue(tabs[i].isInstance(shown));
            // Only the tab just shown is visible; every other fragment in main.fragments is
            // hidden.
            for (Fragment fragment : main.fragments) {
                assertEquals(fragment == shown, fragment.isVisible());
            }
        }
        // the quick tab opened its room view, with no room to pick while the place has no devices
        assertFalse(main.fragments.get(1).getView().findViewById(R.id.btn_room).isEnabled());
    }

    @Test
    public void managementAndPersonalOpenTheirScreens() throws Exception {
        MainActivity main = logIn();
        tab(main, R.id.navigation_mgmt);
        // row finds the entry by its shown title; opens starts the screen it leads to and checks
        // that the screen stays open.
        opens(main, row(main, "Rooms"), RoomMgmtActivity.class);
        opens(main, row(main, "Places"), PlaceMgmtActivity.class);

        View personal = tab(main, R.id.navigation_personal).getView();
        // The personal tab shows the logged-in account and the current place.
        assertEquals("Account: " + ACCOUNT, text(personal, R.id.tv_user));
        assertEquals("Current place: Home", text(personal, R.id.tv_place));
        opens(main, main.findViewById(R.id.tv_session), SessionActivity.class);
        opens(main, main.findViewById(R.id.tv_privacy), PrivacyActivity.class);
    }

    @Test
    public void theLauncherSkipsTheLoginFormWhenASessionIsStored() throws Exception {
        logIn();
        // The app's launcher intent, started as the system would start it.
        Activity launcher = start(launchIntent());
        // With a session and a place stored, the launcher finishes itself and goes to the main
        // screen.
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Without a current place, the launcher goes to place management instead.
        AppSession.setCurrentPlace(null);
        launcher = start(launchIntent());
        assertEquals(PlaceMgmtActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutGoesBackToTheLoginFormWithMqttStopped() throws Exception {
        MainActivity main = logIn();
        // Logging in started the MQTT service.
        assertEquals(MyMqttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tab(main, R.id.navigation_personal);

        click(main, R.id.tv_logout);

        // Logout stops the MQTT service and clears the stored session.
        assertEquals(MyMqttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(StorageUtil.getSession());
        // Brings up the login screen that logout started; it must stay open with its form shown.
        Activity login = start(shadowOf(app).getNextStartedActivity());
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_submit).isShown());
        // Waits until none of the account's terminals on the server has status 1.
        MqttTestSupport.await(() -> support.api.getTerminals(ACCOUNT).stream().noneMatch(t -> t.status == 1),
                "the server's session ended");
    }

    @Test
    public void sessionEventsAreActedOn() throws Exception {
        logIn();

        // the place was handed over or deleted elsewhere
        EventBus.getDefault().post(new SessionEvent(SessionEvent.ENV_CHANGED));
        // The event clears the current place and starts place management.
        assertNull(AppSession.getCurrentPlace());
        assertEquals(PlaceMgmtActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the server ended the login
        EventBus.getDefault().post(new SessionEvent(SessionEvent.LOGOUT));
        // LOGOUT clears the session, stops the MQTT service and starts the login screen, in the
        // same way as the logout button.
        assertNull(StorageUtil.getSession());
        assertEquals(MyMqttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in through the login form and opens the main screen it goes on to. */
    private MainActivity logIn() throws Exception {
        // support.logIn returns the intent of the screen after login, and start runs it.
        return start(support.logIn(ACCOUNT, "secret1"));
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Taps a tab of the bottom navigation, and returns the fragment it shows. */
    private static Fragment tab(MainActivity main, int item) {
        main.findViewById(item).performClick();
        // Idling the main looper lets the tab switch finish before currentFragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.currentFragment;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The management tab's row with this title. */
    private static View row(MainActivity main, String title) {
        ViewGroup rows = main.findViewById(R.id.ll_entries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each child of ll_entries is read as a TextView, and the first one whose text matches
            // is returned.
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no row " + title);
    }

    /** Taps the view, and opens the screen it starts, which must be of the type. */
    private static void opens(MainActivity main, View view, Class<? extends Activity> type) throws Exception {
        view.performClick();
        // Takes the screen that the tap started from the activity's queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started screen must not finish itself right away.
        assertFalse(start(intent).isFinishing());
    }
}
