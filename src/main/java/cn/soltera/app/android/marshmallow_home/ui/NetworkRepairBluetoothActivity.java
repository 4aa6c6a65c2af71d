/*
 * Sets up a device's network over Bluetooth Low Energy: it scans for a device that advertises a
 * fixed service UUID and name, connects over GATT, turns on notifications for two characteristics,
 * and exchanges JSON messages with the device. Connecting runs as a chain: startScan, then
 * BleScanCallback connects, GattClientCallback asks for a larger MTU, then discovers services,
 * then turns on notifications, which sets connected. The user picks a mode, an SSID and a password
 * through chained dialogs. Each of these steps calls ensureConnected first, which saves the step
 * in pendingOp so that the scan dialog's next button can resume it. Config replies and SSID-list
 * replies come back as notifications and are routed by characteristic UUID.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.Manifest;
import android.app.Activity;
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

import androidx.core.content.ContextCompat;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.util.ArrayFormatter;
import cn.soltera.app.android.marshmallow_home.util.ConfigPacketBuilder;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.util.WifiSsidReader;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.AppUtils;
import com.lczmlc.marshmallow_home.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.BluetoothScanDialog;
import app.dialog.CountdownDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class NetworkRepairBluetoothActivity extends BaseActivity {

    /**
     * The scan filter and every service lookup both use this UUID. The two characteristic UUIDs
     * below tell config replies apart from SSID-list replies in dispatchNotification.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_CHAR_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID SSID_CHAR_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public TextView networkModeText;
    public TextView ssidText;
    public TextView passwordText;
    public TextView tipsText;

    /**
     * Holds 1 for Wi-Fi, 2 or 4 for the other modes, matching the ChoiceItem values in
     * showModeChoice; refreshModeView and the mode list read it.
     */
    public int networkMode = 1;
    public String ssid = "", password = "";

    public CountdownDialog confirmDialog;

    public BluetoothScanDialog progressDialog;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public BluetoothGatt bluetoothGatt;
    public BleScanCallback scanCallback;
    /**
     * scanning stops startScan from starting a second scan and stopScan from stopping an idle
     * scanner. connected turns true only after notifications are enabled in onServicesDiscovered.
     * Once permissionDenied or enableRefused is set, checkBluetoothPrerequisites stops asking the
     * user again.
     */
    public Boolean scanning = Boolean.FALSE, connected = Boolean.FALSE, permissionDenied = Boolean.FALSE, enableRefused = Boolean.FALSE;
    /**
     * Sequence number of the last notification accepted. It starts at -1, so a first notification
     * with any other number gets through.
     */
    public int seq = -1;
    public String resultSsid = "";
    /**
     * True while a config write waits for its reply. Success and failure both clear it;
     * onConnectTimeout reads it to report a link lost in the middle of a write.
     */
    public boolean writePending = false;
    /**
     * Step to resume after connecting: 1 is the mode list, 2 the SSID list, 3 the password prompt.
     * -1 means nothing is pending.
     */
    public int pendingOp = -1;
    public List<String> ssidList;
    public ChoiceDialog choiceDialog;
    /**
     * Incremented on each startScan so that only the newest scan's timeout acts.
     */
    private int scanGeneration;

    /**
     * Builds the config packet, writes it to the config characteristic, and waits; the device
     * answers with a notification on that characteristic, which reaches onConfigResult. If
     * writeCharacteristic returns false the write was not queued, so failure is reported at once
     * with reason -1, which shows the generic message. The GATT service must already be
     * discovered.
     */
    public final void doSubmit(int mode, String ssid, String password) {
        showLoading();
        // Cleared so that an SSID from an earlier reply cannot show in this run's success message.
        resultSsid = "";
        String request = ConfigPacketBuilder.buildConfig("", mode, ssid, password);
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CONFIG_CHAR_UUID);
        characteristic.setValue(request);

        writePending = bluetoothGatt.writeCharacteristic(characteristic);
        if (!writePending) {
            setNetworkFail(-1);
        }
    }

    /**
     * Positive action of the success dialog.
     */
    private boolean closeActivity() {
        finish();
        return true;
    }

    /**
     * Modes 2 and 4 open a countdown dialog whose OK button turns on after 3 seconds and then
     * submits with no credentials. Mode 1 goes on to the SSID list instead, so Wi-Fi settings are
     * sent only after a password is entered.
     */
    public final void confirmNetworkMode(int mode) {
        // Access point and Ethernet modes need an extra confirmation
        boolean needConfirm = mode == 4 || mode == 2;
        if (needConfirm) {
            String msg = mode == 2 ? getString(R.string.IG103_confirm_ap) : getString(R.string.IG103_confirm_eth);
            new CountdownDialog(this)
                    .setOkDelay(3)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setPositiveText(R.string.go_on)
                    .setTitleText(getString(R.string.makesure))
                    .setMessage(msg)
                    .setOnPositiveListener(() -> submitNetworkMode(mode))
                    .show();
        } else {
            showSsidChoice();
        }
    }

    /**
     * Keeps the password so refreshModeView can mask it and promptPassword can prefill it next
     * time; the mode sent is always 1.
     */
    private boolean submitWifiConfig(String ssid, String password) {
        this.password = password;
        doSubmit(1, ssid, password);
        return true;
    }

    private boolean onSsidEntered(String ssid) {
        promptPassword(ssid);
        return true;
    }

    /**
     * Reasons 101 to 105 each have their own message; any other value, including -1 for a failed
     * write or a dropped link, gets the generic one. Clearing writePending keeps a later
     * disconnect from reporting the same failure twice.
     */
    public final void setNetworkFail(int reason) {
        hideLoading();
        writePending = false;
        String msg;
        if (reason == 101) {
            msg = getString(R.string.IG103_network_fail_101);
        } else if (reason == 102) {
            msg = getString(R.string.IG103_network_fail_102);
        } else if (reason == 103) {
            msg = getString(R.string.IG103_network_fail_103);
        } else if (reason == 104) {
            msg = getString(R.string.IG103_network_fail_104);
        } else if (reason == 105) {
            msg = getString(R.string.IG103_network_fail_105);
        } else {
            msg = getString(R.string.IG103_network_fail_1);
        }
        new MessageDialog(this)
                .setTitleText(getString(R.string.error))
                .setMessage(msg)
                .setSingleButton(true).setPositiveText(R.string.cancel)
                .show();
    }

    /**
     * A ret of 0 means success; any other ret is passed on as the failure reason. On success, an
     * optional data.ssid is kept. A JSON error there is only logged and success is still shown.
     * Example: {"ret":0,"seq":5,"data":{"ssid":"X"}} sets resultSsid to "X" and shows the message
     * that names X.
     */
    public final void onConfigResult(int seq, int ret, JSONObject root) {
        if (ret != 0) {
            setNetworkFail(ret);
        } else {
            if (root.has("data")) {
                try {
                    JSONObject data = root.getJSONObject("data");
                    if (data != null && data.has("ssid")) {
                        resultSsid = data.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            onNetworkSuccess();
        }
    }

    /**
     * The OK button turns on after 15 seconds and closes the activity. The message names
     * resultSsid when the device sent one. The dialog is not shown if the activity is already
     * finishing, because this runs 200 ms after the notification.
     */
    public final void onNetworkSuccess() {
        hideLoading();
        writePending = false;
        confirmDialog = new CountdownDialog(this);
        confirmDialog.setTitleText(getString(R.string.tips));
        confirmDialog.setPositiveText(R.string.makesure);
        if (!TextUtils.isEmpty(resultSsid)) {
            confirmDialog.setOkDelay(15)
                    .setMessage(getString(R.string.IG103_network_success_ap, resultSsid));
        } else {
            confirmDialog.setOkDelay(15).setMessage(R.string.network_repair_bluetooth_success_message);
        }
        confirmDialog.setOkText(getString(R.string.format_ok_delay))
                .setOnPositiveListener(() -> closeActivity());
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    /**
     * The SSID is stored before the connection check, so if the link is down, resuming pendingOp 3
     * later prompts again for the same SSID.
     */
    public final void promptPassword(String ssid) {
        this.ssid = ssid;
        if (!ensureConnected(3)) {
            return;
        }
        // 144: visible password input
        new InputDialog<>(this).setText(password)
                .setTitleText(getString(R.string.IG1_wifi_password))
                .setHint(R.string.password_hint_wifi).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setPositiveText(R.string.save).setMaxLength(31)
                .setOnConfirmListener(v -> submitWifiConfig(ssid, v)).show();
    }

    /**
     * Prefill order: the phone's current Wi-Fi SSID if it is on Wi-Fi and the name is not empty,
     * else the SSID chosen last. Confirming leads on to the password prompt.
     */
    public final void promptSsid() {
        String ssid;
        if (WifiSsidReader.isWifiConnected(this)) {
            ssid = WifiSsidReader.getCurrentSsid(this);
        } else {
            ssid = "";
        }
        if (TextUtils.isEmpty(ssid)) {
            ssid = this.ssid;
        }
        new InputDialog<>(this)
                .setTitleText(getString(R.string.IG1_wifi_ssid))
                .setPositiveText(R.string.next).setHint(R.string.case_sensitive)
                .setMaxLength(31).setText(ssid)
                .setOnConfirmListener(v -> onSsidEntered(v)).show();
    }

    /**
     * Only mode 1 needs credentials, so modes 2 and 4 send empty ones.
     */
    private void submitNetworkMode(int mode) {
        doSubmit(mode, "", "");
    }

    /**
     * In mode 1 the password row shows one asterisk per character, e.g. "abc123" becomes "******".
     * It stays disabled and blank until an SSID is set. Other modes hide both rows, and only mode
     * 2 shows the tips text.
     */
    public final void refreshModeView() {
        setTitle(R.string.network_repair_1_title);
        if (networkMode == 1) {
            if (TextUtils.isEmpty(ssid)) {
                ssidText.setText("");
                passwordText.setText("");
                passwordText.setEnabled(false);
            } else {
                ssidText.setText(ssid);
                passwordText.setEnabled(true);
                if (TextUtils.isEmpty(password)) {
                    passwordText.setText(R.string.IG1_wifi_status_none);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < password.length(); i++) {
                        sb.append("*");
                    }
                    passwordText.setText(sb.toString());
                }
            }
            ssidText.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.VISIBLE);
            networkModeText.setText(R.string.IG103_network_mode_1);
        } else {
            ssidText.setVisibility(View.GONE);
            passwordText.setVisibility(View.GONE);
        }
        if (networkMode == 2) {
            networkModeText.setText(R.string.IG103_network_mode_2);
            tipsText.setVisibility(View.VISIBLE);
        } else {
            tipsText.setVisibility(View.GONE);
        }
        if (networkMode == 4) {
            networkModeText.setText(R.string.IG103_network_mode_4);
        }
    }

    /**
     * The scanner is stopped only when a scan is running and the adapter is still on; the callback
     * and flag are cleared in every case.
     */
    public final void stopScan(boolean cancel) {
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        scanCallback = null;
        scanning = Boolean.FALSE;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.perm_location_failed_message))
                .setTitleText(getString(R.string.perm_location_failed_title)).setSingleButton(true)
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        permissionDenied = Boolean.TRUE;
                        finish();
                        AppUtils.exitApp();
                    }
                }).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        startScan();
    }

    /**
     * The step is saved before the check so onProgressAction can resume it. When not connected, a
     * countdown dialog (OK after 5 seconds) offers a new scan. Returns the connection state at the
     * time of the call.
     */
    public final boolean ensureConnected(int op) {
        pendingOp = op;
        boolean connected = this.connected;
        if (!connected) {
            new CountdownDialog(this)
                    .setOkDelay(5)
                    .setOkText(getString(R.string.format_go_on_delay))
                    .setMessage(R.string.IG103_network_bluetooth)
                    .setTitleText(getString(R.string.tips))
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(() -> retryScan())
                    .show();
        }
        return connected;
    }

    public final void showBluetoothDisabled() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.warning))
                .setMessage(R.string.IG103_bluetooth_disabled).setSingleButton(true)
                .show();
    }

    /**
     * Checks in order: the system service, the adapter, BLE support, Bluetooth being on, then
     * permissions. Any failure returns false. Turning Bluetooth on (request 291) and asking for
     * permissions (request 292) finish later, and their results call startScan again.
     */
    public final boolean checkBluetoothPrerequisites() {
        final BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) {
            showBluetoothNotSupported();
            return false;
        }
        this.bluetoothAdapter = bm.getAdapter();
        if (this.bluetoothAdapter == null) {
            showBluetoothNotSupported();
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupported();
            return false;
        }
        // After one refusal the enable prompt is skipped and checking goes on, leaving startScan
        // to deal with an off adapter.
        if (!enableRefused && !bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 291);
            return false;
        }
        String[] permission;
        // Before Android 12 (S), a BLE scan needs fine location; from S on it needs the Bluetooth
        // scan, advertise and connect permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permission = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT};
        }
        // Once permissionDenied is set, the request is not repeated.
        if (!permissionDenied && !EasyPermissions.hasPermissions(this, permission)) {
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 292, permission)
                    .setRationale(R.string.IG103_location_req)
                    .setTheme(R.style.EasyPermissions)
                    .build());
            return false;
        }
        // 0 is PackageManager.PERMISSION_GRANTED; any running classic discovery is cancelled only
        // when scan permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == 0) {
            bluetoothAdapter.cancelDiscovery();
        }
        return true;
    }

    public final void showBluetoothNotSupported() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.error))
                .setMessage(R.string.err_bluetooth_not_supported).setSingleButton(true)
                .show();
    }

    /**
     * The filter needs both the service UUID and the device name, and the scan runs in low-power
     * mode. The scan dialog starts in state 0. Its back button dismisses it, its scan button calls
     * this method again, and its next button runs onProgressAction.
     */
    public final void startScan() {
        if (!checkBluetoothPrerequisites()) {
            return;
        }
        // Calling again while scanning or connected does nothing, so only one scan and one
        // callback exist at a time.
        if (scanning || connected) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        scanCallback = new BleScanCallback();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            showBluetoothDisabled();
            return;
        }
        bluetoothLeScanner.startScan(filters, settings, scanCallback);
        scanning = Boolean.TRUE;
        if (progressDialog == null) {
            progressDialog = new BluetoothScanDialog(this);
        }
        progressDialog.setOnBackListener(() -> dismissProgressDialog())
                .setOnScanListener(() -> startScan()).setOnNextListener(() -> onProgressAction())
                .setState(0).show();
        // The 15 s timeout is posted on every start. It only acts if no later scan was started, the
        // activity is alive and no connection was made by then.
        final int generation = ++scanGeneration;
        // Example: a scan started at 0 s gets generation 1, and another at 5 s gets 2. At 15 s the
        // first timeout sees 1 != 2 and does nothing; the second one acts at 20 s.
        ThreadUtil.postDelayed(() -> {
            if (generation == scanGeneration) {
                onScanTimeout();
            }
        }, 15_000L);
    }

    private void retryScan() {
        startScan();
    }

    /**
     * Marks the scan dialog as failed (-1) and stops the scan. It does nothing if the activity is
     * destroyed or a connection was made.
     */
    private void onScanTimeout() {
        if (!isDestroyed() && !connected) {
            if (progressDialog != null) {
                progressDialog.setState(-1).refreshState();
            }
            stopScan(false);
        }
    }

    private void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Items carry values 1, 2 and 4, and the current networkMode is checked; choosing one leads to
     * confirmNetworkMode.
     */
    public final void showModeChoice() {
        if (!ensureConnected(1)) {
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, getString(R.string.IG103_network_mode_1),
                this.networkMode == 1));
        items.add(new ChoiceItem(2, getString(R.string.IG103_network_mode_2),
                this.networkMode == 2));
        items.add(new ChoiceItem(4, getString(R.string.IG103_network_mode_4),
                this.networkMode == 4));
        new ChoiceDialog(this).setTitleText(getString(R.string.IG103_network_mode))
                .setItems(items)
                .setOnChoiceListener(v -> onModeSelected(v)).show();
    }

    /**
     * The first item, index -1, is manual entry. Device SSIDs keep their list index, empty names
     * are skipped, and the current SSID is checked. A dialog already open is dismissed and
     * rebuilt, so a refreshed list replaces it.
     */
    public final void showSsidChoice() {
        if (!ensureConnected(2)) {
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem("", getString(R.string.IG103_wifi_manual),
                -1, false));
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String ssid = ssidList.get(i);
            if (TextUtils.isEmpty(ssid)) {
                continue;
            }
            items.add(new ChoiceItem("", ssid, i, ssid.equals(this.ssid)));
        }
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        choiceDialog = new ChoiceDialog(this);
        choiceDialog
                .setTitleText(getString(R.string.wifi_ssid)).setItems(items).setChoiceMode(2)
                .setOnChoiceListener(v -> onSsidItemSelected(v))
                .setOnRefreshListener(() -> onRefreshSsidList())
                .show();
    }

    /**
     * Receives GATT events. Connect leads to requestMtu(512), then onMtuChanged, then
     * discoverServices, then onServicesDiscovered. UI work is handed to ThreadUtil.
     */
    public class GattClientCallback extends BluetoothGattCallback {

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Service discovery starts only after the MTU exchange, whatever its status.
            gatt.discoverServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any status other than success tears the link down with disconnectGatt(false), which
            // then runs onConnectTimeout.
            if (status == BluetoothGatt.GATT_FAILURE) {
                disconnectGatt(false);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new connection starts the MTU step of the chain; a reported disconnect is
                // treated like a failure.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectGatt(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // If discovery fails, finishConnection is skipped, so the scan dialog keeps its
            // current state.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // connected takes the result of turning on notifications. The SSID characteristic is
            // set second, so when both exist its result is the one that counts. The first SSID
            // list is requested right away, and the dialog is then updated on the UI thread.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic configCharacteristic = service.getCharacteristic(CONFIG_CHAR_UUID);
                if (configCharacteristic != null) {
                    configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(configCharacteristic, true);
                }

                BluetoothGattCharacteristic ssidCharacteristic = service.getCharacteristic(SSID_CHAR_UUID);
                if (ssidCharacteristic != null) {
                    ssidCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(ssidCharacteristic, true);
                    if (connected) {
                        requestSsidList();
                    }
                }
            }
            ThreadUtil.runOnUiThread(() -> finishConnection());
        }

        /**
         * State 1 is connected and -1 is failed; the dialog's next button then resumes pendingOp.
         */
        private void finishConnection() {
            if (connected) {
                progressDialog.setState(1);
            } else {
                progressDialog.setState(-1);
            }
            progressDialog.refreshState();
        }

        /**
         * Routes a parsed notification by characteristic UUID; a notification from any other
         * characteristic is dropped.
         */
        private void dispatchNotification(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject root) {
            if (characteristic.getUuid().equals(CONFIG_CHAR_UUID)) {
                onConfigResult(seq, ret, root);
            } else if (characteristic.getUuid().equals(SSID_CHAR_UUID)) {
                onSsidListResult(seq, ret, root);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            String message = new String(data, StandardCharsets.UTF_8);
            JSONObject result;
            try {
                result = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            int ret, seq;
            try {
                ret = result.getInt("ret");
                seq = result.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Skip a notification whose sequence number was already handled
            if (seq == NetworkRepairBluetoothActivity.this.seq) {
                return;
            }
            NetworkRepairBluetoothActivity.this.seq = seq;
            ThreadUtil.postDelayed(() -> dispatchNotification(characteristic, seq, ret, result), 200L);
        }
    }

    /**
     * Item values are the Integer modes 1, 2 or 4 set in showModeChoice.
     */
    private void onModeSelected(ChoiceItem item) {
        confirmNetworkMode((Integer) item.getValue());
    }

    /**
     * Index -1 is the manual-entry row; any other item's text is the SSID to use.
     */
    private void onSsidItemSelected(ChoiceItem item) {
        if (item.getIndex() == -1) {
            promptSsid();
        } else {
            promptPassword(item.getText());
        }
    }

    private void onRefreshSsidList() {
        requestSsidList();
    }

    /**
     * Calls disconnect and then close, and clears connected only when a GATT object existed. With
     * false, onConnectTimeout is posted to the UI thread to report the drop; onDestroy and a new
     * scan result pass true to close quietly.
     */
    public void disconnectGatt(boolean disconnect) {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            connected = Boolean.FALSE;
        }
        if (!disconnect) {
            ThreadUtil.runOnUiThread(() -> onConnectTimeout());
        }
    }

    /**
     * A config write still waiting when the link drops is reported as the generic failure; the
     * view is refreshed either way.
     */
    private void onConnectTimeout() {
        if (writePending) {
            setNetworkFail(-1);
        }
        refreshModeView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 291) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                showBluetoothDisabled();
                enableRefused = Boolean.TRUE;
            }
        }
    }

    /**
     * Resumes the step saved by ensureConnected; with -1 it only dismisses the dialog. Each
     * resumed step checks the connection again.
     */
    private void onProgressAction() {
        int pendingOp = this.pendingOp;
        if (pendingOp == 1) {
            showModeChoice();
        } else if (pendingOp == 2) {
            showSsidChoice();
        } else if (pendingOp == 3) {
            promptPassword(ssid);
        }
        progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_network) {
            showModeChoice();
        } else if (v.getId() == R.id.tv_ssid) {
            showSsidChoice();
        } else if (v.getId() == R.id.tv_password) {
            promptPassword(ssid);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before listeners are bound and refreshModeView reads them.
        setContentView(R.layout.activity_network_repair_bluetooth);
        initBaseViews();
        initViews();
        bindListeners();
        refreshModeView();
    }

    @Override
    public void onDestroy() {
        // Passing true to disconnectGatt closes the link without posting onConnectTimeout to a
        // dying activity.
        stopScan(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public final void requestSsidList() {
        // With no connection, a scan starts instead of the write.
        if (!connected) {
            startScan();
            refreshModeView();
            return;
        }
        // Writes {"seq": n} to the SSID characteristic, and the list comes back as a notification
        // handled by onSsidListResult. The return value of the write is not checked.
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(SSID_CHAR_UUID);
        JSONObject request = new JSONObject();
        try {
            request.put("seq", ConfigPacketBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        characteristic.setValue(request.toString());
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * The list is replaced on every reply. data must be a JSON array of strings; on a parse error,
     * entries added before the error are kept. The choice dialog is rebuilt only if it is open, so
     * a reply in the background does not open one.
     */
    public final void onSsidListResult(int seq, int ret, JSONObject root) {
        this.ssidList = new ArrayList<>();
        try {
            JSONArray array = root.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                this.ssidList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChoice();
        }
    }

    /**
     * The first matching result stops the scan, quietly closes any earlier GATT link, and connects
     * directly, with autoConnect set to false.
     */
    public class BleScanCallback extends ScanCallback {

        public final void addScanResult(ScanResult result) {
            stopScan(false);
            BluetoothDevice device = result.getDevice();
            disconnectGatt(true);
            bluetoothGatt = device.connectGatt(NetworkRepairBluetoothActivity.this, false,
                    new GattClientCallback());
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        networkModeText.setOnClickListener(this);
        ssidText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        networkModeText = findViewById(R.id.tv_network);
        ssidText = findViewById(R.id.tv_ssid);
        passwordText = findViewById(R.id.tv_password);
        tipsText = findViewById(R.id.tv_tips);

    }
}
