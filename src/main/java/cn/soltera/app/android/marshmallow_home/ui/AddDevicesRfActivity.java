/*
 * Drives the RF device-adding screen through MQTT request and reply events. onStart registers with
 * EventBus and asks for the current place's settings. That reply starts a paged listing of type-12
 * devices as gateways, which are picked automatically when there is one and offered in a
 * ChoiceDialog otherwise. Choosing a gateway starts the radar and sends the scan command. A
 * successful scan reply starts repeated paged polls whose results are grouped by device type into
 * the list, and the scan is re-sent once lastScanTime is more than 30 s old. Replies are routed by
 * comparing their request id with the four id fields, so each field must hold the id of the latest
 * request of its kind.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SimpleProperty;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RadarView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own back interceptor, so leaving the screen after a gateway was chosen first sends
 * the scan command with duration 0.
 */
public class AddDevicesRfActivity extends BaseActivity implements MyActivity.BackInterceptor {
    public RecyclerView recyclerView;
    public RadarView radarView;
    public Button doneButton;

    /**
     * Each id holds the value MqttRequests returned for the latest request of that kind, or -1
     * when none was sent or publishing failed; both event handlers match incoming events against
     * these fields.
     */
    public int gatewayRequestId = -1;
    public int autoGatewayRequestId = -1;
    public int scanResultRequestId = -1;
    public int scanRequestId = -1;
    /**
     * Wall-clock milliseconds of the last scan reply with status 0; pollDeviceResults re-sends the
     * scan once this is more than 30000 ms in the past.
     */
    public long lastScanTime = 0;

    /**
     * Filled from the registerCurrentPlace reply and used by showGatewayChoice to resolve each
     * gateway's room, so listing starts only after it parsed to a non-null value.
     */
    public PlaceSettingsBean placeSettings;
    public DeviceBean selectedGateway;
    /**
     * gatewayList collects the pages of the gateway listing, deviceList the pages of scan results,
     * and propertyList the per-type summary that the adapter shows by reference.
     */
    public final List<DeviceBean> gatewayList = new ArrayList<>();
    public final List<DeviceBean> deviceList = new ArrayList<>();
    public final List<SimpleProperty> propertyList = new ArrayList<>();

    /**
     * Offset 0 starts a fresh listing by clearing earlier results, and later offsets, taken from
     * the parser's return value, append to it. A failed publish (-1) goes straight to the
     * no-gateway dialog.
     */
    public final void requestGatewayList(int offset) {
        if (offset == 0)
            gatewayList.clear();

        List<Integer> devTypes = new ArrayList<>();
        devTypes.add(12);

        gatewayRequestId = MqttRequests.queryDevicesPage(offset, 999, null, devTypes, null, MqttRequests.emptyIntList);
        if (gatewayRequestId == -1) {
            showNoRfGatewayError();
        }
    }

    /**
     * With exactly one gateway no dialog is shown. Otherwise each gateway becomes a choice
     * labelled by its room and itself, with an offline suffix when its state is off; choosing
     * starts the scan and cancelling closes the screen.
     */
    public final void showGatewayChoice() {
        if (gatewayList.size() == 1) {
            selectGateway(gatewayList.get(0));
            return;
        }

        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < gatewayList.size(); i++) {
            DeviceBean bean = gatewayList.get(i);
            String label = DeviceBean.buildLabel(placeSettings.findRoom(bean.getRoom()), bean);
            if (bean.isStateOff()) {
                label += "(" + getString(R.string.add_devices_offline) + ")";
            }
            items.add(new ChoiceItem(bean, label, i, false, bean.isOnline()));
        }

        new ChoiceDialog(AddDevicesRfActivity.this)
                .setTitleText(getString(R.string.add_devices_rf_choice_gateway))
                .setItems(items)
                .setOnChoiceListener(this::onGatewayChosen)
                .setOnCancel(this::closeOnGatewayCancel)
                .show();
    }

    private void onGatewayChosen(ChoiceItem item) {
        selectGateway((DeviceBean) item.getValue());
    }

    private void closeOnGatewayCancel() {
        finish();
    }

    /**
     * Retry restarts the listing from offset 0; the negative button closes the screen and returns
     * true.
     */
    public final void showNoRfGatewayError() {
        new MessageDialog(AddDevicesRfActivity.this)
                .setTitleText(getString(R.string.err_add_devices_null_rf_gateway_title))
                .setMessage(R.string.err_add_devices_null_rf_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(this::retryGatewayList)
                .setOnNegativeListener(this::closeOnRetryCancel)
                .show();
    }

    private void retryGatewayList() {
        requestGatewayList(0);
    }

    private boolean closeOnRetryCancel() {
        finish();
        return true;
    }

    /**
     * The loading indicator stays up until the gateway list arrives or the auto-gateway error
     * dialog hides it; a failed publish shows that dialog at once.
     */
    public final void requestAutoGateway() {
        showLoading();
        autoGatewayRequestId = MqttRequests.registerCurrentPlace();
        if (autoGatewayRequestId == -1) {
            showNoAutoGatewayError();
        }
    }

    /**
     * Hides loading before offering either a retry, which repeats the whole place request, or
     * closing the screen.
     */
    public final void showNoAutoGatewayError() {
        hideLoading();
        new MessageDialog(AddDevicesRfActivity.this)
                .setTitleText(getString(R.string.err_add_devices_auto_null_gateway_title))
                .setMessage(R.string.err_add_devices_auto_null_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(this::rescanAutoGateway)
                .setOnNegativeListener(this::closeOnAutoCancel)
                .show();
    }

    private void rescanAutoGateway() {
        requestAutoGateway();
    }

    private boolean closeOnAutoCancel() {
        finish();
        return true;
    }

    /**
     * Runs once the parser reports the last page; an empty list is handled like a failed request.
     */
    public final void onGatewayListReceived() {
        hideLoading();
        if (gatewayList.size() == 0) {
            showNoRfGatewayError();
        } else {
            showGatewayChoice();
        }
    }

    /**
     * Rebuilds the summary from scratch: each device increments the entry with the same devType or
     * adds a new entry with count 1. For example, devTypes 3, 3, 5 give entries 3 with count 2 and
     * 5 with count 1, in first-seen order.
     */
    public final void refreshPropertySummary() {
        propertyList.clear();
        for (DeviceBean bean : deviceList) {
            SimpleProperty property = null;
            for (SimpleProperty item : propertyList) {
                if (item.devType == bean.getDevType()) {
                    property = item;
                    break;
                }
            }

            if (property == null) {
                property = new SimpleProperty();
                property.devType = bean.getDevType();
                property.count = 1;
                property.name = DeviceTypeNames.getTypeName(bean.getDevType());
                propertyList.add(property);
            } else {
                property.count++;
            }
        }

        // The adapter is created on the first call and keeps a reference to propertyList, so later
        // calls only refill that list in place and notify.
        SimplePropertyAdapter adapter = (SimplePropertyAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SimplePropertyAdapter(R.layout.item_add_devices_auto, propertyList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Done stays disabled and shows the scanning text until at least one device has been
        // found.
        doneButton.setEnabled(propertyList.size() > 0);
        if (propertyList.size() > 0) {
            doneButton.setText(R.string.done);
        } else {
            doneButton.setText(R.string.add_devices_scanning);
        }
    }

    /**
     * Must run before startScan, which reads the serial number from selectedGateway.
     */
    public final void selectGateway(DeviceBean bean) {
        selectedGateway = bean;

        radarView.start();
        startScan(false);
    }

    public final void startGatewayListing() {
        requestGatewayList(0);
    }

    /**
     * A fresh scan asks for duration 40, and a retry (back or Done) asks for 0. When publishing
     * fails, the same call is repeated after 5000 ms, and restartScan skips it if the activity is
     * finishing or destroyed by then.
     */
    public final void startScan(boolean isRetry) {
        int duration = isRetry ? 0 : 40;
        scanRequestId = MqttRequests.startTimedCommType4(selectedGateway.getSerialNumber(), duration);
        if (scanRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(AddDevicesRfActivity.this,
                    R.string.add_devices_scanning_fail));
            ThreadUtil.postDelayed(() -> restartScan(isRetry), 5000);
        }
    }

    /**
     * Offset 0 clears the device list before a new round. delay true waits 3000 ms before
     * querying, which paces the rounds after a complete result; delay false queries at once, for
     * follow-up pages and after timeouts. Example: lastScanTime 1000 and now 32000 give 31000 <
     * 32000, so the scan is re-sent instead of polling, and polling resumes with that scan's
     * reply.
     */
    public final void pollDeviceResults(int offset, boolean delay) {
        long now = System.currentTimeMillis();
        // after 30 s without a fresh scan start, the scan is started again
        if (lastScanTime + 30000 < now) {
            startScan(false);
        } else {
            if (offset == 0)
                deviceList.clear();

            if (delay) {
                ThreadUtil.postDelayed(() -> pollGatewayScan(offset), 3000);
            } else {
                scanResultRequestId = MqttRequests.queryAllEntries();
            }
        }
    }

    /**
     * Keeps a delayed poll from running once the activity is finishing or destroyed.
     */
    private void pollGatewayScan(int offset) {
        if (!isFinishing() && !isDestroyed()) {
            pollDeviceResults(offset, false);
        }
    }

    private void restartScan(boolean isRetry) {
        if (!isFinishing() && !isDestroyed()) {
            startScan(isRetry);
        }
    }

    /**
     * Binds each summary entry to its type name and a count prefixed with x, such as x2.
     */
    public class SimplePropertyAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {
        public SimplePropertyAdapter(int layoutRes, List<SimpleProperty> dataLst) {
            super(layoutRes, dataLst);
        }

        @Override
        public void convert(BaseViewHolder viewHolder, SimpleProperty property) {
            viewHolder.setText(R.id.tv_name, property.name);
            viewHolder.setText(R.id.tv_count, "x" + property.count);
        }
    }

    /**
     * When a gateway was chosen, sends the scan command with duration 0 before the back press is
     * handled; false goes back to MyActivity's back handling.
     */
    @Override
    public boolean interceptBack() {
        if (selectedGateway != null) {
            startScan(true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_done:
                // Sends the duration-0 scan command before opening device management and closing
                // this screen.
                startScan(true);
                startActivity(new Intent(this, DeviceMgmtActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices_rf);

        // initViews must precede bindListeners because the listeners attach to the views it finds.
        initViews();
        bindListeners();
    }

    /**
     * Device-list parsing returns -1 on failure, 0 when the last page was read, or the offset of
     * the next page, which is requested right away. A complete scan result refreshes the summary
     * and schedules the next round 3 s later, and a scan reply with status 0 records lastScanTime
     * and starts polling from offset 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int status = event.getResultCode();

        if (requestId == autoGatewayRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                startGatewayListing();
            } else {
                showNoAutoGatewayError();
            }
        } else if (requestId == gatewayRequestId) {
            int result = MqttResponseParser.parseDeviceList(event, gatewayList);
            if (result == -1) {
                showNoRfGatewayError();
            } else if (result == 0) {
                onGatewayListReceived();
            } else {
                requestGatewayList(result);
            }
        } else if (requestId == scanResultRequestId) {
            int result = MqttResponseParser.parseDeviceList(event, deviceList);
            if (result == -1) {
                showToast(R.string.add_devices_result_fail);
            } else if (result == 0) {
                refreshPropertySummary();
                pollDeviceResults(0, true);
            } else {
                pollDeviceResults(result, false);
            }
        } else if (requestId == scanRequestId) {
            if (status == 0) {
                lastScanTime = System.currentTimeMillis();
                pollDeviceResults(0, false);
            } else {
                showToast(ErrorMessages.getStatusMessage(AddDevicesRfActivity.this,
                        R.string.add_devices_scanning_fail));
            }
        }
    }

    /**
     * Timed-out listing and place requests show their error dialogs. A timed-out result query is
     * re-sent at once from offset 0, and a timed-out scan shows a toast and is re-sent at once
     * with duration 40.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == gatewayRequestId) {
            showNoRfGatewayError();
        } else if (requestId == autoGatewayRequestId) {
            showNoAutoGatewayError();
        } else if (requestId == scanResultRequestId) {
            pollDeviceResults(0, false);
        } else if (requestId == scanRequestId) {
            showToast(ErrorMessages.getStatusMessage(AddDevicesRfActivity.this,
                    R.string.add_devices_scanning_fail));
            startScan(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration must come before requestAutoGateway so its reply is delivered; because this
        // runs on every start, returning to the screen restarts the flow from the place request.
        EventBus.getDefault().register(this);
        requestAutoGateway();
    }

    @Override
    public void onStop() {
        // Once unregistered, replies that arrive while the activity is stopped are not delivered
        // to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        doneButton.setOnClickListener(this);
        setBackInterceptor(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        radarView = findViewById(R.id.radarView);
        recyclerView = findViewById(R.id.recycler_view);
        // The layout manager is set here, before refreshPropertySummary first attaches the
        // adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        doneButton = findViewById(R.id.btn_done);
        setTitle(R.string.add_devices_rf_title);
    }
}
