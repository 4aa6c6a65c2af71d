/*
 * Runs the third step of adding a gateway. The screen collects a room, a network mode and, for
 * network mode 1, a Wi-Fi SSID and password, then sends a register request over MQTT and polls for
 * its result. mode becomes 1 when the launching intent carries a non-empty "gateway" extra; place
 * settings then come from the intent, while in mode 0 they are requested after a successful Wi-Fi
 * scan reply. Each request keeps the id it returned in its own field, and the two event handlers
 * route replies and timeouts by comparing the event's request id against those fields. Event bus
 * registration lasts from onStart to onStop, and every onStart sends a fresh scan.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.WifiSsidReader;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import app.dialog.CountdownDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class AddIG1Step3Activity extends BaseActivity {

    public Button addButton;
    public TextView roomView;
    public TextView networkView;
    public TextView passwordView;
    public TextView ssidView;

    public String gateway;
    /**
     * Set to 1 in initData when a gateway extra is present. In mode 1, network mode 2 is not
     * offered and place settings are not requested. A user cancel during polling also sends
     * cancelAddDevice only in mode 1.
     */
    public int mode = 0;
    public PlaceSettingsBean placeSettings;

    /**
     * Random id drawn on each start of an add. It is sent with the register request and reused by
     * every result query during the countdown.
     */
    public int requestId;
    /**
     * Each of these fields holds the id returned by the matching MqttRequests call. -1 is both the
     * starting value and what those calls return when sending fails.
     */
    public int addRequestId = -1;
    public int resultRequestId = -1;
    public int scanRequestId = -1;
    public int placeSettingsRequestId = -1;

    public String wifiSsid = "";
    public String wifiPassword = "";
    /**
     * Mode 1 sends wifiSsid and wifiPassword with the register request and shows their rows. Mode
     * 2 sends nulls and hides those rows.
     */
    public int networkMode = 1;
    public RoomBean room = null;
    /**
     * Stays null until the first successful scan reply; after that, each successful reply replaces
     * it.
     */
    public List<String> ssidList = null;
    public ChoiceDialog ssidDialog;
    public CountDownDialog countDownDialog;

    /**
     * 更新UI
     */
    public final void refreshViews() {
        // room is never null here, because initData always assigns it before the first
        // refreshViews call.
        roomView.setText(room.getName());
        final TextView tipsView = ((TextView) findViewById(R.id.tv_tips));
        if (networkMode == 1) {
            networkView.setText(R.string.add_IG1_step3_network_mode_1);
            if (mode == 0) {
                tipsView.setVisibility(View.GONE);
            }
        } else if (networkMode == 2) {
            networkView.setText(R.string.add_IG1_step3_network_mode_2);
            tipsView.setText(R.string.add_IG1_step3_tips1);
            tipsView.setVisibility(View.VISIBLE);
        }
        // The SSID and password rows are shown only in network mode 1, whatever the value of mode.
        if (networkMode == 1) {
            ssidView.setText(wifiSsid);
            passwordView.setText(wifiPassword);
            ssidView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
        } else {
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
    }

    private boolean onSsidEntered(String val) {
        wifiSsid = val;
        refreshViews();
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_add) {
            startAddDevice();
        } else if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_network) {
            showNetworkModeDialog();
        } else if (id == R.id.tv_ssid) {
            showSsidDialog();
        } else if (id == R.id.tv_password) {
            showPasswordInputDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step3);

        initData();
        initViews();
        bindListeners();
        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int targetId = event.getRequestId();
        int status = event.getResultCode();
        // A scan reply with a non-zero status is ignored, which also means place settings are not
        // requested for it.
        if (targetId == scanRequestId) {
            if (status == 0) {
                // A new list is built for each reply, so a rescan replaces the old SSIDs instead
                // of appending to them. Entries that cannot be read as strings are skipped.
                ssidList = new ArrayList<>();
                JSONArray ssids = event.getPayload().optJSONArray("data");
                for (int i = 0; i < ssids.length(); i++) {
                    try {
                        ssidList.add(ssids.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If the SSID dialog is open, it is rebuilt with the new list so that a refresh
                // started from inside it shows the result.
                if (ssidDialog != null && ssidDialog.isShowing()) {
                    showSsidDialog();
                }
                // Place settings are requested only after a successful scan. requestPlaceSettings
                // returns at once in mode 1, or when settings are already known.
                requestPlaceSettings();
            }
        } else if (targetId == placeSettingsRequestId) {
            // A null parse counts as failure whatever the status, and placeSettings stays null, so
            // the room dialog asks again on its next click.
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings == null) {
                showPlaceSettingsError();
            }
        } else if (targetId == addRequestId) {
            // Status 0 means the register request was accepted, so polling starts. Any other
            // status goes straight to the error dialog.
            if (status == 0) {
                showCountDownDialog();
            } else {
                showErrorDialog(status);
            }
        } else if (targetId == resultRequestId) {
            // Replies without completed equal to 1 are ignored, so polling continues. Status 102
            // also counts as success and only changes the message.
            if (event.getInt("completed", 0) == 1) {
                if (status == 0 || status == 102) {
                    showSuccessDialog(status);
                } else {
                    showErrorDialog(status);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int targetId = event.getRequestId();
        // A timed-out scan only shows a toast. A timed-out add also clears addRequestId, so a late
        // reply to it no longer matches.
        if (targetId == scanRequestId) {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_scan_wifi));
        } else if (targetId == addRequestId) {
            showErrorDialog(-1);
            addRequestId = -1;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Sending a scan on every start refreshes the SSID list each time the screen comes back to
        // the foreground.
        requestWifiScan();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        gateway = getIntent().getStringExtra("gateway");
        // For example, an extra of "abc" gives mode 1, while a missing or empty extra leaves mode
        // at 0.
        if (!TextUtils.isEmpty(gateway)) {
            mode = 1;
        }
        if (mode == 1) {
            placeSettings = PlaceSettingsBean.fromJson(
                    getIntent().getStringExtra("placeSettings")
            );
        }
        // A default room with id 1 is used when there are no settings or the room list is empty.
        if (placeSettings != null && placeSettings.getRooms().size() > 0) {
            room = placeSettings.getRooms().get(0);
        } else {
            room = new RoomBean(
                    1,
                    1, getString(R.string.room1)
            );
        }
    }

    /**
     * 开始添加IG1
     */
    public final void startAddDevice() {
        // The check applies only when the phone's current SSID can be read and is not empty. Any
        // readable SSID without "IoT_" blocks the add, while an empty or unreadable one lets it
        // continue.
        final String phoneSsid = WifiSsidReader.getCurrentSsid(this);
        if (!TextUtils.isEmpty(phoneSsid)) {
            if (!phoneSsid.contains("IoT_")) {
                new MessageDialog(this)
                        .setTitleText(getString(R.string.error))
                        .setMessage(getString(R.string.add_IG1_step3_err_phone_wifi, "IoT_xxxx"))
                        .setSingleButton(true)
                        .show();
                return;
            }
        }
        // Network mode 1 requires an SSID, but the password may be empty.
        if (networkMode == 1 && TextUtils.isEmpty(wifiSsid)) {
            showToast(R.string.add_IG1_step3_wifi_null);
            return;
        }
        showLoading();
        // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2; adding 1 gives 1 to MAX_VALUE - 1, so
        // the id is never 0 or negative.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        if (networkMode == 1) {
            addRequestId = MqttRequests.registerGateway(mode, room.getId(), wifiSsid, wifiPassword, requestId);
        } else {
            addRequestId = MqttRequests.registerGateway(mode, room.getId(), null, null, requestId);
        }
        // A failed send uses status -1, which falls into the default branch of showErrorDialog and
        // offers a retry.
        if (addRequestId == -1) {
            showErrorDialog(-1);
        }
    }

    /**
     * 显示网络模式对话框
     */
    public final void showNetworkModeDialog() {
        final List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(
                1,
                getString(R.string.add_IG1_step3_network_mode_1),
                networkMode == 1
        ));
        // In mode 1 the list holds only option 1, so the network mode cannot leave 1.
        if (mode == 0) {
            items.add(new ChoiceItem(
                    2,
                    getString(R.string.add_IG1_step3_network_mode_2),
                    networkMode == 2
            ));
        }
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_IG1_step3_network_mode))
                .setItems(items)
                .setOnChoiceListener(this::onNetworkModeChosen)
                .show();
    }

    private void onNetworkModeChosen(ChoiceItem item) {
        // The cast is safe because the only values put into the list above are 1 and 2.
        networkMode = (int) item.getValue();
        refreshViews();
    }

    /**
     * 获取个房间,显示房间列表
     */
    public final void showRoomDialog() {
        // While settings are unknown, a click requests them instead of opening the dialog, and the
        // user must click again after the reply arrives. In mode 1 with no settings, the request
        // returns at once and nothing appears.
        if (placeSettings == null) {
            requestPlaceSettings();
            return;
        }
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(room)
                .setOnRoomSelectedListener(this::onRoomChosen)
                .show();
    }

    /**
     * 选中房间,点击确认,刷新UI
     */
    private void onRoomChosen(RoomBean val) {
        room = val;
        refreshViews();
    }

    /**
     * 扫描WiFi SSID
     */
    public final void requestWifiScan() {
        // The result arrives in onMqttMessageEvent under scanRequestId. -1 here means the send
        // itself failed.
        scanRequestId = MqttRequests.queryLocalInfo();
        if (scanRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_scan_wifi));
        }
    }

    /**
     * 获取场所设置
     */
    public final void requestPlaceSettings() {
        // Mode 1 has already read its settings from the intent in initData.
        if (mode != 0) {
            return;
        }
        if (placeSettings != null) {
            return;
        }
        placeSettingsRequestId = MqttRequests.registerCurrentPlace();
        if (placeSettingsRequestId == -1) {
            showPlaceSettingsError();
        }
    }

    /**
     * 显示错误
     */
    public final void showPlaceSettingsError() {
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_add_ig1_place_settings_get));
    }

    /**
     * 获取Wi-Fi SSID,显示对话框
     */
    public final void showSsidDialog() {
        final List<ChoiceItem> items = new ArrayList<>();
        // The first entry is the manual-entry choice, with index -1, which onSsidChosen checks
        // for.
        items.add(new ChoiceItem(
                "",
                getString(R.string.add_IG1_step3_ssid_manual),
                -1,
                false
        ));
        if (ssidList != null) {
            for (int i = 0; i < ssidList.size(); i++) {
                final String ssid = ssidList.get(i);
                // Empty SSIDs are skipped, but each item keeps its position in ssidList as its
                // index, so indexes can have gaps. The item matching the current wifiSsid is
                // marked as chosen.
                if (TextUtils.isEmpty(ssid)) {
                    continue;
                }
                items.add(new ChoiceItem(
                        "",
                        ssid,
                        i,
                        ssid.equals(wifiSsid)
                ));
            }
        }
        // The old dialog is closed before the field is replaced, so at most one SSID dialog stays
        // open.
        if (ssidDialog != null && ssidDialog.isShowing()) {
            ssidDialog.dismiss();
        }
        ssidDialog = new ChoiceDialog(this);
        ssidDialog.setTitleText(getString(R.string.wifi_ssid))
                .setItems(items)
                .setChoiceMode(2)
                .setOnChoiceListener(this::onSsidChosen)
                .setOnRefreshListener(this::onSsidRescan)
                .show();
    }


    /**
     * If the dialog is still showing when the scan reply arrives, onMqttMessageEvent rebuilds it
     * with the new list.
     */
    private void onSsidRescan() {
        requestWifiScan();
    }

    /**
     * 输入Wi-Fi SSID,输入后直接更新到UI
     */
    public final void showSsidInputDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.wifi_ssid))
                .setMaxLength(32)
                .setText(wifiSsid)
                .setHint(R.string.wifi_2G)
                .setEmptyError(R.string.add_IG1_step3_wifi_null)
                .setOnConfirmListener(this::onSsidEntered)
                .show();
    }

    /**
     * 选中之后,点击确认,返回值为-1,输入Wi-Fi SSID
     * 选中之后,点击确认,返回值为其他,更新到UI
     */
    private void onSsidChosen(ChoiceItem item) {
        // Index -1 is the manual entry added first in showSsidDialog. Any other index takes the
        // visible SSID text.
        if (item.getIndex() == -1) {
            showSsidInputDialog();
        } else {
            wifiSsid = item.getText();
            refreshViews();
        }
    }


    private boolean onPasswordEntered(String val) {
        wifiPassword = val;
        refreshViews();
        return true;
    }

    /**
     * 点击Wi-Fi密码
     */
    public final void showPasswordInputDialog() {
        // No empty-input error is set, unlike the SSID dialog, so an empty password is accepted.
        // Input is capped at 31 characters.
        new InputDialog<>(this)
                .setText(wifiPassword)
                .setTitleText(getString(R.string.add_IG1_step3_wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                .setMaxLength(31)
                .setOnConfirmListener(this::onPasswordEntered)
                .show();
    }

    /**
     * 显示倒计时对话框,定时查询添加结果,超时返回-2
     */
    public final void showCountDownDialog() {
        // This hides the loading indicator shown by startAddDevice once the register request has
        // been accepted.
        hideLoading();
        countDownDialog = new CountDownDialog(this);
        // The countdown runs for 60 s, starts ticking after 3 s, and ticks every 1 s. Each tick
        // sends a result query with the same requestId, and onTick returns whether that send
        // failed.
        countDownDialog.setDuration(60000L)
                .setStartDelay(3000L)
                .setInterval(1000L)
                .setInterval(1000L)
                .setListener(new CountDownDialog.CountDownListener() {
                    @Override
                    public void onFinish() {
                        // Status -2 matches no case in showErrorDialog, so the user gets the retry
                        // message.
                        showErrorDialog(-2);
                    }

                    @Override
                    public boolean onTick(long duration) {
                        resultRequestId = MqttRequests.queryRegisterResult(requestId);
                        return resultRequestId == -1;
                    }

                    @Override
                    public void onCancel() {
                        countDownDialog.dismiss();
                        // Only mode 1 cancels the adding on the gateway when the user cancels.
                        if (mode == 1) {
                            MqttRequests.cancelAddDevice();
                        }
                    }
                })
                .show();
    }

    /**
     * 显示成功对话框
     */
    public final void showSuccessDialog(int status) {
        hideLoading();
        // Both the success path and the error path close a countdown that is still running before
        // showing their own dialog.
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        final CountdownDialog dialog = new CountdownDialog(this);
        dialog.setTitleText(getString(R.string.add_devices_success));
        // 102 is the second accepted status from onMqttMessageEvent, and it selects a different
        // success message.
        if (status == 102) {
            dialog.setMessage(R.string.add_IG1_step3_success_message_password);
        } else {
            dialog.setMessage(R.string.add_IG1_step3_success_message);
        }
        // The delayed OK setup is applied only in network mode 1. In every case, the positive
        // button closes the activity.
        if (networkMode == 1) {
            dialog.setOkDelay(5)
                    .setOkText(getString(R.string.format_ok_delay))
                    .setPositiveText(R.string.makesure);
        }
        dialog.setOnPositiveListener(this::finishSetup)
                .show();
    }

    /**
     * 显示添加设备错误
     */
    public final void showErrorDialog(int status) {
        hideLoading();
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.err_add_device));
        // 101 closes the activity on confirm. 103 to 105 show a single cancel button and leave the
        // user on this screen to correct the Wi-Fi input. Any other status, including -1 and -2,
        // offers a retry.
        switch (status) {
            case 101: {
                // 重复添加
                dialog.setSingleButton(true)
                        .setMessage(R.string.err_add_ig1_exists)
                        .setOnPositiveListener(this::finishSelf);
                break;
            }
            case 103: {
                // WiFi SSID
                dialog.setSingleButton(true)
                        .setMessage(R.string.err_add_ig1_wifi_ssid)
                        .setPositiveText(R.string.cancel);
                break;
            }
            case 104: {
                // WiFi 密码
                dialog.setSingleButton(true)
                        .setMessage(R.string.err_add_ig1_wifi_password)
                        .setPositiveText(R.string.cancel);
                break;
            }
            case 105: {
                // WiFi 连接
                dialog.setSingleButton(true)
                        .setMessage(R.string.err_add_ig1_wifi_connect)
                        .setPositiveText(R.string.cancel);
                break;
            }
            default: {
                dialog.setMessage(getString(R.string.err_add_ig1_network, "IoT_xxxx"))
                        .setPositiveText(R.string.retry)
                        .setOnPositiveListener(this::onRetryAdd);
                break;
            }
        }
        dialog.show();
    }

    /**
     * 由于未知错误,再试一次,添加设备
     */
    private void onRetryAdd() {
        // The retry reruns the phone SSID check and draws a new requestId before sending again.
        startAddDevice();
    }

    /**
     * 由于重复添加,关闭Activity
     */
    private void finishSelf() {
        finish();
    }

    /**
     * 添加成功,返回
     */
    private void finishSetup() {
        finish();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // All five views send their clicks to onClick, which dispatches on the view id.
        addButton.setOnClickListener(this);
        roomView.setOnClickListener(this);
        networkView.setOnClickListener(this);
        ssidView.setOnClickListener(this);
        passwordView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.add_IG1_step3_title);
        addButton = (Button) findViewById(R.id.btn_add);
        roomView = (TextView) findViewById(R.id.tv_room);
        networkView = (TextView) findViewById(R.id.tv_network);
        passwordView = (TextView) findViewById(R.id.tv_password);
        ssidView = (TextView) findViewById(R.id.tv_ssid);
        final TextView modeView = (TextView) findViewById(R.id.tv_mode);
        final TextView tipsView = ((TextView) findViewById(R.id.tv_tips));
        // In mode 1, a note dialog opens immediately and the tips text changes. In mode 0, tips
        // start hidden and refreshViews shows them only for network mode 2.
        if (mode == 1) {
            modeView.setText(R.string.IG1_mode_slave);
            new MessageDialog(this)
                    .setTitleText(getString(R.string.tips))
                    .setMessage(R.string.add_IG1_step3_note)
                    .setPositiveText(R.string.go_on)
                    .setSingleButton(true)
                    .show();
            tipsView.setText(R.string.add_IG1_step3_tips2);
        } else {
            modeView.setText(R.string.IG1_mode_master);
            tipsView.setVisibility(View.GONE);
        }
    }
}
