/*
 * Shows one hass-box device's state and sends it management requests. initData parses the device
 * from the JSON "hassbox" intent extra. onCreate then builds a Bearer token from the current place
 * key and calls fetchInfo. Each action (bind, unbind, SSH toggle, Home Assistant reset, full
 * reset) shows loading and sends a request tagged with its own request code. onHttpSuccess and
 * onHttpFailure route each response by that code to a result method, which hides loading, shows
 * the message and, on success, calls fetchInfo again. The info response updates the bean, and
 * refreshStatus redraws the views from it.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.ClipboardUtils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HassBoxActivity extends BaseActivity {

    /**
     * These codes tag each HttpRequest so the shared success and failure callbacks can tell which
     * action a response belongs to, so all six values must stay distinct.
     */
    public int REQUEST_INFO = 1;
    public int REQUEST_SSH_REMOTE = 2;
    public int REQUEST_BIND = 3;
    public int REQUEST_UNBIND = 4;
    public int REQUEST_HASS_RESET = 5;
    public int REQUEST_RESET = 6;

    /**
     * Taken from AppSession when the object is constructed and never reassigned. Its key is sent
     * as env_key when binding, goes into the info URL and forms the token.
     */
    public PlaceInfoBean placeInfo;
    /**
     * Rebuilt from the intent in initData and then updated in place by updateFrom after each
     * successful info fetch; initViews and every action read it.
     */
    public HassboxBean hassbox;
    /**
     * Set in onCreate to "Bearer " plus the place key. Unbind, both resets and the SSH toggle send
     * it as the Authorization header, while the bind and info requests do not.
     */
    public String token;
    /**
     * Created by addTitleButton in initViews, so it is null until then. Its label follows
     * bind_status, and onClick picks bind or unbind from the same flag.
     */
    public Button bindButton;

    public HassBoxActivity() {
        placeInfo = AppSession.getCurrentPlace();
    }

    /**
     * Runs only from the reset dialog's positive button.
     */
    private void confirmReset() {
        resetDevice();
    }

    private void confirmHassReset() {
        resetHassOnly();
    }

    /**
     * Unlike the other write actions, this posts to bindUrl with no Authorization header; the
     * reply comes back under REQUEST_BIND.
     */
    public final void bindDevice() {
        showLoading();
        Map<String, String> data = new HashMap<>();
        data.put("env_key", placeInfo.getKey());
        new HttpRequest(this)
                .post(hassbox.bindUrl(), data, REQUEST_BIND);
    }

    /**
     * Called from both the success and the failure paths. On success, fetchInfo reloads the
     * device, and refreshStatus then relabels bindButton to match the new bind_status.
     */
    public final void onBindResult(boolean ret, String message) {
        hideLoading();
        showToast(message);
        if (ret) {
            fetchInfo();
        }
    }

    public final void openConsole(HassboxBean hassbox) {
        Uri uri = Uri.parse(hassbox.getConsoleUrl());
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        startActivity(intent);
    }

    public final void copyConsoleUrl(HassboxBean hassbox) {
        ClipboardUtils.copyText(hassbox.getConsoleUrl());
        showToast(R.string.copy_success);
    }

    /**
     * The reply is handled under REQUEST_INFO in onHttpSuccess, where refreshStatus hides the
     * loading indicator shown here.
     */
    public final void fetchInfo() {
        showLoading();
        new HttpRequest(this)
                .get(hassbox.infoUrl(placeInfo.getKey()), REQUEST_INFO);
    }

    /**
     * Leaves the views showing the last known state.
     */
    public final void onInfoFailed(String message) {
        hideLoading();
        showToast(message);
    }

    /**
     * Posts to the same operateUrl as unbind and the Home Assistant reset; the server action
     * differs only by op_type ("3" here, "2" unbind, "1" Home Assistant reset).
     */
    public final void resetDevice() {
        showLoading();
        Map<String, String> data = new HashMap<>();
        data.put("op_type", "3");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.operateUrl(), data, REQUEST_RESET)
        ;
    }

    /**
     * The reset request is sent only if the positive button is pressed; dismissing the dialog
     * sends nothing.
     */
    public final void showResetDialog() {
        new MessageDialog(HassBoxActivity.this)
                .setTitleText(getString(R.string.hassbox_config_reset_title))
                .setMessage(R.string.hassbox_config_reset_message)
                .setOnPositiveListener(() -> {
                    confirmReset();
                })
                .show();
    }

    public final void onResetResult(boolean ret, String message) {
        hideLoading();
        showToast(message);
        if (ret) {
            fetchInfo();
        }
    }

    public final void resetHassOnly() {
        showLoading();
        Map<String, String> data = new HashMap<>();
        data.put("op_type", "1");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.operateUrl(), data, REQUEST_HASS_RESET)
        ;
    }

    public final void showHassResetDialog() {
        new MessageDialog(HassBoxActivity.this)
                .setTitleText(getString(R.string.hassbox_config_hass_reset_title))
                .setMessage(R.string.hassbox_config_hass_reset_message)
                .setOnPositiveListener(() -> {
                    confirmHassReset();
                })
                .show();
    }

    public final void onHassResetResult(boolean ret, String message) {
        hideLoading();
        showToast(message);
        if (ret) {
            fetchInfo();
        }
    }

    /**
     * Hides the loading indicator started by fetchInfo. Each CheckedTextView's text and checked
     * state come from the same flag, so the label and the checked look always agree.
     */
    public final void refreshStatus() {
        hideLoading();
        CheckedTextView statusText = findViewById(R.id.tv_eth_status);
        statusText.setText(hassbox.isEthConnected() ? R.string.connected : R.string.disconnected);
        statusText.setChecked(hassbox.isEthConnected());

        statusText = findViewById(R.id.tv_wifi_status);
        statusText.setText(hassbox.isWifiConnected() ? R.string.connected : R.string.disconnected);
        statusText.setChecked(hassbox.isWifiConnected());

        // The SSID line is shown only while Wi-Fi is connected; otherwise it is GONE and takes no
        // space.
        TextView ssidText = findViewById(R.id.tv_wifi_ssid);
        ssidText.setText(getString(R.string.hassbox_net_wifi_ssid, hassbox.getSsid()));
        ssidText.setVisibility(hassbox.isWifiConnected() ? View.VISIBLE : View.GONE);

        statusText = findViewById(R.id.tv_console_status);
        statusText.setText(hassbox.homeassistant_running ? R.string.enabled : R.string.disabled);
        statusText.setChecked(hassbox.homeassistant_running);

        TextView linkText = findViewById(R.id.tv_console_url);
        linkText.setText(hassbox.getConsoleUrl());

        statusText = findViewById(R.id.tv_ssh_status);
        statusText.setText(hassbox.remote_ssh_enable ? R.string.enabled : R.string.disabled);
        statusText.setChecked(hassbox.remote_ssh_enable);

        // This view shows the action rather than the state: with SSH enabled it reads "disable"
        // and is unchecked. onClick passes isChecked(), so a tap while enabled sends false and a
        // tap while disabled sends true.
        statusText = findViewById(R.id.tv_ssh_remote);
        statusText.setText(hassbox.remote_ssh_enable ? R.string.disable : R.string.enable);
        statusText.setChecked(!hassbox.remote_ssh_enable);

        if (hassbox.bind_status) {
            bindButton.setText(R.string.hassbox_config_unbind);
        } else {
            bindButton.setText(R.string.hassbox_config_bind);
        }
    }

    /**
     * sshParams(enable) supplies the whole request target; the result arrives under
     * REQUEST_SSH_REMOTE.
     */
    public final void setSshRemote(boolean enable) {
        showLoading();
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.sshParams(enable), REQUEST_SSH_REMOTE);
    }

    public final void onSshRemoteResult(boolean ret, String message) {
        hideLoading();
        showToast(message);
        if (ret) {
            fetchInfo();
        }
    }

    public final void unbindDevice() {
        showLoading();
        Map<String, String> data = new HashMap<>();
        data.put("op_type", "2");
        new HttpRequest(this)
                .addHeader("Authorization", token)
                .post(hassbox.operateUrl(), data, REQUEST_UNBIND)
        ;
    }

    public final void onUnbindResult(boolean ret, String message) {
        hideLoading();
        showToast(message);
        if (ret) {
            fetchInfo();
        }
    }

    /**
     * Opening the Wi-Fi screen needs both a bound device and has_perm, and a toast explains
     * whichever check fails. The current bean goes as Gson JSON along with the token.
     */
    public final void openWifiSettings() {
        if (!hassbox.bind_status) {
            showToast(R.string.hassbox_config_err_unbound);
            return;
        }
        if (!hassbox.has_perm) {
            showToast(R.string.hassbox_config_err_perm);
            return;
        }

        Intent intent = new Intent(this, HassBoxWiFiActivity.class);
        intent.putExtra("hassbox", new Gson().toJson(hassbox));
        intent.putExtra("token", token);
        startActivityForResult(intent, 7878);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the Wi-Fi screen closes this screen too. The list screen rescans on any
        // 7878 result, so the list refreshes. Any other result reloads this device's info.
        if (requestCode == 7878) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                fetchInfo();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vid = v.getId();
        if (vid == R.id.tv_console_web) {
            openConsole(hassbox);
        } else if (vid == R.id.tv_console_copy) {
            copyConsoleUrl(hassbox);
        } else if (vid == R.id.tv_ssh_remote) {
            // refreshStatus sets this view's checked state to the opposite of remote_ssh_enable,
            // so this call asks for the opposite of the current SSH state.
            setSshRemote(((CheckedTextView) v).isChecked());
        } else if (vid == R.id.tv_hass_reset) {
            showHassResetDialog();
        } else if (vid == R.id.tv_reset) {
            showResetDialog();
        } else if (vid == R.id.tv_wifi_mgmt) {
            openWifiSettings();
        } else if (vid == bindButton.getId()) {
            if (hassbox.bind_status) {
                unbindDevice();
            } else {
                bindDevice();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassbox);
        initData();
        initViews();
        bindListeners();
        token = "Bearer " + placeInfo.getKey();
        fetchInfo();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult res, Exception e) {
        // The base class decides first. Only if it returns true is the failure routed by request
        // code, and every routed case reports connect_timeout whatever the exception was.
        if (!super.onHttpFailure(res, e)) {
            return false;
        }
        int reqType = res.getRequestCode();
        if (reqType == REQUEST_INFO) {
            onInfoFailed(getString(R.string.connect_timeout));
        } else if (reqType == REQUEST_SSH_REMOTE) {
            onSshRemoteResult(false, getString(R.string.connect_timeout));
        } else if (reqType == REQUEST_BIND) {
            onBindResult(false, getString(R.string.connect_timeout));
        } else if (reqType == REQUEST_UNBIND) {
            onUnbindResult(false, getString(R.string.connect_timeout));
        } else if (reqType == REQUEST_HASS_RESET) {
            onHassResetResult(false, getString(R.string.connect_timeout));
        } else if (reqType == REQUEST_RESET) {
            onResetResult(false, getString(R.string.connect_timeout));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult res, Object data) {
        // Every branch treats code 200 in the BaseBean envelope as success and passes msg to the
        // result method.
        if (!super.onHttpSuccess(res, data)) {
            return false;
        }
        if (res.getRequestCode() == REQUEST_INFO) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            if (baseData.code == 200) {
                try {
                    // If the payload has no "data" object, the JSONException is printed and
                    // refreshStatus still runs, redrawing from the previous bean values.
                    JSONObject jsonObj = (JSONObject) data;
                    JSONObject hassboxData = jsonObj.getJSONObject("data");
                    hassbox.updateFrom(hassboxData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshStatus();
            } else {
                onInfoFailed(baseData.msg);
            }
        } else if (res.getRequestCode() == REQUEST_SSH_REMOTE) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            onSshRemoteResult(baseData.code == 200, baseData.msg);
        } else if (res.getRequestCode() == REQUEST_BIND) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            onBindResult(baseData.code == 200, baseData.msg);
        } else if (res.getRequestCode() == REQUEST_UNBIND) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            onUnbindResult(baseData.code == 200, baseData.msg);
        } else if (res.getRequestCode() == REQUEST_HASS_RESET) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            onHassResetResult(baseData.code == 200, baseData.msg);
        } else if (res.getRequestCode() == REQUEST_RESET) {
            BaseBean baseData = new Gson().fromJson(data.toString(), BaseBean.class);
            onResetResult(baseData.code == 200, baseData.msg);
        }
        return true;
    }

    @Override
    public void initData() {
        super.initData();
        Intent intent = getIntent();
        // The extra is the JSON written by HassBoxMgmtActivity.openDetail with Gson.toJson, so the
        // same Gson round-trip rebuilds the bean.
        hassbox = new Gson().fromJson(intent.getStringExtra("hassbox"), HassboxBean.class);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // These six views come from the layout; bindButton is registered separately because it is
        // created at runtime.
        int[] ids = new int[]{
                R.id.tv_console_web, R.id.tv_console_copy,
                R.id.tv_ssh_remote, R.id.tv_hass_reset, R.id.tv_reset,
                R.id.tv_wifi_mgmt
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        bindButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(hassbox.name);
        TextView nameText = findViewById(R.id.tv_name);
        nameText.setText(hassbox.name);
        TextView ipText = findViewById(R.id.tv_ip);
        ipText.setText(hassbox.host);
        TextView snText = findViewById(R.id.tv_sn);
        snText.setText(hassbox.sn);
        // The initial label comes from the bind_status in the intent data; refreshStatus corrects
        // it after each info fetch.
        if (hassbox.bind_status) {
            bindButton = addTitleButton(R.string.hassbox_config_unbind);
        } else {
            bindButton = addTitleButton(R.string.hassbox_config_bind);
        }
    }

}
