/*
 * Edits a device's room, serial-port parameters and forward flag, then sends them all in one MQTT
 * config request. The place and the device arrive as JSON intent extras. Each row click opens a
 * choice or input dialog. The dialog's callback writes into the in-memory device and calls
 * refreshViews, which redraws the title and every row. Submitting shows a loading state, builds a
 * JSON payload and records the request ID; an EventBus reply or timeout carrying that ID ends the
 * loading state with a success or failure toast.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ISerialSettings3Activity extends BaseActivity {

    /**
     * Both are parsed from intent extras in initData. Every dialog callback mutates device in
     * place, and nothing leaves the page until submitSettings sends its current values.
     */
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public TextView tvRoom;
    public TextView tvRate;
    public TextView tvData;
    public TextView tvParity;
    public TextView tvStop;
    public TextView tvFlow;
    public TextView tvAddr;
    public TextView tvForward;
    /** 等待响应的请求 ID，-1 表示无 */
    public int pendingRequestId = -1;

    /**
     * Each apply method is a dialog callback: it casts the chosen item's value back to Integer,
     * stores it on the device or its serial block and redraws, so the row text always shows the
     * unsaved edit.
     */
    private void applyDataFormat(ChoiceItem selectedItem) {
        device.getSerial().setDataBits((Integer) selectedItem.getValue());
        refreshViews();
    }

    private void applyFlow(ChoiceItem selectedItem) {
        device.getSerial().setFlowControl((Integer) selectedItem.getValue());
        refreshViews();
    }

    private void applyForward(ChoiceItem selectedItem) {
        device.setForward((Integer) selectedItem.getValue());
        refreshViews();
    }

    private void applyParity(ChoiceItem selectedItem) {
        device.getSerial().setParity((Integer) selectedItem.getValue());
        refreshViews();
    }

    private void applyBaudRate(ChoiceItem selectedItem) {
        int baudRate = (Integer) selectedItem.getValue();
        // -1 is the custom entry added by showBaudRateDialog. It is never stored as a rate; it
        // opens the free-form input dialog, whose callback sets the baud instead.
        if (baudRate == -1) {
            showCustomBaudRateDialog();
        } else {
            device.getSerial().setBaud(baudRate);
            refreshViews();
        }
    }

    private void applyRoom(RoomBean selectedRoom) {
        device.setRoom(selectedRoom.getId());
        refreshViews();
    }

    private void applyStopBits(ChoiceItem selectedItem) {
        device.getSerial().setStopBits((Integer) selectedItem.getValue());
        refreshViews();
    }

    /**
     * Fed by a dialog set to number input with a 9-character limit, so text like 921600 parses
     * directly; nine digits top out at 999999999, inside int range. Always returns true.
     */
    private boolean applyCustomBaudRate(String text) {
        device.getSerial().setBaud(Integer.parseInt(text));
        refreshViews();
        return true;
    }

    /**
     * Fed by showAddressDialog. The parsed number becomes the serial address that submitSettings
     * sends as "DA".
     */
    private boolean applyAddress(String text) {
        device.getSerial().setDa(Integer.parseInt(text));
        refreshViews();
        return true;
    }

    /**
     * 显示数据格式选择对话框
     */
    public final void showDataFormatDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        // The value is the data bit count, 8 or 7, and the label formats that same number into the
        // string resource.
        choices.add(new ChoiceItem(8, getString(R.string.ISerial_Settings3_data_format, 8)));
        choices.add(new ChoiceItem(7, getString(R.string.ISerial_Settings3_data_format, 7)));

        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_data))
                .setItems(choices)
                .setOnChoiceListener(this::applyDataFormat)
                .show();
    }

    /**
     * 显示流控选择对话框
     */
    public final void showFlowDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        // 0, 1 and 2 are the codes flowLabel turns into the none, soft and hard labels; the chosen
        // code is stored and later sent as "F".
        for (int flowControl : new int[]{0, 1, 2}) {
            choices.add(new ChoiceItem(flowControl, flowLabel(flowControl)));
        }

        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_flow))
                .setItems(choices)
                .setOnChoiceListener(this::applyFlow)
                .show();
    }

    /**
     * 显示转发设置选择对话框
     */
    public final void showForwardDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, getString(R.string.ISerial_Settings3_forward_disable)));
        choices.add(new ChoiceItem(1, getString(R.string.ISerial_Settings3_forward_enable)));

        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_forward))
                .setItems(choices)
                .setOnChoiceListener(this::applyForward)
                .show();
    }

    /**
     * 显示奇偶校验选择对话框
     */
    public final void showParityDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        // Indexes 0 to 4 line up with parityLabel's cases: 0 none, 1 even, 2 odd, 3 mark, 4 space.
        for (int index = 0; index <= 4; ++index) {
            choices.add(new ChoiceItem(index, parityLabel(index)));
        }

        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_parity))
                .setItems(choices)
                .setOnChoiceListener(this::applyParity)
                .show();
    }

    /**
     * 显示波特率选择对话框
     */
    public final void showBaudRateDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        // -1 marks the custom entry; applyBaudRate checks for it before storing anything.
        for (int baudRate : new int[]{9600, 19200, 38400, 115200, -1}) {
            if (baudRate == -1) {
                choices.add(new ChoiceItem(baudRate, getString(R.string.custom)));
            } else {
                choices.add(new ChoiceItem(baudRate, Integer.toString(baudRate)));
            }
        }
        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_rate))
                .setItems(choices)
                .setOnChoiceListener(this::applyBaudRate)
                .show();
    }

    /**
     * 显示房间选择对话框
     */
    public final void showRoomDialog() {
        // The current room is looked up from the device's room ID so the dialog can show it. The
        // selection goes to applyRoom, which stores only the room's ID.
        new RoomChoiceDialog(this).setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(this::applyRoom)
                .show();
    }

    /**
     * 显示停止位选择对话框
     */
    public final void showStopBitsDialog() {
        List<ChoiceItem> choices = new ArrayList<>();
        // Stop bits are offered as 1 or 2, with the number serving as both label and stored value.
        for (int stopBits : new int[]{1, 2}) {
            choices.add(new ChoiceItem(stopBits, Integer.toString(stopBits)));
        }

        new ChoiceDialog(this).setTitleText(getString(R.string.ISerial_Settings3_stop))
                .setItems(choices)
                .setOnChoiceListener(this::applyStopBits)
                .show();
    }

    /**
     * 显示自定义波特率对话框
     */
    public final void showCustomBaudRateDialog() {
        // Prefilled with the current baud as text. An empty entry is met with the rate_null
        // message set here.
        new InputDialog<>(this).setTitleText(getString(R.string.ISerial_Settings3_rate))
                .setMaxLength(9)
                .setText(Integer.toString(device.getSerial().getBaud()))
                .setNumberInput()
                .setEmptyError(R.string.ISerial_Settings3_rate_null)
                .setOnConfirmListener(this::applyCustomBaudRate)
                .show();
    }

    /**
     * Any code other than 1 or 2 falls to the none label, so an unexpected value from the device
     * still displays.
     */
    public final String flowLabel(int flow) {
        return getString(switch (flow) {
            case 2 -> R.string.ISerial_Settings3_flow_hard;
            case 1 -> R.string.ISerial_Settings3_flow_soft;
            default -> R.string.ISerial_Settings3_flow_none;
        });
    }

    /**
     * Like flow codes, any parity code outside 1 to 4 displays as none.
     */
    public final String parityLabel(int parity) {
        return getString(switch (parity) {
            case 1 -> R.string.ISerial_Settings3_parity_even;
            case 2 -> R.string.ISerial_Settings3_parity_odd;
            case 3 -> R.string.ISerial_Settings3_parity_mark;
            case 4 -> R.string.ISerial_Settings3_parity_space;
            default -> R.string.ISerial_Settings3_parity_none;
        });
    }

    /**
     * Reached from submitSettings when no request ID is returned, and from both EventBus handlers;
     * it always hides the loading indicator that submitSettings showed.
     */
    public final void onSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.save_fail));
        }
    }

    /**
     * 显示地址输入对话框
     */
    public final void showAddressDialog() {
        // Prefilled with the current address. The range 1 to 65534 and the 5-character limit are
        // set here, and the confirmed text goes to applyAddress.
        new InputDialog<>(this).setTitleText(getString(R.string.ISerial_Settings3_addr))
                .setMaxLength(5)
                .setText(Integer.toString(device.getSerial().getDa()))
                .setNumberInput()
                .setRange(R.string.ISerial_Settings3_addr_range, 1, 65534)
                .setOnConfirmListener(this::applyAddress)
                .show();
    }

    /**
     * 刷新页面视图
     */
    public final void refreshViews() {
        // The title is rebuilt as well, because buildLabel takes the room, so changing the room
        // changes the title.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

        // 显示房间标签
        tvRoom.setText(placeSettings.getRoomName(device.getRoom()));

        // 显示串口配置
        DeviceBean.Serial serial = device.getSerial();
        // When the device has no serial block, the serial rows keep whatever text they had rather
        // than being cleared.
        if (serial != null) {
            tvRate.setText(Integer.toString(serial.getBaud()));
            tvData.setText(Integer.toString(serial.getDataBits()));
            tvParity.setText(parityLabel(serial.getParity()));
            tvStop.setText(Integer.toString(serial.getStopBits()));
            tvFlow.setText(flowLabel(serial.getFlowControl()));
            tvAddr.setText(Integer.toString(serial.getDa()));
        }

        // Any nonzero forward value shows as enabled.
        if (device.getForward() == 0) {
            tvForward.setText(R.string.ISerial_Settings3_forward_disable);
        } else {
            tvForward.setText(R.string.ISerial_Settings3_forward_enable);
        }
    }

    /**
     * 提交设备配置
     */
    public final void submitSettings() {
        // Loading stays visible until onSaveResult runs: either at once on a -1 ID, or when a
        // matching reply or timeout event arrives.
        showLoading();

        JSONObject data = new JSONObject();
        JSONObject serial = new JSONObject();

        // Payload shape, e.g.
        // {"room":3,"forward":1,"serial":{"B":9600,"D":8,"P":0,"S":1,"F":0,"DA":1}}; the serial
        // keys are these short letters, not the getter names.
        try {
            data.put("room", device.getRoom());
            data.put("forward", device.getForward());

            serial.put("B", device.getSerial().getBaud());
            serial.put("D", device.getSerial().getDataBits());
            serial.put("P", device.getSerial().getParity());
            serial.put("S", device.getSerial().getStopBits());
            serial.put("F", device.getSerial().getFlowControl());
            serial.put("DA", device.getSerial().getDa());

            data.put("serial", serial);

        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever keys were
            // put before it.
            e.printStackTrace();
        }

        // The stored ID is what both EventBus handlers compare against; -1 is treated as an
        // immediate failed save.
        pendingRequestId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), data);
        if (pendingRequestId == -1) {
            onSaveResult(false);
        }
    }

    /**
     * Each ID handled here must also be in the list in bindListeners, or its click never arrives.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomDialog();
        } else if (id == R.id.tv_rate) {
            showBaudRateDialog();
        } else if (id == R.id.tv_data) {
            showDataFormatDialog();
        } else if (id == R.id.tv_parity) {
            showParityDialog();
        } else if (id == R.id.tv_stop) {
            showStopBitsDialog();
        } else if (id == R.id.tv_flow) {
            showFlowDialog();
        } else if (id == R.id.tv_addr) {
            showAddressDialog();
        } else if (id == R.id.tv_forward) {
            showForwardDialog();
        } else if (id == R.id.btn_submit) {
            submitSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iserial_settings3);

        // Order matters: refreshViews reads device, placeSettings and the TextViews, so data and
        // views must be set up first.
        initData();
        initViews();
        bindListeners();

        refreshViews();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int status = event.getResultCode();
        // Events for other requests are ignored. A result code of 0 counts as success and any
        // other code as failure; pendingRequestId keeps its value afterwards.
        if (requestId == pendingRequestId) {
            onSaveResult(status == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout for the pending request reports failure through the same path as a
        // failed reply.
        if (event.getRequestId() == pendingRequestId) {
            onSaveResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received from the first onStart until onDestroy, so a reply arriving while the
        // page is stopped is still handled.
        if (!EventBus.getDefault().isRegistered(this)) {
            // The guard is needed because onStart runs again after every stop, and EventBus throws
            // if an already registered subscriber registers again.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so the bus stops delivering events to the activity as it is
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initData() {
        super.initData();

        // Both extras hold JSON text under the keys "placeSettings" and "device"; what fromJson
        // returns becomes the state every other method reads.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // These IDs mirror the branches of onClick; this activity is the single click listener for
        // all of them.
        int[] ids = new int[]{R.id.tv_room, R.id.tv_rate, R.id.tv_data, R.id.tv_parity,
                R.id.tv_stop, R.id.tv_flow, R.id.tv_addr, R.id.tv_forward, R.id.btn_submit};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        tvRoom = findViewById(R.id.tv_room);
        tvRate = findViewById(R.id.tv_rate);
        tvData = findViewById(R.id.tv_data);
        tvParity = findViewById(R.id.tv_parity);
        tvStop = findViewById(R.id.tv_stop);
        tvFlow = findViewById(R.id.tv_flow);
        tvAddr = findViewById(R.id.tv_addr);
        tvForward = findViewById(R.id.tv_forward);
    }
}
