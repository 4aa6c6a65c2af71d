/*
 * Finds a gateway over Bluetooth LE, connects to it, writes its network configuration and reports
 * the gateway's reply. On launch a filtered scan starts, and each matching result opens a GATT
 * connection; that connection raises the MTU, discovers services and enables notifications before
 * submitConfig may write. Replies come back as JSON notifications carrying ret and seq, and are
 * routed by characteristic: one carries the result of the configuration write, the other the
 * gateway's SSID list. When a gateway extra is supplied, rooms come from place settings fetched
 * over MQTT and matched by request id. Flags such as scanning, connected and submitPending are
 * shared between UI handlers and Bluetooth callbacks.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.lczmlc.marshmallow_home.R;

import app.dialog.BluetoothScanDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ArrayFormatter;
import cn.soltera.app.android.marshmallow_home.util.ConfigPacketBuilder;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddIG103Step2Activity extends BaseActivity {

    /**
     * Service UUID used both as the scan filter and to look up the two characteristics below. The
     * write characteristic carries configuration packets and their result notifications. The
     * notify characteristic carries SSID-list requests and their replies.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHAR_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public TextView ssidView;
    public TextView passwordView;
    public TextView networkModeView;
    public TextView roomView;
    public Button submitButton;
    // gateway id exist means SLAVE
    public int deviceMode = 0;
    /**
     * Raw "gateway" intent extra; any non-empty value switches deviceMode to 1 in initData.
     */
    public String gatewayExtra;
    /**
     * Room whose id goes into the configuration packet; refreshView replaces null with a default
     * room whose id is 1.
     */
    public RoomBean room = null;
    /**
     * Set once the user picks a room, so later place-settings loads from onStart do not overwrite
     * the choice with the first room.
     */
    private boolean roomChosenByUser = false;
    /**
     * Network mode code: 1 shows the SSID and password fields, 2 and 4 hide them; code 2 is
     * offered only when deviceMode is 0.
     */
    public int networkMode = 1;
    public String ssid = "";
    public String password = "";
    /**
     * True from a successful startScan until stopScan; it blocks a second scan and disables the
     * submit button in refreshView.
     */
    public Boolean scanning = Boolean.FALSE;
    public BleScanCallback scanCallback;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;
    public BluetoothGatt gatt;
    public CountDownDialog countdownDialog;
    /**
     * Set from the notification-enable result in onServicesDiscovered and cleared by
     * disconnectGatt; submitConfig and requestSsidList write only while it is true.
     */
    public Boolean connected = Boolean.FALSE;
    /**
     * Incremented on each scan start, so only the newest pending 15 s timeout can reach
     * onScanTimeout.
     */
    private int scanGeneration;
    /**
     * Random id from 1 to Integer.MAX_VALUE - 1, passed into each configuration packet.
     */
    public int requestId;
    /**
     * Once set, checkBluetoothReady stops asking for permissions and carries on without them.
     */
    public Boolean locationPermissionRefused = Boolean.FALSE;
    /**
     * Set when the user declines the enable-Bluetooth request, so checkBluetoothReady skips that
     * request from then on.
     */
    public Boolean bluetoothEnableRefused = Boolean.FALSE;
    public BluetoothScanDialog loadingDialog;
    /**
     * Seq of the last accepted notification; a notification repeating it is dropped, but older
     * seqs are accepted again.
     */
    public int lastSeq = -1;
    /**
     * True while a configuration write awaits its result; a disconnect in deviceMode 0 during this
     * window is reported as failure -1.
     */
    public boolean submitPending = false;
    public PlaceSettingsBean placeSettings;
    /**
     * Request id returned by MqttRequests.registerCurrentPlace; MQTT events with any other request
     * id are ignored.
     */
    public int placeId = -1;
    public int pendingPlaceId = -1;
    public ChoiceDialog choiceDialog;
    /**
     * SSID reported in the data object of a successful submit reply, named in the success message
     * when non-empty.
     */
    public String deviceSsid = "";

    // 2G network SSID list
    public List<String> ssidList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_03_step2);

        initData();
        initViews();
        bindListeners();
        startBleScan();
    }

    @Override
    public void onDestroy() {
        stopScan(true);
        disconnectGatt(true);
        super.onDestroy();
    }

    @Override
    public void initData() {
        gatewayExtra = getIntent().getStringExtra("gateway");
        if (!TextUtils.isEmpty(gatewayExtra)) {
            deviceMode = 1;
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.add_IG1_03_step2_title);
        submitButton = (Button) findViewById(R.id.btn_add);
        roomView = (TextView) findViewById(R.id.tv_room);
        networkModeView = (TextView) findViewById(R.id.tv_network);
        ssidView = (TextView) findViewById(R.id.tv_ssid);
        passwordView = (TextView) findViewById(R.id.tv_password);
        TextView textViewMode = (TextView) findViewById(R.id.tv_mode);
        TextView textViewTips = (TextView) findViewById(R.id.tv_tips);

        if (deviceMode == 1) {
            textViewMode.setText(R.string.IG1_mode_slave);
            textViewTips.setVisibility(View.VISIBLE);
            roomView.setVisibility(View.VISIBLE);
        } else {
            textViewTips.setVisibility(View.GONE);
            textViewMode.setText(R.string.IG1_mode_master);
            roomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts only while started, so MQTT replies that arrive while stopped are
        // not received; fetchPlaceSettings runs again on every start.
        EventBus.getDefault().register(this);
        fetchPlaceSettings();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        submitButton.setOnClickListener(this);
        networkModeView.setOnClickListener(this);
        roomView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int viewId = view.getId();
        if (viewId == R.id.btn_add) {
            submitConfig();
        } else if (viewId == R.id.tv_room) {
            showRoomPicker();
        } else if (viewId == R.id.tv_network) {
            showNetworkModePicker();
        } else if (viewId == R.id.tv_ssid) {
            // With no cached list, a request goes out and the dialog still opens at once, showing
            // only the manual option; parseSsidList rebuilds it when the reply arrives.
            if (ssidList == null || ssidList.isEmpty()) {
                requestSsidList();
            }
            showSsidChoice();
        } else if (viewId == R.id.tv_password) {
            showPasswordInputDialog();
        }
    }

    public final void showRoomPicker() {
        // Before place settings arrive, a tap only restarts the fetch; the user must tap again to
        // see the rooms.
        if (placeSettings == null) {
            fetchPlaceSettings();
            return;
        }
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(room)
                .setOnRoomSelectedListener(this::onRoomSelected)
                .show();
    }

    public final void showSsidChoice() {
        List<ChoiceItem> choices = new ArrayList<>();

        // 选项0：手动输入
        choices.add(new ChoiceItem(
                "",
                getString(R.string.add_IG1_03_step2_ssid_manual),
                -1,
                false
        ));

        // 其余选项：SSID
        for (int i = 0; ssidList != null && i < ssidList.size(); i++) {
            String itemSsid = ssidList.get(i);
            // Empty entries are skipped, but each kept entry keeps its position in ssidList as its
            // index, so -1 stays unique to the manual option. The entry equal to the current ssid
            // is preselected.
            if (TextUtils.isEmpty(itemSsid)) continue;
            choices.add(new ChoiceItem(
                    "",
                    itemSsid,
                    i,
                    itemSsid.equals(ssid)
            ));
        }

        // 显示对话框
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        // Only one SSID dialog exists at a time; parseSsidList relies on choiceDialog pointing at
        // the visible one to rebuild it.
        choiceDialog = new ChoiceDialog(this);
        choiceDialog
                .setTitleText(getString(R.string.wifi_ssid))
                .setItems(choices)
                .setChoiceMode(2)
                .setOnChoiceListener(this::onSsidSelected)
                .setOnCancel(this::onSsidDialogCancelled)
                .show();
    }

    public final void showNetworkModePicker() {
        List<ChoiceItem> choices = new ArrayList<>();
        // Options appear in the order 4, 1, 2, and the one matching networkMode is preselected;
        // mode 2 is left out in deviceMode 1.
        choices.add(new ChoiceItem(4, getString(R.string.add_IG1_03_step2_network_mode_3), networkMode == 4));
        choices.add(new ChoiceItem(1, getString(R.string.add_IG1_03_step2_network_mode_1), networkMode == 1));
        if (deviceMode == 0) {
            choices.add(new ChoiceItem(2, getString(R.string.add_IG1_03_step2_network_mode_2), networkMode == 2));
        }
        String title = getString(R.string.add_IG1_03_step2_network_mode);
        new ChoiceDialog(this)
                .setTitleText(title)
                .setItems(choices)
                .setAutoClose(true)
                .setOnChoiceListener(item -> onNetworkModeSelected(item))
                .show();
    }

    public final void showPasswordInputDialog() {
        // The password is capped at 31 characters and shown in clear text while typing.
        new InputDialog<>(this)
                .setText(password)
                .setTitleText(getString(R.string.add_IG1_03_step2_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setMaxLength(31)
                .setOnConfirmListener(this::onPasswordEntered)
                .show();
    }

    public final void refreshView() {
        // A null room is replaced with a default built from id 1 and the first room label, so both
        // the room label and submitConfig's room.getId() have a value.
        if (room == null) {
            room = new RoomBean(1, 1, getString(R.string.room1));
        }

        roomView.setText(room.getName());

        if (networkMode == 1) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_1);
        } else if (networkMode == 2) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_2);
        } else if (networkMode == 4) {
            networkModeView.setText(R.string.add_IG1_03_step2_network_mode_3);
        }

        // The SSID and password rows appear only for mode 1; other modes hide them but keep their
        // values.
        if (networkMode == 1) {
            ssidView.setText(ssid);
            passwordView.setText(password);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }

        TextView tipsView = (TextView) findViewById(R.id.tv_tips2);
        if (networkMode == 2) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(R.string.add_IG1_03_step2_tips2);
        } else {
            tipsView.setVisibility(View.GONE);
        }

        // The button is disabled only while scanning. After a scan it is enabled whether or not a
        // connection exists, and submitConfig handles the not-connected case with a retry dialog.
        if (scanning) {
            submitButton.setEnabled(false);
        } else if (connected) {
            submitButton.setEnabled(true);
        } else { // failed
            submitButton.setEnabled(true);
        }
    }

    /**
     * Each failed check starts its own recovery (a dialog, an enable request or a permission
     * prompt) and returns false. The scan restarts from onActivityResult or onPermissionsGranted
     * once that recovery succeeds.
     */
    public final boolean checkBluetoothReady() {
        // 1. 是否支持蓝牙
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager == null) {
            showBluetoothNotSupported();
            return false;
        }
        bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothNotSupported();
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showBluetoothNotSupported();
            return false;
        }
        // 2. 是否已开启蓝牙
        if (!bluetoothEnableRefused && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 291);
            return false;
        }
        // 3. 是否有必要权限
        String[] permissions;
        // From API 31, BLE scanning and connecting use the Bluetooth runtime permissions instead
        // of fine location.
        if (Build.VERSION.SDK_INT < 31) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        // A rationale dialog comes first; its button starts the EasyPermissions request with code
        // 292.
        if (!locationPermissionRefused && !EasyPermissions.hasPermissions(this, permissions)) {
            final String[] requested = permissions;
            new MessageDialog(this)
                    .setTitleText(getString(R.string.tips))
                    .setMessage(R.string.add_IG1_03_step2_location_req)
                    .setSingleButton(true)
                    .setPositiveText(R.string.next)
                    .setOnPositiveListener(() -> requestLocationPermission(requested))
                    .show();
            return false;
        }
        // 4. stop scan current if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.cancelDiscovery();
        }

        return true;
    }

    private void requestLocationPermission(String[] permissions) {
        PermissionRequest request = new PermissionRequest.Builder(this, 292, permissions)
                .setRationale(R.string.add_IG1_03_step2_location_req)
                .setTheme(R.style.EasyPermissions)
                .build();
        EasyPermissions.requestPermissions(request);
    }

    public final void startBleScan() {
        // Readiness is checked before the scanning and connected guards, so any call can raise the
        // enable or permission prompts even when no scan would start.
        if (!checkBluetoothReady()) {
            return;
        }
        // already scanning
        if (scanning) {
            return;
        }
        // already connected
        if (connected) {
            return;
        }

        // 过滤已知 SERVICES (UUID)
        List<ScanFilter> filters = new ArrayList<>();
        // Results must match both the service UUID and the exact advertised name IoT_Gateway.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .setDeviceName("IoT_Gateway")
                .build();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        // 开启扫描
        scanCallback = new BleScanCallback();
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while the adapter is off; this is reported as
        // Bluetooth disabled and leaves scanning false.
        if (bleScanner == null) {
            scanCallback = null;
            showBluetoothDisabled();
            return;
        }
        bleScanner.startScan(filters, settings, scanCallback);
        scanning = true;

        // The loading dialog is reused across retries; its scan action calls startBleScan again,
        // and back closes the screen.
        if (loadingDialog == null) {
            loadingDialog = new BluetoothScanDialog(this);
        }
        loadingDialog
                .setOnBackListener(() -> closeOnScanCancel())
                .setOnScanListener(() -> retryScan())
                .setState(0)
                .show();
        // Each start schedules its own 15 s timeout, which acts only if no later scan was started.
        // onScanTimeout ignores it once connected or after the activity is destroyed.
        final int generation = ++scanGeneration;
        // Example: a scan at 0 s gets generation 1 and a retry at 10 s gets 2. At 15 s the first
        // timeout sees 1 != 2 and does nothing; only the second acts, at 25 s.
        ThreadUtil.postDelayed(() -> {
            if (generation == scanGeneration) {
                onScanTimeout();
            }
        }, 15000L);
    }

    private void closeOnScanCancel() {
        finish();
    }

    private void retryScan() {
        startBleScan();
    }

    private void onScanTimeout() {
        // The failure state is shown even when a device was found but its connection has not
        // finished; stopScan(false) then refreshes the views on the UI thread.
        if (isDestroyed()) {
            return;
        }
        if (connected) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.setState(-1).refreshState();
        }
        stopScan(false);
    }

    public final void stopScan(boolean sync) {
        // The scanner is asked to stop only while the adapter is on. The flags are reset in every
        // case, so a later startBleScan is not blocked.
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        scanCallback = null;
        scanning = false;

        // Callers on Bluetooth threads pass false to have the views refreshed on the UI thread;
        // onDestroy passes true to skip that.
        if (!sync) {
            ThreadUtil.runOnUiThread(() -> refreshViewDelayed());
        }
    }

    private void refreshViewDelayed() {
        refreshView();
    }

    public final void showBluetoothNotSupported() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.warning))
                .setMessage(R.string.err_bluetooth_not_supported)
                .setSingleButton(true)
                .setOnPositiveListener(() -> closeOnBluetoothUnsupported())
                .show();
    }

    private void closeOnBluetoothUnsupported() {
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        new MessageDialog(this)
                .setMessage(R.string.perm_location_failed_message)
                .setTitleText(getString(R.string.perm_location_failed_title))
                .setSingleButton(true)
                .setOnPositiveListener(() -> onLocationDenied())
                .show();
    }

    private void onLocationDenied() {
        locationPermissionRefused = true;
        finish();
        AppUtils.exitApp();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        startBleScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the request to enable bluetooth
        if (requestCode == 291) {
            // On refusal the dialog is shown and then the flag is set; the dialog's button
            // finishes the screen.
            if (resultCode == RESULT_OK) {
                startBleScan();
            } else {
                showBluetoothDisabled();
                bluetoothEnableRefused = true;
            }
        }
    }

    public final void showBluetoothDisabled() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.warning))
                .setMessage(R.string.add_IG1_03_step2_bluetooth_disabled)
                .setSingleButton(true)
                .setOnPositiveListener(() -> closeOnBluetoothDisabled())
                .show();
    }

    private void closeOnBluetoothDisabled() {
        finish();
    }

    public final void submitConfig() {
        // Without a connection nothing is written; the user may rescan or leave.
        if (!connected) {
            new MessageDialog(this)
                    .setTitleText(getString(R.string.error))
                    .setMessage(R.string.add_IG1_03_step2_bluetooth_fail)
                    .setNegativeText(R.string.discard)
                    .setPositiveText(R.string.go_on)
                    .setOnPositiveListener(() -> onBluetoothRetry())
                    .setOnNegativeListener(() -> exitOnDiscard())
                    .show();
            return;
        }

        if (networkMode == 1 && TextUtils.isEmpty(ssid)) {
            showToast(R.string.add_IG1_03_step2_wifi_null);
            return;
        }

        // nextInt(MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so adding 1 gives an id from 1 to
        // MAX_VALUE - 1 and never 0.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;

        final String config = ConfigPacketBuilder.build(deviceMode, room.getId(), networkMode, ssid, password, requestId);
        // The result arrives later as a notification on this same characteristic and goes to
        // handleSeqResult. submitPending records whether the write was queued.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHAR_UUID);
        characteristic.setValue(config);
        submitPending = gatt.writeCharacteristic(characteristic);
        showCountdownDialog();
    }

    private void onBluetoothRetry() {
        startBleScan();
    }

    private boolean exitOnDiscard() {
        finish();
        return true;
    }

    public final void showCountdownDialog() {
        countdownDialog = new CountDownDialog(this);
        // Countdown of 60 s in 1 s steps, starting after 3 s with a hint after 5 s. Success and
        // failure dismiss it; onFinish and onTick do nothing here.
        countdownDialog.setDuration(60000L).setStartDelay(3000L).setHintAfter(5000L).setInterval(1000L)
                .setListener(new CountDownDialog.CountDownListener() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public boolean onTick(long remain) {
                        return false;
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling in deviceMode 1 also calls MqttRequests.cancelAddDevice.
                        countdownDialog.dismiss();
                        if (deviceMode == 1) {
                            MqttRequests.cancelAddDevice();
                        }
                    }
                })
                .show();
    }

    /**
     * Closes the connection and clears connected. With sync false it then runs onDisconnectCleanup
     * on the UI thread, which reports an interrupted submit and refreshes the views.
     */
    public void disconnectGatt(boolean sync) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            connected = false;
        }

        if (!sync) {
            ThreadUtil.runOnUiThread(() -> onDisconnectCleanup());
        }
    }

    private void onDisconnectCleanup() {
        // Only deviceMode 0 treats a drop during a pending submit as failure -1; in deviceMode 1
        // the countdown keeps running.
        if (submitPending && deviceMode == 0) {
            showSubmitFailure(-1);
        }
        refreshView();
    }

    public final void requestSsidList() {
        // When not connected, the scan restarts instead, and the views refresh so the button shows
        // the new scanning state.
        if (!connected) {
            startBleScan();
            refreshView();
            return;
        }
        // The request is a JSON object holding only a fresh seq, written to the notify
        // characteristic; the reply comes back on that characteristic and reaches parseSsidList.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_CHAR_UUID);
        JSONObject request = new JSONObject();
        try {
            request.put("seq", ConfigPacketBuilder.nextSeq());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        characteristic.setValue(request.toString());
        gatt.writeCharacteristic(characteristic);
    }

    public final void parseSsidList(int seq, int ret, JSONObject object) {
        // The list is replaced, not merged. A reply without a data array leaves it empty, and a
        // bad element keeps only the entries read before it.
        ssidList = new ArrayList<>();
        try {
            JSONArray array = object.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                ssidList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A visible dialog is rebuilt with the new entries; a closed dialog is not reopened.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChoice();
        }
    }

    public final void showSsidInputDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.wifi_ssid))
                .setMaxLength(31)
                .setText(ssid)
                .setHint(R.string.wifi_2G)
                .setEmptyError(R.string.add_IG1_03_step2_wifi_null)
                .setOnConfirmListener(this::onSsidEntered)
                .show();
    }

    private void onSsidSelected(ChoiceItem item) {
        // Index -1 marks the manual-entry option that showSsidChoice builds first.
        if (item.getIndex() == -1) {
            showSsidInputDialog();
        } else {
            ssid = item.getText();
            refreshView();
        }
    }

    private void onSsidDialogCancelled() {
        // Cancelling the SSID dialog fetches the list again, so the next open has fresh entries.
        requestSsidList();
    }

    private boolean onSsidEntered(String input) {
        ssid = input;
        refreshView();
        return true;
    }

    private boolean onPasswordEntered(String input) {
        password = input;
        refreshView();
        return true;
    }

    private void onNetworkModeSelected(ChoiceItem item) {
        // The item's value holds the mode code 1, 2 or 4 set in showNetworkModePicker.
        networkMode = (int) item.getValue();
        refreshView();
    }

    private void onRoomSelected(RoomBean room) {
        this.room = room;
        roomChosenByUser = true;
        refreshView();
    }

    /**
     * Sends each scan result straight to connectDevice, which stops the scan first.
     */
    public class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            connectDevice(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        /**
         * Any earlier connection is torn down synchronously, so its cleanup posts no failure for
         * the old link; autoConnect false requests a direct connection.
         */
        public final void connectDevice(ScanResult result) {
            stopScan(false);
            if (gatt != null) {
                disconnectGatt(true);
            }
            BluetoothDevice device = result.getDevice();
            gatt = device.connectGatt(AddIG103Step2Activity.this, false, new GattCallback());
        }
    }

    public class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == 257) {
                disconnectGatt(false);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGatt(false);
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts only from onMtuChanged, so the MTU exchange finishes
                // before any characteristic is used.
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectGatt(false);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery runs whatever the MTU status, so a refused MTU request still continues the
            // chain.
            super.onMtuChanged(gatt, mtu, status);

            // MTU ready, start discover service.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // A failed discovery returns without updating the loading dialog, leaving that to the
            // scan timeout.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            //设网关注所有特征的数值变化通知等到write
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // connected takes the result of the last enable that runs: the notify characteristic's
            // if it exists, otherwise the write characteristic's. Without the service, connected
            // stays as it was.
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHAR_UUID);
                if (null != characteristic) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                }
                characteristic = service.getCharacteristic(NOTIFY_CHAR_UUID);
                if (null != characteristic) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    connected = gatt.setCharacteristicNotification(characteristic, true);
                    connected.booleanValue();
                }
            }

            // The dialog update is posted to the UI thread because GATT callbacks arrive on a
            // Bluetooth thread.
            ThreadUtil.runOnUiThread(() -> updateLoadingState());
        }

        private void updateLoadingState() {
            if (connected) {
                loadingDialog.setState(1);
            } else {
                loadingDialog.setState(-1);
            }
            loadingDialog.refreshState();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final byte[] data = characteristic.getValue();
            final String msg = new String(data, StandardCharsets.UTF_8);

            JSONObject object;
            try {
                object = new JSONObject(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            int ret;
            int seq;
            try {
                ret = object.getInt("ret");
                seq = object.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (seq == lastSeq) { // duplicate packet
                return;
            }
            // Example: seqs 7, 7 accept only the first, but 7, 8, 7 accept all three, since only
            // the last seq is remembered.
            lastSeq = seq;

            // Handling is delayed by 100 ms and routed by the characteristic's UUID, not by the
            // JSON content.
            ThreadUtil.postDelayed(() -> dispatchCharacteristic(characteristic, seq, ret, object), 100L);
        }

        private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic, int seq, int ret, JSONObject object) {
            if (characteristic.getUuid().equals(WRITE_CHAR_UUID)) { // SUBMIT
                handleSeqResult(seq, ret, object);
            } else if (characteristic.getUuid().equals(NOTIFY_CHAR_UUID)) { // GET SSID
                parseSsidList(seq, ret, object);
            }
        }
    }

    /**
     * A ret of 0 means success; any other value selects a failure message. Example:
     * {"ret":0,"seq":5,"data":{"ssid":"X"}} stores X in deviceSsid, and the success dialog names
     * it.
     */
    public final void handleSeqResult(int seq, int ret, JSONObject object) {
        if (ret != 0) {
            showSubmitFailure(ret);
        } else {
            if (object.has("data")) {
                try {
                    JSONObject data = object.getJSONObject("data");
                    if (null != data && data.has("ssid")) {
                        deviceSsid = data.getString("ssid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            showSuccess();
        }
    }

    /**
     * Shared by gateway replies and by onDisconnectCleanup, which passes -1. It closes the
     * progress dialogs and clears submitPending before showing the message.
     */
    public final void showSubmitFailure(int ret) {
        hideLoading();
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
        submitPending = false;
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.err_add_device))
                .setSingleButton(true)
                .setPositiveText(R.string.cancel);
        // Codes 101 to 107 each have their own message, and anything else gets the generic one;
        // only 106 makes the button close the screen.
        if (ret == -1) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_1);
        } else if (ret == 101) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_101);
        } else if (ret == 102) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_102);
        } else if (ret == 103) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_103);
        } else if (ret == 104) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_104);
        } else if (ret == 105) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_105);
        } else if (ret == 106) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_106)
                    .setPositiveText(R.string.makesure)
                    .setOnPositiveListener(() -> finishAfterFailure());
        } else if (ret == 107) {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_107);
        } else {
            dialog.setMessage(R.string.add_IG1_03_step2_fail_other);
        }
        // Skipped when the activity is finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void finishAfterFailure() {
        finish();
    }

    /**
     * Confirming the success dialog finishes the screen.
     */
    public final void showSuccess() {
        hideLoading();
        if (countdownDialog != null && countdownDialog.isShowing()) {
            countdownDialog.dismiss();
        }
        submitPending = false;
        MessageDialog dialog = new MessageDialog(this);
        dialog.setSingleButton(true)
                .setTitleText(getString(R.string.tips));

        if (!TextUtils.isEmpty(deviceSsid)) {
            dialog.setMessage(getString(R.string.add_IG1_03_step2_success_ap, deviceSsid));
        } else {
            dialog.setMessage(R.string.add_IG1_03_step2_success);
        }

        dialog.setOnPositiveListener(() -> onSuccessConfirmed());
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void onSuccessConfirmed() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int placeId = event.getRequestId();
        event.getTopic();

        if (placeId != this.placeId) {
            return;
        }

        placeSettings = MqttResponseParser.parsePlaceSettings(event);
        if (placeSettings != null) {
            onPlaceSettingsLoaded();
        } else {
            onPlaceSettingsFailed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int placeId = event.getRequestId();
        if (placeId != this.placeId) {
            return;
        }
        onPlaceSettingsFailed();
    }

    public final void fetchPlaceSettings() {
        // deviceMode 0 needs no place settings and completes at once with placeSettings null, so
        // the room stays at its default. deviceMode 1 waits for onMqttMessageEvent or
        // onMqttPublishTimeoutEvent, and a returned -1 counts as an immediate failure.
        showLoading();
        if (deviceMode == 0) {
            onPlaceSettingsLoaded();
        } else {
            placeId = MqttRequests.registerCurrentPlace();
            if (placeId == -1) {
                onPlaceSettingsFailed();
            }
        }
    }

    public final void onPlaceSettingsLoaded() {
        hideLoading();
        // The first room is taken only while the user has not picked one.
        if (placeSettings != null && !roomChosenByUser) {
            room = (RoomBean) placeSettings.getRooms().get(0);
        }
        refreshView();
    }

    public final void onPlaceSettingsFailed() {
        hideLoading();
        // A failure leaves room unchanged, and refreshView supplies the default when it is null.
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_place_settings));
        refreshView();
    }
}
