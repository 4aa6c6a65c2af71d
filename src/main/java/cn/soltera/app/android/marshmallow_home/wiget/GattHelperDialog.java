/*
 * Runs a full-screen dialog that finds a BLE peripheral advertising serviceUuid under a fixed
 * device name, connects to it and turns on notifications for the characteristics added with
 * addUuid. show() first displays a tips countdown, and continuing calls startScan4, which checks
 * the adapter, the Bluetooth-on state and runtime permissions; each check may detour through the
 * host activity and re-enter startScan4 once it succeeds. The first scan result stops the scan and
 * opens a GATT connection whose callbacks run in order: connect, MTU request, service discovery,
 * then notification setup, and the result reaches the GattListener on the UI thread. The
 * connection lives in a static field so sendData and getGatt can use it after the dialog closes,
 * and a 15-second timer marks the scan failed if no device is found.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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
import android.os.CountDownTimer;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.soltera.app.android.marshmallow_home.ui.MyActivity;
import cn.soltera.app.android.marshmallow_home.util.ArrayFormatter;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

import app.dialog.CountdownDialog;
import app.dialog.TitleBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Dialog that scans for the gateway over BLE, connects to its GATT service
 * and enables notifications on the registered characteristics.
 */
public class GattHelperDialog extends TitleBarDialog {
    /**
     * Used three ways: as the scan filter, as the service looked up after discovery, and as the
     * service sendData writes to.
     */
    public static final UUID serviceUuid = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics whose notifications are enabled after discovery, in insertion order; with an
     * empty list onServicesDiscovered never sets success, so it reports failure.
     */
    private final List<UUID> uuids = new ArrayList<>();

    @SuppressLint("MissingPermission")
    public static boolean sendData(UUID characteristicUuid, String data) {
        // This returns false when there is no open connection or the characteristic is not
        // available. Otherwise the result is whether the write was queued.
        BluetoothGatt current = gatt;
        // The static connection is read once into a local, so the null check and the calls after
        // it all use the same reference even if disconnectGatt clears the field meanwhile.
        if (current == null) return false;
        BluetoothGattService service = current.getService(GattHelperDialog.serviceUuid);
        if (service == null) return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return false;
        characteristic.setValue(data);
        Log.d(TAG, "send:" + data);
        return current.writeCharacteristic(characteristic);
    }

    /**
     * startScan4 creates a fresh handler for each scan and stores it in scanCallback, which lets a
     * handler tell whether it still belongs to the current scan.
     */
    class ScanHandler extends ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE Scan Failed with code " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @SuppressLint("MissingPermission")
        private void addScanResult(ScanResult result) {
            Log.d(TAG, "addScanResult:" + result);
            // stopScan sets scanCallback to null, so a result that arrives after a stop or
            // timeout, and any second result from the same scan, is ignored; only the first match
            // connects.
            if (scanCallback != this) return;
            // Status is still SCANNING here, so stopScan really stops the scanner, and it also
            // cancels the timer so the 15 s timeout cannot later mark the attempt FAILED.
            stopScan();
            // With autoConnect false this is a direct connection attempt; its outcome arrives in
            // GattClientCallback.onConnectionStateChange.
            GattHelperDialog.gatt = result.getDevice().connectGatt(getContext(), false, new GattClientCallback());
        }
    }

    /**
     * These callbacks arrive off the UI thread, so every view or listener update is posted through
     * ThreadUtil.runOnUiThread.
     */
    class GattClientCallback extends BluetoothGattCallback {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            Log.d(TAG, "GattClientCallback.onConnectionStateChange: status=" + status + ",newState=" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status tears the connection down; disconnectGatt then posts
            // notifyGattLost, which shows the failed state and passes null to the listener.
            if (status == BluetoothGatt.GATT_FAILURE) {
                disconnectGatt();
                return;
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // handle anything not SUCCESS as failure
                disconnectGatt();
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery waits for onMtuChanged, which gives the fixed order connect, MTU,
                // discover; the peer may grant less than 512, and the granted value is only
                // logged.
                gatt.requestMtu(BLE_MTU);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectGatt();
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "GattClientCallback.onMtuChanged: mtu=" + mtu + ", status=" + status);
            // Discovery starts whatever status the MTU exchange ended with.
            gatt.discoverServices();
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered status:" + status);
            // A failed discovery or a missing service returns here without changing the dialog
            // status or calling the listener.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) return;
            // Succeeds only if every characteristic exists and the last notification request succeeded
            boolean success = false;
            for (UUID uuid : uuids) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                // Example: with uuids [A, B] where B is missing from the service, the loop breaks
                // on B and reports failure even though A's notification was already enabled.
                if (characteristic == null) {
                    success = false;
                    break;
                }
                // WRITE_TYPE_DEFAULT means write with response, so later sendData writes to these
                // characteristics expect an acknowledgement from the peer.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                success = gatt.setCharacteristicNotification(characteristic, true);
            }
            if (success) {
                ThreadUtil.runOnUiThread(this::onGattReady);
            } else {
                ThreadUtil.runOnUiThread(this::onGattFailed);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (GattHelperDialog.this.gattListener != null) {
                // The listener is checked here but called later on the UI thread, with a copy
                // holding the value received now.
                BluetoothGattCharacteristic snapshot = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
                snapshot.setValue(characteristic.getValue());
                ThreadUtil.runOnUiThread(()->dispatchCharacteristic(gatt, snapshot));
            }
        }

        /**
         * Runs on the UI thread and receives the snapshot copy, not the live characteristic
         * object.
         */
        private void dispatchCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            GattHelperDialog.this.gattListener.onCharacteristicNotify(gatt, characteristic);
        }

        private void onGattReady() {
            setStatus(SUCCESS);
            // Passes the static connection as it is when this posted task runs.
            if (gattListener != null) gattListener.onGattConnected(gatt);
        }

        private void onGattFailed() {
            setStatus(FAILED);
        }
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * onGattConnected receives the live connection once notifications are set up and null whenever
     * disconnectGatt runs; onCharacteristicNotify is always called on the UI thread.
     */
    public interface GattListener {
        void onGattConnected(BluetoothGatt gatt);

        void onCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final static String TAG = "GattHelperDialog";
    /**
     * WAITTING is the status after show(); setStatus renders it the same way as FAILED.
     */
    private final int WAITTING = 0, SCANNING = 1, SUCCESS = 2, FAILED = 3;
    private final int BLE_MTU = 512;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private ConfirmListener confirmListener = null;
    private CancelListener cancelListener = null;
    private GattListener gattListener = null;
    private RadarView radarView;
    private Button scanButton;
    private Button okButton;
    /**
     * Static, so it is shared by every instance and by the static sendData and getGatt; it holds
     * at most one connection, and checkPrerequisites closes the old one before a new scan.
     */
    private static BluetoothGatt gatt;
    private ScanHandler scanCallback;
    private CountDownTimer timer;

    private int status = WAITTING;

    public GattHelperDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * Must be called before the scan finishes discovery to take effect; a duplicate UUID is simply
     * processed twice.
     */
    public GattHelperDialog addUuid(UUID uuid) {
        uuids.add(uuid);
        return this;
    }

    public GattHelperDialog setGattListener(GattListener gattListener) {
        this.gattListener = gattListener;
        return this;
    }

    public GattHelperDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    /**
     * Needs the views found in setupViews, so it only works after onCreate, and since it touches
     * views it must run on the UI thread.
     */
    private void setStatus(int ns) {
        status = ns;
        TextView title = findViewById(R.id.tv_tips);
        if (status == SCANNING) {
            title.setText(R.string.dialog_gatt_helper_bluetooth_scanning);
            okButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else if (status == SUCCESS) {
            title.setText(R.string.dialog_gatt_helper_bluetooth_connected);
            okButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else {
            title.setText(R.string.dialog_gatt_helper_bluetooth_scan_fail);
            okButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        }
        // During scanning the OK button is visible but disabled; it becomes usable only on
        // SUCCESS.
        okButton.setEnabled(status == SUCCESS);

        if (status == SCANNING) {
            radarView.start();
        } else {
            radarView.stop();
        }
    }

    /**
     * Stretches the dialog window to fill the screen, then wires the back action to cancel, the OK
     * button to confirm and the scan button to restart scanning.
     */
    private void setupViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(window, 0);

        setBackText(R.string.discard).setOnClickListener(this::onOkClick);
        setTitleRes(R.string.dialog_gatt_helper_title);

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this::onConfirmClick);
        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(this::onScanClick);
        radarView = findViewById(R.id.radarView);
    }

    private void onOkClick(View v) {
        cancelAndClose();
    }

    private void onConfirmClick(View v) {
        confirmAndClose();
    }

    private void onScanClick(View v) {
        startScan4();
    }

    /**
     * Stops the scan before disconnecting, and disconnectGatt tells the listener null; when a
     * cancel listener is set, dismissing the dialog is left to it.
     */
    private void cancelAndClose() {
        stopScan();
        disconnectGatt();
        if (cancelListener != null) cancelListener.onCancel();
        else dismiss();
    }

    /**
     * Confirming keeps the connection open in the static field for sendData, and dismissing is
     * left to the confirm listener when one is set.
     */
    private void confirmAndClose() {
        if (confirmListener != null) confirmListener.onConfirm();
        else dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gatt_helper);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setupViews();

        // Routes activity results here so the answer to the Bluetooth-enable request made in
        // checkPrerequisites reaches handleEnableResult.
        activity.onActivityResultListener = this::handleEnableResult;
    }

    private void handleEnableResult(int requestCode, int resultCode, Intent data) {
        // 291 is the request code passed to startActivityForResult for the enable request; results
        // with other codes are ignored, and declining closes the helper.
        if (requestCode == 291) {
            if (resultCode == Activity.RESULT_OK) {
                startScan4();
            } else {
                cancelAndClose();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Each show resets the status to WAITTING before the tips dialog appears; Dialog.show has
        // run onCreate by this point, so the views exist.
        setStatus(WAITTING);
        showTips();
    }

    private void showTips() {
        // Scanning is gated behind this tips dialog: continuing calls startScan4, and cancelling
        // closes the helper.
        CountdownDialog dialog = new CountdownDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.dialog_gatt_helper_tips1))
                .setTitleText(getContext().getString(R.string.tips))
                .setPositiveText(getContext().getString(R.string.go_on)).setSingleButton(true)
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                        cancelAndClose();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        startScan4();
                    }
                });
        dialog.setOkDelay(3).setOkText(getContext().getString(R.string.format_go_on_delay)).show();
    }

    /**
     * Both outcomes arrive asynchronously; a grant re-enters startScan4, which runs every
     * prerequisite check again.
     */
    private final MyActivity.PermissionCallback permissionCallback = new MyActivity.PermissionCallback() {
        @Override
        public void onPermissionsGranted(int requestCode, List<String> permissions) {
            Log.d(TAG, "onPermissionsGranted:" + ArrayFormatter.format(permissions.toArray()));
            startScan4();
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> permissions) {
            Log.d(TAG, "onPermissionsDenied:" + ArrayFormatter.format(permissions.toArray()));
            MessageDialog dialog = new MessageDialog(getContext());
            dialog.setMessage(getContext().getString(R.string.dialog_gatt_helper_permission_deny))
                    .setTitleText(getContext().getString(R.string.tips)).setSingleButton(false)
                    .setListener(new MessageDialog.DialogListener() {
                        @Override
                        public void onNegative() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive() {
                            dialog.dismiss();
                            // Closes the helper first, then opens the app's details settings
                            // screen so the user can grant the permissions by hand.
                            cancelAndClose();
                            com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
                        }
                    }).show();
        }
    };

    /**
     * Returns true only when scanning may start now; false means either an error dialog was shown,
     * or an asynchronous request was started whose result calls startScan4 again.
     */
    private boolean checkPrerequisites() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            showNotSupported();
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            showNotSupported();
            return false;
        }
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showNotSupported();
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 291);
            return false;
        }
        String[] permissions;
        // Below Android 12, BLE scanning needs fine location; from Android 12 on it needs the
        // dedicated Bluetooth runtime permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        // Uses request code 292 and returns false while the system prompt is pending; the outcome
        // comes back through permissionCallback.
        if (!activity.checkAndRequestPermissions(292, permissions, R.string.dialog_gatt_helper_permission_req, permissionCallback)) return false;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Drops any earlier connection so that a new scan starts from a clean static field.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        return true;
    }

    private void showNotSupported() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitleText(getContext().getString(R.string.error)).setMessage(getContext().getString(R.string.dialog_gatt_helper_not_supported))
                .setSingleButton(false)
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        cancelAndClose();
                    }
                }).show();
    }

    @SuppressLint("MissingPermission")
    private void startScan4() {
        if (!checkPrerequisites()) return;
        // Runs after the prerequisite checks; repeated scan requests while scanning or connected
        // do nothing.
        if (status == SCANNING || status == SUCCESS) {
            Log.d(TAG, "bluetoothScan: Nothing to do, status=" + status);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // A device must match both the service UUID and the exact name to be reported.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).setDeviceName("IoT_Gateway").build();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        scanCallback = new ScanHandler();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        leScanner.startScan(filters, settings, scanCallback);
        setStatus(SCANNING);

        // Cancels any earlier timeout so that only one timer is pending.
        if (timer != null) timer.cancel();
        // With the interval equal to the duration, onFinish fires 15000 ms after start and onTick
        // does no work.
        timer = new CountDownTimer(15000L, 15000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                timer = null;
                // Status is still SCANNING here, so stopScan stops the scanner; the dialog then
                // switches to FAILED only if it is still showing.
                stopScan();
                if (GattHelperDialog.this.isShowing()) ThreadUtil.runOnUiThread(this::setScanFailed);
            }

            private void setScanFailed() {
                setStatus(FAILED);
            }
        };
        timer.start();
    }

    @SuppressLint("MissingPermission")
    public void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        ThreadUtil.runOnUiThread(this::notifyGattLost);
    }

    private void notifyGattLost() {
        if (isShowing()) setStatus(FAILED);
        if (GattHelperDialog.this.gattListener != null) gattListener.onGattConnected(null);
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        // Leaves status unchanged, so callers must set it themselves afterwards.
        if (status == SCANNING) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
        // Clearing the callback turns any late results from the stopped scanner into no-ops in
        // addScanResult.
        scanCallback = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The field is set as soon as connectGatt returns, before services are discovered, so a
     * non-null value does not mean notifications are ready.
     */
    public static BluetoothGatt getGatt() {
        return gatt;
    }

}
