/*
 * Shows one device's network setup (mode, room, Wi-Fi status, SSID and masked password) and lets
 * the user move it to another room, switch its network mode, or set or clear its Wi-Fi over MQTT.
 * The place settings and the device arrive as JSON intent extras, and the screen asks for fresh
 * device state every time it starts. Each outgoing request stores its returned id in a field,
 * where -1 means the send failed at once. Incoming MQTT replies and publish timeouts are routed to
 * a handler by matching their id against those fields. Wi-Fi changes run as a chain: a short "go
 * on" countdown, then choice and input dialogs, then the request, then a 60-second countdown that
 * reloads the device so the outcome can be judged.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.dialog.CountdownDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.WifiSsidReader;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Passes itself as the click listener for its views and uses the loading, toast and click helpers
 * inherited from BaseActivity.
 */
public class IG1Activity extends BaseActivity {

    /**
     * Looked up in initViews and written only by refreshUi; the room, network, SSID and password
     * rows also open dialogs when tapped.
     */
    public TextView modeView, roomView, statusView, networkView, ssidView, passwordView;

    /**
     * Parsed from the "placeSettings" intent extra and used to resolve the device's room id into a
     * RoomBean.
     */
    public PlaceSettingsBean placeSettings;
    /**
     * The room last chosen or found for the device; setRoom replaces it before the server answers,
     * so onRoomSet can copy its id into device.
     */
    public RoomBean room;
    /**
     * Replaced by a freshly parsed copy on every successful device reply, so other code should not
     * keep references to an older instance.
     */
    public DeviceBean device;

    /**
     * The phone's own Wi-Fi name, blanked when it is the device's IoT_ network; it preselects a
     * scan entry and prefills manual SSID entry, and is overwritten when the user picks a scanned
     * SSID.
     */
    public String currentSsid;

    /**
     * 取设备 详情
     */
    public int deviceRequestId = -1;

    /**
     * 扫描Wi-Fi 请求ID
     */
    public int wifiScanRequestId = -1;

    /**
     * 设置WiFi 请求ID
     */
    public int wifiSetRequestId = -1;

    /**
     * 取消设置WiFi 请求ID
     */
    public int wifiUnsetRequestId = -1;

    /**
     * 设置房间 请求ID
     */
    public int roomRequestId = -1;

    /**
     * Holds only the SSID list dialog, so that a late scan reply can rebuild it while it is still
     * open.
     */
    public ChoiceDialog choiceDialog;

    /**
     * The latest post-change countdown; dismissCountdownIfDone closes it when the reloaded device
     * arrives.
     */
    public CountdownDialog countdownDialog;

    /**
     * Stays null until the first successful scan, and each later successful scan replaces it with
     * a new list.
     */
    public List<String> ssidList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig1);

        // Order matters: views must exist before listeners are bound, and refreshUi needs both the
        // parsed data and the views.
        initData();
        initViews();
        bindListeners();

        refreshUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means replies are handled only while the
        // screen is visible, and the state request below refreshes the screen on every return to
        // it.
        EventBus.getDefault().register(this);

        /* 取设备状态 */
        requestDeviceState();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so no event handler runs while the activity is
        // stopping.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();

        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));

        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));

        // The room id stored on the device is resolved against the place's room list to get the
        // RoomBean.
        room = placeSettings.findRoom(device.getRoom());

        /* 读取当前Wi-Fi SSID */
        currentSsid = WifiSsidReader.getCurrentSsid(this);

        // The check uses contains, so any SSID with "IoT_" anywhere in it is treated as the
        // device's own access point and is not offered as the target network.
        if (currentSsid.contains("IoT_")) /* 如果是设备自己的Wi-Fi，则忽略 */ {
            currentSsid = "";
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        roomView.setOnClickListener(this);

        networkView.setOnClickListener(this);

        ssidView.setOnClickListener(this);

        passwordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The network, SSID and password rows all open the same countdown prompt; the target
        // numbers 1, 2 and 3 are read back in onGoOnConfirmed to choose the next dialog.
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showGoOnCountdown(1);
        } else if (id == R.id.tv_ssid) {
            showGoOnCountdown(2);
        } else if (id == R.id.tv_password) {
            showGoOnCountdown(3);
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        modeView = findViewById(R.id.tv_mode);

        roomView = findViewById(R.id.tv_room);

        statusView = findViewById(R.id.tv_status);

        networkView = findViewById(R.id.tv_network);

        ssidView = findViewById(R.id.tv_ssid);

        passwordView = findViewById(R.id.tv_password);
    }

    /**
     * Rebuilds every view from device and placeSettings; it is called on create, after each device
     * reload, and after a confirmed room change.
     */
    public final void refreshUi() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

        if (device.isPlaceManager()) {
            modeView.setText(R.string.IG1_mode_master);
        } else {
            modeView.setText(R.string.IG1_mode_slave);
        }

        roomView.setText(DeviceBean.roomOrDeviceText(placeSettings.findRoom(device.getRoom()), device));

        // Mode 1 shows the Wi-Fi rows and status, while mode 2 hides the SSID and password rows in
        // the else branch and then the status row in the check further down.
        int network = device.getEffectiveNetwork();
        if (network == 1) {
            networkView.setText(R.string.IG1_network_mode_1);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);

            int networkState = device.getNetworkState();
            String ipAddress = device.getIp();
            String ssid = device.getWifiSsid();
            String password = device.getWifiPassword();

            // Status codes map to messages: -1 syncing, 0 none, 1 connecting, 2 connected, 4 bad
            // SSID, 5 bad password; any other code, including 3, shows unknown.
            if (networkState == -1) {
                statusView.setText(R.string.IG1_wifi_status_sync);
            } else if (networkState == 0) {
                statusView.setText(R.string.IG1_wifi_status_none);
            } else if (networkState == 1) {
                statusView.setText(R.string.IG1_wifi_status_connecting);
            } else if (networkState == 2) {
                // The connected message has the device's IP address formatted into it.
                String status = getString(R.string.IG1_wifi_status_connected, ipAddress);
                statusView.setText(status);
            } else if (networkState == 4) {
                statusView.setText(R.string.IG1_wifi_status_invalid_ssid);
            } else if (networkState == 5) {
                statusView.setText(R.string.IG1_wifi_status_invalid_password);
            } else {
                statusView.setText(R.string.IG1_wifi_status_unknown);
            }

            // With no SSID the password row is cleared and disabled, since a password means
            // nothing without a network to apply it to.
            if (TextUtils.isEmpty(ssid)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            } else {
                ssidView.setText(ssid);
                passwordView.setEnabled(true);

                if (TextUtils.isEmpty(password)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                } else {
                    // One asterisk per character, so "abc123" shows as "******": the length is
                    // visible but the content is not.
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < password.length(); ++i) {
                        builder.append("*");
                    }
                    passwordView.setText(builder.toString());
                }
            }
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        // This check is separate from the one above, so in mode 2 the status row is also hidden
        // and only the mode and room rows stay visible.
        if (network == 2) {
            networkView.setText(R.string.IG1_network_mode_2);
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A -1 id means the request could not be sent, so the error shows at once; otherwise the reply
     * arrives in onMqttMessageEvent.
     */
    public final void requestDeviceState() {
        deviceRequestId = MqttRequests.queryDevicePageBySn(device.getSerialNumber());
        if (deviceRequestId == -1) {
            showDeviceError();
        }
    }


    public final void showDeviceError() {
        String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_get_device);
        showToast(errMsg);
    }

    public final void onDeviceLoaded() {
        /* 更新界面 */
        refreshUi();

        // Each device reload is also the point where a pending Wi-Fi change is judged.
        dismissCountdownIfDone();
    }

    public final void requestWifiScan() {
        // The reply carries the SSID list that onMqttMessageEvent stores in ssidList.
        wifiScanRequestId = MqttRequests.queryLocalInfo();
        if (wifiScanRequestId == -1) {
            String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_scan_wifi);
            showToast(errMsg);
        }
    }

    public final void onNetworkModeChosen(int network) {
        // Modes 2 and 4 both lead to clearing Wi-Fi, and every other value starts SSID selection;
        // the dialog is shown before the scan so the scan reply finds it open and refreshes it.
        if (network == 4 || network == 2) {
            showWifiUnsetWarning();
        } else {
            showSsidDialog();

            requestWifiScan();
        }
    }

    public final void showCountdownDialog(String title, String message) {
        countdownDialog = new CountdownDialog(this);

        // The OK button fires by itself after 60 seconds and Refresh fires on demand; both
        // re-request device state, and the resulting reload closes this dialog.
        countdownDialog.setOkDelay(60)
                .setOkText(R.string.format_refresh_delay)
                .setOnOkCountdownListener(() -> requestDeviceState())
                .setMessage(message)
                .setTitleText(title)
                .setPositiveText(R.string.refresh)
                .setOnPositiveListener(() -> {
                    requestDeviceState();

                    return true;
                })
                .show();
    }

    /**
     * Called after each device reload, it closes any open countdown and then checks whether a
     * Wi-Fi set is still pending.
     */
    public final void dismissCountdownIfDone() {
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }

        if (wifiSetRequestId != -1) {
            // The result is judged only once the device reports mode 1; in any other mode
            // wifiSetRequestId stays set and the check runs again on the next reload.
            if (device.getEffectiveNetwork() == 1) {
                int networkState = device.getNetworkState();
                // Only state 2 counts as connected, so a device still syncing (-1) or connecting
                // (1) is reported as a failure.
                if (networkState != 2) {
                    new MessageDialog(this)
                            .setSingleButton(true)
                            .setTitleText(getString(R.string.error))
                            .setMessage(R.string.IG1_wifi_fail).show();
                }

                // Cleared after judging so later reloads do not report the same attempt again.
                wifiSetRequestId = -1;
            }
        }
    }

    public final void showRoomDialog() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(room)
                .setOnRoomSelectedListener(room -> onRoomSelected(room))
                .show();
    }

    private void onRoomSelected(RoomBean room) {
        setRoom(room);
    }

    public final void setRoom(RoomBean room) {
        this.room = room;

        showLoading();

        // The room is stored before the server replies; a -1 id takes the same failure path as a
        // timeout or a non-zero reply.
        roomRequestId = MqttRequests.updateDeviceRoom(device.getSerialNumber(), room.getId());
        if (roomRequestId == -1) {
            onRoomSet(false);
        }
    }

    public final void onRoomSet(boolean success) {
        /* 关闭对话框 */
        hideLoading();

        if (success) {
            showToast(R.string.set_room_success);

            // The confirmed room is written into the local device copy instead of reloading the
            // device.
            device.setRoom(room.getId());
            refreshUi();
        } else {
            String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_set_room);
            showToast(errMsg);
        }
    }

    public final void showNetworkModeDialog() {
        List<ChoiceItem> items = new ArrayList<>();

        // Each option is pre-checked when it matches the device's current mode.
        boolean serverModel = device.getEffectiveNetwork() == 1;
        items.add(new ChoiceItem(1, getString(R.string.IG1_network_mode_1), serverModel));

        // The second mode is offered only to the place's managing device.
        if (device.isPlaceManager()) {
            boolean isLan = device.getEffectiveNetwork() == 2;
            items.add(new ChoiceItem(2, getString(R.string.IG1_network_mode_2), isLan));
        }

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.IG1_network_mode))
                .setItems(items)
                .setOnConfirmListener(items1 -> onNetworkModeSelected(items1))
                .show();
    }

    private boolean onNetworkModeSelected(List<ChoiceItem> items) {
        // Only the first confirmed item is used, and its value is cast to the int mode passed to
        // onNetworkModeChosen.
        ChoiceItem item = items.get(0);
        int network = (int) item.getValue();

        onNetworkModeChosen(network);

        return true;
    }

    public final void showSsidDialog() {
        /*
         * 构建对话框
         */

        List<ChoiceItem> choiceItems = new ArrayList<>();

        // The manual entry item has index -1, which onSsidSelected uses to open free-text input
        // instead of the password step.
        choiceItems.add(new ChoiceItem("", getString(R.string.IG1_wifi_manual), -1, false));

        // Before any successful scan ssidList is null, so only the manual entry is offered; empty
        // SSIDs are skipped, but the index keeps their position in ssidList.
        for (int i = 0; (ssidList != null) && (i < ssidList.size()); ++i) {
            String ssid = ssidList.get(i);
            if (!TextUtils.isEmpty(ssid)) {
                choiceItems.add(new ChoiceItem("", ssid, i, ssid.equals(currentSsid)));
            }
        }

        /* 显示对话框，并高亮当前的Wi-Fi */
        String title = getString(R.string.wifi_ssid);
        // Any open list is replaced rather than updated, which is how new scan results appear in
        // it.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog.setTitleText(title)
                .setItems(choiceItems)
                .setChoiceMode(2)
                .setOnChoiceListener(item -> onSsidSelected(item))
                .setOnRefreshListener(() -> onWifiRescanRequested())
                .show();
    }

    private void onSsidSelected(ChoiceItem item) {
        if (item.getIndex() == -1) {
            showSsidInputDialog();
        } else {
            // Stored so that rebuilding the list after a rescan keeps this SSID highlighted.
            currentSsid = item.getText();
            showPasswordDialog(currentSsid);
        }
    }

    private void onWifiRescanRequested() {
        requestWifiScan();
    }

    public final void showSsidInputDialog() {
        String ssid = device.getWifiSsid();
        // The prefill is the device's saved SSID, falling back to the phone's current SSID when
        // the device has none.
        if (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(currentSsid)) {
            ssid = currentSsid;
        }

        new InputDialog<String>(this)
                .setTitleText(getString(R.string.IG1_wifi_ssid))
                .setPositiveText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setText(ssid)
                .setMaxLength(31)
                .setEmptyError(R.string.IG1_wifi_ssid_null)
                .setOnConfirmListener(this::onSsidEntered)
                .show();
    }

    private boolean onSsidEntered(String ssid) {
        // Surrounding spaces are trimmed before the SSID is used.
        showPasswordDialog(ssid.trim());
        return true;
    }

    private boolean onGoOnConfirmed(int target) {
        // Target 1 picks a network mode, target 2 picks an SSID from a fresh scan, and any other
        // value goes straight to the password for the device's current SSID.
        if (target == 1) {
            showNetworkModeDialog();
        } else if (target == 2) {
            showSsidDialog();

            requestWifiScan();
        } else {
            showPasswordDialog(device.getWifiSsid());
        }
        return true;
    }

    public final void showGoOnCountdown(int target) {
        // This 5-second prompt comes before every network change, and its message is formatted
        // with "IoT_xxxx".
        new CountdownDialog(this)
                .setOkText(getString(R.string.format_go_on_delay))
                .setOkDelay(5)
                .setTitleText(getString(R.string.tips))
                .setMessage(getString(R.string.IG1_wifi_prepare, "IoT_xxxx"))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(() -> onGoOnConfirmed(target))
                .show();
    }

    public final void showPasswordDialog(String SSID) {
        // The dialog is prefilled with the device's stored password, and saving sends it together
        // with the SSID passed in.
        new InputDialog<String>(this)
                .setText(device.getWifiPassword())
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(R.string.save)
                .setMaxLength(31)
                .setOnConfirmListener(password -> onPasswordEntered(SSID, password))
                .show();
    }

    private boolean onPasswordEntered(String ssid, String password) {
        requestWifiSet(ssid, password);
        return true;
    }

    public final void requestWifiSet(String ssid, String password) {
        /* 显示可以取消的等待对话框 */
        showLoading();

        // This id is also read by dismissCountdownIfDone to report whether the device joined the
        // network.
        wifiSetRequestId = MqttRequests.setLocalWifi(ssid, password);
        if (wifiSetRequestId == -1) {
            onWifiSetResult(-1);
        }
    }

    public final void onWifiSetResult(int result) {
        /* 关闭对话框 */
        hideLoading();

        // Result 0 starts the 60-second reload countdown and result 3 shows the permission
        // message; any other value, including the -1 used for send failures and timeouts, shows a
        // toast.
        if (result == 0) {
            String title = getString(R.string.IG1_wifi_success_title);
            String message = getString(R.string.IG1_wifi_success_message);
            showCountdownDialog(title, message);
        } else if (result == 3) {
            new MessageDialog(this)
                    .setMessage(getString(R.string.IG1_wifi_permission, "IoT_xxxx"))
                    .setTitleText(getString(R.string.error))
                    .setSingleButton(true)
                    .show();
        } else {
            String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_set_wifi);
            showToast(errMsg);
        }
    }

    public final void requestWifiUnset() {
        /* 显示可以取消的等待对话框 */
        showLoading();

        // Follows the same pattern as requestWifiSet, but the id is used only to route the reply.
        wifiUnsetRequestId = MqttRequests.unsetWifi();
        if (wifiUnsetRequestId == -1) {
            onWifiUnsetResult(-1);
        }
    }

    private boolean onWifiUnsetConfirmed() {
        requestWifiUnset();
        return true;
    }

    public final void showWifiUnsetWarning() {
        new MessageDialog(this)
                .setMessage(R.string.IG1_wifi_unset_message)
                .setTitleText(getString(R.string.IG1_wifi_unset_title))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(this::onWifiUnsetConfirmed)
                .show();
    }

    public final void onWifiUnsetResult(int result) {
        /* 关闭对话框 */
        hideLoading();

        if (result == 0) {
            String title = getString(R.string.IG1_wifi_unset_success_title);
            // The success message is formatted with "IoT_xxxx" through String.format instead of
            // getString's format arguments.
            String message = String.format(getString(R.string.IG1_wifi_unset_success_message), "IoT_xxxx");
            showCountdownDialog(title, message);
        } else if (result == 3) {
            new MessageDialog(this)
                    .setMessage(getString(R.string.IG1_wifi_permission, "IoT_xxxx"))
                    .setTitleText(getString(R.string.error))
                    .setSingleButton(true)
                    .show();
        } else {
            String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_set_wifi);
            showToast(errMsg);
        }
    }

    /**
     * MQTT服务器已连接时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        /* 若连接成功了 */
        if (event.isConnected()) {
            /* 获取设备信息 */
            requestDeviceState();
        }
    }

    /**
     * 收到MQTT数据时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        /* 读响应ID和结果 */
        int requestId = event.getRequestId();
        // Only the first field in the chain below that matches the id handles the reply.
        int result = event.getResultCode();

        if (requestId == deviceRequestId) /* 取设备响应 */ {
            // A null parse result counts as a failed load, and the current device is kept.
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                device = loaded;
                onDeviceLoaded();
            } else {
                showDeviceError();
            }
        } else if (requestId == wifiScanRequestId) /* 扫描Wi-Fi响应 */ {
            // Non-zero scan results are ignored, which leaves any earlier ssidList in place.
            if (result == 0) {
                ssidList = new ArrayList<>();

                // Each element of the "data" array is read as a string, and an element that cannot
                // be read is logged and skipped.
                JSONArray array = event.getPayload().optJSONArray("data");

                for (int i = 0; i < array.length(); ++i) {
                    try {
                        ssidList.add(array.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The list is rebuilt only while it is still open; otherwise the new ssidList is
                // used the next time it opens.
                if (choiceDialog != null && choiceDialog.isShowing()) {
                    showSsidDialog();
                }
            }
        } else if (requestId == roomRequestId) /* 设置房间响应 */ {
            // The room change counts as successful only for result 0.
            onRoomSet(result == 0);
        } else if (requestId == wifiSetRequestId) /* 设置Wi-Fi响应 */ {
            onWifiSetResult(result);
        } else if (requestId == wifiUnsetRequestId) /* 取消设置Wi-Fi响应 */ {
            onWifiUnsetResult(result);
        }
    }

    /**
     * MQTT发布超时时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Each timeout goes down the same failure path as a send failure, with -1 standing for the
        // result code.
        int requestId = event.getRequestId();
        if (requestId == deviceRequestId) /* 获取设备响应 */ {
            showDeviceError();
        } else if (requestId == roomRequestId) /* 设置房间响应 */ {
            onRoomSet(false);
        } else if (requestId == wifiScanRequestId) /* 扫描Wi-Fi响应 */ {
            // A scan timeout only shows a toast, and ssidList is left unchanged.
            String errMsg = ErrorMessages.getStatusMessage(this, R.string.err_scan_wifi);
            showToast(errMsg);
        } else if (requestId == wifiSetRequestId) /* 设置Wi-Fi响应 */ {
            onWifiSetResult(-1);
        } else if (requestId == wifiUnsetRequestId) /* 取消设置Wi-Fi响应 */ {
            onWifiUnsetResult(-1);
        }
    }
}
