/*
 * Hands a place over to another account in two server steps. The user enters an account and asks
 * for a verification code: a captcha dialog collects an image code, and the request goes out with
 * request code 2. The user then submits the account, place key and received code with request code
 * 1. onHttpSuccess and onHttpFailure tell the two replies apart by that request code. A successful
 * code request starts a 60-second countdown that keeps the send button disabled, and a successful
 * handover clears the current place when it was this one.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.HashMap;
import java.util.Map;

import app.dialog.HumanVerificationDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.Gson;

/**
 * Place handover Activity.
 *
 */
public class PlaceHandoverActivity extends BaseActivity {

    public ClearEditText accountEdit;
    public EditText codeEdit;
    public Button sendCodeButton;
    public Button submitButton;
    public TextView placeText;
    public CountDownTimer countDownTimer;

    /**
     * Read from the "placeKey" extra; it is sent as "envKey" in both requests.
     */
    public String envKey;
    public String placeName;
    /**
     * Taken once in initData, so onTransferSuccess uses whether the place was current when the
     * screen opened.
     */
    public boolean isCurrentPlace;
    /**
     * Serves as the captcha dialog for the code request. It stays open after a failed send so the
     * user can retry, and closes on reply code 200 or 201.
     */
    public HumanVerificationDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_handover);
        // initData must run before initViews because the place label uses placeName. bindListeners
        // must run after initViews because it uses the buttons that initViews looks up.
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        // Closing the dialog and stopping the timer here keeps their callbacks from reaching views
        // after the activity is gone.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();
        envKey = getIntent().getStringExtra("placeKey");
        placeName = getIntent().getStringExtra("placeName");
        isCurrentPlace = AppSession.isCurrentPlace(envKey);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.place_handover_title);

        accountEdit = (ClearEditText) findViewById(R.id.et_account);
        codeEdit = (EditText) findViewById(R.id.et_code);
        sendCodeButton = (Button) findViewById(R.id.btn_code);
        submitButton = (Button) findViewById(R.id.btn_submit);
        placeText = (TextView) findViewById(R.id.tv_place);
        placeText.setText(getString(R.string.place_handover_place, placeName));

        loadingDialog = new HumanVerificationDialog(this, 6);
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object responseObject) {
        // When the base class returns false, this handler stops and also returns false without
        // touching the reply.
        if (!super.onHttpSuccess(result, responseObject)) return false;
        hideLoading();
        // The reply is parsed into BaseBean, whose code and msg drive every branch below.
        BaseBean entity = new Gson().fromJson(responseObject.toString(), BaseBean.class);
        // Request code 2 is the verification-code send. On 200 the captcha closes and the
        // countdown starts. On 201 the captcha closes and the server message is shown. On any
        // other code the message is shown and the captcha stays open.
        if (result.getRequestCode() == 2) {
            if (entity.code == 200) {
                loadingDialog.dismiss();
                showToast(R.string.place_handover_send_code_success);
                startCountdown();
            } else {
                if (entity.code == 201) {
                    loadingDialog.dismiss();
                }
                showToast(entity.msg);
            }
        } else if (result.getRequestCode() == 1) {
            if (entity.code == 200) {
                onTransferSuccess();
            } else {
                showToast(entity.msg);
            }
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
        if (!super.onHttpFailure(result, exception)) return false;
        hideLoading();
        // Network failures use the same request codes to choose between the send-code and submit
        // error texts.
        if (result.getRequestCode() == 2) {
            showToast(ErrorMessages.getStatusMessage(
                    this, R.string.place_handover_fail_code));
        } else if (result.getRequestCode() == 1) {
            showToast(ErrorMessages.getStatusMessage(
                    this, R.string.place_handover_fail_submit));
        }
        return true;
    }

    public final void startCountdown() {
        // A running timer is cancelled first so two timers never write to the button at once.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isFinishing()) {
                    // The text is in whole seconds. For example, 59000 ms remaining shows 59, and
                    // 1500 ms shows 1.
                    sendCodeButton.setText(getString(R.string.format_countdown_second,
                            millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    sendCodeButton.setText(R.string.place_handover_send_code);
                    sendCodeButton.setEnabled(true);
                }
            }
        };
        countDownTimer.start();
        // The button is disabled only after the timer starts. onFinish re-enables it 60 seconds
        // later unless the activity is finishing.
        sendCodeButton.setEnabled(false);
    }

    public final void showImageCodeDialog() {
        // The account must be non-empty and match either an exact mobile number or an email
        // address. Otherwise a toast is shown, focus moves to the field and no dialog opens.
        String account = accountEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showToast(R.string.place_handover_account_null);
            accountEdit.requestFocus();
            return;
        } else if (!RegexUtils.isMobileExact(account)
                && !RegexUtils.isEmail(account)) {
            showToast(R.string.place_handover_account_invalid);
            accountEdit.requestFocus();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("envKey", envKey);
        // The lambda captures this params map, so the image code from each captcha confirmation is
        // added to the same account and envKey values.
        loadingDialog
                .setOnCaptchaListener(info -> requestSmsCode(params, info))
                .show();
    }

    private void requestSmsCode(Map<String, String> params, String imageCode) {
        // put replaces any earlier imageCode, so each retry sends only the latest captcha answer.
        params.put("imageCode", imageCode);
        new HttpRequest(this).post(ApiUrls.getSendApplyCodeUrl(),
                params, 2);
    }

    /**
     * The account must be non-empty and the code at least 4 characters long; "123", for example,
     * is rejected. The account format is not checked again here.
     */
    public final void submitTransfer() {
        String account = accountEdit.getText().toString();
        String code = codeEdit.getText().toString();

        if (TextUtils.isEmpty(account)) {
            showToast(R.string.place_handover_account_null);
            accountEdit.requestFocus();
            return;
        } else if (TextUtils.isEmpty(code)) {
            showToast(R.string.err_verification_null);
            codeEdit.requestFocus();
            return;
        } else if (code.length() < 4) {
            showToast(R.string.err_verification_rule);
            codeEdit.requestFocus();
            return;
        }

        KeyboardUtils.hideSoftInput(this);

        Map<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("envKey", envKey);
        params.put("applyCode", code);
        // The loading indicator is hidden again by hideLoading in either HTTP callback.
        showLoading();
        new HttpRequest(this).post(ApiUrls.getCommitApplyUrl(),
                params, 1);
    }

    public final void onTransferSuccess() {
        // The stored current place is cleared only when the handed-over place was current, so the
        // session does not keep pointing at it.
        if (isCurrentPlace) AppSession.setCurrentPlace(null);
        new MessageDialog(this)
                .setMessage(R.string.place_handover_success)
                .setTitleText(getString(R.string.success))
                .setCancelable(true)
                .setOnPositiveListener(this::closeActivity)
                .show();
    }

    /**
     * Used as the positive-button listener of the success dialog, so the screen closes only after
     * the user confirms.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_code) {
            showImageCodeDialog();
        } else if (v.getId() == R.id.btn_submit) {
            submitTransfer();
        }
    }
}
