/*
 * Tests registration and password reset, each by phone and by e-mail, always opening the screen
 * from a link on the login form. open() starts LoginActivity, clicks the link and starts the
 * intent that click recorded. submit() then drives a form given as six view ids in a fixed order:
 * account field, code button, code field, password, password confirmation, submit button. Tests of
 * bad input stop short of submit() and check the toast each rule gives.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration and password reset, each by phone and by e-mail: human check, the code sent with a
 * countdown, the account written, and the login form opened with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndFindPasswordTest {
    private static final String PHONE = "13800138000";
    private static final String MAIL = "bob@example.com";
    /**
     * Built afresh in setUp and stopped in tearDown, so each test has its own stub server.
     */
    private AccountTestSupport support;

    @Before
    public void setUp() {
        support = new AccountTestSupport();
    }

    @After
    public void tearDown() {
        support.api.stop();
    }

    /** Opens the screen from the login form's link. */
    private static Activity open(int link) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, link);
        return start(shadowOf(login).getNextStartedActivity());
    }

    /** Gets a code for the account, fills in the form with it and the new password, and submits. */
    private void submit(Activity screen, int[] ids, String account) {
        type(screen, ids[0], account);
        click(screen, ids[1]);
        // The code is only sent after the human check is passed.
        support.passHumanCheck();
        Button codeButton = screen.findViewById(ids[1]);
        // The countdown text is how the test sees the code was sent; the button stays disabled
        // while the countdown runs.
        MqttTestSupport.await(() -> codeButton.getText().toString().startsWith("Resend in"), "the countdown");
        assertFalse(codeButton.isEnabled());
        // The code comes from the stub, as the last one sent to this account.
        type(screen, ids[2], support.api.getLastCode(account));
        type(screen, ids[3], "secret9");
        type(screen, ids[4], "secret9");
        click(screen, ids[5]);
        confirm();
        // After the success dialog is confirmed, the login form opens with the account filled in
        // through the loginName extra.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(account, login.getStringExtra("loginName"));
        // The stub now accepts the new password for the account.
        assertTrue(support.api.checkPassword(account, "secret9"));
    }

    @Test
    public void registersByPhone() throws Exception {
        Activity screen = open(R.id.tv_register);
        // Registration needs the agreement box ticked first; the bad-input test shows the refusal
        // otherwise.
        click(screen, R.id.cb_agree);
        submit(screen, new int[]{R.id.et_register_phone, R.id.btn_sms_code, R.id.et_register_phone_verification_code,
                R.id.et_register_phone_password, R.id.et_register_phone_password_confirm, R.id.btn_register_phone}, PHONE);
    }

    @Test
    public void registersByMail() throws Exception {
        Activity screen = open(R.id.tv_register);
        click(screen, R.id.cb_agree);
        // The mail tab must be chosen before its fields are filled in.
        click(screen, R.id.tv_register_mail_tab);
        submit(screen, new int[]{R.id.et_register_mail, R.id.btn_mail_code, R.id.et_register_mail_verification_code,
                R.id.et_register_mail_password, R.id.et_register_mail_password_confirm, R.id.btn_register_mail}, MAIL);
    }

    @Test
    public void resetsThePasswordByPhone() throws Exception {
        // Resetting a password needs an account that already exists.
        support.api.addAccount(PHONE, "secret1");
        Activity screen = open(R.id.tv_forget_password);
        // "12345" fails the phone rule; its toast is shown centred and for the long duration.
        type(screen, R.id.et_phone, "12345");
        click(screen, R.id.btn_sms_code);
        assertEquals(screen.getString(R.string.err_phone_rule), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        submit(screen, new int[]{R.id.et_phone, R.id.btn_sms_code, R.id.et_phone_verification_code,
                R.id.et_phone_password, R.id.et_phone_password_confirm, R.id.btn_phone}, PHONE);
    }

    @Test
    public void resetsThePasswordByMail() throws Exception {
        support.api.addAccount(MAIL, "secret1");
        Activity screen = open(R.id.tv_forget_password);
        click(screen, R.id.tv_mail_tab);
        submit(screen, new int[]{R.id.et_mail, R.id.btn_mail_code, R.id.et_mail_verification_code,
                R.id.et_mail_password, R.id.et_mail_password_confirm, R.id.btn_mail}, MAIL);
    }

    @Test
    public void badInputIsRefusedWithItsMessageAndNothingIsSent() throws Exception {
        Activity screen = open(R.id.tv_register);
        type(screen, R.id.et_register_phone, "12345");
        click(screen, R.id.btn_sms_code);
        assertEquals(screen.getString(R.string.err_phone_rule), ShadowToast.getTextOfLatestToast());
        // No dialog has appeared, which is how the test tells that the refused phone number sent
        // nothing.
        assertNull(ShadowDialog.getLatestDialog());

        click(screen, R.id.btn_register_phone);
        assertEquals(screen.getString(R.string.err_agree_privacy), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.cb_agree);
        type(screen, R.id.et_register_phone, PHONE);
        // A three-digit code fails the code rule, while "123456" below gets through to the
        // password check.
        type(screen, R.id.et_register_phone_verification_code, "123");
        click(screen, R.id.btn_register_phone);
        assertEquals(screen.getString(R.string.err_verification_rule), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_register_phone_verification_code, "123456");
        type(screen, R.id.et_register_phone_password, "secret9");
        // The two passwords differ, so registration is refused with the mismatch message.
        type(screen, R.id.et_register_phone_password_confirm, "secret8");
        click(screen, R.id.btn_register_phone);
        assertEquals(screen.getString(R.string.err_password_equal), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // None of the refused attempts wrote the account.
        assertFalse(support.api.checkPassword(PHONE, "secret9"));
    }
}
