/*
 * Lets a user reset a forgotten password through one of two tabs, phone or e-mail, each with its
 * own account field, code button and submit button. A code request first checks the account
 * format, then shows the verification dialog, whose captcha callback sends a GET for the code. A
 * submit validates every field in order, stores the account, shows loading and posts the reset
 * form. Each request carries a request code (1 phone reset, 2 SMS code, 3 e-mail reset, 4 e-mail
 * code), and onHttpSuccess and onHttpFailure use it to route the reply. A code reply of 200 starts
 * a 60 second countdown for that channel, and a reset reply of 200 opens a dialog that leads to
 * the login screen with the account filled in.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import app.dialog.HumanVerificationDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity {
    /**
     * Request codes tag each HttpRequest so the shared callbacks can tell the replies apart; the
     * e-mail code request uses the literal 4, which has no constant here.
     */
    private static final int REQUEST_CODE_RESET_PASSWORD_EMAIL = 3;
    private static final int REQUEST_CODE_RESET_PASSWORD_PHONE = 1;
    private static final int REQUEST_CODE_SMS_CODE = 2;
    public ClearEditText phoneEdit;
    public ClearEditText mailEdit;
    public CheckedTextView phoneTab;
    public CheckedTextView mailTab;
    public LinearLayout phoneTabLayout;
    public LinearLayout mailTabLayout;
    public Button phoneButton;
    public Button mailButton;
    public Button smsCodeButton;
    public Button mailCodeButton;
    /**
     * One timer per channel, so a new countdown cancels only the old one for the same button and
     * onDestroy can stop both.
     */
    public CountDownTimer smsTimer;
    public CountDownTimer mailTimer;

    /**
     * Account of the last submitted reset, set just before the POST and read by the success dialog
     * to fill in the login screen.
     */
    public String account;
    /**
     * Verification dialog that collects a captcha before a code request; it is dismissed when a
     * code request is answered with 200 or 201, and in onDestroy.
     */
    public HumanVerificationDialog loadingDialog;

    /**
     * Used from the anonymous dialog listener in showResetSuccess to read this instance's account.
     */
    public static String getAccount(FindPasswordActivity instance) {
        return instance.account;
    }

    // Requests an e-mail verification code with the captcha entered in the verification dialog.
    private void sendMailCode(String captcha) {
        new HttpRequest(this).get(ApiUrls.getEmailCodeUrl(mailEdit.getText().toString(), 3, captcha), 4);
    }

    // Requests an SMS verification code with the captcha entered in the verification dialog.
    private void sendPhoneCode(String captcha) {
        new HttpRequest(this).get(ApiUrls.getSmsCodeUrl(phoneEdit.getText().toString(), 3, captcha), 2);
    }

    // Disables the button and shows a 60 second countdown before another code can be requested.
    public final void startCountDown(boolean isSms, final Button button) {
        // Cancelling the channel's running timer first keeps two timers from writing to the same
        // button.
        CountDownTimer timer = isSms?smsTimer:mailTimer;
        if (timer != null) {
            timer.cancel();
        }
        // 60000 ms in total with 1000 ms ticks; onTick shows whole seconds left by integer
        // division, e.g. 42700 ms left shows 42.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The isFinishing checks keep a tick or finish that arrives while the activity is
                // closing from touching its button.
                if (!isFinishing())
                button.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    button.setText(R.string.get_verification_code);
                    button.setEnabled(true);
                }
            }
        };
        timer.start();

        // The new timer is stored back in the field, because the local variable only held a
        // reference to it.
        if (isSms) {
            smsTimer = timer;
        } else {
            mailTimer = timer;
        }
        // The button stays disabled until onFinish re-enables it after the full 60 seconds.
        button.setEnabled(false);
    }

    /**
     * Checks the e-mail tab top to bottom and stops at the first failure, showing its message and
     * focusing that field: address non-empty and a valid e-mail, code at least 4 characters,
     * password and confirmation each at least 6 characters and equal. Only when every check passes
     * does it post the form with request code 3.
     */
    public final void submitMailReset() {
        // The code and password fields are looked up on each submit rather than kept in fields.
        EditText verificationCodeEdit = findViewById(R.id.et_mail_verification_code);
        ClearEditText passwordEdit = findViewById(R.id.et_mail_password);
        ClearEditText rePasswordEdit = findViewById(R.id.et_mail_password_confirm);

        String account = mailEdit.getText().toString();
        String verificationCode = verificationCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String rePassword = rePasswordEdit.getText().toString();

        if (TextUtils.isEmpty(account)) {
            showToast(R.string.err_mail_null);
            mailEdit.requestFocus();
            return;
        }
        if (!RegexUtils.isEmail(account)) {
            showToast(R.string.err_mail_rule);
            mailEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            showToast(R.string.err_verification_null);
            verificationCodeEdit.requestFocus();
            return;
        }
        if (verificationCode.length() < 4) {
            showToast(R.string.err_verification_rule);
            verificationCodeEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showToast(R.string.err_password_null);
            passwordEdit.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showToast(R.string.err_password_rule);
            passwordEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(rePassword)) {
            showToast(R.string.err_password_null);
            rePasswordEdit.requestFocus();
            return;
        }
        if (rePassword.length() < 6) {
            showToast(R.string.err_password_rule);
            rePasswordEdit.requestFocus();
            return;
        }
        if (!password.equals(rePassword)) {
            showToast(R.string.err_password_equal);
            rePasswordEdit.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);
        Map<String, String> map = new HashMap<>();
        map.put("email", account);
        map.put("password", password);
        map.put("repassword", rePassword);
        map.put("emailCode", verificationCode);
        // Stored before the request so a later success reply can pass this address on to the login
        // screen.
        this.account = account;

        showLoading();
        new HttpRequest(this).post(ApiUrls.getResetPasswordEmailUrl(), map, 3);
    }

    /**
     * Same order of checks as submitMailReset, but the account must be an exact mobile number, and
     * the form uses the phone and smsCode keys with request code 1.
     */
    public final void submitPhoneReset() {
        EditText verificationCodeEdit = findViewById(R.id.et_phone_verification_code);
        ClearEditText passwordEdit = findViewById(R.id.et_phone_password);
        ClearEditText rePasswordEdit = findViewById(R.id.et_phone_password_confirm);

        String account = phoneEdit.getText().toString();
        String verificationCode = verificationCodeEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String rePassword = rePasswordEdit.getText().toString();

        if (TextUtils.isEmpty(account)) {
            showToast(R.string.err_phone_null);
            phoneEdit.requestFocus();
            return;
        }
        if (!RegexUtils.isMobileExact(account)) {
            showToast(R.string.err_phone_rule);
            phoneEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(verificationCode)) {
            showToast(R.string.err_verification_null);
            verificationCodeEdit.requestFocus();
            return;
        }
        if (verificationCode.length() < 4) {
            showToast(R.string.err_verification_rule);
            verificationCodeEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showToast(R.string.err_password_null);
            passwordEdit.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showToast(R.string.err_password_rule);
            passwordEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(rePassword)) {
            showToast(R.string.err_password_null);
            rePasswordEdit.requestFocus();
            return;
        }
        if (rePassword.length() < 6) {
            showToast(R.string.err_password_rule);
            rePasswordEdit.requestFocus();
            return;
        }
        if (!password.equals(rePassword)) {
            showToast(R.string.err_password_equal);
            rePasswordEdit.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);
        Map<String, String> map = new HashMap<>();
        map.put("phone", account);
        map.put("password", password);
        map.put("repassword", rePassword);
        map.put("smsCode", verificationCode);

        showLoading();
        // Stored before the request, as in submitMailReset, for the success dialog.
        this.account = account;
        new HttpRequest(this).post(ApiUrls.getResetPasswordPhoneUrl(), map, REQUEST_CODE_RESET_PASSWORD_PHONE);
    }

    /**
     * Shown only after a reset reply with code 200. The negative action just closes the dialog and
     * leaves the user here; the positive action opens LoginActivity with the account under
     * loginName and finishes this activity, so it leaves the back stack.
     */
    public final void showResetSuccess() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.find_password_success_message))
                .setTitleText(getString(R.string.find_password_success_title))
                .setCancelable(true)
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
                        intent.putExtra("loginName", getAccount(FindPasswordActivity.this));
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }

    /**
     * Only the e-mail format is checked here; an empty field fails the same check.
     */
    public final void requestMailCode() {
        if (!RegexUtils.isEmail(mailEdit.getText().toString())) {
            this.showToast(R.string.err_mail_rule);
            this.mailEdit.requestFocus();
            return;
        }

        // The listener reads the mail field when the captcha arrives, not now, so the address in
        // the field at that moment is the one used.
        loadingDialog.setOnCaptchaListener(captcha -> sendMailCode(captcha)).show();
    }

    /**
     * Like requestMailCode, but it requires an exact mobile number before showing the dialog.
     */
    public final void requestSmsCode() {
        if(!RegexUtils.isMobileExact(this.phoneEdit.getText().toString())) {
            StringBuilder message = new StringBuilder();
            message.append("Invalid phone");
            message.append(this.phoneEdit.getText().toString());
            this.showToast(R.string.err_phone_rule, 17, 1);
            this.phoneEdit.requestFocus();
            return;
        }

        // Both code requests share the one dialog, so setting the listener here decides whether
        // its captcha goes to an SMS or an e-mail code request.
        loadingDialog.setOnCaptchaListener(captcha -> sendPhoneCode(captcha)).show();
    }

    /**
     * Any id other than the phone tab selects the e-mail tab; the layouts' visibility and the
     * tabs' checked state change together, so exactly one tab is shown and checked.
     */
    public final void switchTab(int id) {
        if (id == R.id.tv_phone_tab) {
            phoneTabLayout.setVisibility(View.VISIBLE);
            mailTabLayout.setVisibility(View.GONE);
            mailTab.setChecked(false);
            phoneTab.setChecked(true);
        } else {
            mailTab.setChecked(true);
            phoneTab.setChecked(false);
            phoneTabLayout.setVisibility(View.GONE);
            mailTabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the view id then picks the action, and ids not
        // listed here do nothing more.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_phone_tab || id == R.id.tv_mail_tab) {
            switchTab(v.getId());
        } else if (id == R.id.btn_phone) {
            submitPhoneReset();
        } else if (id == R.id.btn_mail) {
            submitMailReset();
        } else if (id == R.id.btn_sms_code) {
            requestSmsCode();
        } else if (id == R.id.btn_mail_code) {
            requestMailCode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and initViews must run
        // before bindListeners sets listeners on them.
        setContentView(R.layout.activity_find_password);
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog and cancelling both timers stops their callbacks from acting on a
        // destroyed activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        if (mailTimer != null) {
            mailTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult httpResult, Exception error) {
        // If the base class returns false, loading stays shown and nothing more happens here.
        // Otherwise both reset requests map to the reset failure message and both code requests to
        // the code failure message; other request codes show nothing but still return true.
        if (!super.onHttpFailure(httpResult, error)) {
            return false;
        }
        hideLoading();
        switch (httpResult.getRequestCode()) {
            case REQUEST_CODE_RESET_PASSWORD_PHONE:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_forget_password_failed));
                break;
            case REQUEST_CODE_SMS_CODE:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_verification_get));
                break;
            case REQUEST_CODE_RESET_PASSWORD_EMAIL:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_forget_password_failed));
                break;
            case 4:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_verification_get));
                break;
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult httpResult, Object object) {
        if (!super.onHttpSuccess(httpResult, object)) {
            return false;
        }
        hideLoading();
        // Every reply body is parsed from its string form into a BaseBean, whose code field picks
        // the branch below.
        BaseBean baseBean = new Gson().fromJson(object.toString(), BaseBean.class);
        // For the SMS code the server message is always shown: 200 starts the countdown and closes
        // the dialog, 201 only closes it, and any other code leaves the dialog open.
        if (httpResult.getRequestCode() == REQUEST_CODE_SMS_CODE) {
            showToast(baseBean.msg);
            if (baseBean.code == 200) {
                startCountDown(true, smsCodeButton);
                loadingDialog.dismiss();
            } else if (baseBean.code == 201) {
                loadingDialog.dismiss();
            }

        } else if (httpResult.getRequestCode() == REQUEST_CODE_RESET_PASSWORD_PHONE) {
            if (baseBean.code == 200) {
                showResetSuccess();
            } else {
                showToast(baseBean.msg);
            }
        } else if (httpResult.getRequestCode() == 4) {
            showToast(baseBean.msg);
            if (baseBean.code == 200) {
                startCountDown(false, mailCodeButton);
                loadingDialog.dismiss();
            } else if (baseBean.code == 201) {
                loadingDialog.dismiss();
            }

        } else if (httpResult.getRequestCode() == REQUEST_CODE_RESET_PASSWORD_EMAIL) {
            if (baseBean.code == 200) {
                showResetSuccess();
            } else {
                this.showToast(baseBean.msg);
            }
        }

        return false;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        phoneTab.setOnClickListener(this);
        mailTab.setOnClickListener(this);

        phoneButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);

        smsCodeButton.setOnClickListener(this);
        mailCodeButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        phoneEdit = this.findViewById(R.id.et_phone);
        mailEdit = this.findViewById(R.id.et_mail);

        phoneTab = this.findViewById(R.id.tv_phone_tab);
        mailTab = this.findViewById(R.id.tv_mail_tab);
        phoneTabLayout = this.findViewById(R.id.ll_phone_tab);
        mailTabLayout = this.findViewById(R.id.ll_mail_tab);
        // The screen always opens on the phone tab.
        switchTab(R.id.tv_phone_tab);

        phoneButton = findViewById(R.id.btn_phone);
        mailButton = findViewById(R.id.btn_mail);

        smsCodeButton = findViewById(R.id.btn_sms_code);
        mailCodeButton = findViewById(R.id.btn_mail_code);

        // Created once here and reused for every code request on both tabs.
        loadingDialog = new HumanVerificationDialog(this, 3);
    }
}
