/*
 * Lets the user pick how to add devices, after loading the current place settings and the devices
 * of types 4 and 12 over MQTT. onStart registers with EventBus and sends the place query; its
 * reply starts a paged device search whose replies return -1 (failure), 0 (done) or a continuation
 * id, and timeouts for either id go to the same failure handlers. The IG1-03, Zigbee and RF
 * entries check the shared devices list for a place manager or a type-12 device before opening
 * their setup screen and finishing, so they rely on a search having completed.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.AddDevicesDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加设备
 */
public class AddDevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request ids that MQTT replies and timeouts are matched against; each stays -1 until its
     * request is sent, and the senders treat a -1 from MqttRequests as an immediate failure.
     */
    public int gatewayRequestId = -1, searchRequestId = -1;

    /**
     * Filled page by page by MqttResponseParser.parseDeviceList and cleared only when a search
     * restarts with id 0; read by the Zigbee, RF, IG1-03 and IG1-02 branches.
     */
    public List<DeviceBean> devices = new ArrayList<>();

    public SwipeRefreshLayout refreshLayout;

    public Button moreButton;

    /**
     * Null until the place query reply parses; serialized with Gson into the extras of both IG1
     * setup screens.
     */
    public PlaceSettingsBean placeSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_devices);

        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        moreButton = addTitleButton(R.string.more);
        // Hidden when created; onClick still sends its id to showAddMenu.
        moreButton.setVisibility(View.GONE);
        setTitle(R.string.add_devices);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        refreshLayout.setOnRefreshListener(this);
        moreButton.setOnClickListener(this);
        findViewById(R.id.cl_ig103).setOnClickListener(this);
        findViewById(R.id.cl_zigbee).setOnClickListener(this);
        findViewById(R.id.cl_rf).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.cl_zigbee) {
            startZigbeeAdd();
        } else if (id == R.id.cl_rf) {
            startRfAdd();
        } else if (id == R.id.cl_ig103) {
            startIG103Step1();
        } else if (id == moreButton.getId()) {
            showAddMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so replies arriving while stopped are
        // not delivered, and every start re-runs the whole place-then-device query chain.
        EventBus.getDefault().register(this);
        //->AddDevicesActivity
        requestGateway();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int errorCode = event.getResultCode();
        // A place reply with settings starts a fresh search from id 0; one that does not parse
        // counts as a gateway failure.
        if (requestId == gatewayRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                //->AddDevicesActivity
                restartSearch();
            } else {
                //->AddDevicesActivity
                onGatewayQueryFailed();
            }
        } else if (requestId == searchRequestId) {
            // Appends this page to devices; e.g. a return of 57 sends requestDevices(57), which
            // keeps the list because only id 0 clears it, while 0 ends the search and -1 fails it.
            int newRequestId = MqttResponseParser.parseDeviceList(event, devices);
            if (newRequestId == -1) {
                //->AddDevicesActivity
                onDeviceSearchFailed();
                return;
            } else if (newRequestId == 0) {
                //->AddDevicesActivity
                onDeviceSearchFinished();
                return;
            }
            //->AddDevicesActivity
            requestDevices(newRequestId);
        }
    }

    /**
     * mqtt超时
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        // A timeout takes the same path as a failed reply for that request.
        if (requestId == searchRequestId) {
            //->AddDevicesActivity
            onDeviceSearchFailed();
        } else if (requestId == gatewayRequestId) {
            //->AddDevicesActivity
            onGatewayQueryFailed();
        }
    }

    public final void restartSearch() {
        //->AddDevicesActivity
        requestDevices(0);
    }

    /**
     * 查询当前场所设置
     */
    public final void requestGateway() {
        showLoading();
        // A -1 means nothing was published, so no reply or timeout will come; the failure is
        // reported at once so the loading indicator is hidden.
        gatewayRequestId = MqttRequests.registerCurrentPlace();
        if (gatewayRequestId == -1) {
            //->AddDevicesActivity
            onGatewayQueryFailed();
        }
    }

    /**
     * 查询场所设置失败
     */
    public final void onGatewayQueryFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_add_devices_null_gateway_message));
    }

    /**
     * 查询类型为 4 和 12 的设备，参数为 0 时清空列表重新查询
     */
    public final void requestDevices(int deviceId) {
        // Only id 0 resets the list; any other id continues an earlier search and adds to it.
        if (deviceId == 0) {
            devices.clear();
        }
        List<Integer> devTypes = new ArrayList<>();
        devTypes.add(4);
        devTypes.add(12);
        // Replacing searchRequestId means only the reply to the latest page is acted on; pages
        // hold up to 999 devices of types 4 and 12.
        searchRequestId = MqttRequests.queryDevicesPage(deviceId, 999, null, devTypes, null, MqttRequests.emptyIntList);
        if (searchRequestId == -1) {
            //->AddDevicesActivity
            onDeviceSearchFailed();
        }
    }

    /**
     * 设备列表查询完成
     */
    public final void onDeviceSearchFinished() {
        hideLoading();
        // Ends both the loading indicator and the pull-to-refresh spinner, whichever started the
        // search.
        refreshLayout.setRefreshing(false);
    }

    /**
     * 设备列表查询失败
     */
    public final void onDeviceSearchFailed() {
        hideLoading();
        refreshLayout.setRefreshing(false);
        // Search failures show the same null-gateway message as place-query failures.
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_add_devices_null_gateway_message));
    }

    /**
     * 显示添加菜单
     */
    public final void showAddMenu() {
        AddDevicesActivity activity = this;
        new AddDevicesDialog(this)
                .setDeviceSelectListener(model -> {
                    //->AddDevicesActivity
                    activity.checkGatewayType(model);
                })
                .show();
    }

    /**
     * 检查网关型号，IG1-02 需要当前没有管理网关
     */
    private void checkGatewayType(String model) {
        // Only the "IG1-02" model is acted on; it is refused with a dialog when the loaded devices
        // already contain a place manager.
        if ("IG1-02".equals(model)) {
            DeviceBean ig102 = DeviceBean.findPlaceManager(devices);
            if (ig102 != null) {
                new MessageDialog(this)
                        .setCancelable(true)
                        .setMessage(getString(R.string.add_devices_err_ig1_02))
                        .setTitleText(getString(R.string.tips))
                        .show();
                return;
            }
            //->AddDevicesActivity
            startIG1Step1();
        }
    }

    /**
     * IG1-03
     */
    public final void startIG103Step1() {
        // The gateway serial is optional in the intent; the place settings are always added as
        // JSON.
        DeviceBean gateway = DeviceBean.findPlaceManager(devices);
        Intent intent = new Intent(this, AddIG103Step1Activity.class);
        if (gateway != null) {
            intent.putExtra("gateway", gateway.getSerialNumber());
        }
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    /**
     * 射频
     */
    public final void startRfAdd() {
        // Needs at least one type-12 device in the loaded list; otherwise the retry button re-runs
        // the full query chain instead of opening the RF screen.
        if (DeviceBean.filterByDevType(devices, 12).size() == 0) {
            AddDevicesActivity activity = this;
            new MessageDialog(this)
                    .setTitleText(getString(R.string.err_add_devices_null_rf_gateway_title))
                    .setMessage(R.string.err_add_devices_null_rf_gateway_message)
                    .setPositiveText(R.string.retry)
                    .setOnPositiveListener(() -> {
                        //->AddDevicesActivity
                        activity.retryRfSearch();
                    })
                    .show();
            return;
        }
        startActivity(new Intent(this, AddDevicesRfActivity.class));
        finish();
    }

    /**
     * Zigbee 自动添加设备
     */
    public final void startZigbeeAdd() {
        // Zigbee auto-add needs a place manager among the loaded devices; without one the user
        // gets a retry dialog.
        DeviceBean gateway = DeviceBean.findPlaceManager(devices);
        if (gateway == null) {
            AddDevicesActivity activity = this;
            new MessageDialog(this)
                    .setTitleText(getString(R.string.err_add_devices_null_gateway_title))
                    .setMessage(getString(R.string.err_add_devices_null_gateway_message))
                    .setPositiveText(getString(R.string.retry))
                    .setOnPositiveListener(() -> activity.retryGatewayQuery())
                    .show();
            return;
        }
        startActivity(new Intent(this, AddDevicesAutoActivity.class));
        finish();
    }

    /**
     * 重试网关查询
     */
    private boolean retryGatewayQuery() {
        //->AddDevicesActivity
        requestGateway();
        return true;
    }

    /**
     * Retries from the place query because a device search is only started after place settings
     * arrive.
     */
    private void retryRfSearch() {
        //->AddDevicesActivity
        requestGateway();
    }

    /**
     * 重复下拉刷新
     */
    @Override
    public void onRefresh() {
        // The swipe spinner is turned off at once and the loading indicator from requestGateway
        // shows progress instead.
        refreshLayout.setRefreshing(false);
        //->AddDevicesActivity
        requestGateway();
    }

    /**
     * 启动 IG1 添加第一步
     */
    public final void startIG1Step1() {
        Intent intent = new Intent(this, AddIG1Step1Activity.class);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

}
