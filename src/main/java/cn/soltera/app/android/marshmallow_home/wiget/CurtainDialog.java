/*
 * A control dialog for one curtain or a group of curtains: it shows their travel and slat angle,
 * sends motion commands over MQTT, and keeps its display in sync with device state. onCreate
 * builds the views, wires the buttons and seek bars, draws the current state and then registers on
 * the EventBus. User input first updates the DeviceBean list in place and redraws, and only then
 * sends a command. Incoming MQTT replies are matched to the request ids stored in the message-id
 * fields, and state-change events trigger a fresh status query while no slider is being dragged.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dialog.BaseDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;

import com.lczmlc.marshmallow_home.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class CurtainDialog extends BaseDialog {
    public CurtainView curtainView;
    public SeekBar curtainSeekBar;
    public TextView travelText;
    public SeekBar angleSeekBar;
    public TextView angleText;
    /**
     * Set to false while the user is dragging either seek bar, so that a state event does not
     * start a status query whose reply would move the bar under the finger.
     */
    public boolean syncEnabled = true;
    /**
     * Request id of the last control command, used to match publish timeouts; -1 is what
     * sendCurtainCommand treats as a failed send.
     */
    public int pendingMessageId = -1;
    /**
     * Request ids of the last multi-device and single-device status queries; onMqttMessageEvent
     * uses them to decide how to parse a reply.
     */
    public int groupMessageId = -1;
    public int sceneMessageId = -1;
    public final List<DeviceBean> devices = new ArrayList<>();
    public DismissListener dismissListener = null;

    public CurtainDialog(Context context) {
        super(context);
    }

    /**
     * The device list must be filled before show(), because initViews and refreshViews read from
     * it and refreshViews calls devices.get(0), which fails on an empty list.
     */
    public CurtainDialog setDevice(DeviceBean device) {
        devices.clear();
        devices.add(device);
        return this;
    }

    public CurtainDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    public interface DismissListener {
        void onDismiss();
    }

    public CurtainDialog setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * The subgroup dialog gets this dialog's dismissDialog as its dismiss callback, so closing the
     * subgroup dialog also closes this one.
     */
    public final void showSubgroupDialog() {
        new SubgroupDeviceDialog(context)
                .setDevice(devices.get(0))
                .setOnDismissListener(this::dismissDialog)
                .show();
    }

    @Override
    public void dismiss() {
        // Unregistering here balances the register call at the end of onCreate, so a closed dialog
        // stops receiving MQTT events.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    public final void bindListeners() {
        View[] single_device_shade_btns = {
                findViewById(R.id.btn_curtain_open),
                findViewById(R.id.btn_curtain_close),
                findViewById(R.id.btn_curtain_stop),
                findViewById(R.id.btn_subgroup),
        };

        for (View v : single_device_shade_btns) {
            v.setOnClickListener(this);
        }

        curtainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
                if (!fromUser) return;
                // Each seek bar step is 0.01 of travel, so progress 57 becomes 0.57. While
                // dragging, only the local state and the view are updated, and nothing is sent.
                setCurtainTravel(0.01 * level, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                syncEnabled = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                syncEnabled = true;
                // A command is sent once, when the finger lifts, using the final progress.
                setCurtainTravel(0.01 * seekBar.getProgress(), true);
            }
        });

        angleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int angle, boolean fromUser) {
                if (!fromUser) return;
                setAngleTravel(0.01 * angle, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                syncEnabled = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                syncEnabled = true;
                setAngleTravel(0.01 * seekBar.getProgress(), true);
            }
        });
    }

    @Override
    public void initViews() {
        super.initViews();
        curtainSeekBar = findViewById(R.id.sb_curtain);
        travelText = findViewById(R.id.tv_travel);

        angleSeekBar = findViewById(R.id.sb_angle);
        angleText = findViewById(R.id.tv_angle);

        curtainView = findViewById(R.id.view_sheer);

        // The subgroup button appears only when isSingleDevice() holds and the first device has a
        // non-zero subgroup. The angle row appears only when at least one device reports an angle
        // open way.
        findViewById(R.id.btn_subgroup).setVisibility(isSingleDevice() && getChannel() != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_angle).setVisibility(hasAngleControl() ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.tv_name)).setText(getDeviceName());
        ((TextView) findViewById(R.id.tv_room)).setText(getRoomName());

        // The offline warning is shown only in the multi-device case.
        if (hasOfflineDevice() && !isSingleDevice()) {
            showToast(R.string.err_offline);
        }
    }

    /**
     * With one device, the command goes to that device's serial, room and subgroup. Otherwise it
     * goes to the collected serial list. The id returned is kept in pendingMessageId for timeout
     * matching.
     */
    public final void sendCurtainCommand(int order, double travel) {
        // round to two decimals before sending
        travel = new BigDecimal(travel).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (devices.size() == 1) {
            final String deviceSn = devices.get(0).getSerialNumber();
            final int room = devices.get(0).getRoom();
            final int channelNo = devices.get(0).getSubgroup();
            pendingMessageId = MqttRequests.controlDevice(deviceSn, channelNo, room, order, travel);
        } else {
            pendingMessageId = MqttRequests.controlDevicesByList(DeviceBean.collectSerials(devices), order, travel);
        }
        // A returned id of -1 means the request could not be published, so the error is shown
        // right away rather than waiting for a timeout.
        if (pendingMessageId == -1) showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Close and open set every device's travel locally (0.0 and 1.0) and redraw before sending
        // order 2 or order 1. The UI therefore changes at once, without waiting for a device
        // reply.
        if (id == R.id.btn_curtain_close) {
            DelayUtils.sleep(120L);
            setTravelToDevices(0.0);
            refreshViews();
            sendCurtainCommand(2, 0.0);
        }

        if (id == R.id.btn_curtain_open) {
            DelayUtils.sleep(120L);
            setTravelToDevices(1.0);
            refreshViews();
            sendCurtainCommand(1, 1.0);
        }

        if (id == R.id.btn_curtain_stop) {
            DelayUtils.sleep(120L);
            // Stop sends order 0 with the current minimum travel and turns syncing back on.
            sendCurtainCommand(0, getTravel());
            syncEnabled = true;
        }

        if (id == R.id.btn_subgroup) {
            showSubgroupDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_curtain);
        // initViews must run before bindListeners and refreshViews, because both dereference the
        // view fields it assigns. Registering last means events arrive only after the views exist.
        initViews();
        bindListeners();
        refreshViews();
        EventBus.getDefault().register(this);
    }

    public final void refreshViews() {
        // The angle text shows the combined angle fraction scaled to 180, so 0.5 becomes 90.
        travelText.setText(NumberFormats.formatPercent(getTravel()) + "%");
        angleText.setText(getContext().getString(R.string.curtain_angle, (int) (getAngle() * 180)));
        curtainView
                .setOpenWay(devices.get(0).getOpenWay())
                .setTravel(getTravel())
                .setAngle(getAngle())
                .refresh();

        int progress = NumberFormats.toProgress(getTravel());
        // Progress is written only when it differs, which avoids needless updates. Calls made here
        // pass fromUser = false, so they do not loop back into setCurtainTravel or setAngleTravel.
        if (progress != curtainSeekBar.getProgress()) {
            curtainSeekBar.setProgress(progress);
        }

        progress = NumberFormats.toProgress(getAngle());
        if (progress != angleSeekBar.getProgress()) {
            angleSeekBar.setProgress(progress);
        }
    }

    /**
     * This is true only when the list holds exactly one device and that device's isSnEmpty() is
     * true. It decides both the query format in sendStatusQuery and which state topics are
     * ignored.
     */
    public final boolean isSingleDevice() {
        if (devices.size() == 1) {
            return devices.get(0).isSnEmpty();
        } else {
            return false;
        }
    }

    public final boolean hasOfflineDevice() {
        for (DeviceBean device : devices) {
            if (device.isStateOff()) {
                return true;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Replies are routed by request id first. The multi-device reply updates the existing
        // DeviceBean list in place.
        final int messageId = event.getRequestId();
        event.getDeviceSn();
        if (messageId == groupMessageId) {
            MqttResponseParser.parseDeviceList(event, devices);
            refreshViews();
        } else if (messageId == sceneMessageId) {
            final List<GroupBean> groups = new ArrayList<>();
            if (MqttResponseParser.parseGroupList(event, groups) && groups.size() > 0) {
                // This local list shadows the field. The field is replaced only when the first
                // parsed device equalsDevice the first current one, so a reply about another
                // device is ignored.
                final List<DeviceBean> devices = new ArrayList<>();
                GroupBean.collectDevices(groups, devices);
                if (devices.size() > 0) {
                    if (this.devices.get(0).equalsDevice(devices.get(0))) {
                        // keep the locally known name and room
                        devices.get(0).setName(this.devices.get(0).getName());
                        devices.get(0).setRoomName(this.devices.get(0).getRoomName());
                        this.devices.clear();
                        this.devices.addAll(devices);
                        refreshViews();
                    }
                }
            }
        } else if (MqttRequests.isStateEvent(event.getTopic())) {
            // A state topic that matches isEvent5 is ignored for a single device, and one that
            // matches isEvent3 is ignored for a group. Any other state topic triggers a query,
            // unless a slider is being dragged.
            if (MqttRequests.isEvent5(event.getTopic()) && !isSingleDevice()) return;
            if (MqttRequests.isEvent3(event.getTopic()) && isSingleDevice()) return;
            if (syncEnabled) sendStatusQuery();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        final int messageId = event.getRequestId();
        // Only timeouts of control commands produce a toast. Timeouts of status queries are
        // ignored.
        if (messageId == pendingMessageId) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * The angle is sent with order 11 and travel with order 3, but only when remoteControl is
     * true, which is the drag-release case.
     */
    public final void setAngleTravel(double angle, boolean remoteControl) {
        applyAngleToDevices(angle);
        refreshViews();
        if (remoteControl) sendCurtainCommand(11, angle);
    }

    public final void setCurtainTravel(double travel, boolean remoteControl) {
        setTravelToDevices(travel);
        refreshViews();
        if (remoteControl) sendCurtainCommand(3, travel);
    }

    public final void setTravelToDevices(double travel) {
        for (DeviceBean device : devices) {
            device.setTravel(travel);
        }
    }

    public final void applyAngleToDevices(double angle) {
        for (DeviceBean device : devices) {
            // The angle is stored through setCalibrationOffset, and only on devices whose
            // isOpenWayAngle() is true. Other devices keep their value.
            if (device.isOpenWayAngle()) device.setCalibrationOffset(angle);
        }
    }

    /**
     * A single device is queried by an array holding one entry, with a7 = 3, a8 = room and a9 =
     * subgroup, and its reply comes back under sceneMessageId. A group is queried by its serial
     * list under groupMessageId.
     */
    public final void sendStatusQuery() {
        if (isSingleDevice()) {
            final JSONArray entries = new JSONArray();
            final JSONObject item = new JSONObject();
            try {
                item.put("a7", 3);
                item.put("a8", devices.get(0).getRoom());
                item.put("a9", getChannel());
                entries.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sceneMessageId = MqttRequests.queryEntriesByArray(entries);
        } else {
            groupMessageId = MqttRequests.queryDevicePageBySns(DeviceBean.collectSerials(devices));
        }
    }

    public final String getDeviceName() {
        if (devices.size() == 1) {
            return DeviceBean.getDisplayName(devices.get(0));
        } else {
            // For a group, the title is the type name for kind 3 rather than any device's own
            // name.
            return DeviceTypeNames.getTypeName(3);
        }
    }

    public final int getDeviceKind() {
        if (devices.size() >= 1) {
            return devices.get(0).getDevType();
        } else {
            return 0;
        }
    }

    public final String getRoomName() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        } else {
            // For a group, the room line shows the number of devices through the format_counter
            // string.
            return getContext().getString(R.string.format_counter, devices.size());
        }
    }

    public final int getChannel() {
        if (devices.size() >= 1) {
            return devices.get(0).getSubgroup();
        } else {
            return 0;
        }
    }

    /**
     * Returns the smallest calibration offset among devices with an angle open way, capped at 1.0.
     * For example, offsets 0.3 and 0.8 give 0.3. If no device has an angle open way, it returns
     * -1.0.
     */
    public final double getAngle() {
        double angle = 1.0;
        boolean present = false;
        for (DeviceBean device : devices) {
            if (device.isOpenWayAngle()) {
                present = true;
                if (device.getCalibrationOffset() < angle) {
                    angle = device.getCalibrationOffset();
                }
            }
        }
        return present ? angle : -1.0;
    }

    /**
     * Returns the smallest travel among devices whose hasLevel() is true, starting from 1.0.
     * Travels 0.4 and 0.7 give 0.4, and when no device has a level the result stays 1.0. This is
     * the value shown on the bar and sent with stop.
     */
    public final double getTravel() {
        double travel = 1.0;
        for (DeviceBean device : devices) {
            if (device.hasLevel() && device.getTravel() < travel) {
                travel = device.getTravel();
            }
        }
        return travel;
    }

    public final boolean hasAngleControl() {
        for (DeviceBean device : devices) {
            if (device.isOpenWayAngle()) {
                return true;
            }
        }
        return false;
    }
}
