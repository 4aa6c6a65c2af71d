/*
 * Shows one device's readings and an on/off switch, with a channel choice that picks which device
 * fields feed the readings. setDevice must be called before the dialog is created, because
 * onCreate fills views from the device, registers with EventBus and queries fresh device info.
 * Info replies replace the device and redraw it, and any state-event topic triggers a new query.
 * Toggling the switch first asks for confirmation in a MessageDialog. Confirming sends a button
 * action, while cancelling or a failed send resets the switch to the device's stored state.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.BaseDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SwitchControlDialog extends BaseDialog {

    /**
     * Replaced by each parsed status reply, so the readings always come from the latest reply.
     */
    private DeviceBean device;

    /**
     * 交流有功总电能(kwh)
     */
    private TextView exchangeText, powerText;

    /**
     * 电流(A)
     */
    private TextView currentText;

    /**
     * 漏电流（mA）
     */
    private TextView leakageText;

    /**
     * 电压（V）
     */
    private TextView voltageText;

    private RadioGroup channelGroup;

    /**
     * Only publish timeouts are matched against this id. A successful switch is reflected later,
     * through the state event and the status query.
     */
    private int controlRequestId = -1;

    /**
     * Replies with this id replace device. Other state-topic messages trigger a new query, which
     * replaces this id.
     */
    private int statusRequestId = -1;

    private OnDismissCallback dismissCallback = null;

    /**
     * 对话框关闭回调
     */
    public static interface OnDismissCallback {
        void onDismiss();
    }

    public SwitchControlDialog(Context context) {
        super(context);
    }

    private void confirmPower(boolean on) {
        sendSwitch(on);
    }

    /**
     * Resets the switch to the stored device state, undoing the user's toggle.
     */
    private boolean cancelConfirm() {
        refreshValues();
        return true;
    }

    /**
     * Channel choice only changes which fields refreshValues reads, so no request is sent.
     */
    private void onChannelChanged(RadioGroup radioGroup, int checkedId) {
        refreshValues();
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        TextView deviceNameText = findViewById(R.id.tv_name);
        deviceNameText.setText(device.getName());
        TextView deviceRoomText = findViewById(R.id.tv_room);
        deviceRoomText.setText(device.getRoomName());

        exchangeText = findViewById(R.id.tv_exchange);
        powerText = findViewById(R.id.tv_power);
        currentText = findViewById(R.id.tv_current);
        leakageText = findViewById(R.id.tv_leakage);
        voltageText = findViewById(R.id.tv_voltage);
        channelGroup = findViewById(R.id.radioGroup);

        // When isAicbFourPole is false, channels A, B and C are disabled and dimmed.
        if (!device.isAicbFourPole()) { // 非四极空开
            final int[] channelRbIds = {R.id.rb_channel_a, R.id.rb_channel_b, R.id.rb_channel_c};
            for (int rbId : channelRbIds) {
                findViewById(rbId).setEnabled(false);

                findViewById(rbId).setAlpha(0.5f);
            }
        }

        if (device.isStateOff()) {
            showToast(R.string.err_offline);
        }
    }

    /**
     * The switch has already flipped when this runs. Confirming sends that new state, and
     * cancelling puts the switch back.
     */
    private void confirmSwitch(boolean on) {
        new MessageDialog(activity).setTitleText(activity.getString(R.string.tips))
                .setMessage(on ? R.string.gacia_confirm_on : R.string.gacia_confirm_off)
                .setOnPositiveListener(() -> confirmPower(on))
                .setOnNegativeListener(() -> cancelConfirm())
                .show();
    }

    private void sendSwitch(boolean on) {
        // Blocks the calling thread for 120 ms before publishing.
        DelayUtils.sleep(120L); // 等120毫秒
        // 控制设备开关
        controlRequestId = MqttRequests.sendButtonAction(device.getSerialNumber(), 0, on ? 1 : 0);
        if (controlRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
            refreshValues();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sw_enable: // 开关
                Switch sw = (Switch) v;
                confirmSwitch(sw.isChecked());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gacia);

        initViews();
        bindViews();

        refreshValues();

        // Registration comes after the views are filled, because event handlers call refreshValues
        // on them.
        EventBus.getDefault().register(this);
        requestStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int functionId = event.getRequestId();
        // A status reply replaces device. Any other message on a state topic, including results of
        // this dialog's own control, triggers a fresh status query.
        if (requestId == statusRequestId) {
            device = MqttResponseParser.parseDevice(event);
            refreshValues();
        } else if (MqttRequests.isStateEvent(event.getTopic())) {
            requestStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == controlRequestId) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
            refreshValues();
        }
    }

    /**
     * 请求设备状态
     */
    private void requestStatus() {
        statusRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
    }

    private void bindViews() {
        final int[] viewIds = {
                R.id.sw_enable
        };
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }

        channelGroup.setOnCheckedChangeListener((radioGroup, checkId) -> onChannelChanged(radioGroup, checkId));
    }

    /**
     * 刷新数值
     */
    private void refreshValues() {
        // Starts from the channel A fields, which are also used when the device is not four-pole
        // or no channel is checked.
        Switch sw = findViewById(R.id.sw_enable);
        sw.setChecked(device.isOnFlag());

        String voltage = NumberFormats.format(device.getVoltageA(), 0);
        String current = NumberFormats.format(device.getOffsetHigh(), 3);
        String power = NumberFormats.format(device.getThresholdStep(), 3);
        String exchange = NumberFormats.format(device.getSensitivityHigh(), 3);
        String leakage = "--";
        if (device.isAicbFourPole()) { // 四极空开
            int chkid = channelGroup.getCheckedRadioButtonId();
            if (chkid == R.id.rb_channel_b) { // B
                voltage = NumberFormats.format(device.getGainFactorHigh(), 0);
                current = NumberFormats.format(device.getThresholdMin(), 3);
                power = NumberFormats.format(device.getThresholdHold(), 3);
                exchange = NumberFormats.format(device.getSensitivityMid(), 3);
            } else if (chkid == R.id.rb_channel_c) { // C
                voltage = NumberFormats.format(device.getOffsetLow(), 0);
                current = NumberFormats.format(device.getThresholdMax(), 3);
                power = NumberFormats.format(device.getSensitivityLow(), 3);
                exchange = NumberFormats.format(device.getSensitivityFine(), 3);
            } else if (chkid == R.id.rb_channel_all) { // 全部
                voltage = "--";
                // The "all" current is the sum of the three channel currents, and voltage shows
                // "--". For example, 1.2 + 0.8 + 0.5 is shown as 2.500.
                current = NumberFormats.format(device.getOffsetHigh() + device.getThresholdMin() + device.getThresholdMax(), 3);
                power = NumberFormats.format(device.getFilterLow(), 3);
                exchange = NumberFormats.format(device.getFilterHigh(), 3);
            }
        }
        // Leakage is shown only when positive, scaled by 1000 and without decimals. For example,
        // 0.03 becomes "30"; otherwise it stays "--".
        if (device.getFilterMid() > 0) { // 支持漏电流
            leakage = NumberFormats.format(device.getFilterMid() * 1000.0, 0);
        }

        leakageText.setText(leakage);
        voltageText.setText(voltage);
        currentText.setText(current);
        powerText.setText(power);
        exchangeText.setText(exchange);
    }

    /**
     * 设置设备
     */
    public SwitchControlDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    /**
     * 设置关闭回调
     */
    public SwitchControlDialog setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
        return this;
    }


}
