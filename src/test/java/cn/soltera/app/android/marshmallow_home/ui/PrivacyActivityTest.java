/*
 * Tests the privacy screen of a logged-in user against the stub API server. setUp creates an
 * account with one place, saves a login record for it, logs in and starts PrivacyActivity
 * directly. The tests follow links through the intents Robolectric records, then check what
 * AppSession and StorageUtil hold afterwards.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The privacy screen of a logged-in user: the agreement and privacy pages, deleting the personal
 * data, the way to the feedback screen, and revoking the account.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    private static final String PHONE = "13800138000";
    /**
     * JUnit builds a new instance for each test, so each test gets its own support object and stub
     * server.
     */
    private final AccountTestSupport support = new AccountTestSupport();
    private PrivacyActivity screen;

    @Before
    public void setUp() {
        support.api.addAccount(PHONE, "secret1");
        support.api.addPlace(PHONE, "Home");
        // A saved login record gives the delete and revoke tests something to clear.
        AppSession.saveLoginRecord(PHONE, "secret1");
        support.logIn(PHONE, "secret1");
        screen = start(PrivacyActivity.class);
    }

    @After
    public void tearDown() {
        support.api.stop();
    }

    @Test
    public void theAgreementAndPrivacyPagesOpenFromTheApiHost() throws Exception {
        click(screen, R.id.tv_privacy);
        // The privacy page loads a URL built from the stub server's base address, followed by a
        // query.
        AgreementActivity page = start(shadowOf(screen).getNextStartedActivity());
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(support.api.getUrl() + "/privacy?"));
        click(screen, R.id.tv_agreement);
        // The agreement link starts the page screen with the target extra set to "agreement".
        assertEquals("agreement", shadowOf(screen).getNextStartedActivity().getStringExtra("target"));
        click(screen, R.id.tv_feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingPersonalDataClearsTheRememberedLoginsAndTheCache() {
        // A cache entry is seeded so that its removal can be checked.
        StorageUtil.putCachedString("homeCard", "[]");
        click(screen, R.id.tv_delete);
        confirm();
        assertTrue(AppSession.getLoginRecords().isEmpty());
        assertNull(StorageUtil.getCachedString("homeCard"));
        // Deleting personal data keeps the screen open and the user logged in.
        assertFalse(screen.isFinishing());
        assertEquals(PHONE, AppSession.getUserName());
    }

    @Test
    public void revokingTheAccountForgetsItAndLogsOut() throws Exception {
        click(screen, R.id.tv_revoke);
        RevokeActivity revoke = start(shadowOf(screen).getNextStartedActivity());
        // Submit stays disabled until the checkbox is ticked.
        assertFalse(revoke.findViewById(R.id.btn_submit).isEnabled());
        click(revoke, R.id.cb_select);
        click(revoke, R.id.btn_submit);
        confirm();

        // Revoking clears the session id and the login records, and the MQTT id for PHONE reads 0.
        assertNull(AppSession.getSessionId());
        assertTrue(AppSession.getLoginRecords().isEmpty());
        assertEquals(0, AppSession.getMqttId(PHONE));
        // The login screen is started through the application, so its intent is read there rather
        // than from the revoke screen.
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
    }
}
