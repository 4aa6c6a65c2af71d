/*
 * Drives a device restore screen: it polls a restore-status summary over MQTT, shows the overall
 * state, aim and progress with a per-device state list, and lets the user add a restore by picking
 * an aim. Aims 11, 13 and 23 go through a Bluetooth GATT dialog that writes JSON config packets to
 * a restore characteristic and reads replies from notifications; aim 33 goes through a scan dialog
 * and aim 41 through a device choice dialog, both ending in an MQTT start request. Each MQTT
 * request stores its returned ID in a field, and EventBus replies and timeouts are routed by
 * matching against those fields on the main thread. Shared state such as aim, place, deviceBeans,
 * deviceScanList and deviceSn links the steps, so later steps assume earlier ones filled them.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CountdownDialog;
import app.dialog.DeviceChoiceDialog;
import app.dialog.RestoreBackupDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceScanBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.ConfigPacketBuilder;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.GattHelperDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreNetworkDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RestoreSubgroupDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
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

public class RestoreActivity extends BaseActivity {

    /**
     * Characteristic that carries restore config packets in both directions; notifications on it
     * are handed to onRestoreResponse, and both sendRestoreRequest and onRequestDeviceDataSuccess
     * write to it.
     */
    public final static UUID restoreCharUuid = UUID.fromString("00000005-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic written by checkControlDevice to ask for the WiFi list; its notifications are
     * handed to onDeviceListResponse.
     */
    public final static UUID deviceCharUuid = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");// 控制设备

    public TextView tvName;
    public TextView tvStatus;
    public TextView tvProgress;
    public RecyclerView recyclerView;
    public Button btnStop;
    public ImageButton btnAdd;

    /**
     * Each request ID field keeps the ID from the latest MqttRequests call of its kind, and -1
     * when that call could not be sent; the MQTT reply and timeout handlers compare incoming IDs
     * against these, so only the newest request of each kind is acted on.
     */
    public int curRequestId = -1;
    public int stopRequestId = -1;
    public int startRequestId = -1;
    public int deviceRequestId = -1;
    public int getPlaceRequestId = -1;
    public int getScanRequestId = -1;
    public int ctrlDeviceRequestId = -1;
    public int requestDeviceDataRequestId = -1;
    /**
     * Filled page by page by the device list replies; requestDeviceList clears it only when paging
     * restarts at index 0.
     */
    public final List<DeviceBean> deviceBeans = new ArrayList<>();
    /**
     * Replaced as a whole on a successful scan reply, but kept unchanged when the reply's list
     * does not parse.
     */
    public final List<DeviceScanBean> deviceScanList = new ArrayList<>();
    /**
     * Null until a place reply parses; showDeviceDialog uses null to decide whether to fill the
     * dialog at once or fetch the place first.
     */
    public PlaceSettingsBean place;

    public DeviceChoiceDialog dialog;
    public RestoreSubgroupDialog scanDialog;
    public BluetoothGatt gatt;
    /**
     * Set by the aim choice dialog and read by the Bluetooth, device list and restore-response
     * paths; updateRestoreStatus works with its own local aim and leaves this field unchanged.
     */
    public int aim = -1;// 操作目的
    /**
     * Becomes true after the first successful status reply and flips the last flag of every aim
     * choice item in showAimChoiceDialog.
     */
    public boolean isStarted = false;// 是否已获取到恢复状态

    /**
     * Backing list shared with DeviceStateAdapter, so rebuilding it in place and notifying the
     * adapter is enough to refresh the rows.
     */
    public final List<DeviceState> deviceStateList = new ArrayList<>();

    public RestoreBackupDialog backupDialog;
    public RestoreNetworkDialog networkDialog;
    /**
     * SSID strings read from the Bluetooth WiFi list reply and pushed into the network dialog.
     */
    public List<String> deviceNames = new ArrayList<>();

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The add button is created in code by addRightImageButton, so it is matched by its
        // runtime ID rather than a layout ID.
        int id = v.getId();
        if (id == R.id.btn_stop) {// 停止恢复动作
            // 弹出停止确认对话框
            showStopConfirm();
        }else if (id == btnAdd.getId()) {
            //添加恢复
            showAimChoiceDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);
        initViews();
        bindListeners();
    }

    /**
     * One row of the device list: the old serial number, an optional new serial number, and a
     * numeric state code from the status reply.
     */
    public static class DeviceState {

        public String newSn;
        public String oldSn;
        public int state;

        public DeviceState(String oldSn, int state) {
            this.oldSn = oldSn;
            this.state = state;
        }

        public void setNewSn(String newSn) {
            this.newSn = newSn;
        }

        /**
         * 获取状态描述文本和颜色
         */
        public int[] getStatusTextAndColor() {
            // Codes 1-3, 101-103 and 201-205 each map to their own string; every other code,
            // including 0, falls to restore_device_status_0. For example state 202 gives
            // restore_device_status_202 and state 7 gives status_0; the second element is always
            // textColorSecondary and callers only read index 0.
            int textRes;

            // 根据状态设置描述文本和颜色
            switch (state) {
                case 1:
                    textRes = R.string.restore_device_status_1;
                    break;
                case 2:
                    textRes = R.string.restore_device_status_2;
                    break;
                case 3:
                    textRes = R.string.restore_device_status_3;
                    break;
                case 101:
                    textRes = R.string.restore_device_status_101;
                    break;
                case 102:
                    textRes = R.string.restore_device_status_102;
                    break;
                case 103:
                    textRes = R.string.restore_device_status_103;
                    break;
                case 201:
                    textRes = R.string.restore_device_status_201;
                    break;
                case 202:
                    textRes = R.string.restore_device_status_202;
                    break;
                case 203:
                    textRes = R.string.restore_device_status_203;
                    break;
                case 204:
                    textRes = R.string.restore_device_status_204;
                    break;
                case 205:
                    textRes = R.string.restore_device_status_205;
                    break;
                default:
                    textRes = R.string.restore_device_status_0;
                    break;
            }
            return new int[]{textRes, R.color.textColorSecondary};
        }
    }

    /**
     * Inner class rather than static so convert can call the activity's getString and
     * setItemBackground.
     */
    public class DeviceStateAdapter extends BaseQuickAdapter<DeviceState, BaseViewHolder> {

        public DeviceStateAdapter(int layoutResId, List<DeviceState> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, DeviceState item) {
            // 设置新SN
            if (TextUtils.isEmpty(item.newSn)) {
                // Without a new serial number the new-SN line is hidden and the old SN is shown
                // bare; with one, both lines use their formatted labels.
                holder.setGone(R.id.tv_dev_new, true);
                holder.setText(R.id.tv_dev_old, item.oldSn);
            } else {
                holder.setGone(R.id.tv_dev_new, false);
                holder.setText(R.id.tv_dev_new, getString(R.string.restore_dev_new, item.newSn));
                holder.setText(R.id.tv_dev_old, getString(R.string.restore_dev_old, item.oldSn));
            }

            holder.setText(R.id.tv_status, item.getStatusTextAndColor()[0]);

            View rootView = holder.findView(R.id.root);
            // The item's position and the list size are passed so the base class can pick a
            // background by where the row sits in the list.
            setItemBackground(rootView, getItemPosition(item), getItemCount());
        }

    }

    /**
     * When state is 0, the aim and progress keys are not read, so the name shows restore_aim_0 and
     * progress shows zero. Aims outside the listed values leave tvName as it was, and a
     * JSONException keeps whatever values were read before it.
     */
    public final void updateRestoreStatus(JSONObject json) {
        hideLoading();
        int state = 0;
        int aim = 0;
        double progress = 0;

        try {
            state = json.getInt("state");// 状态
            if (state != 0) {
                aim = json.getInt("aim");// 操作目的
                progress = json.getDouble("progress");// 进度(%)
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (aim == 0) {
            tvName.setText(R.string.restore_aim_0);
        } else if (aim == 11) {
            tvName.setText(R.string.restore_aim_11);
        } else if (aim == 13) {
            tvName.setText(R.string.restore_aim_13);
        } else if (aim == 23) {
            tvName.setText(R.string.restore_aim_23);
        } else if (aim == 33) {
            tvName.setText(R.string.restore_aim_33);
        } else if (aim == 41) {
            tvName.setText(R.string.restore_aim_41);
        }

        tvProgress.setText(NumberFormats.format(progress, 2) + "%");
        // Buttons are reset to the idle layout first so that only state 1 swaps them to show Stop.
        btnStop.setVisibility(View.GONE);
        btnAdd.setVisibility(View.VISIBLE);
        if (state == 0) {
            tvStatus.setText(R.string.restore_status_0);
        } else if (state == 1) {
            tvStatus.setText(R.string.restore_status_1);
            btnStop.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.GONE);
            // Closes the polling loop: requestCurrentStatus leads back here through the reply, so
            // refreshes repeat every 3 seconds until the state leaves 1.
            startCountdown(3);// 定时刷新恢复状态
        } else if (state == 2) {
            tvStatus.setText(R.string.restore_status_2);
        } else if (state == 3) {
            tvStatus.setText(R.string.restore_status_3);
        } else if (state == 4) {
            tvStatus.setText(R.string.restore_status_4);
        }

        parseDeviceStates(json);
        DeviceStateAdapter adapter = (DeviceStateAdapter) recyclerView.getAdapter();
        // The adapter is built on the first update and bound to deviceStateList, tapping a status
        // cell toasts its text; later updates only notify it.
        if (adapter == null) {
            adapter = new DeviceStateAdapter(R.layout.item_restore_device_state, deviceStateList);
            adapter.addChildClickViewIds(R.id.tv_status);
            adapter.setOnItemChildClickListener((adp, v, position) -> {
                DeviceState item = (DeviceState) adp.getItem(position);
                if (v.getId() == R.id.tv_status) {
                    int[] ret = item.getStatusTextAndColor();
                    showToast(ret[0]);
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registering before the request ensures the status reply cannot arrive before this activity
     * is subscribed; the status is reloaded every time the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        requestCurrentStatus();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The first request ID field that matches wins, and a non-zero result code sends each kind to
     * its error handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int rid = event.getRequestId();
        int ret = event.getResultCode();
        JSONObject json;

        if (rid == curRequestId) { // 恢复设备摘要
            if (ret != 0)
                onCurrentStatusError(ret);
            else {
                json = event.getData();
                onCurrentStatusResponse(json);
            }
        } else if (rid == stopRequestId) { // 恢复停止
            if (ret != 0)
                onRestoreStopError(ret);
            else
                requestCurrentStatus();
        } else if (rid == startRequestId) { //恢复启动
            if (ret != 0)
                onRestoreStartError(ret);
            else
                requestCurrentStatus();
        } else if (rid == deviceRequestId) { // 组网设备列表
            // parseDeviceList appends the page to deviceBeans and returns -1 on error, 0 when the
            // list is complete, or the index to fetch next. For example a return of 20 calls
            // requestDeviceList(20), which appends without clearing.
            int index = MqttResponseParser.parseDeviceList(event, deviceBeans);
            if (index == -1)
                onDeviceListError();
            else if (index == 0) {
                DeviceBean.sort(deviceBeans);
                onDeviceListSuccess();
            } else
                requestDeviceList(index);
        } else if (rid == getPlaceRequestId) { // 当前场所数据
            // A reply that does not parse yields null and ends the place, then device list, chain
            // here.
            place = MqttResponseParser.parsePlaceSettings(event);
            if (place == null)
                onStateError();
            else
                onStateSuccess();
        } else if (rid == getScanRequestId) { // 扫描设备
            if (ret != 0)
                onScanError();
            else {
                // Success continues even if the list did not parse, so onScanSuccess still runs
                // the place and device list chain with the previous scan results.
                List<DeviceScanBean> list = DeviceScanBean.parseList(event.getList());
                if (list != null) {
                    deviceScanList.clear();
                    deviceScanList.addAll(list);
                }
                onScanSuccess();
            }
        } else if (rid == ctrlDeviceRequestId) { // 控制设备
            if (ret != 0)
                onCtrlDeviceError();
            else
                onCtrlDeviceSuccess();
        } else if (rid == requestDeviceDataRequestId) { // 获取设备开放参数
            if (ret != 0)
                onRequestDeviceDataError();
            else {
                json = event.getData();
                onRequestDeviceDataSuccess(json);
            }
        }
    }

    // 恢复设备摘要响应 成功
    public final void onCurrentStatusResponse(JSONObject json) {
        // The flag is set before updating so the next aim choice dialog reflects that a status has
        // been received.
        this.isStarted = true;
        updateRestoreStatus(json);
    }

    // 恢复设备摘要 超时/失败
    public final void onCurrentStatusError(int ret) {
        // The result code is not used; the message comes from ErrorMessages with the given
        // fallback string.
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.restore_current_get_err));
    }

    // 停止恢复请求 超时/失败
    public final void onRestoreStopError(int ret) {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.restore_stop_err));
    }

    // 获取场所信息 失败/无数据
    public final void onStateError() {
        hideLoading();
    }

    // 获取场所信息 成功
    public final void onStateSuccess() {
        // A valid place starts device paging at index 0, which ends in onDeviceListSuccess
        // refreshing whichever dialog is open.
        hideLoading();
        //查询设备列表
        requestDeviceList(0);
    }

    // 恢复启动请求 超时/失败
    public final void onRestoreStartError(int ret) {
        // Code 101 shows the plain start error string; other codes, including -1 from a failed
        // send or timeout, go through ErrorMessages.
        hideLoading();
        if (ret == 101)
            showToast(R.string.restore_start_err);
        else
            showToast(ErrorMessages.getStatusMessage(this, R.string.restore_start_err));
    }

    // 组网设备列表 超时/失败
    public final void onDeviceListError() {
        hideLoading();
    }

    // 组网设备列表 成功
    public final void onDeviceListSuccess() {
        // Both dialogs get the device list filtered by the current aim field.
        hideLoading();
        // The device dialog takes precedence; the scan dialog is refreshed only when no device
        // dialog is showing.
        if(dialog !=null && dialog.isShowing()){
            dialog.setData(filterDevicesByAim(aim), place);
            dialog.refreshList();
        }else if(scanDialog!=null){
            scanDialog.setScanResults(deviceScanList, filterDevicesByAim(aim), place);
            scanDialog.refreshItems();
        }
    }

    // 扫描设备请求（刷新） 超时/失败
    public final void onScanError() {
        hideLoading();
    }

    // 扫描设备请求（刷新） 成功
    public final void onScanSuccess() {
        hideLoading();
        onRequestState();
    }

    // 控制设备 失败
    public final void onCtrlDeviceError() {
        hideLoading();

        showToast(R.string.err_ctrl_device);
    }

    // 控制设备 成功
    public final void onCtrlDeviceSuccess() {
        hideLoading();

        showToast(R.string.dialog_choice_restore_sub_find_success);
    }

    // 请求设备开放参数 失败
    public final void onRequestDeviceDataError() {
        hideLoading();

        showToast(R.string.restore_device_data_get_err);
    }

    // 请求设备开放参数 成功
    public final void onRequestDeviceDataSuccess(JSONObject json) {
        // 通过蓝牙通知设备
        boolean ret = GattHelperDialog.sendData(restoreCharUuid, ConfigPacketBuilder.buildConfigPacket(json));
        // The device data reply for aim 23 is packed and written to the restore characteristic;
        // the device then answers by notification into onRestoreResponse. A failed write shows the
        // unknown-error message.
        if (!ret) {
            showRestoreError(-1);
        }
    }

    // 通过蓝牙发送恢复请求
    private void sendRestoreRequest(int type, int wifi, String ssid, String pwd, JSONObject object) {
        // The object is the backup chosen in RestoreBackupDialog and needs baseInfo and id keys;
        // if either is missing, the JSONException is printed and nothing is sent. baseInfo is
        // edited in place before being packed.
        try {
            JSONObject baseinfoJson = object.getJSONObject("baseInfo");

            // For type 1 the network value is rewritten and any old wifi block is removed first,
            // so with wifi 0 the packet carries network 0 and no wifi key; only wifi 1 adds ssid
            // and pwd.
            if (type == 1) {
                baseinfoJson.put("network", wifi);
                if (baseinfoJson.has("wifi"))
                    baseinfoJson.remove("wifi");
                if (wifi == 1) {
                    JSONObject wifiJson = new JSONObject();
                    wifiJson.put("ssid", ssid);
                    wifiJson.put("pwd", pwd);
                    baseinfoJson.put("wifi", wifiJson);
                }
            }

            // The recovery block tells the device the current aim and which backup ID to restore.
            JSONObject recoveryJson = new JSONObject();
            recoveryJson.put("aim", aim);
            recoveryJson.put("backup", object.getLong("id"));//选择备份文件ID
            baseinfoJson.put("recovery", recoveryJson);

            boolean ret = GattHelperDialog.sendData(restoreCharUuid, ConfigPacketBuilder.buildConfigPacket(baseinfoJson));
            if (!ret) {
                showRestoreError(-2);
                return;
            }
            // Loading is shown only after a successful write and is cleared by showRestoreSuccess
            // or showRestoreError when the Bluetooth reply arrives.
            showLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 恢复数据特征值UUID
    public static UUID getRestoreCharUuid() {
        return restoreCharUuid;
    }

    // 恢复请求的蓝牙响应
    public final void onRestoreResponse(JSONObject json) {
        // Expects a ret key; a non-zero ret shows the error dialog, and a missing key or malformed
        // data shows the -1 error.
        try {
            int ret = json.getInt("ret");
            if (ret != 0) {
                showRestoreError(ret);
                return;
            }
            // 更换模块
            if (aim == 23) {
                // For aim 23 the device reports its serial as data.sn; it becomes the new serial
                // and deviceSn, stored by onRequestDeviceData, the old one in a single-element
                // MQTT start request.
                JSONObject jsonData = json.getJSONObject("data");
                String sn = jsonData.getString("sn");

                List<String> oldsn = new ArrayList<>();
                oldsn.add(deviceSn);
                List<String> newSn = new ArrayList<>();
                newSn.add(sn);

                this.onRequestRestoreStart(aim, oldsn, newSn);
            } else {
                this.showRestoreSuccess();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showRestoreError(-1);
        }

        // These dismissals run after every outcome, including errors, so the device and backup
        // dialogs close once any reply is handled.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (backupDialog != null && backupDialog.isShowing()) {
            backupDialog.dismiss();
            backupDialog = null;
        }
    }

    // 恢复请求成功提示，倒计时后刷新恢复状态
    public final void showRestoreSuccess() {
        // After a 30 second countdown the dialog's listener calls requestCurrentStatus to reload
        // the restore state.
        hideLoading();
        new CountdownDialog(this)
                .setOkDelay(30)
                .setOkText(R.string.format_refresh_delay)
                .setOnOkCountdownListener(this::requestCurrentStatus)
                .setPositiveText(R.string.makesure)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.restore_gw_err_0)
                .show();
    }

    // 显示错误信息
    public final void showRestoreError(int ret) {
        // Codes 101-106 and -2 get their own messages and any other value, such as -1, gets the
        // unknown one; -2 also closes the backup dialog. The local dialog shadows the field, hence
        // this.dialog for the device dialog.
        hideLoading();

        MessageDialog dialog = new MessageDialog(RestoreActivity.this);
        dialog.setTitleText(getString(R.string.error)).setCancelable(true);
        if (ret == 101) {
            dialog.setMessage(getString(R.string.restore_gw_err_101));
        } else if (ret == 102) {
            dialog.setMessage(getString(R.string.restore_gw_err_102));
        } else if (ret == 103) {
            dialog.setMessage(getString(R.string.restore_gw_err_103));
        } else if (ret == 104) {
            dialog.setMessage(getString(R.string.restore_gw_err_104));
        } else if (ret == 105) {
            dialog.setMessage(getString(R.string.restore_gw_err_105));
        } else if (ret == 106) {
            dialog.setMessage(getString(R.string.restore_gw_err_106));
        } else if (ret == -2) {
            dialog.setMessage(getString(R.string.restore_gw_err__2));
            if (backupDialog != null && backupDialog.isShowing()) {
                backupDialog.dismiss();
                backupDialog = null;
            }
        } else {
            dialog.setMessage(getString(R.string.restore_gw_err_unknown));
        }
        dialog.show();

        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    // 控制设备特征值UUID
    public static UUID getDeviceCharUuid() {
        return deviceCharUuid;
    }

    // 蓝牙返回的WiFi列表
    public final void onDeviceListResponse(JSONObject json) {
        // Reads the data array as strings; on a parse failure the names read so far stay and a
        // scan error toast is shown. The network dialog is updated only if it is showing.
        deviceNames.clear();
        try {
            JSONArray ssids = json.getJSONArray("data");
            for (int i = 0; i < ssids.length(); i++) {
                deviceNames.add(ssids.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showScanWifiError();
        }
        if(networkDialog!=null &&networkDialog.isShowing()){
            showOrUpdateNetworkDialog();
        }
    }

    /**
     * Reads three parallel arrays, each optional, and a JSONException while reading one key leaves
     * it and later keys null. Devices and states of different lengths show a toast and leave the
     * list empty. deviceSubs may be shorter: with devices [A,B], states [1,202] and deviceSubs
     * [X], row A gets new SN X and row B none. No devices key gives an empty list.
     */
    public final void parseDeviceStates(JSONObject json) {
        deviceStateList.clear();

        JSONArray devicesJson = null;
        JSONArray statesJson = null;
        JSONArray newJson = null;
        try {
            if (json.has("devices"))
                devicesJson = json.getJSONArray("devices");
            if (json.has("devicesStates"))
                statesJson = json.getJSONArray("devicesStates");
            if (json.has("deviceSubs"))
                newJson = json.getJSONArray("deviceSubs");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 设备与状态数量不一致
        if (devicesJson != null && statesJson != null) {
            if (statesJson.length() != devicesJson.length()) {
                showToast(R.string.data_invalid);
                return;
            }
        }

        try {
            for (int i = 0; devicesJson != null && i < devicesJson.length(); i++) {
                DeviceState ds = new DeviceState(
                        devicesJson.getString(i),
                        statesJson != null ? statesJson.getInt(i) : 0
                );
                if (newJson != null && newJson.length() > i)
                    ds.setNewSn(newJson.getString(i));
                deviceStateList.add(ds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 添加恢复设备 ChoiceDialog
    public final void showAimChoiceDialog() {
        // Before any status reply aims 11 and 13 carry true as the last flag and 23, 33 and 41
        // false; after one, the values swap.
        List<ChoiceItem> choiceItems = new ArrayList<>();
        choiceItems.add(new ChoiceItem(11, getString(R.string.restore_aim_11_desc), false, !isStarted));
        choiceItems.add(new ChoiceItem(13, getString(R.string.restore_aim_13_desc), false, !isStarted));
        choiceItems.add(new ChoiceItem(23, getString(R.string.restore_aim_23_desc), false, isStarted));
        choiceItems.add(new ChoiceItem(33, getString(R.string.restore_aim_33_desc), false, isStarted));
        choiceItems.add(new ChoiceItem(41, getString(R.string.restore_aim_41_desc), false, isStarted));

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.restore_aim_add))
                .setItems(choiceItems)
                .setOnChoiceListener(item -> {
                    // Aims 11, 13 and 23 need a Bluetooth connection first; 33 goes to the scan
                    // dialog and 41 to the device dialog.
                    aim = (int) item.getValue();
                    if (aim == 11 || aim == 13 || aim == 23)
                        showBluetoothDialog();
                    else if (aim == 33)
                        showScanDialog(aim);
                    else if (aim == 41)
                        showDeviceDialog(aim);
                })
                .show();
    }

    // 显示蓝牙连接窗口
    public final void showBluetoothDialog() {
        // Notification values are decoded as UTF-8 JSON and routed by characteristic UUID; values
        // that are not JSON are dropped. Both characteristics are registered with addUuid so their
        // notifications reach this listener.
        GattHelperDialog dialog = new GattHelperDialog(this);
        dialog.setGattListener(new GattHelperDialog.GattListener() {
            @Override
            public void onGattConnected(BluetoothGatt gatt) {
                RestoreActivity.this.gatt = gatt;
            }

            @Override
            public void onCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                byte[] bytes = characteristic.getValue();
                String value = new String(bytes, StandardCharsets.UTF_8);
                JSONObject json;
                try {
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                if (characteristic.getUuid().equals(getRestoreCharUuid())) { // 恢复设备返回值
                    onRestoreResponse(json);
                } else if (characteristic.getUuid().equals(getDeviceCharUuid())) { // WiFi列表返回值
                    onDeviceListResponse(json);
                }
            }
        });
        dialog.setConfirmListener(() -> {
            dialog.dismiss();
            onBluetoothConnected();
        })
                // 接收恢复响应
                .addUuid(restoreCharUuid)
                // 接收WiFi列表
                .addUuid(deviceCharUuid)
                .show();
    }

    /**
     * Aims 11 and 13 continue with WiFi setup, then backup choice, then a Bluetooth write; aim 23
     * continues with choosing a device, whose data is fetched and written over Bluetooth.
     */
    private void onBluetoothConnected() {
        if (aim == 11 || aim == 13) {
            showOrUpdateNetworkDialog();
        } else if (aim == 23) {
            showDeviceDialog(aim);
        }
    }

    /**
     * Cancelling first keeps only one pending refresh. With the interval equal to the total time
     * the timer acts as a single delay: seconds 3 gives 3000 ms before onFinish requests the
     * status.
     */
    public final void startCountdown(final int seconds) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // 创建一个新的倒计时器
        countDownTimer = new CountDownTimer(seconds * 1000L, seconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // 倒计时结束，刷新恢复状态
                requestCurrentStatus();
            }
        };

        // 启动倒计时
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // Cancelled here so no status request fires after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    // 扫描设备
    public final void onRequestScanDevices() {
        // A -1 ID means the request was not sent, so the error path runs at once instead of
        // waiting for a reply.
        showLoading();
        getScanRequestId = MqttRequests.queryAllEntries();
        if (getScanRequestId == -1) {
            onScanError();
        }
    }

    // 启动恢复请求
    public final void onRequestRestoreStart(int aim, List<String> old, List<String> _new) {
        // Old and new serials are passed as parallel lists; aim 41 passes null for the new list. A
        // successful reply refreshes the status.
        showLoading();
        startRequestId = MqttRequests.setDeviceAim(aim, old, _new);
        if (startRequestId == -1) {
            onRestoreStartError(-1);
        }
    }

    // 扫描无线网络失败
    public final void showScanWifiError() {
        showToast(R.string.err_scan_wifi);
    }

    // 按SN控制设备请求
    public final void onRequestCtrlDeviceSn(String sn) {
        // Used by the scan dialog's find action; the reply only produces a success or error toast.
        showLoading();
        this.ctrlDeviceRequestId = MqttRequests.queryDevicesFilteredBySn(sn);
        if (this.ctrlDeviceRequestId == -1) {
            onCtrlDeviceError();
        }
    }

    //查询设备开放参数
    public final void onRequestDeviceData(String sn) {
        showLoading();
        // deviceSn must be stored before the request because onRestoreResponse later uses it as
        // the old serial for aim 23.
        this.deviceSn = sn;
        this.requestDeviceDataRequestId = MqttRequests.queryDeviceExtra(sn);
        if (this.requestDeviceDataRequestId == -1) {
            onRequestDeviceDataError();
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.restore_title);

        tvName = findViewById(R.id.tv_name);
        tvStatus = findViewById(R.id.tv_status);
        tvProgress = findViewById(R.id.tv_progress);
        btnStop = findViewById(R.id.btn_stop);
        // The add button is created in the title bar rather than found in the layout.
        btnAdd = addRightImageButton(R.drawable.ic_add);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        for (int id : new int[]{R.id.btn_stop}) {
            findViewById(id).setOnClickListener(this);
        }
        // btnAdd is bound separately because its ID comes from the view created in initViews.
        btnAdd.setOnClickListener(this);
    }

    public String deviceSn;
    // 组网设备列表请求(从指定序号开始)
    public final void requestDeviceList(int index) {
        // Index 0 starts a fresh list; any other index appends the next page to what is already
        // collected.
        showLoading();
        if (index == 0)
            deviceBeans.clear();
        this.deviceRequestId = MqttRequests.queryDevicesFromIndex(index);
        if (this.deviceRequestId == -1) {
            onDeviceListError();
        }
    }

    // 停止恢复请求
    public final void onRequestStop() {
        // The reply is matched by stopRequestId, and a success refreshes the status.
        showLoading();
        this.stopRequestId = MqttRequests.queryOnlineStatus();
        if (this.stopRequestId == -1) {
            onRestoreStopError(-1);
        }
    }

    // 当前场所数据 请求
    public final void onRequestState() {
        // Start of the place, then device list, chain that fills the device and scan dialogs.
        showLoading();
        this.getPlaceRequestId = MqttRequests.registerCurrentPlace();
        if (this.getPlaceRequestId == -1) {
            onStateError();
        }
    }

    /**
     * Holds the single pending status refresh; replaced and cancelled by startCountdown and
     * cancelled in onDestroy.
     */
    public CountDownTimer countDownTimer;

    public final void requestCurrentStatus() {
        // Called from onStart, the polling timer, the success dialog and the start and stop
        // replies.
        showLoading();
        curRequestId = MqttRequests.queryStatusSummary();
        if (curRequestId == -1) {
            onCurrentStatusError(-1);
        }
    }

    public final List<DeviceBean> filterDevicesByAim(int aim) {
        // Aim 33 keeps devices not of type 4, aim 41 only type 4, and aim 23 type 4 minus the
        // first place manager found scanning from the end; the loop stops after one removal. Any
        // other aim returns null.
        List<DeviceBean> result = null;
        if (aim == 33)
            result = DeviceBean.excludeDevType(deviceBeans, 4);
        else if (aim == 23) {
            result = DeviceBean.filterByDevType(deviceBeans, 4);
            // 排除管理设备
            for (int i = result.size() - 1; i >= 0; i--) {
                if (result.get(i).isPlaceManager()) {
                    result.remove(i);
                    break;
                }
            }
        } else if (aim == 41)
            result = DeviceBean.filterByDevType(deviceBeans, 4);
        return result;
    }

    /**
     * 消息超时事件处理
     *
     * @param event 超时事件对象，包含请求ID
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Uses the same ID matching as replies; status and stop timeouts pass -2, while a start
        // timeout passes -1 and so shows the ErrorMessages text.
        int rid = event.getRequestId();

        if (rid == curRequestId) {
            onCurrentStatusError(-2);
        } else if (rid == getPlaceRequestId) {
            onStateError();
        } else if (rid == deviceRequestId) {
            onDeviceListError();
        } else if (rid == stopRequestId) {
            onRestoreStopError(-2);
        } else if (rid == startRequestId) {
            onRestoreStartError(-1);
        } else if (rid == getScanRequestId) {
            onScanError();
        } else if (rid == ctrlDeviceRequestId) {
            onCtrlDeviceError();
        } else if (rid == requestDeviceDataRequestId) {
            onRequestDeviceDataError();
        }
    }

    // 显示停止恢复的确认对话框
    public final void showStopConfirm() {
        // Only the positive button sends the stop request.
        new MessageDialog(RestoreActivity.this)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.restore_stop_confirm)
                .setOnPositiveListener(this::onRequestStop)
                .show();
    }

    // 显示选择备份对话框
    public final void showNetworkDialog(int type, int wifi, String name, String pwd) {
        // Captures the network settings from the network dialog so the chosen backup is sent
        // together with them.
        backupDialog = new RestoreBackupDialog(RestoreActivity.this);
        backupDialog.setOnBackupSelectListener(object -> {
            // 通过蓝牙通知开始恢复
            sendRestoreRequest(type, wifi, name, pwd, object);
        })
                .show();
    }

    // 显示选择主设备、子设备对话框
    public final void showDeviceDialog(int aim) {
        // With a known place the dialog is filled at once; otherwise it opens empty and the place
        // request chain fills it through onDeviceListSuccess. Refresh re-runs that chain.
        dialog = new DeviceChoiceDialog(this)
                .setOnRefreshListener(this::refreshDeviceDialog)
                .setOnBackListener(this::dismissDeviceDialog)
                .setOnDeviceSelectListener(bean -> {
                    onDeviceChosen(aim, bean);
                });

        if (place != null) {
            List<DeviceBean> list = filterDevicesByAim(aim);
            dialog.setData(list, place);
        }
        dialog.show();

        if (place == null)
            onRequestState();
    }

    private void onDeviceChosen(int aim, DeviceBean device) {
        // Aim 23 keeps the dialog open and fetches the device's data, which leads to the Bluetooth
        // write; aim 41 starts the restore directly and closes the dialog.
        if (aim == 23) {
            this.onRequestDeviceData(device.getSerialNumber());
        } else if (aim == 41) {
            List<String> list = new ArrayList<>();
            list.add(device.getSerialNumber());
            onRequestRestoreStart(aim, list, null);

            dialog.dismiss();
        }
    }

    public final void showOrUpdateNetworkDialog() {
        // The first call creates the dialog; later calls from onDeviceListResponse only push the
        // SSID list. Confirm clears the field before showing the backup dialog, so the next call
        // builds a fresh one. Refresh asks the device for its WiFi list over Bluetooth.
        if (networkDialog == null) {
            networkDialog = new RestoreNetworkDialog(this);
            networkDialog.setOnConfirmListener((type, wifi, name, pwd) -> {
                        networkDialog.dismiss();
                        networkDialog = null;

                        // 弹出备份选择对话框
                        showNetworkDialog(type, wifi, name, pwd);
                    })
                    .setOnRefreshListener(() -> {
                        this.checkControlDevice();
                    })
                    .show();
        } else {
            networkDialog.setSsidList(deviceNames);
        }
    }

    /**
     * Cached scan results fill the dialog at once; with none cached it opens empty and a scan
     * request runs, whose chain ends in onDeviceListSuccess refreshing it.
     */
    public final void showScanDialog(int aim) {
        scanDialog = new RestoreSubgroupDialog(this)
                .setOnFindListener(this::onRequestCtrlDeviceSn)
                .setOnRefreshListener(this::onRequestScanDevices)
                .setOnBackListener(this::dismissScanDialog)
                .setOnConfirmListener((device, wifi) -> {
                    onRequestRestoreStart(aim, device, wifi);
                });

        if (!deviceScanList.isEmpty()) {
            List<DeviceBean> list = filterDevicesByAim(aim);
            scanDialog.setScanResults(deviceScanList, list, place);
        }
        scanDialog.show();

        if (deviceScanList.isEmpty())
            onRequestScanDevices();
    }

    private void dismissScanDialog() {
        // The field is nulled because onDeviceListSuccess refreshes the scan dialog whenever the
        // field is non-null.
        scanDialog.dismiss();
        scanDialog = null;
    }

    private void refreshDeviceDialog() {
        // Re-runs the place, then device list, chain so the dialog gets fresh data.
        this.onRequestState();
    }

    private void dismissDeviceDialog() {
        // Nulled so later refreshes skip this dialog; onRestoreResponse and showRestoreError check
        // for null before using it.
        dialog.dismiss();
        dialog = null;
    }

    // 通过蓝牙请求刷新WiFi列表
    private void checkControlDevice() {
        // The answer arrives as a notification on deviceCharUuid and is handled by
        // onDeviceListResponse; a failed write only shows a toast.
        boolean ret = GattHelperDialog.sendData(deviceCharUuid, ConfigPacketBuilder.buildControlPacket());
        if (!ret) {
            showToast(R.string.err_ctrl_device);
        }
    }

}
