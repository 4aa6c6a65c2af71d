/*
 * Shows up to four relays of one device, each with on and off buttons, and reports the chosen
 * relay and state to a RelayActionListener before closing. setDevice must be called first, since
 * onCreate fills missing relay names and button data from a cached copy and show sends an MQTT
 * device-info query. A matching response replaces the device, is cached for the next opening and
 * redraws the rows. A failed publish, an unparseable response or a timeout opens an error dialog
 * whose retry sends the query again.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.BaseDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RelayControlDialog extends BaseDialog {

    /**
     * Id of the last device-info query; MQTT events carrying any other id are ignored.
     */
    public int requestId = -1;
    public DeviceBean device;

    public Button onButtons[];
    public Button offButtons[];
    public View relayLayouts[];
    public TextView relayNameTexts[];
    public DismissListener dismissListener = null;
    public RelayActionListener actionListener = null;

    /**
     * Retry action of the error dialog, which sends a fresh query.
     */
    private void reloadDevice() {
        queryDeviceState();
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface RelayActionListener {
        void onRelayAction(int relayIndex, boolean on);
    }

    public RelayControlDialog(Context context) {
        super(context);
    }

    /**
     * Relay buttons carry their position from bindClickListeners as a tag, in on/off pairs, so tag
     * / 2 is the zero-based relay and an even tag means on. For example, tag 5 (relay 3 off) gives
     * relay 2 and off.
     */
    private void onRelayClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_relay1_on || id == R.id.tv_relay1_off
                || id == R.id.tv_relay2_on || id == R.id.tv_relay2_off
                || id == R.id.tv_relay3_on || id == R.id.tv_relay3_off
                || id == R.id.tv_relay4_on || id == R.id.tv_relay4_off) {
            final int index = (int) v.getTag();
            notifyAction(index / 2, index % 2 == 0);
        } else if (id == R.id.btn_cancel) {
            dismiss();
        }
    }

    public RelayControlDialog setActionListener(RelayActionListener listener) {
        actionListener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        onButtons = new Button[4];
        offButtons = new Button[4];
        relayLayouts = new View[4];
        relayNameTexts = new TextView[4];

        onButtons[0] = findViewById(R.id.tv_relay1_on);
        onButtons[1] = findViewById(R.id.tv_relay2_on);
        onButtons[2] = findViewById(R.id.tv_relay3_on);
        onButtons[3] = findViewById(R.id.tv_relay4_on);

        offButtons[0] = findViewById(R.id.tv_relay1_off);
        offButtons[1] = findViewById(R.id.tv_relay2_off);
        offButtons[2] = findViewById(R.id.tv_relay3_off);
        offButtons[3] = findViewById(R.id.tv_relay4_off);

        relayLayouts[0] = findViewById(R.id.layout_L1);
        relayLayouts[1] = findViewById(R.id.layout_L2);
        relayLayouts[2] = findViewById(R.id.layout_L3);
        relayLayouts[3] = findViewById(R.id.layout_L4);

        relayNameTexts[0] = findViewById(R.id.tv_relay1_name);
        relayNameTexts[1] = findViewById(R.id.tv_relay2_name);
        relayNameTexts[2] = findViewById(R.id.tv_relay3_name);
        relayNameTexts[3] = findViewById(R.id.tv_relay4_name);
    }

    public RelayControlDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    /**
     * The loading indicator stays until applyDeviceState or showLoadError hides it, after a
     * response, a timeout or a failed publish (-1).
     */
    public final void queryDeviceState() {
        activity.showLoading();
        requestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (requestId == -1) {
            showLoadError();
        }
    }

    /**
     * The back button's listener only returns true, while the retry button queries again.
     */
    public final void showLoadError() {
        activity.hideLoading();
        new MessageDialog(activity)
                .setTitleText(getContext().getString(R.string.error))
                .setMessage(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::reloadDevice)
                .setOnNegativeListener(new MessageDialog.OnButtonClickListener() {
                    @Override
                    public boolean onConfirm() {
                        return true;
                    }
                })
                .show();
    }

    /**
     * Caches the parsed device under the key restoreDeviceState reads, so the next dialog for this
     * serial can reuse its relay names and button data.
     */
    public final void applyDeviceState() {
        activity.hideLoading();
        final String tag = StorageUtil.deviceKey(device.getSerialNumber());
        StorageUtil.putCachedObject(tag, device);
        updateRelayViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relay_action);
        // Runs before initViews and needs device to be set, since it reads the serial number.
        restoreDeviceState();
        initViews();
        bindClickListeners();
    }

    /**
     * Registration happens before the query is sent, so the response event can reach this dialog;
     * dismiss undoes it.
     */
    @Override
    public void show() {
        super.show();
        EventBus.getDefault().register(this);
        queryDeviceState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        if (event.getRequestId() != requestId) {
            return;
        }
        // 解析失败时保留原设备，以便重试
        final DeviceBean parsed = MqttResponseParser.parseDevice(event);
        if (parsed == null) {
            showLoadError();
        } else {
            device = parsed;
            applyDeviceState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == requestId) {
            showLoadError();
        }
    }

    /**
     * Fills relay names and button data only where they are still null, so values already on the
     * device are kept.
     */
    public void restoreDeviceState() {
        final String tag = StorageUtil.deviceKey(device.getSerialNumber());
        final DeviceBean cached = StorageUtil.getCachedJson(tag, DeviceBean.class);
        if (cached != null) {
            if (device.getRelaysNames() == null) {
                device.setRelaysNames(cached.getRelaysNames());
            }
            if (device.getRelaysButtons() == null) {
                device.setRelaysButtons(cached.getRelaysButtons());
            }
        }
    }

    /**
     * The loop index becomes each view's tag; the cancel button gets tag 8 but onRelayClick
     * handles it by id, not by tag.
     */
    public final void bindClickListeners() {
        final View.OnClickListener listener = this::onRelayClick;
        int[] res = new int[]{R.id.tv_relay1_on, R.id.tv_relay1_off,
                R.id.tv_relay2_on, R.id.tv_relay2_off,
                R.id.tv_relay3_on, R.id.tv_relay3_off,
                R.id.tv_relay4_on, R.id.tv_relay4_off,
                R.id.btn_cancel,};
        for (int i = 0; i < res.length; i++) {
            View button = findViewById(res[i]);
            button.setOnClickListener(listener);
            button.setTag(i);
        }
    }

    /**
     * The listener is called before dismiss, so it runs while the dialog is still showing.
     */
    public final void notifyAction(int relay, boolean on) {
        if (actionListener != null) {
            actionListener.onRelayAction(relay, on);
        }
        dismiss();
    }

    /**
     * Rows at or beyond getRelayCount() are hidden, while all four name labels are set, with a
     * missing name shown as empty text.
     */
    public final void updateRelayViews() {
        int i = 0;
        for (i = 0; i < offButtons.length; ++i) {
            if (i < device.getRelayCount()) {
                relayLayouts[i].setVisibility(View.VISIBLE);
            } else {
                relayLayouts[i].setVisibility(View.GONE);
            }
        }
        for (i = 0; i < relayNameTexts.length; ++i) {
            String name = device.getRelayName(i);
            if (name == null) {
                name = "";
            }
            relayNameTexts[i].setText(name);
        }
        final TextView txt = findViewById(R.id.tv_title);
        txt.setText(DeviceBean.getDisplayName(device));
    }
}
