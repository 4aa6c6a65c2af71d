/*
 * Shows a gateway's mode, room and network state, changes its room over MQTT, and changes its
 * network settings over Bluetooth LE. Device queries and room changes go through MqttRequests, and
 * the replies come back as EventBus events that are matched to roomQueryId or roomSetId. A network
 * change first needs a GATT link. ensureConnected records the pending operation, startScan2 checks
 * hardware and permissions and scans, and the first result connects. The MTU is then requested,
 * services are discovered, and notifications are enabled on two characteristics, after which the
 * scan dialog's next action replays the pending operation. JSON notifications are dropped when
 * they repeat a seq, and the rest are routed after a 200 ms delay to handleConfigResponse or
 * parseSsidList, with shared flags connected, scanning and writeInProgress tying the steps
 * together.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ConfigPacketBuilder;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.util.WifiSsidReader;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.lczmlc.marshmallow_home.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.BluetoothScanDialog;
import app.dialog.CountdownDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class IG103Activity extends BaseActivity {
    /**
     * The scan filter uses this UUID, and the GATT service that holds both characteristics below
     * is looked up by it.
     */
    public static final UUID serviceUuid = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Network configuration JSON is written to this characteristic, and its result notifications
     * go to handleConfigResponse.
     */
    public static final UUID configCharacteristicUuid = UUID
            .fromString("00000002-0000-1000-8000-00805f9b34fb");
    /**
     * A seq-only JSON request is written here, and the notification it triggers carries the SSID
     * list parsed by parseSsidList.
     */
    public static final UUID ssidCharacteristicUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public TextView modeView;
    public TextView roomView;
    public TextView statusView;
    public TextView networkView;
    public TextView ssidView;
    public TextView passwordView;
    /**
     * Request ids returned by MqttRequests for the latest query and room change, with -1 when none
     * was sent. Events carrying any other id are ignored.
     */
    public int roomQueryId = -1;
    public int roomSetId = -1;

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    //蓝牙
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;
    public BleScanCallback scanCallback;
    public BluetoothGatt gatt;
    public BluetoothScanDialog loadingDialog;
    public ChoiceDialog choiceDialog;
    public CountdownDialog resultDialog;

    /**
     * Makes startScan2 return early while a scan runs. It is set after startScan and cleared only
     * by stopBleScan.
     */
    public Boolean scanning = false;
    /**
     * Set only in onServicesDiscovered, from the notification-enable results, and cleared by
     * disconnectGatt.
     */
    public Boolean connected = false; //蓝牙是否已连接
    /**
     * Incremented on each scan start. A delayed timeout compares its captured copy with this
     * value, so the timer of an older scan does nothing.
     */
    private int scanGeneration;
    /**
     * Once true, checkBluetoothAndPermissions no longer requests permissions and carries on
     * without them.
     */
    public Boolean permissionDenied = false; //请求蓝牙权限时，被用户永久拒绝
    /**
     * Set when the user declines the enable request, so later checks skip the enable prompt and
     * continue with the adapter as it is.
     */
    public Boolean bluetoothEnablePrompted = false; //是否已提示用户打开蓝牙

    /**
     * seq of the last accepted notification. A notification carrying the same seq is discarded.
     */
    public int lastSeq = -1;
    /**
     * Cleared before each config write and filled from the response's data.ssid. Its emptiness
     * chooses the success message and countdown length.
     */
    public String ssid = "";//配网成功后返回的SSID
    /**
     * True while a config write awaits its response. If the link drops meanwhile, onRetryRefresh
     * reports failure -1.
     */
    public boolean writeInProgress = false; //配网写入设置
    public int pendingOp = -1; //连接成功后，要执行的操作（1:模式，2:SSID，3:密码）
    /**
     * Stays null until the first SSID notification, then is replaced wholesale on each one.
     */
    public List<String> ssidList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ig103);
        // initData must run before refreshView, which dereferences placeSettings and device.
        // initViews must run before bindListeners, which uses the views it finds.
        initData();
        initViews();
        bindListeners();
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before the query so its reply event is received. Replies that arrive
        // after onStop unregisters are lost, which is why each onStart queries again.
        EventBus.getDefault().register(this);
        queryDeviceInfo();
    } // onStart

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    } // onStop

    @Override
    public void onDestroy() {
        // true makes disconnectGatt skip its UI refresh, since the screen is being torn down.
        stopBleScan(true);
        disconnectGatt(true);
        super.onDestroy();
    } // onDestroy

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent e) {
        if (e.isConnected()) {
            // A re-established MQTT connection triggers a fresh device query.
            queryDeviceInfo();
        }
    } // onMqttConnectionEvent

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        int id = e.getRequestId();
        // A timeout on the query only shows an error. A timeout on a room change hides the loading
        // view and reports failure.
        if (id == roomQueryId) {
            showGetDeviceError();
        } else if (id == roomSetId) {
            showRoomResult(false);
        }
    } // onMqttPublishTimeoutEvent

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        int id = e.getRequestId();
        int code = e.getResultCode();

        if (id == roomQueryId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(e);
            // parseDevice returning null is treated like a failed query, and the old device data
            // is kept.
            if (loaded != null) {
                device = loaded;
                onDeviceInfoLoaded();
            } else {
                showGetDeviceError();
            }
        } else if (id == roomSetId) {
            // Result code 0 counts as success, and any other code counts as failure.
            showRoomResult(code == 0);
        }
    } // onMqttMessageEvent

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 291 is the request code passed with ACTION_REQUEST_ENABLE. On RESULT_OK the whole scan
        // flow restarts; otherwise the flag stops further prompts.
        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                startScan2();
            } else {
                showBluetoothDisabled();
                bluetoothEnablePrompted = true;
            }
        }
    }

    // 请求授权的权限结果(ActivityCompat.OnRequestPermissionsResultCallback的方法)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 转发给权限库处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // 权限已授予
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // startScan2 repeats every check, so it passes the permission step this time.
        startScan2();
    }

    // 权限被拒绝，提示后退出
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // The single button runs onPermissionDeniedExit, which closes the app.
        new MessageDialog(this)
                .setMessage(R.string.perm_location_failed_message)
                .setTitleText(getString(R.string.perm_location_failed_title))
                .setSingleButton(true)
                .setOnPositiveListener(this::onPermissionDeniedExit)
                .show();
    }

    // 读取传入的场所设置与设备
    @Override
    public void initData() {
        super.initData();
        // Both extras are JSON strings. The code below dereferences placeSettings and device
        // without checks.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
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

    @Override
    public void bindListeners() {
        super.bindListeners();
        roomView.setOnClickListener(this);
        networkView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomChoice();
        } else if (id == R.id.tv_network) {
            showNetworkModeChoice();
        } else if (id == R.id.tv_ssid) {
            showSsidChoice();
        } else if (id == R.id.tv_password) {
            // Clicking the password row reuses the device's stored SSID rather than asking for
            // one.
            showPasswordInput(device.getWifiSsid());
        }
    } // onClick

    public final void queryDeviceInfo() {
        // -1 means the request was not sent, so the error shows at once. Otherwise the result
        // arrives later through onMqttMessageEvent or onMqttPublishTimeoutEvent.
        roomQueryId = MqttRequests.queryDevicePageBySn(
                device.getSerialNumber());
        if (roomQueryId == -1) {
            showGetDeviceError();
        }
    } // queryDeviceInfo

    public final void showGetDeviceError() {
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_device));
    } // showGetDeviceError

    public final void onDeviceInfoLoaded() {
        // Besides the first load, this runs after the success dialog's refresh, so that dialog is
        // closed once fresh data arrives.
        refreshView();

        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
    } // onDeviceInfoLoaded

    public final void showRoomChoice() {
        RoomChoiceDialog roomDialog = new RoomChoiceDialog(this);
        // The current room is resolved from the device's room id so the dialog can mark it.
        roomDialog.setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> setRoom(room))
                .show();
    } // showRoomChoice

    public final void setRoom(RoomBean room) {
        // The loading view is hidden in showRoomResult on every outcome, including an immediate
        // -1.
        showLoading();
        roomSetId = MqttRequests.updateDeviceRoom(device.getSerialNumber(), room.getId());

        if (roomSetId == -1) {
            showRoomResult(false);
        }
    } // setRoom

    public final void showRoomResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.set_room_success);
            // A successful change is followed by a new query, so the row shows the new room after
            // the reply.
            queryDeviceInfo();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_set_room));
        }
    } // showRoomResult

    //更新显示
    public final void refreshView() {
        // The title and the room row both use the room resolved from the device's room id.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        if (device.isPlaceManager()) {
            modeView.setText(R.string.IG1_mode_master);
        } else {
            modeView.setText(R.string.IG1_mode_slave);
        }
        roomView.setText(DeviceBean.roomOrDeviceText(placeSettings.findRoom(device.getRoom()), device));

        //状态与网络
        int network = device.getEffectiveNetwork();

        if (network == 1) {
            // 若当前网络方式为WiFi
            int wifiStatus = device.getWifi().getState();
            String ssid = device.getWifi().getSsid();
            String savedSsid = device.getWifi().getSsid();
            String savedPassword = device.getWifi().getPwd();

            // Mapping of Wi-Fi state to status text. State 3 and unlisted values show the unknown
            // text; state 2 inserts the SSID.
            if (wifiStatus == -1) {
                statusView.setText(R.string.IG1_wifi_status_sync);
            } else if (wifiStatus == 0) {
                statusView.setText(R.string.IG1_wifi_status_none);
            } else if (wifiStatus == 1) {
                statusView.setText(R.string.IG1_wifi_status_connecting);
            } else if (wifiStatus == 2) {
                statusView.setText(getString(R.string.IG1_wifi_status_connected, ssid));
            } else if (wifiStatus == 4) {
                statusView.setText(R.string.IG1_wifi_status_invalid_ssid);
            } else if (wifiStatus == 5) {
                statusView.setText(R.string.IG1_wifi_status_invalid_password);
            } else {
                statusView.setText(R.string.IG1_wifi_status_unknown);
            }

            // With no saved SSID the password row is cleared and disabled, so the password cannot
            // be edited.
            if (TextUtils.isEmpty(savedSsid)) {
                ssidView.setText("");
                passwordView.setText("");
                passwordView.setEnabled(false);
            } else {
                ssidView.setText(savedSsid);
                passwordView.setEnabled(true);
                if (TextUtils.isEmpty(savedPassword)) {
                    passwordView.setText(R.string.IG1_wifi_status_none);
                } else {
                    // One asterisk per character, so an 8-character password shows as ********,
                    // revealing only its length.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < savedPassword.length(); i++) {
                        sb.append("*");
                    }
                    passwordView.setText(sb.toString());
                }
            }
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);

            networkView.setText(R.string.IG103_network_mode_1);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        // These three checks are independent of the one above. For 2 the status row is hidden and
        // its old text left as is; for 4 it shows the device IP; for 1 it shows the Wi-Fi state
        // set above.
        if (network == 2) {
            networkView.setText(R.string.IG103_network_mode_2);
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
        if (network == 4) {
            networkView.setText(R.string.IG103_network_mode_4);
            statusView.setText(device.getIp());
        }
    } // refreshView

    public final void showNetworkModeChoice() {
        // Without a link this records op 1 and returns, and dispatchPendingOp reopens this choice
        // after connecting.
        if (!ensureConnected(1)) {
            return;
        }

        List<ChoiceItem> networkModes = new ArrayList<>();
        networkModes.add(new ChoiceItem(1, getString(R.string.IG103_network_mode_1),
                device.getEffectiveNetwork() == 1));
        // Option 2 is offered only when the device is the place manager. The current mode is
        // preselected.
        if (device.isPlaceManager()) {
            networkModes.add(new ChoiceItem(2, getString(R.string.IG103_network_mode_2),
                    device.getEffectiveNetwork() == 2));
        }
        networkModes.add(new ChoiceItem(4, getString(R.string.IG103_network_mode_4),
                device.getEffectiveNetwork() == 4));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.IG103_network_mode))
                .setItems(networkModes)
                .setOnChoiceListener(item -> onNetworkModeSelected(item))
                .show();
    } // showNetworkModeChoice

    private void onNetworkModeSelected(ChoiceItem item) {
        // The chosen item's value is one of 1, 2 or 4, as set when the list was built.
        confirmNetworkMode((int) item.getValue());
    } // onNetworkModeSelected

    public final void confirmNetworkMode(int network) {
        // Modes 2 and 4 are sent without credentials after a confirmation whose OK unlocks after 3
        // seconds. Mode 1 continues to SSID selection because it needs an SSID and password.
        if (network == 2 || network == 4) {
            int msg = network == 2 ? R.string.IG103_confirm_ap : R.string.IG103_confirm_eth;

            new CountdownDialog(this)
                    .setOkDelay(3)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setPositiveText(R.string.go_on)
                    .setTitleText(getString(R.string.makesure))
                    .setMessage(msg)
                    .setOnPositiveListener(() -> sendNetworkModeOnly(network))
                    .show();
        } else {
            showSsidChoice();
        }
    } // confirmNetworkMode

    private boolean sendNetworkModeOnly(int network) {
        // Empty SSID and password go with a mode-only change.
        sendWifiConfig(network, "", "");
        return true;
    } // sendNetworkModeOnly

    public final void showSsidChoice() {
        if (!ensureConnected(2)) {
            return;
        }

        List<ChoiceItem> choiceItems = new ArrayList<>();
        // Index -1 marks the manual-entry row that onSsidSelected recognises.
        choiceItems.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual), -1,
                false));
        if (ssidList != null) {
            for (int i = 0; i < ssidList.size(); i++) {
                String ssid = ssidList.get(i);
                // Empty names are skipped, but the index stays the position in ssidList, so
                // indices may have gaps. Only -1 is tested later.
                if (!TextUtils.isEmpty(ssid)) {
                    choiceItems.add(new ChoiceItem("", ssid, i, ssid.equals(device.getWifiSsid())));
                }
            }// for
        }

        // The old dialog is closed first because parseSsidList calls this method again when a new
        // list arrives, and that call replaces the open dialog.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog
                .setTitleText(getString(R.string.wifi_ssid))
                .setItems(choiceItems)
                .setChoiceMode(2)
                .setOnChoiceListener(item -> onSsidSelected(item))
                .setOnRefreshListener(() -> refreshSsidList())
                .show();
    } // showSsidChoice

    private void onSsidSelected(ChoiceItem item) {
        if (item.getIndex() == -1) {
            showSsidInput();
        } else {
            // A listed network goes straight to password entry with its name.
            showPasswordInput(item.getText());
        }
    } // onSsidSelected

    // 显示期望的wifi名称输入对话框
    public final void showSsidInput() {
        // The prefill is the phone's current Wi-Fi SSID if there is one, otherwise the SSID stored
        // on the device.
        String ssid = "";
        if (WifiSsidReader.isWifiConnected(this)) {
            ssid = WifiSsidReader.getCurrentSsid(this);
        }

        if (TextUtils.isEmpty(ssid)) {
            ssid = device.getWifiSsid();
        }

        new InputDialog<>(this)
                .setTitleText(getString(R.string.IG1_wifi_ssid))
                .setPositiveText(R.string.next)
                .setHint(R.string.case_sensitive)
                .setMaxLength(31)
                .setText(ssid)
                .setOnConfirmListener(this::submitSsid)
                .show();
    } // showSsidInput

    private boolean submitSsid(String ssid) {
        // The SSID is trimmed before it is passed on.
        showPasswordInput(ssid.trim());
        return true;
    } // submitSsid

    // 显示期望的wifi密码输入对话框
    public final void showPasswordInput(String ssid) {
        // Without a link this records op 3. After reconnecting, dispatchPendingOp calls this with
        // the device's stored SSID instead of the argument given here.
        if (!ensureConnected(3)) {
            return;
        }

        new InputDialog<>(this)
                .setText(device.getWifiPassword())
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(R.string.save)
                .setMaxLength(31)
                .setOnConfirmListener(pwd -> submitWifiPassword(ssid, pwd))
                .show();
    } // showPasswordInput

    private boolean submitWifiPassword(String ssid, String password) {
        // The SSID is trimmed in submitSsid; the password is sent as typed.
        sendWifiConfig(1, ssid, password);
        return true;
    } // submitWifiPassword

    //确保蓝牙已连接成功，若连接不成功，将连接并显示等待动画
    //op：用户操作，1模式；2:SSID；3:密码
    public final boolean ensureConnected(int op) {
        // Stored even when already connected, so the most recent request is the one the next
        // connection replays.
        this.pendingOp = op;

        if (!connected) {
            // When not connected, the countdown's OK unlocks after 5 seconds and restarts the
            // scan. The false return makes the caller stop.
            new CountdownDialog(this)
                    .setOkDelay(5)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setMessage(R.string.IG103_network_bluetooth)
                    .setTitleText(getString(R.string.tips))
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(this::restartScan)
                    .show();

            return false;
        }

        return true;
    } // ensureConnected

    private boolean restartScan() {
        startScan2();
        return true;
    } // restartScan

    private void dismissLoading() {
        // Back only closes the dialog; the scan runs on until a result or the timeout.
        loadingDialog.dismiss();
    } // dismissLoading

    private void retryScan() {
        // startScan2 returns early if a scan is still running or a link exists.
        startScan2();
    } // retryScan

    private void dispatchPendingOp() {
        // Replays the action recorded by the last ensureConnected call, then closes the scan
        // dialog.
        if (pendingOp == 1) {
            showNetworkModeChoice();
        } else if (pendingOp == 2) {
            showSsidChoice();
        } else if (pendingOp == 3) {
            showPasswordInput(device.getWifiSsid());
        }

        loadingDialog.dismiss();
    } // dispatchPendingOp

    public final void showNetworkFail(int reason) {
        // Clearing writeInProgress stops a later disconnect from reporting the same failure again.
        hideLoading();
        writeInProgress = false;

        MessageDialog msgDialog = new MessageDialog(this);
        msgDialog.setTitleText(getString(R.string.error))
                .setSingleButton(true)
                .setPositiveText(R.string.cancel);
        // -1 is a local failure (write not queued or link lost). 101 to 105 come as ret from the
        // gateway, and any other ret shows the dialog with no message set.
        if (reason == -1) {
            msgDialog.setMessage(R.string.IG103_network_fail_1);
        } else if (reason == 101) {
            msgDialog.setMessage(R.string.IG103_network_fail_101);
        } else if (reason == 102) {
            msgDialog.setMessage(R.string.IG103_network_fail_102);
        } else if (reason == 103) {
            msgDialog.setMessage(R.string.IG103_network_fail_103);
        } else if (reason == 104) {
            msgDialog.setMessage(R.string.IG103_network_fail_104);
        } else if (reason == 105) {
            msgDialog.setMessage(R.string.IG103_network_fail_105);
        }

        msgDialog.show();
    } // showNetworkFail

    //处理返回的SSID列表
    public final void parseSsidList(int seq, int ret, JSONObject data) {
        // The list is replaced before parsing. A missing "data" array leaves it empty, and an
        // error partway keeps the entries read so far.
        ssidList = new ArrayList<>();
        try {
            JSONArray json = data.getJSONArray("data");
            for (int i = 0; i < json.length(); i++) {
                String ssid = json.getString(i);
                ssidList.add(ssid);
            }// for
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is re-shown only if the SSID dialog is open. The query sent on connect
        // therefore fills ssidList without popping up a dialog.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChoice();
        }
    } // parseSsidList

    private void refreshSsidList() {
        querySsidList();
    }

    public final void showBluetoothDisabled() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.warning))
                .setMessage(R.string.IG103_bluetooth_disabled)
                .setSingleButton(true)
                .show();
    }

    //蓝牙检查：1.蓝牙硬件是否存在，2.蓝牙是否已打开，3.检查当前平台需要的权限是否已授予。
    public final boolean checkBluetoothAndPermissions() {
        // Check device has Bluetooth and that it is turned on
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Each of the three hardware checks shows the same not-supported dialog and stops the
        // flow.
        if (btManager == null) {
            //设备没有蓝牙硬件
            showBluetoothNotSupported();
            return false;
        }

        bluetoothAdapter = btManager.getAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothNotSupported();
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupported();
            return false;
        }

        // The enable request is made at most once. Its answer resumes the flow in
        // onActivityResult, so false is returned here.
        if (!bluetoothEnablePrompted) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 291);// 使用ActivityForResult，可及时接收蓝牙打开的结果
                return false;
            }
        }

        // 需要授权的权限集合
        String[] permissions;
        // Before Android 12 a BLE scan needs fine location. From 12 on it needs the three
        // Bluetooth runtime permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            //蓝牙扫描，蓝牙广播，蓝牙连接
            permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }

        // The request uses code 292 and returns false; the flow resumes in onPermissionsGranted.
        // After a permanent denial this step is skipped.
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, permissions)) {
            //向用户请求权限，结果由c()或b()回调
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, permissions)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());// 向用户请求权限
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED) {
            // Classic discovery is cancelled only when the scan permission is held.
            bluetoothAdapter.cancelDiscovery();//停止经典蓝牙发现
        }

        return true;
    }// checkBluetoothAndPermissions

    private boolean onPermissionDeniedExit() {
        // The flag is set before finishing so any later check skips the permission request.
        permissionDenied = true;
        finish();
        AppUtils.exitApp();
        return true;
    }// onPermissionDeniedExit

    // 不支持蓝牙
    public final void showBluetoothNotSupported() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.error))
                .setMessage(R.string.err_bluetooth_not_supported)
                .setSingleButton(true)
                .show();
    }

    //启动低功耗蓝牙扫描、链接
    public final void startScan2() {
        // Platform checks come first, and they can raise dialogs or requests even while a scan or
        // link already exists.
        if (!checkBluetoothAndPermissions()) {
            return;
        }

        if (scanning) {
            return;
        }

        if (connected) {
            return;
        }

        //创建匹配的过滤器
        List<ScanFilter> scanFilters = new ArrayList<>();
        // A result must match both the service UUID and the advertised name "IoT_Gateway".
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(serviceUuid))
                .setDeviceName("IoT_Gateway")
                .build();
        scanFilters.add(scanFilter);

        //创建扫描模式
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        //创建回调
        scanCallback = new BleScanCallback();
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            showBluetoothDisabled();
            return;
        }
        bleScanner.startScan(scanFilters, settings, scanCallback);
        // scanning becomes true only when startScan has actually been called. A missing scanner
        // shows the disabled dialog and leaves it false.
        scanning = true;

        // The dialog is reused across scans. Its listeners and state 0 are set again each time.
        if (loadingDialog == null) {
            loadingDialog = new BluetoothScanDialog(this);
        }
        loadingDialog
                .setOnBackListener(this::dismissLoading)
                .setOnScanListener(this::retryScan)
                .setOnNextListener(this::dispatchPendingOp)
                .setState(0)
                .show();

        // 扫描超时: only the latest scan's timeout acts
        final int generation = ++scanGeneration;
        ThreadUtil.postDelayed(() -> {
            if (generation == scanGeneration) {
                onScanTimeout();
            }
        }, 15000L);
    }// startScan2

    private void onScanTimeout() {
        // The timeout acts only if no link came up: the dialog shows state -1 and the scan stops.
        if (!isDestroyed() && !connected) {
            if (loadingDialog != null) {
                loadingDialog.setState(-1).refreshState();
            }
            stopBleScan(false);
        }
    }

    //停止BLE扫描
    public final void stopBleScan(boolean silently) {
        // stopScan is called only with the adapter on and a scanner present, but the callback and
        // flag are cleared in every case.
        if (scanning && bluetoothAdapter != null
                && bluetoothAdapter.isEnabled()
                && bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        this.scanCallback = null;
        scanning = false;
    }

    //BLE扫描的回调
    public class BleScanCallback extends ScanCallback {
        public final void addScanResult(ScanResult result) {
            // The first matching result ends the scan, and connecting starts at once.
            stopBleScan(false);

            //连接 GATT 服务器
            BluetoothDevice device = result.getDevice();
            // autoConnect is false, so a direct connection is attempted. The returned gatt
            // replaces the field that other methods use.
            gatt = device.connectGatt(IG103Activity.this, false, new GattClientCallback());
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    }// BleScanCallback

    // GATT client 回调
    public class GattClientCallback extends BluetoothGattCallback {
        // 发现设备服务的回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery ends here, without the dialog update below.
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            BluetoothGattService service = gatt.getService(serviceUuid);

            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(configCharacteristicUuid);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // connected ends up as the result of the last enable call made. If the SSID
                    // characteristic exists, its result decides; if it is absent, the config one
                    // decides.
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }
                characteristic = service.getCharacteristic(ssidCharacteristicUuid);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(characteristic, true);

                    if (connected) {
                        // The SSID list is requested right away, so it is ready when the SSID
                        // choice opens.
                        querySsidList();
                    }
                }
            }

            // GATT callbacks are not on the UI thread, so the dialog update is posted there.
            ThreadUtil.runOnUiThread(this::onBluetoothReady);
        } // onServicesDiscovered

        private void onBluetoothReady() {
            if (connected) {
                loadingDialog.setState(1);
            } else {
                loadingDialog.setState(-1);
            }
            loadingDialog.refreshState();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Service discovery starts only after the MTU exchange, whatever its status.
            gatt.discoverServices();
        } // onMtuChanged

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Status 257 and every other non-success status close the connection the same way.
            if (status == 257) {
                disconnectGatt(false);
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connection continues with a 512-byte MTU request; discovery then follows in
                // onMtuChanged. A disconnect closes the gatt and refreshes the UI.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectGatt(false);
            }
        } // onConnectionStateChange

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The value must be UTF-8 JSON with integer "ret" and "seq". Anything else is dropped.
            byte[] data = characteristic.getValue();
            String message = new String(data, StandardCharsets.UTF_8);

            JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int ret;
            int seq;
            try {
                ret = json.getInt("ret");
                seq = json.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            //忽略重复seq的消息
            if (seq == lastSeq) return;
            lastSeq = seq;
            //延迟处理响应
            ThreadUtil.postDelayed(() -> dispatchCharacteristic(characteristic, seq, ret, json), 200L);
        } // onCharacteristicChanged

        private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic,
                                            int seq, int ret, JSONObject json) {
            // The source characteristic's UUID picks the handler.
            if (characteristic.getUuid().equals(configCharacteristicUuid)) {
                handleConfigResponse(seq, ret, json);
            } else if (characteristic.getUuid().equals(ssidCharacteristicUuid)) {
                parseSsidList(seq, ret, json);
            }
        }
    } // GattClientCallback

    //断开并关闭gatt对象
    public void disconnectGatt(boolean finish) {
        // connected is cleared only when a gatt object exists.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = false;
        }

        // GATT callbacks pass false, so the UI update is posted to the UI thread; onDestroy passes
        // true to skip it.
        if (!finish) {
            ThreadUtil.runOnUiThread(this::onRetryRefresh);
        }
    } // disconnectGatt

    private void onRetryRefresh() {
        // A link lost during a config write is reported as failure -1.
        if (writeInProgress) {
            showNetworkFail(-1);
        }

        refreshView();
    }

    //查询设备扫描到的wifi列表
    public final void querySsidList() {
        // Without a link this starts a scan instead of writing and redraws the view.
        if (!connected) {
            startScan2();
            refreshView();
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                ssidCharacteristicUuid);

        // The request body is only a new seq from ConfigPacketBuilder.
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("seq", ConfigPacketBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON string becomes the characteristic value. The reply comes as a notification
        // handled by parseSsidList.
        characteristic.setValue(cmd.toString());
        gatt.writeCharacteristic(characteristic);
    } // querySsidList

    // 向网关发送网络配置
    public final void sendWifiConfig(int network, String ssid, String password) {
        // The loading view is hidden by showNetworkFail or showNetworkSuccess.
        showLoading();
        // Clearing ssid keeps a value from an earlier response from choosing the success message.
        this.ssid = "";

        String message = ConfigPacketBuilder.buildConfig(device.getSerialNumber(),
                network, ssid, password);

        // This is reached from dialogs opened only after ensureConnected returned true, so gatt
        // and the service are expected to exist.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid)
                .getCharacteristic(configCharacteristicUuid);

        characteristic.setValue(message);
        // writeInProgress is true only if the write was queued. A refused write fails at once with
        // -1.
        writeInProgress = gatt.writeCharacteristic(characteristic);
        if (!writeInProgress) {
            showNetworkFail(-1);
        }
    } // sendWifiConfig

    // 分析返回的网络配置结果
    public final void handleConfigResponse(int seq, int ret, JSONObject data) {
        if (ret != 0) {
            // A non-zero ret is passed as the failure reason, which showNetworkFail maps to a
            // message.
            showNetworkFail(ret);
        } else {
            // data.ssid is optional. When it is present, the success message names that SSID.
            if (data.has("data")) {
                JSONObject json;
                try {
                    json = data.getJSONObject("data");
                    if (json != null && json.has("ssid")) {
                        ssid = json.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }//has("data")

            showNetworkSuccess();
        }
    } // handleConfigResponse

    // 配网成功
    public final void showNetworkSuccess() {
        hideLoading();

        writeInProgress = false;

        resultDialog = new CountdownDialog(this);
        resultDialog
                .setTitleText(getString(R.string.tips))
                .setPositiveText(R.string.refresh);

        // With an SSID the countdown runs 15 seconds, otherwise 61. Both the countdown end and the
        // button re-query the device.
        if (!TextUtils.isEmpty(ssid)) {
            resultDialog.setOkDelay(15)
                    .setMessage(getString(R.string.IG103_network_success_ap, ssid));
        } else {
            resultDialog.setOkDelay(61)
                    .setMessage(R.string.IG103_network_success);
        }

        resultDialog
                .setOkText(getString(R.string.format_refresh_delay))
                .setOnOkCountdownListener(this::onRefreshDevice)
                .setOnPositiveListener(this::onRefreshDeviceCancel);

        // The dialog is not shown while the activity is finishing.
        if (!isFinishing()) {
            resultDialog.show();
        }
    } // showNetworkSuccess

    private void onRefreshDevice() {
        // The reply reaches onDeviceInfoLoaded, which closes this dialog.
        queryDeviceInfo();
    }

    private boolean onRefreshDeviceCancel() {
        queryDeviceInfo();
        return true;
    }
}
