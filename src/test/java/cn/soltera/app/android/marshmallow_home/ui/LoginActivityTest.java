/*
 * Tests the login screen against the HTTP API server that AccountTestSupport starts, with one
 * account added in setUp and the server stopped in tearDown. The tests cover the first-start
 * agreement dialog, a successful login and what it stores in AppSession, a wrong password followed
 * by the image code, remembered logins in the account field's popup, and the form's refusals. Most
 * steps go through AccountTestSupport's static helpers, which type, click and wait on the main
 * looper. Each test reads as a user's taps followed by checks on what was stored or started.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Also passed to AppSession.getMqttId below, which looks the id up by this account.
     */
    private static final String PHONE = "13800138000";
    private AccountTestSupport support;

    @Before
    public void setUp() {
        // The constructor points the app at the server and records the agreement as accepted; the
        // agreement tests undo that first.
        support = new AccountTestSupport();
        support.api.addAccount(PHONE, "secret1");
    }

    @After
    public void tearDown() {
        support.api.stop();
    }

    @Test
    public void firstStartAsksForTheAgreementAndRemembersIt() {
        // Clears the agreement that AccountTestSupport records, so the dialog shows on start.
        StorageUtil.setAgreed(false);
        LoginActivity login = start(LoginActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        // The message carries clickable spans; the second one opens the privacy text, seen as the
        // "target" extra of the started screen.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        links[1].onClick(message);
        assertEquals("privacy", shadowOf(login).getNextStartedActivity().getStringExtra("target"));

        dialog.findViewById(R.id.positive).performClick();
        assertTrue(StorageUtil.isAgreed());
        // Agreeing also ticks the form's agreement checkbox.
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.cb_agree)).isChecked());
        start(LoginActivity.class);
        // A second start shows no new dialog, since the latest one is still the first.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        StorageUtil.setAgreed(false);
        LoginActivity login = start(LoginActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        // Declining finishes the screen and leaves the agreement unrecorded.
        assertTrue(login.isFinishing());
        assertFalse(StorageUtil.isAgreed());
    }

    @Test
    public void loginStoresTheSessionAndPlacesAndOpensTheMainScreen() {
        support.api.addPlace(PHONE, "Home");
        // logIn fills the form, submits it, and waits for the intent of the next started screen.
        Intent next = support.logIn(PHONE, "secret1");

        // The account has a place, so login goes to the main screen; in the wrong-password test,
        // which adds none, it goes to place management.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppSession.getSessionId());
        assertEquals("Home", AppSession.getCurrentPlace().getName());
        // the mqttId comes back on the next login from this phone
        assertEquals(StorageUtil.getSession().getMqttId(), AppSession.getMqttId(PHONE));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenTheImageCodeIsAsked() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_user, PHONE);
        type(login, R.id.et_password, "wrong!");
        // Ticks remember-password, so the later successful login is recorded.
        click(login, R.id.cb_remember_password);
        click(login, R.id.btn_submit);
        // The server's own message is shown as it is.
        awaitToast("wrong account or password");
        // A failed login records nothing, even with remember-password ticked.
        assertTrue(AppSession.getLoginRecords().isEmpty());
        ImageView image = login.findViewById(R.id.iv_image_code);
        // The image code is loaded after the failure; the wait is for its drawable.
        MqttTestSupport.await(() -> image.getDrawable() != null, "the image code");
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_login_image_code).getVisibility());

        type(login, R.id.et_password, "secret1");
        // The code is read from the server, the way a person would read it off the image.
        type(login, R.id.et_image_code, support.api.getImageCode());
        click(login, R.id.btn_submit);
        // No place was added to this account, so the next screen is place management.
        assertEquals(PlaceMgmtActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("secret1", AppSession.getLoginRecords().get(0).getPassword());
    }

    @Test
    public void rememberedLoginsFillTheFormAndCanBeDeleted() {
        // Two records; the later one fills the form on start.
        AppSession.saveLoginRecord(PHONE, "secret1");
        AppSession.saveLoginRecord("bob@example.com", "secret2");
        LoginActivity login = start(LoginActivity.class);
        EditText user = login.findViewById(R.id.et_user);
        assertEquals("bob@example.com", user.getText().toString());

        RecyclerView list = openRecords(login);
        // Row 1 is the older record, and tapping it fills both fields.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PHONE, user.getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.et_password)).getText().toString());

        list = openRecords(login);
        // Deletes row 0, the later record.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_login_record_delete).performClick();
        assertEquals(1, AppSession.getLoginRecords().size());
        assertEquals(PHONE, AppSession.getLoginRecords().get(0).getUsername());
        // list is reassigned above, so the lambda needs this unchanged copy.
        RecyclerView shown = list;
        // The wait is on the child count, because the popup's list drops the row only once it lays
        // out again.
        MqttTestSupport.await(() -> shown.getChildCount() == 1, "the deleted row gone");
        assertEquals(PHONE, ((TextView) shown.getChildAt(0).findViewById(R.id.tv_login_record_user)).getText().toString());
    }

    /** Taps the account field's arrow. */
    private static RecyclerView openRecords(LoginActivity login) {
        View user = login.findViewById(R.id.et_user);
        // A down and an up at mid height, 2 pixels in from the right edge, land on the field's
        // arrow.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            user.dispatchTouchEvent(MotionEvent.obtain(now, now, action, user.getWidth() - 2, user.getHeight() / 2f, 0));
        }
        // recordPopup is the screen's own field that holds the popup.
        RecyclerView list = login.recordPopup.getPopupWindow().getContentView().findViewById(R.id.recycler_view);
        // Waits for row 0 to be laid out before the caller taps rows.
        MqttTestSupport.await(() -> list.findViewHolderForAdapterPosition(0) != null, "the login records");
        return list;
    }

    @Test
    public void emptyFieldsAndNoAgreementAreRefusedAndNothingIsSent() {
        LoginActivity login = start(LoginActivity.class);
        // Each refusal shows its own toast before any request is made.
        click(login, R.id.btn_submit);
        assertEquals(login.getString(R.string.err_user_null), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_user, PHONE);
        click(login, R.id.btn_submit);
        assertEquals(login.getString(R.string.err_password_null), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_password, "secret1");
        // Unticks the agreement that AccountTestSupport had recorded; the check below shows that
        // the stored agreement is cleared too.
        click(login, R.id.cb_agree);
        click(login, R.id.btn_submit);
        assertEquals(login.getString(R.string.err_agree_privacy), ShadowToast.getTextOfLatestToast());
        assertFalse(StorageUtil.isAgreed());

        // No screen was started and no session was stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppSession.getSessionId());
    }
}
