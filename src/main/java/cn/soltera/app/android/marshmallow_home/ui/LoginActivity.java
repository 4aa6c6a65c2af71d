/*
 * Runs the login screen, or skips it at once when a logged-in session is already stored. A login
 * makes a chain of HTTP requests that share one pair of callbacks, told apart by request code: 3
 * reads whether an image code is needed, 2 loads the image code, 1 posts the credentials, and 4
 * fetches the user's places after a good login. The place list decides between the place
 * management screen and the main screen. Saved login records fill the form and a dropdown list,
 * and the agreement flag gates both the first-run dialog and permission requests.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginRecord;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownEditText;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownPopup;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 登录
 *
 */

public class LoginActivity extends MyActivity {
    // 权限请求码
    public final int permissionRequestCode = 1044;

    /**
     * Saved login records shared by fillLastLogin, the dropdown and its delete action; it is
     * replaced by the list AppSession returns after each save or delete.
     */
    public List<LoginRecord> loginRecords;

    // 登录记录的下拉框
    public DropdownPopup recordPopup;

    // 若请求验证码，则置为true
    public boolean imageCodeRequired = false;

    /**
     * The view fields stay null until initViews assigns them, so any method that uses them must
     * run after it.
     */
    public DropdownEditText accountInput;

    public ClearEditText passwordInput;

    public CheckBox rememberPasswordCheck;

    public EditText imageCodeInput;

    public ImageView imageCodeView;

    public CheckBox agreeCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-zero stored user id counts as logged in; the layout is never inflated on that
        // path, so no view field is set before the activity finishes.
        super.onCreate(savedInstanceState);
        // A login kept from an earlier start goes on without the form.
        if (AppSession.getUserId() != 0) {
            if (AppSession.getCurrentPlace() == null) {
                goToPlaceMgmt();
            } else {
                goToMain();
            }
            return;
        }
        setContentView(R.layout.activity_login);
        // initViews must come before bindListeners, which calls accountInput.setOnClickListener
        // and would fail on a null field.
        initViews();
        bindListeners();
        fetchLoginConfig();
        // The agreement dialog goes last, so it appears over a fully built form.
        showAgreementDialog();
    }

    /**
     * Every id in the array goes to onClick, while the account field gets its own handler that
     * opens the record dropdown.
     */
    @Override
    public void bindListeners() {
        // 设置按钮监听:
        int[] idArray = new int[]{R.id.tv_privacy, R.id.tv_agreement, R.id.cb_agree,
                R.id.tv_register, R.id.tv_forget_password, R.id.iv_image_code, R.id.btn_submit};

        for (int id : idArray) {
            findViewById(id).setOnClickListener(this);
        }

        accountInput.setOnClickListener(this::onAccountClicked);
    }

    @Override
    public void initViews() {
        // 将所有具备处理功能的view,依次进行初始化
        accountInput = findViewById(R.id.et_user);
        passwordInput = findViewById(R.id.et_password);
        rememberPasswordCheck = findViewById(R.id.cb_remember_password);
        imageCodeInput = findViewById(R.id.et_image_code);
        imageCodeView = findViewById(R.id.iv_image_code);

        agreeCheck = findViewById(R.id.cb_agree);
        // The checkbox starts from the stored agreement flag, which setAgreementChecked and
        // onPermissionsAccepted write.
        agreeCheck.setChecked(StorageUtil.isAgreed());

        // Needs passwordInput and rememberPasswordCheck, so it runs after every findViewById
        // above.
        fillLastLogin();
    }

    // network
    // 获取登录配置
    public final void fetchLoginConfig() {
        // 默认不需要验证码, 通过检查服务器配置获取是否需要验证码
        if (!imageCodeRequired) {
            // Asks the server whether an image code is needed, under request code 3; when a code
            // is already required, a new image is fetched directly instead.
            HttpRequest httpRequest = new HttpRequest(this);
            httpRequest.get(ApiUrls.getNeedImageCodeUrl(5), 3);
        } else {
            loadImageCode();
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult httpResult, Exception e) {
        // When the base handler returns false, this returns false without showing any login or
        // place error.
        if (!super.onHttpFailure(httpResult, e)) {
            return false;
        }
        // Only login (1) and place (4) failures get their own message; failed config or image
        // requests show nothing more here.
        if (httpResult.getRequestCode() == 1) {
            onLoginFailed(null);
        } else if (httpResult.getRequestCode() == 4) {
            onPlacesFetchFailed();
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult httpResult, Object resp) {
        if (!super.onHttpSuccess(httpResult, resp)) {
            return false;
        }
        // Loading is hidden for every successful response, before the request code is checked.
        hideLoading();
        if (httpResult.getRequestCode() == 3) {
            BaseBean baseBean = ResponseParser.parseBaseBean(resp);
            // Reset first, so any response other than 200 leaves the image code turned off.
            imageCodeRequired = false;
            if (baseBean.code == 200) {
                imageCodeRequired = ResponseParser.isImageCodeRequired(resp);
                if (imageCodeRequired) {
                    loadImageCode();
                }
            }
        } else if (httpResult.getRequestCode() == 2) {
            // Request code 2 returns raw image bytes, which are decoded and shown in the image
            // code view.
            byte[] buffer = (byte[]) resp;
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            imageCodeView.setImageBitmap(bitmap);
        } else if (httpResult.getRequestCode() == 1) {
            BaseBean baseBean = ResponseParser.parseBaseBean(resp);
            LoginBean loginBean = ResponseParser.parseLoginBean(resp);

            // A login counts only when all four checks pass; a response with code 200 but an
            // mqttId of 0 is still treated as a failure.
            if (baseBean.code == 200 && loginBean != null && loginBean.userInfo != null && loginBean.mqttId != 0) {
                AppSession.saveLoginSession(new LoginSession(loginBean.sessionId, loginBean.userInfo, loginBean.mqttId));
                // 记住密码时保存登录记录
                if (rememberPasswordCheck.isChecked()) {
                    // The account is stored trimmed and the password exactly as typed.
                    loginRecords = AppSession.saveLoginRecord(accountInput.getText().toString().trim(), passwordInput.getText().toString());
                }
                // Login goes on to request code 4, and the place list decides the next screen.
                fetchPlaces();
                return true;
            }
            onLoginFailed(baseBean.msg);
            // After a failed login the config is read again when no image code was needed, or a
            // new image is loaded when one was.
            fetchLoginConfig();
        } else if (httpResult.getRequestCode() == 4) {
            BaseBean baseBean = ResponseParser.parseBaseBean(resp);
            if (baseBean.code == 200) {
                List<PlaceInfoBean> placeInfoBeans = ResponseParser.parsePlaceInfos(resp);
                // The list is stored even when it is null or empty, before the screen is chosen.
                AppSession.savePlaces(placeInfoBeans);
                // 没有场所的情况
                if (placeInfoBeans == null ||
                        placeInfoBeans.isEmpty()) {
                    // A user with no places is sent to place management instead of the main
                    // screen.
                    goToPlaceMgmt();
                } else {
                    goToMain();
                }
            } else {
                showToast(baseBean.msg);
            }
        }
        return true;
    }

    public final void loadImageCode() {
        RelativeLayout codeLayout = findViewById(R.id.rl_login_image_code);
        // The image code row is made visible the first time a code is needed and is never hidden
        // again here.
        if (codeLayout.getVisibility() != View.VISIBLE) {
            codeLayout.setVisibility(View.VISIBLE);
        }
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.getBytes(ApiUrls.getImageCodeUrl(), 2, 1);
    }

    public final void doLogin() {
        showLoading();

        Map<String, Object> map = new HashMap<>();
        map.put("username", accountInput.getText().toString());
        map.put("password", passwordInput.getText().toString());
        map.put("clientType", "1");
        map.put("clientInfo", DeviceUtils.getModel());
        // The stored MQTT id is looked up by the untrimmed account text and sent as a string only
        // when it is non-zero.
        long mqttId = AppSession.getMqttId(accountInput.getText().toString());
        if (mqttId != 0) {
            map.put("mqttId", mqttId + "");
        }
        // The image code is sent only while imageCodeRequired is set, matching the check in login.
        if (imageCodeRequired) {
            map.put("imageCode", imageCodeInput.getText().toString().trim());
        }
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.post(ApiUrls.getLoginPasswordUrl(), map, 1);
    }

    public final void onLoginFailed(String msg) {
        hideLoading();

        // A null or empty server message falls back to the generic login failure text.
        showToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStatusMessage(this, R.string.err_login_failed) : msg);
    }

    public final void fetchPlaces() {
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.get(ApiUrls.getEnvListUrl(), 4);
    }

    public final void onPlacesFetchFailed() {
        hideLoading();

        showToast(ErrorMessages.getStatusMessage(this, R.string.err_place_get_network));
    }

    public final void goToPlaceMgmt() {
        // Finishing right after startActivity removes the login screen from the back stack.
        startActivity(new Intent(LoginActivity.this, PlaceMgmtActivity.class));
        LoginActivity.this.finish();
    }

    public final void goToMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        LoginActivity.this.finish();
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_register) {
            openRegister();
        } else if (id == R.id.tv_forget_password) {
            openFindPassword();
        } else if (id == R.id.iv_image_code) {
            loadImageCode();
        } else if (id == R.id.tv_agreement) {
            openAgreement();
        } else if (id == R.id.tv_privacy) {
            openPrivacy();
        } else if (id == R.id.cb_agree) {
            setAgreementChecked(((CheckBox) v).isChecked());
        } else if (id == R.id.btn_submit) {
            login();
        }
    }

    /**
     * Returns false after opening the dropdown.
     */
    private boolean onAccountClicked() {
        showLoginRecords();
        return false;
    }

    public final void setAgreementChecked(boolean checked) {
        StorageUtil.setAgreed(checked);
    }

    /**
     * Checks run in order (account, password, image code when needed, agreement), and the first
     * one that fails shows a toast, focuses its field and stops before any request.
     */
    public final void login() {
        // 验证帐号和密码
        String user = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        boolean isAgree = agreeCheck.isChecked();

        if (user.equals("")) {
            showToast(R.string.err_user_null);
            accountInput.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (password.equals("")) {
            showToast(R.string.err_password_null);
            passwordInput.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (imageCodeRequired && imageCodeInput.getText().toString().trim().equals("")) {
            showToast(R.string.err_auth_code_null);
            imageCodeInput.requestFocus();
            KeyboardUtils.showSoftInput();
            return;
        }

        if (!isAgree) {
            showToast(R.string.err_agree_privacy);
            agreeCheck.requestFocus();
            return;
        }

        doLogin();
    }

    // 查看被单独封装的activity:隐私
    public final void openPrivacy() {
        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
        intent.putExtra("target", "privacy");
        startActivity(intent);
    }

    // 查看被单独封装的activity:协议
    public final void openAgreement() {
        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
        intent.putExtra("target", "agreement");
        startActivity(intent);
    }

    // 查看被单独封装的activity:忘记密码
    public final void openFindPassword() {
        startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
    }

    // 查看被单独封装的activity:注册
    public final void openRegister() {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
    }


    // 首次启动时弹出用户协议与隐私政策弹窗,同意后申请权限
    public final void showAgreementDialog() {
        // Once the agreement is stored, the dialog is skipped and permissions are requested
        // straight away.
        if (StorageUtil.isAgreed()) {
            requestRequiredPermissions();
            return;
        }

        String message = getString(R.string.splash_agreement_message);
        // Each span range runs from where the link text is found in the message to that index plus
        // its length; for example, text found at index 12 with length 6 gives the range 12 to 18.
        int agreementStart = message.indexOf(getString(R.string.splash_agreement));
        int agreementEnd = agreementStart + getString(R.string.splash_agreement).length();
        int privateStart = message.indexOf(getString(R.string.splash_privacy));
        int privateEnd = privateStart + getString(R.string.splash_privacy).length();

        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        ClickableSpan clickAgreement = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openAgreement();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickPrivacy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        };


        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a link out of the
        // clickable range.
        builder.setSpan(clickAgreement, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(clickPrivacy, privateStart, privateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        new MessageDialog(this)
                .setTitleText(getString(R.string.splash_agreement_title))
                .setMessage(builder)
                .setMessageMaxLines(30)
                .setPositiveText(R.string.splash_agree)
                .setNegativeText(R.string.splash_disagree)
                .setOnPositiveListener(this::onPermissionsAccepted)
                .setOnNegativeListener(this::onAgreementDeclined)
                .show();
    }

    private boolean onPermissionsAccepted() {
        // 如果同意了协议,不需要弹窗可以直接申请权限
        StorageUtil.setAgreed(true);
        // Ticking the box as well means login validation passes without the user checking it
        // again.
        agreeCheck.setChecked(true);
        requestRequiredPermissions();
        return true;
    }

    private boolean onAgreementDeclined() {
        // Declining closes every activity, so the form cannot be used without agreeing.
        ActivityUtils.finishAllActivities();
        return true;
    }


    /**
     * Used as the only button of the permission-denied dialog.
     */
    private boolean exitApp() {
        AppUtils.exitApp();
        return true;
    }

    public final void fillLastLogin() {
        loginRecords = AppSession.getLoginRecords();
        String userName = getIntent().getStringExtra("loginName");
        // A user name passed in the intent extra fills only the account field; otherwise the first
        // stored record fills both fields and turns on remember password.
        if (!TextUtils.isEmpty(userName)) {
            accountInput.setText(userName);
        } else {
            if (loginRecords.size() > 0) {
                accountInput.setText(loginRecords.get(0).getUsername());
                passwordInput.setText(loginRecords.get(0).getPassword());
                rememberPasswordCheck.setChecked(true);
            }
        }
    }

    public final void showLoginRecords() {
        // With no records, a toast replaces the dropdown.
        if (loginRecords.size() < 1) {
            showToast(R.string.login_no_record);
            return;
        }

        View layout = LayoutInflater.from(LoginActivity.this).inflate(R.layout.ppw_login_record, null);
        LoginRecordAdapter adapter = new LoginRecordAdapter(R.layout.item_login_record, loginRecords);
        // Only the delete icon inside each row is registered for child clicks; a tap anywhere else
        // counts as an item click.
        adapter.addChildClickViewIds(R.id.iv_login_record_delete);
        adapter.setOnItemClickListener(this::onRecordItemClick);
        adapter.setOnItemChildClickListener(this::onRecordDeleteClick);

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The keyboard is hidden first, so the dropdown isn't covered or pushed around by it.
        KeyboardUtils.hideSoftInput(this);

        // The popup matches the account field's measured width and opens 1 pixel below it, without
        // taking focus, and a touch outside closes it.
        recordPopup = new DropdownPopup.Builder(LoginActivity.this)
                .setView(layout)
                .setFocusable(false)  // 是否获取焦点
                .setOutsideTouchable(true)  // 是否点击Outside消失
                .setAnimationStyle(R.style.dropdown_anim)  // 动画效果
                .setSize(accountInput.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                .create()
                .showAsDropDown(accountInput, 0, 1);

        // Called when the popup window is dismissed, including by an outside touch.
        recordPopup.getPopupWindow().setOnDismissListener(this::onPopupDismissed);
    }

    private void onPopupDismissed() {
        recordPopup.dismiss();
    }

    /**
     * Picking a record fills both fields and turns on remember password, the same as
     * fillLastLogin.
     */
    private void onRecordItemClick(BaseQuickAdapter adapter, View view, int position) {
        LoginRecord item = (LoginRecord) adapter.getItem(position);
        accountInput.setText(item.getUsername());
        passwordInput.setText(item.getPassword());
        rememberPasswordCheck.setChecked(true);
        recordPopup.dismiss();
    }

    // 删除登录记录,删完后关闭下拉框
    private void onRecordDeleteClick(BaseQuickAdapter adapter, View view, int position) {
        // The record is removed from storage by user name and then from the adapter at the same
        // position; the dropdown closes when the returned list is empty.
        loginRecords = AppSession.deleteLoginRecord(((LoginRecord) adapter.getItem(position)).getUsername());
        adapter.removeAt(position);
        if (loginRecords.size() <= 0) {
            recordPopup.dismiss();
        }
    }

    // 申请运行所需权限
    public final void requestRequiredPermissions() {
        String[] perms = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.CHANGE_WIFI_STATE};
        Map<String, Boolean> hasPermissionMap = new HashMap<>();
        for (String perm : perms) {
            hasPermissionMap.put(perm, false);
        }

        // A request is made only when at least one permission in the array is missing; the results
        // come back through onRequestPermissionsResult.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, permissionRequestCode, perms)
                    .setRationale(R.string.perm_first_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the results to EasyPermissions, which reports them to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    /**
     * A denial leaves a dialog whose single button exits the app.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // 没有得到权限,程序无法运行
        new MessageDialog(this)
                .setMessage(getString(R.string.perm_first_failed_message))
                .setTitleText(getString(R.string.perm_first_failed_title))
                .setSingleButton(true)
                .setOnPositiveListener(this::exitApp)
                .show();
    }

    /**
     * Binds each record to a row that shows only its user name, never its password.
     */
    public class LoginRecordAdapter extends BaseQuickAdapter<LoginRecord, BaseViewHolder> {
        public LoginRecordAdapter(int layoutResId, @Nullable List<LoginRecord> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder baseViewHolder, LoginRecord loginRecord) {
            baseViewHolder.setText(R.id.tv_login_record_user, loginRecord.getUsername());
        }
    }
}
