/*
 * Lets the user choose a Wi-Fi network name and password for the box described by the "hassbox"
 * extra, then sends them to the box over HTTP. Each request carries the "token" extra as its
 * Authorization header. Tapping the SSID row GETs the box's scan URL, and the reply's "data" array
 * becomes a choice dialog; a scanned pick sets the ssid field, and the first entry opens a manual
 * input dialog instead. The password row opens an input dialog that sets the password field.
 * Submit checks both fields and POSTs them to the set URL. HTTP replies come back through
 * onHttpSuccess and onHttpFailure, which branch on the request code.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.blankj.utilcode.util.JsonUtils;
import com.google.gson.Gson;

public class HassBoxWiFiActivity extends BaseActivity {

    public HassboxBean hassbox;
    public String token;

    public ChoiceDialog choiceDialog;

    public TextView ssidView, passwordView;

    /**
     * Request codes passed to HttpRequest and compared in both HTTP callbacks to tell a scan reply
     * from a set reply.
     */
    public final int TYPE_GET_INFO = 1;  // 获取信息http请求
    public final int TYPE_SET_WIFI = 2; // 设置wifi信息

    /**
     * Starts as the box's current SSID (set in initData) and is replaced by a scanned pick or a
     * typed name.
     */
    public String ssid = "";
    /**
     * Starts empty, so submitWifi refuses to send until a password has been entered.
     */
    public String password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hassbox_wifi);

        // initData must run first: initViews reads hassbox.name and hasTips, and refreshSsidView
        // reads ssid.
        initData();
        initViews();
        bindListeners();

        refreshSsidView();
    }

    @Override
    public void initData() {
        super.initData();

        token = getIntent().getStringExtra("token");

        Gson gson = new Gson();
        hassbox = gson.fromJson(getIntent().getStringExtra("hassbox"), HassboxBean.class);
        ssid = hassbox.getSsid();
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult httpResult, Object resultObj) {
        // When the base class returns false, nothing here runs and false is passed on.
        if (!super.onHttpSuccess(httpResult, resultObj)) return false;

        if (httpResult.getRequestCode() == TYPE_GET_INFO) {
            Gson gson = new Gson();
            // The whole reply is parsed again into BaseBean only to read code and msg; code 200
            // counts as success.
            BaseBean baseBean = gson.fromJson(resultObj.toString(), BaseBean.class);
            if (baseBean.code == 200) {  // 请求成功
                try {
                    // If "data" is missing or is not an array, the catch still opens the dialog
                    // with an empty list, which leaves only the manual-entry option.
                    JSONArray avaliableSSIDS = ((JSONObject) resultObj).getJSONArray("data");
                    showSsidChoices(avaliableSSIDS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSsidChoices(null);
                }
                // Redraws the SSID row with the current field; a pick made later in the dialog
                // redraws it again through onSsidChosen.
                refreshSsidView();
            } else {
                showInfoFailure(baseBean.msg);
            }
        } else if (httpResult.getRequestCode() == TYPE_SET_WIFI) {
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(resultObj.toString(), BaseBean.class);
            showSetWifiResult(baseBean.code == 200, baseBean.msg);
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult httpResult, Exception e) {
        if (!super.onHttpFailure(httpResult, e)) return false;

        int type = httpResult.getRequestCode();
        if (type == TYPE_GET_INFO) {
            showInfoFailure(getString(R.string.connect_timeout));
        } else if (type == TYPE_SET_WIFI) {
            // A set request that fails is reported as a connect timeout, and the page then closes
            // with RESULT_OK.
            showSetWifiResult(false, getString(R.string.connect_timeout));
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        // All three views use this activity as their click listener, and onClick dispatches on the
        // view id.
        for (int id : new int[]{R.id.tv_ssid, R.id.tv_password, R.id.btn_submit}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(hassbox.name);
        ssidView = (TextView) findViewById(R.id.tv_ssid);
        passwordView = (TextView) findViewById(R.id.tv_password);

        if (hassbox.hasTips()) findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.tv_ssid) {
            requestSsidInfo();
        } else if (id == R.id.tv_password) {
            showPasswordDialog();
        } else if (id == R.id.btn_submit) {
            submitWifi();
        }
    }


    public final void submitWifi() {
        if (TextUtils.isEmpty(ssid)) {
            showToast(R.string.hassbox_wifi_ssid_null);
            return;
        }
        // Accepts lengths 8 to 31. For example, 7 characters is refused and 8 is accepted; the
        // password dialog already caps input at 31.
        if (TextUtils.isEmpty(password) || password.length() < 8 || password.length() > 31) {
            showToast(R.string.hassbox_wifi_password_null);
            return;
        }
        showLoading();
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("ssid", ssid);
        keyValues.put("password", password);
        // The reply arrives in onHttpSuccess under TYPE_SET_WIFI and is shown as a toast by
        // showSetWifiResult.
        new HttpRequest(this).addHeader("Authorization", token).post(hassbox.getWifiSetUrl(), keyValues, TYPE_SET_WIFI);
    }


    public final void showSetWifiResult(boolean success, String msg) {
        hideLoading();
        showToast(msg);
    }


    public final void requestSsidInfo() {
        showLoading();
        // Each tap on the SSID row, and each refresh from the choice dialog, sends a new scan
        // request.
        new HttpRequest(this).addHeader("Authorization", token).get(hassbox.getWifiScanUrl(), TYPE_GET_INFO);
    }


    public final void showInfoFailure(String msg) {
        hideLoading();
        showToast(msg);
    }


    public final void showSsidChoices(JSONArray ssidsJsonArray) {
        hideLoading();

        // Names come from each object's "ssid" key; objects that fail to parse and empty names are
        // skipped.
        List<String> ssids = new ArrayList<>();
        if (ssidsJsonArray != null)
            for (int i = 0; i < ssidsJsonArray.length(); i++) {
                try {
                    JSONObject info = ssidsJsonArray.getJSONObject(i);
                    String name = JsonUtils.getString(info, "ssid", "");
                    if (!TextUtils.isEmpty(name)) ssids.add(name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        List<ChoiceItem> items = new ArrayList<>();
        // Index -1 marks the manual-entry item; onSsidChosen relies on this value to open the
        // input dialog.
        items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1, false));
        for (int i = 0; i < ssids.size(); i++) {
            String ssid = ssids.get(i);
            if (!TextUtils.isEmpty(ssid)) {
                // Scanned items use their position in ssids as the index, so none can equal -1.
                // The item that matches the box's original SSID, not the edited field, starts
                // selected.
                items.add(new ChoiceItem("", ssid, i, ssid.equals(hassbox.getSsid())));
            }
        }

        String title = getString(R.string.wifi_ssid);
        // A dialog left open from an earlier scan is dismissed so that a refresh replaces it
        // instead of stacking a second one.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog
                .setTitleText(title)
                .setItems(items)
                .setChoiceMode(2)
                .setOnChoiceListener(this::onSsidChosen)
                .setOnRefreshListener(this::requestSsidInfo)
                .show();
    }


    /**
     * Also hides the loading indicator, which is why it is called after every field change, even a
     * password change that leaves the SSID text as it was.
     */
    public final void refreshSsidView() {
        hideLoading();
        ssidView.setText(ssid);
    }

    private void onSsidChosen(ChoiceItem ssid) {
        if (ssid.getIndex() == -1) {
            showSsidDialog();
        } else {
            this.ssid = ssid.getText();
            refreshSsidView();
        }
    }

    public final void showSsidDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.wifi_ssid))
                .setPositiveText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setMaxLength(31)
                .setText(ssid)
                .setOnConfirmListener(new InputDialog.OnInputListener() {
                    @Override
                    public boolean onInput(String text) {
                        // The typed name is trimmed. A name that is empty after trimming is still
                        // stored, and submitWifi then rejects it.
                        ssid = text.trim();
                        refreshSsidView();
                        return true;
                    }
                })
                .show();
    }

    /**
     * 显示wifi密码对话框
     */
    public final void showPasswordDialog() {
        // The password is entered with a visible-password input type and capped at 31 characters,
        // which matches the upper bound in submitWifi.
        new InputDialog<>(this)
                .setText(password)
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setMaxLength(31)
                .setOnConfirmListener(this::onPasswordEntered).show();
    }

    /**
     * The password is never shown on the page; refreshSsidView only redraws the SSID text and
     * hides loading.
     */
    private boolean onPasswordEntered(String password) {
        this.password = password;
        refreshSsidView();
        return true;
    }

}
