/*
 * Shows a dialog that switches up to four relays across one or more devices together, treating
 * each relay as on only when every device that has it is on. onCreate restores cached relay names,
 * finds and binds the four rows and draws them. show() then registers on EventBus and queries the
 * devices over MQTT. A tap flips the local state, redraws and publishes a control request; a
 * failed publish or a timeout shows a toast and re-queries. A query reply matched by request id is
 * parsed into the device list, cached and redrawn, and messages on topics passing isEvent3 start a
 * new query.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.dialog.BaseDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RelayControlDialog2 extends BaseDialog {
    /**
     * Id of the latest control publish, or -1 when it could not be sent; timeout events are
     * matched against it.
     */
    public int ctrlRequestId = -1;
    /**
     * Id of the latest device query; replies and timeouts carrying this id are handled as query
     * results.
     */
    public int queryRequestId = -1;
    /**
     * The same list instance is handed to MqttResponseParser.parseDeviceList, so setDevices copies
     * into it instead of replacing it.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Index i in each of these arrays is relay i, matching the tag that bindRelayClicks sets on
     * row i.
     */
    public CheckedTextView[] relayStateViews;
    public View[] relayViews;
    public TextView[] relayNameViews;
    public OnDismissListener dismissListener = null;

    public RelayControlDialog2(Context context) {
        super(context);
    }

    /**
     * The row tag gives relay index 0..3. The new state is the inverse of what is shown: with two
     * devices where relay 1 is on in one and off in the other (shown off), a tap switches it on in
     * both. The view is redrawn before the 120 ms pause and the publish.
     */
    private void onRelayClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_relay1 || id == R.id.ll_relay2 || id == R.id.ll_relay3 || id == R.id.ll_relay4) {
            int relayNo = (int) view.getTag();
            boolean nextState = !relayStateViews[relayNo].isChecked();
            updateRelayState(relayNo, nextState);
            refreshViews();
            DelayUtils.sleep(120L);
            sendControl(relayNo, nextState ? 1 : 0);
        }
    }

    public RelayControlDialog2 setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Only copies the list and redraws nothing, so call it before show(); onCreate and show() read
     * the list.
     */
    public RelayControlDialog2 setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    /**
     * One request covers every device's serial, and val is 1 for on or 0 for off. When it returns
     * -1 the state set by onRelayClick was never sent, so a query reloads the real states.
     */
    public final void sendControl(int relayNo, int val) {
        ctrlRequestId = MqttRequests.setRelayStates(DeviceBean.collectSerials(devices), relayNo, val);
        if (ctrlRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
            queryDevices();
        }
    }

    /**
     * Highest relay count over all devices, or 0 for an empty list; counts 2 and 4 give 4.
     */
    public final int maxRelayCount() {
        int result = 0;
        for (int i = 0; i < devices.size(); ++i) {
            if (devices.get(i).getRelayCount() > result) {
                result = devices.get(i).getRelayCount();
            }
        }
        return result;
    }

    /**
     * Only devices that have the relay are changed; with counts 2 and 4, relay 3 is set on the
     * second device only.
     */
    public final void updateRelayState(int relayNo, boolean state) {
        for (int i = 0; i < devices.size(); ++i) {
            if (relayNo < devices.get(i).getRelayCount()) {
                devices.get(i).setRelay(relayNo, state);
            }
        }
    }

    @Override
    public void dismiss() {
        // Unregistering first stops MQTT events from reaching the dialog once it is closing.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();
        // There are four slots because the layout has four relay rows; refreshViews hides the rows
        // at or beyond maxRelayCount.
        relayStateViews = new CheckedTextView[4];
        relayViews = new View[4];
        relayNameViews = new TextView[4];
        relayStateViews[0] = findViewById(R.id.tv_relay1_state);
        relayStateViews[1] = findViewById(R.id.tv_relay2_state);
        relayStateViews[2] = findViewById(R.id.tv_relay3_state);
        relayStateViews[3] = findViewById(R.id.tv_relay4_state);
        relayViews[0] = findViewById(R.id.ll_relay1);
        relayViews[1] = findViewById(R.id.ll_relay2);
        relayViews[2] = findViewById(R.id.ll_relay3);
        relayViews[3] = findViewById(R.id.ll_relay4);
        relayNameViews[0] = findViewById(R.id.tv_relay1_name);
        relayNameViews[1] = findViewById(R.id.tv_relay2_name);
        relayNameViews[2] = findViewById(R.id.tv_relay3_name);
        relayNameViews[3] = findViewById(R.id.tv_relay4_name);
        ((TextView) findViewById(R.id.tv_name)).setText(getDeviceTitle());
        ((TextView) findViewById(R.id.tv_room)).setText(getRoomText());
        // This is only a warning, and the rows stay usable.
        if (anyOffline()) {
            showToast(R.string.err_offline);
        }
    }

    /**
     * The loading indicator stays until refreshDevices or showQueryError hides it, after a reply,
     * a timeout or a failed send.
     */
    public final void queryDevices() {
        activity.showLoading();
        queryRequestId = MqttRequests.queryDevicePageBySns(DeviceBean.collectSerials(devices));
        if (queryRequestId == -1) {
            showQueryError();
        }
    }

    public final void showQueryError() {
        activity.hideLoading();
        // Retry calls queryDevices again, so repeated failures bring this error dialog back each
        // time.
        new MessageDialog(activity)
                .setTitleText(getContext().getString(R.string.error))
                .setMessage(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device))
                .setPositiveText(getContext().getString(R.string.retry))
                .setOnPositiveListener(this::retryQuery)
                .show();
    }

    private void retryQuery() {
        queryDevices();
    }

    /**
     * Returns true at the first device whose isStateOff() holds, and false for an empty list.
     */
    public final boolean anyOffline() {
        for (DeviceBean d: devices) {
            if (d.isStateOff()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each device is stored under its serial's key so that loadCachedDevices can later reuse its
     * relay names.
     */
    public final void refreshDevices() {
        activity.hideLoading();
        for (int i = 0; i < devices.size(); ++i) {
            StorageUtil.putCachedObject(StorageUtil.deviceKey(devices.get(i).getSerialNumber()),
                    devices.get(i));
        }
        refreshViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relay);
        // Cached names are filled in before the first refreshViews so that the row labels show
        // them.
        loadCachedDevices();
        initViews();
        bindRelayClicks();
        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Replies are matched by request id, and a parse result of -1 goes to the error dialog.
        if (event.getRequestId() == queryRequestId) {
            if (MqttResponseParser.parseDeviceList(event, devices) == -1) {
                showQueryError();
            } else {
                refreshDevices();
            }
            return;
        }
        // Any other message whose topic passes isEvent3 triggers a full re-query.
        if (MqttRequests.isEvent3(event.getTopic())) {
            queryDevices();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Only timeouts for this dialog's latest requests are handled; a control timeout
        // re-queries to reload the real states.
        int msgId = event.getRequestId();
        if (msgId == ctrlRequestId) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
            queryDevices();
        } else if (msgId == queryRequestId) {
            showQueryError();
        }
    }

    public final String getDeviceTitle() {
        // One device shows its own display name; any other count, including zero, uses
        // DeviceTypeNames.getTypeName(2).
        if (devices.size() == 1) {
            return DeviceBean.getDisplayName(devices.get(0));
        }
        return DeviceTypeNames.getTypeName(2);
    }

    public final String getRelayName(int relayNo) {
        // Relay names appear only for a single device; with several devices every row label is
        // empty.
        if (devices.size() == 1) {
            return devices.get(0).getRelayName(relayNo);
        }
        return "";
    }

    public final String getRoomText() {
        // With several devices the room line shows the count through format_counter; three devices
        // format it with 3.
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        }
        return getContext().getString(R.string.format_counter, devices.size());
    }

    @Override
    public void show() {
        super.show();
        // Registration happens after super.show(), and the query then replaces the cached states
        // with fresh ones.
        EventBus.getDefault().register(this);
        queryDevices();
    }

    public void loadCachedDevices() {
        for (int i = 0; i < devices.size(); ++i) {
            DeviceBean m = StorageUtil.getCachedJson(StorageUtil.deviceKey(devices.get(i).getSerialNumber()),
                    DeviceBean.class);
            // Fills in names only where the given device has none, so names that are already set
            // are never overwritten from the cache.
            if (m != null && devices.get(i).getRelaysNames() == null) {
                devices.get(i).setRelaysNames(m.getRelaysNames());
            }
        }
    }

    public final void bindRelayClicks() {
        View.OnClickListener listener = this::onRelayClick;
        int[] relayIds = new int[]{ R.id.ll_relay1, R.id.ll_relay2, R.id.ll_relay3, R.id.ll_relay4 };
        for (int i = 0; i < relayIds.length; ++i) {
            View v = findViewById(relayIds[i]);
            v.setOnClickListener(listener);
            // The tag is the row index 0..3, which onRelayClick reads back.
            v.setTag(i);
        }
    }

    /**
     * Devices without this relay are skipped, so an empty list or a relay no device has gives
     * true.
     */
    public final boolean isRelayOn(int idx) {
        for (int i = 0; i < devices.size(); ++i) {
            if (idx < devices.get(i).getRelayCount() && !devices.get(i).isRelayOn(idx)) {
                return false;
            }
        }
        return true;
    }

    public final void refreshViews() {
        for (int i = 0; i < relayStateViews.length; ++i) {
            // Rows at or beyond the highest relay count are hidden; with counts 2 and 3, rows 0..2
            // show and row 3 is GONE.
            if (i < maxRelayCount()) {
                boolean on = isRelayOn(i);
                relayStateViews[i].setChecked(on);
                if (on) {
                    relayStateViews[i].setText(R.string.attr_relay_on);
                } else {
                    relayStateViews[i].setText(R.string.attr_relay_off);
                }
                relayViews[i].setVisibility(View.VISIBLE);
            } else {
                relayViews[i].setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < relayNameViews.length; ++i) {
            String name = getRelayName(i);
            // A null name from the device becomes empty text.
            if (name == null) {
                name = "";
            }
            relayNameViews[i].setText(name);
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
