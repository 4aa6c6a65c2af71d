/*
 * Registration screen with a phone tab and a mail tab that follow the same flow. Submitting a tab
 * validates its fields locally and then posts to that tab's register endpoint. A code button first
 * checks the account format, then shows the shared HumanVerificationDialog, whose captcha callback
 * requests an SMS or mail code. Every HTTP reply returns through onHttpSuccess or onHttpFailure
 * and is routed by the request code given to HttpRequest. A successful code request starts a
 * 60-second countdown on its button; a successful registration offers to open LoginActivity with
 * the account filled in. onCreate must call initViews before bindListeners, because bindListeners
 * uses the fields that initViews assigns.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.HashMap;
import java.util.Map;

import app.dialog.HumanVerificationDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;

public class RegisterActivity extends BaseActivity {
    public ClearEditText phoneInput;
    public ClearEditText mailInput;
    public CheckedTextView phoneTab;
    public CheckedTextView mailTab;
    public LinearLayout phonePanel;
    public LinearLayout mailPanel;
    public Button phoneRegisterButton;
    public Button mailRegisterButton;
    public Button smsCodeButton;
    public Button mailCodeButton;
    /**
     * A single dialog shared by both tabs. Each code click replaces its captcha listener, so the
     * callback always targets the tab that was clicked last.
     */
    public HumanVerificationDialog verificationDialog;
    /**
     * Kept so that restarting the countdown can cancel the previous timer and onDestroy can cancel
     * any timer still running.
     */
    public CountDownTimer phoneCountdown;
    public CountDownTimer mailCountdown;
    /**
     * Account of the last submitted registration, set just before the POST. The success dialog
     * passes it on as loginName.
     */
    public String account;

    private void sendMailCode(String captchaCode) {
        // The address is read when the captcha is completed, not when the button is clicked, so
        // edits made in between are used. Request code 4 routes the reply to the mail-code branch.
        new HttpRequest(this).get(ApiUrls.getEmailCodeUrl(mailInput.getText().toString(), 2, captchaCode), 4);
    }

    private void sendSmsCode(String captchaCode) {
        // Request code 2 routes the reply to the SMS-code branch of onHttpSuccess and
        // onHttpFailure.
        new HttpRequest(this).get(ApiUrls.getSmsCodeUrl(phoneInput.getText().toString(), 2, captchaCode), 2);
    }

    public final void updateAgreeState(boolean isAgree) {
        // Only persists the state. The submit methods check the checkbox itself, not the stored
        // value.
        StorageUtil.setAgreed(isAgree);
    }

    public final void startCountdown(boolean phoneLogin, Button getCodeButton) {
        // One timer per channel; cancelling the old one stops two timers from writing to the same
        // button.
        CountDownTimer timer = phoneLogin ? phoneCountdown : mailCountdown;
        if (timer != null) {
            timer.cancel();
        }
        CountDownTimer newTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The tick shows whole seconds by integer division: 42,500 ms left displays 42.
                // isFinishing skips view updates once the activity is closing.
                if (!isFinishing()) {
                    getCodeButton.setText(getString(R.string.format_countdown_second, millisUntilFinished / 1000L));
                }
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    getCodeButton.setText(R.string.get_verification_code);
                    getCodeButton.setEnabled(true);
                }
            }
        };
        newTimer.start();
        if (phoneLogin) {
            phoneCountdown = newTimer;
        } else {
            mailCountdown = newTimer;
        }
        // The button stays disabled until onFinish; within this class, nothing else re-enables it.
        getCodeButton.setEnabled(false);
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows a toast, focuses its
     * field and sends nothing. The code needs at least 4 characters, and both passwords need at
     * least 6 and must match; for example, "abc12" fails the length rule. Request code 3 routes
     * the reply.
     */
    public final void submitMailRegister() {
        EditText mailCodeInput = (EditText) findViewById(R.id.et_register_mail_verification_code);
        ClearEditText passwordInput = (ClearEditText) findViewById(R.id.et_register_mail_password);
        ClearEditText confirmPasswordInput = (ClearEditText) findViewById(R.id.et_register_mail_password_confirm);
        String account = mailInput.getText().toString();
        String code = mailCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        CheckBox checkBox = (CheckBox) findViewById(R.id.cb_agree);
        if (!checkBox.isChecked()) {
            showToast(R.string.err_agree_privacy);
            checkBox.requestFocus();
        } else if (TextUtils.isEmpty(account)) {
            showToast(R.string.err_mail_null);
            mailInput.requestFocus();
        } else if (!RegexUtils.isEmail(account)) {
            showToast(R.string.err_mail_rule);
            mailInput.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            showToast(R.string.err_verification_null);
            mailCodeInput.requestFocus();
        } else if (code.length() < 4) {
            showToast(R.string.err_verification_rule);
            mailCodeInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.err_password_null);
            passwordInput.requestFocus();
        } else if (password.length() < 6) {
            showToast(R.string.err_password_rule);
            passwordInput.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showToast(R.string.err_password_null);
            confirmPasswordInput.requestFocus();
        } else if (confirmPassword.length() < 6) {
            showToast(R.string.err_password_rule);
            confirmPasswordInput.requestFocus();
        } else if (!password.equals(confirmPassword)) {
            showToast(R.string.err_password_equal);
            confirmPasswordInput.requestFocus();
        } else {
            KeyboardUtils.hideSoftInput(this);
            Map<String, String> params = new HashMap<>();
            params.put("email", account);
            params.put("password", password);
            params.put("repassword", confirmPassword);
            params.put("emailCode", code);
            // Stored before the request so the success dialog can pass it to the login screen.
            this.account = account;
            showLoading();
            new HttpRequest(this).post(ApiUrls.getRegisterEmailUrl(), params, 3);
        }
    }

    /**
     * Same validation sequence as the mail form, except the account must pass
     * RegexUtils.isMobileExact. The reply is routed by request code 1.
     */
    public final void submitPhoneRegister() {
        EditText phoneCodeInput = (EditText) findViewById(R.id.et_register_phone_verification_code);
        ClearEditText passwordInput = (ClearEditText) findViewById(R.id.et_register_phone_password);
        ClearEditText confirmPasswordInput = (ClearEditText) findViewById(R.id.et_register_phone_password_confirm);
        String account = phoneInput.getText().toString();
        String code = phoneCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        CheckBox checkBox = (CheckBox) findViewById(R.id.cb_agree);
        if (!checkBox.isChecked()) {
            showToast(R.string.err_agree_privacy);
            checkBox.requestFocus();
        } else if (TextUtils.isEmpty(account)) {
            showToast(R.string.err_phone_null);
            phoneInput.requestFocus();
        } else if (!RegexUtils.isMobileExact(account)) {
            showToast(R.string.err_phone_rule);
            phoneInput.requestFocus();
        } else if (TextUtils.isEmpty(code)) {
            showToast(R.string.err_verification_null);
            phoneCodeInput.requestFocus();
        } else if (code.length() < 4) {
            showToast(R.string.err_verification_rule);
            phoneCodeInput.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            showToast(R.string.err_password_null);
            passwordInput.requestFocus();
        } else if (password.length() < 6) {
            showToast(R.string.err_password_rule);
            passwordInput.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            showToast(R.string.err_password_null);
            confirmPasswordInput.requestFocus();
        } else if (confirmPassword.length() < 6) {
            showToast(R.string.err_password_rule);
            confirmPasswordInput.requestFocus();
        } else if (!password.equals(confirmPassword)) {
            showToast(R.string.err_password_equal);
            confirmPasswordInput.requestFocus();
        } else {
            KeyboardUtils.hideSoftInput(this);
            Map<String, String> params = new HashMap<>();
            params.put("phone", account);
            params.put("password", password);
            params.put("repassword", confirmPassword);
            params.put("smsCode", code);
            showLoading();
            this.account = account;
            new HttpRequest(this).post(ApiUrls.getRegisterPhoneUrl(), params, 1);
        }
    }

    /**
     * Positive opens LoginActivity with the registered account as loginName and finishes this
     * screen. Negative only dismisses the dialog, leaving the user on this screen.
     */
    public final void showRegisterSuccess() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.register_success_message))
                .setTitleText(getString(R.string.register_success_title))
                .setSingleButton(true)
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        intent.putExtra("loginName", RegisterActivity.this.account);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }

    public final void onMailCodeClick() {
        // The format is checked before the captcha, so no code is requested for a malformed
        // address.
        if (!RegexUtils.isEmail(mailInput.getText().toString())) {
            showToast(R.string.err_mail_rule);
            mailInput.requestFocus();
            return;
        }
        verificationDialog.setOnCaptchaListener(this::sendMailCode).show();
    }

    public final void onSmsCodeClick() {
        // Same pre-check as the mail button, using the exact mobile-number pattern.
        if (!RegexUtils.isMobileExact(phoneInput.getText().toString())) {
            showToast(R.string.err_phone_rule);
            phoneInput.requestFocus();
            return;
        }
        verificationDialog.setOnCaptchaListener(this::sendSmsCode).show();
    }

    public final void openAgreement() {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("target", "agreement");
        startActivity(intent);
    }

    public final void openPrivacy() {
        Intent intent = new Intent(this, AgreementActivity.class);
        intent.putExtra("target", "privacy");
        startActivity(intent);
    }

    public final void switchTab(int viewId) {
        // Any id other than the phone tab's id selects the mail tab.
        if (viewId == R.id.tv_register_phone_tab) {
            phonePanel.setVisibility(View.VISIBLE);
            mailPanel.setVisibility(View.GONE);
            phoneTab.setChecked(true);
            mailTab.setChecked(false);
        } else {
            phonePanel.setVisibility(View.GONE);
            mailPanel.setVisibility(View.VISIBLE);
            phoneTab.setChecked(false);
            mailTab.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_register_phone_tab || id == R.id.tv_register_mail_tab) {
            switchTab(v.getId());
        } else if (id == R.id.btn_register_phone) {
            submitPhoneRegister();
        } else if (id == R.id.btn_register_mail) {
            submitMailRegister();
        } else if (id == R.id.btn_sms_code) {
            onSmsCodeClick();
        } else if (id == R.id.btn_mail_code) {
            onMailCodeClick();
        } else if (id == R.id.tv_agreement) {
            openAgreement();
        } else if (id == R.id.tv_privacy) {
            openPrivacy();
        } else if (id == R.id.cb_agree) {
            // The checkbox state is persisted on every tap.
            updateAgreeState(((CheckBox) v).isChecked());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog and cancels both timers, so no tick or finish callback touches
        // views after destruction.
        if (verificationDialog != null) {
            verificationDialog.dismiss();
        }
        if (phoneCountdown != null) {
            phoneCountdown.cancel();
        }
        if (mailCountdown != null) {
            mailCountdown.cancel();
        }
        super.onDestroy();
    }

    // Request codes: 1 phone register, 2 SMS code, 3 mail register, 4 mail code
    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception e) {
        // When the base class declines the failure, this class returns false without hiding the
        // loading spinner or showing a toast.
        if (!super.onHttpFailure(result, e)) {
            return false;
        }
        hideLoading();
        // Registration failures (1, 3) and code failures (2, 4) show different messages. Any other
        // request code only hides the spinner.
        switch (result.getRequestCode()) {
            case 1:
            case 3:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_register_failed));
                break;
            case 2:
            case 4:
                showToast(ErrorMessages.getStatusMessage(this, R.string.err_verification_get));
                break;
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object data) {
        if (!super.onHttpSuccess(result, data)) {
            return false;
        }
        hideLoading();
        // The reply is parsed as BaseBean from data.toString(). For code requests the server
        // message is always shown; 200 starts the countdown and closes the captcha, 201 only
        // closes it, and any other code leaves it open for another attempt.
        BaseBean bean = new Gson().fromJson(data.toString(), BaseBean.class);
        if (result.getRequestCode() == 2) {
            showToast(bean.msg);
            if (bean.code == 200) {
                startCountdown(true, smsCodeButton);
                verificationDialog.dismiss();
            } else if (bean.code == 201) {
                verificationDialog.dismiss();
            }
        } else if (result.getRequestCode() == 1) {
            // For registration, 200 opens the success dialog; any other code shows the server
            // message.
            if (bean.code == 200) {
                showRegisterSuccess();
            } else {
                showToast(bean.msg);
            }
        } else if (result.getRequestCode() == 4) {
            showToast(bean.msg);
            if (bean.code == 200) {
                startCountdown(false, mailCodeButton);
                verificationDialog.dismiss();
            } else if (bean.code == 201) {
                verificationDialog.dismiss();
            }
        } else if (result.getRequestCode() == 3) {
            if (bean.code == 200) {
                showRegisterSuccess();
            } else {
                showToast(bean.msg);
            }
        }
        return true;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        phoneTab.setOnClickListener(this);
        mailTab.setOnClickListener(this);
        phoneRegisterButton.setOnClickListener(this);
        mailRegisterButton.setOnClickListener(this);
        smsCodeButton.setOnClickListener(this);
        mailCodeButton.setOnClickListener(this);
        int[] viewIds = {R.id.tv_privacy, R.id.tv_agreement, R.id.cb_agree};
        // The loop bound 3 matches the length of viewIds.
        for (int i = 0; i < 3; i++) {
            findViewById(viewIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        phoneInput = (ClearEditText) findViewById(R.id.et_register_phone);
        mailInput = (ClearEditText) findViewById(R.id.et_register_mail);
        phoneTab = (CheckedTextView) findViewById(R.id.tv_register_phone_tab);
        mailTab = (CheckedTextView) findViewById(R.id.tv_register_mail_tab);
        phonePanel = (LinearLayout) findViewById(R.id.ll_register_phone_tab);
        mailPanel = (LinearLayout) findViewById(R.id.ll_register_mail_tab);
        // Must come after the tab and panel lookups above, because switchTab uses those four
        // fields. It makes the phone tab the default.
        switchTab(R.id.tv_register_phone_tab);
        phoneRegisterButton = (Button) findViewById(R.id.btn_register_phone);
        mailRegisterButton = (Button) findViewById(R.id.btn_register_mail);
        smsCodeButton = (Button) findViewById(R.id.btn_sms_code);
        mailCodeButton = (Button) findViewById(R.id.btn_mail_code);
        verificationDialog = new HumanVerificationDialog(this, 2);
    }
}
