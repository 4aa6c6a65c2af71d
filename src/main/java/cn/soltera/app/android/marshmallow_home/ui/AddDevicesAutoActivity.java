/*
 * Runs Zigbee auto-add: queries the place settings, pages through type-4 gateway devices, and
 * picks one automatically or through a chooser dialog. For the chosen gateway it sends a timed
 * scan command with duration 40; once the reply carries result 0 it fetches all entries into
 * scannedDevices, shows their counts grouped by type, and polls again after 3 seconds. A poll made
 * more than 30 seconds after the last acknowledged scan resends the scan command instead, and Done
 * (or Back once a gateway is chosen) sends duration 0. Four request ids route MQTT replies and
 * timeouts to these stages, and delayed tasks check that the activity is still alive before
 * acting.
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
 * 自动扫描
 */
public class AddDevicesAutoActivity extends BaseActivity
        implements MyActivity.BackInterceptor {

    public Button doneButton;
    public RecyclerView recyclerView;
    public RadarView radarView;

    public PlaceSettingsBean placeSettings;

    /**
     * One id per stage: place query, gateway search, entry poll and scan command; each is -1 until
     * its request is sent.
     */
    public int gatewayRequestId = -1, searchRequestId = -1, deviceListRequestId = -1, scanRequestId = -1;
    /**
     * Starting at 0 means any poll before a scan is acknowledged finds 30 seconds elapsed and
     * resends the scan command.
     */
    public long scanStartTime = 0;

    /**
     * Null until selectGateway; startScanWith reads its serial number, so scan commands may only
     * be sent after a gateway is chosen.
     */
    public DeviceBean selectedGateway;
    public final List<DeviceBean> gatewayDevices = new ArrayList<>();


    public final List<DeviceBean> scannedDevices = new ArrayList<>();
    /**
     * The adapter's data list; it is emptied and refilled in place so the adapter keeps the same
     * list object.
     */
    public final List<SimpleProperty> scanProperties = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices_auto);

        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        radarView = findViewById(R.id.radarView);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        doneButton = findViewById(R.id.btn_done);
        setTitle(R.string.add_devices_zigbee_title);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        doneButton.setOnClickListener(this);
        setBackInterceptor(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        //->AddDevicesAutoActivity
        queryGateway();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 返回时发送时长为 0 的扫描命令
     */
    @Override
    public boolean interceptBack() {
        // Sends duration 0 only when a gateway exists to address; returns false in every case.
        if (selectedGateway != null) {
            startScanWith(true);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_done) {
            // Sends duration 0 to the gateway before opening device management and closing this
            // screen.
            startScanWith(true);
            startActivity(new Intent(this, DeviceMgmtActivity.class));
            finish();
        }
    }

    /**
     * Rebuilds the per-type counts in first-seen order; e.g. scanned types 7, 7, 3 give (7, x2)
     * then (3, x1), matched by a linear search over the groups built so far.
     */
    public final void updateDeviceList() {
        scanProperties.clear();
        for (DeviceBean device : scannedDevices) {
            SimpleProperty scanProperty = null;
            for (SimpleProperty scanProperties1 : scanProperties) {
                if (scanProperties1.devType == device.getDevType()) {
                    scanProperty = scanProperties1;
                    break;
                }
            }
            if (scanProperty == null) {
                scanProperty = new SimpleProperty();
                scanProperty.count = 1;
                scanProperty.devType = device.getDevType();
                scanProperty.name = DeviceTypeNames.getTypeName(device.getDevType());
                scanProperties.add(scanProperty);
            } else {
                scanProperty.count++;
            }
        }
        // The adapter is created once around scanProperties, so later rebuilds only need
        // notifyDataSetChanged.
        PropertyAdapter adapter = (PropertyAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PropertyAdapter(R.layout.item_add_devices_auto, scanProperties);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Done becomes usable only once something has been scanned; until then its label shows the
        // scanning text.
        doneButton.setEnabled(scanProperties.size() > 0);
        if (scanProperties.size() > 0) {
            doneButton.setText(R.string.done);
        } else {
            doneButton.setText(R.string.add_devices_scanning);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int errorCode = event.getResultCode();
        if (requestId == gatewayRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                //->AddDevicesAutoActivity
                startScan();
            } else {
                //->AddDevicesAutoActivity
                showGatewayNotFound();
            }
        } else if (requestId == searchRequestId) {
            // Gateway pages are appended; 0 ends the search and any other value requests the next
            // page with that id.
            int newRequestId = MqttResponseParser.parseDeviceList(event, gatewayDevices);
            if (newRequestId == -1) {
                //->AddDevicesAutoActivity
                onDeviceRequestFailed();
                return;
            } else if (newRequestId == 0) {
                //->AddDevicesAutoActivity
                onGatewayDevicesLoaded();
                return;
            }
            //->AddDevicesAutoActivity
            requestScanDevices(newRequestId);
        } else if (requestId == deviceListRequestId) {
            // On 0 the counts are refreshed and the next poll is scheduled 3 seconds later; on -1
            // a toast is shown and no further poll is scheduled.
            int newRequestId = MqttResponseParser.parseDeviceList(event, scannedDevices);
            if (newRequestId == -1) {
                //获取失败
                showToast(R.string.add_devices_result_fail);
                return;
            } else if (newRequestId == 0) {
                updateDeviceList();
                //->AddDevicesAutoActivity
                scanDevices(0, true);
                return;
            }
            //->AddDevicesAutoActivity
            scanDevices(newRequestId, false);
        } else if (requestId == scanRequestId) {
            // Only result 0 confirms the scan, which resets the 30-second window and begins
            // polling immediately.
            if (errorCode == 0) {
                scanStartTime = System.currentTimeMillis();
                //->AddDevicesAutoActivity
                scanDevices(0, false);
            } else {
                showToast(ErrorMessages.getStatusMessage(
                        this,
                        R.string.add_devices_scanning_fail
                ));
            }
        }
    }

    /**
     * mqtt超时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == searchRequestId) {
            //->AddDevicesAutoActivity
            onDeviceRequestFailed();
        } else if (requestId == gatewayRequestId) {
            //->AddDevicesAutoActivity
            showGatewayNotFound();
        } else if (requestId == deviceListRequestId) {
            //->AddDevicesAutoActivity
            scanDevices(0, false);
        } else if (requestId == scanRequestId) {
            // A timed-out scan command is reported and sent again with duration 40.
            showToast(ErrorMessages.getStatusMessage(
                    this,
                    R.string.add_devices_scanning_fail
            ));
            //->AddDevicesAutoActivity
            startScanWith(false);
        }
    }

    /**
     * 查询网关设备（类型 4），参数为 0 时清空列表重新查询
     */
    public final void requestScanDevices(int deviceId) {
        // Only id 0 clears the gateway list; other ids continue and append.
        if (deviceId == 0) {
            gatewayDevices.clear();
        }
        List<Integer> devTypes = new ArrayList<>();
        int devType = 4;
        devTypes.add(devType);
        searchRequestId = MqttRequests.queryDevicesPage(deviceId, 999, null, devTypes, null, MqttRequests.emptyIntList);
        if (searchRequestId == -1) {
            //->AddDevicesAutoActivity
            onDeviceRequestFailed();
        }
    }


    /**
     * 网关设备查询完成
     */
    public final void onGatewayDevicesLoaded() {
        hideLoading();
        // An empty search result is treated like a missing gateway.
        if (gatewayDevices.size() == 0) {
            //->AddDevicesAutoActivity
            showGatewayNotFound();
            return;
        }
        //->AddDevicesAutoActivity
        showGatewayChooser();
    }

    private void onGatewayChosen(ChoiceItem item) {
        //->AddDevicesAutoActivity
        selectGateway((DeviceBean) item.getValue());
    }

    private void finishActivity() {
        finish();
    }
    /**
     * 显示网关选择器
     */
    public final void showGatewayChooser() {
        // With exactly one gateway the chooser is skipped.
        if (gatewayDevices.size() == 1) {
            //->AddDevicesAutoActivity
            selectGateway(gatewayDevices.get(0));
            return;
        }
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < gatewayDevices.size(); i++) {
            DeviceBean gatewayDevice = gatewayDevices.get(i);
            // placeSettings is non-null here because the gateway search only starts after it
            // parsed successfully; offline gateways get a suffix on their label.
            String label = DeviceBean.buildLabel(placeSettings.findRoom(gatewayDevice.getRoom()), gatewayDevice);
            if (gatewayDevice.isStateOff()) {
                label += "(" + getString(R.string.add_devices_offline) + ")";
            }
            items.add(new ChoiceItem(gatewayDevice, label, i, false, gatewayDevice.isOnline()));
        }
        AddDevicesAutoActivity activity = this;
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.add_devices_choice_gateway))
                .setItems(items)
                .setOnChoiceListener(item -> {
                    //->AddDevicesAutoActivity
                    activity.onGatewayChosen(item);
                })
                .setOnCancel(() -> {
                    //->AddDevicesAutoActivity
                    activity.finishActivity();
                })
                .show();
    }

    /**
     * 设备列表查询失败
     */
    public final void onDeviceRequestFailed() {
        //->AddDevicesAutoActivity
        showGatewayNotFound();
    }


    /**
     * 开始查询网关设备
     */
    public final void startScan() {
        //->AddDevicesAutoActivity
        requestScanDevices(0);
    }

    /**
     * 延迟后继续查询扫描到的设备
     */
    private void delayedScan(int deviceId) {
        // Delayed tasks are not cancelled anywhere here, so this check keeps them from sending
        // requests after the screen is closing.
        if (!isFinishing() && !isDestroyed()) {
            scanDevices(deviceId, false);
        }
    }

    /**
     * 查询扫描到的设备；扫描超过 30 秒则重新发送扫描命令，
     * directReturn 为 true 时延迟 3 秒后再查询
     */
    public final void scanDevices(int deviceId, boolean directReturn) {
        // E.g. a scan acknowledged at 100000 ms makes a poll at 130001 ms resend the scan command
        // instead; the new acknowledgement resets scanStartTime.
        if (scanStartTime + 30 * 1000 < System.currentTimeMillis()) {
            startScanWith(false);
            return;
        }
        // deviceId only decides whether scannedDevices is cleared; queryAllEntries takes no
        // arguments.
        if (deviceId == 0) {
            scannedDevices.clear();
        }
        // The list is cleared before the 3-second wait, after updateDeviceList has already copied
        // the counts out of it.
        if (directReturn) {
            long delayedTime = 3 * 1000;
            AddDevicesAutoActivity activity = this;
            ThreadUtil.postDelayed(() -> {
                //->AddDevicesAutoActivity
                activity.delayedScan(deviceId);
            }, delayedTime);
            return;
        }
        deviceListRequestId = MqttRequests.queryAllEntries();
    }

    private void delayedScanStart(boolean stopWhenComplete) {
        if (!isFinishing() && !isDestroyed()) {
            startScanWith(stopWhenComplete);
        }
    }

    /**
     * 向当前网关发送扫描命令，stopWhenComplete 为 true 时时长为 0，否则为 40
     */
    public final void startScanWith(boolean stopWhenComplete) {
        // Duration 0 is sent when leaving and 40 for an active scan.
        int timeout = stopWhenComplete ? 0 : 40;
        scanRequestId = MqttRequests.startTimedCommType0(selectedGateway.getSerialNumber(), timeout);
        // On a failed publish the same command is tried again after 5 seconds through
        // delayedScanStart, which skips it if the activity is closing.
        if (scanRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(
                    this,
                    R.string.add_devices_scanning_fail
            ));
            //重新发送扫描命令
            long delayedTime = 5 * 1000;
            AddDevicesAutoActivity activity = this;
            ThreadUtil.postDelayed(() -> {
                //->AddDevicesAutoActivity
                activity.delayedScanStart(stopWhenComplete);
            }, delayedTime);
        }
    }


    /**
     * 网关选择完毕，开始扫描
     */
    public final void selectGateway(DeviceBean bean) {
        selectedGateway = bean;
        // The radar animation starts as soon as a gateway is chosen, before the scan is
        // acknowledged.
        radarView.start();
        //->AddDevicesAutoActivity
        startScanWith(false);
    }

    /**
     * 未找到网关，提示重试或结束
     */
    public final void showGatewayNotFound() {
        // Used for every place or gateway failure; retry restarts from the place query and the
        // negative button closes the screen.
        hideLoading();
        AddDevicesAutoActivity activity = this;
        new MessageDialog(this)
                .setTitleText(getString(R.string.err_add_devices_auto_null_gateway_title))
                .setMessage(R.string.err_add_devices_auto_null_gateway_message)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.complete)
                .setOnPositiveListener(() -> {
                    //->AddDevicesAutoActivity
                    activity.retryGatewayQuery();
                })
                .setOnNegativeListener(() -> {
                    //->AddDevicesAutoActivity
                    activity.onCancelAction();
                })
                .show();
    }

    private boolean onCancelAction() {
        finish();
        return true;
    }

    /**
     * 查询当前场所设置
     */
    public final void queryGateway() {
        showLoading();
        // A -1 means nothing was published, so the failure dialog is shown at once.
        gatewayRequestId = MqttRequests.registerCurrentPlace();
        if (gatewayRequestId == -1) {
            //->AddDevicesAutoActivity
            showGatewayNotFound();
        }
    }

    /**
     * 重试网关查询
     */
    private void retryGatewayQuery() {
        //->AddDevicesAutoActivity
        queryGateway();
    }

    /**
     * Binds each type group to a row, showing its name and a count such as "x2".
     */
    public class PropertyAdapter extends BaseQuickAdapter<SimpleProperty, BaseViewHolder> {

        public PropertyAdapter(int layoutResId, List<SimpleProperty> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SimpleProperty device) {
            helper.setText(R.id.tv_name, device.name);
            helper.setText(R.id.tv_count, "x" + device.count);
        }
    }
}
