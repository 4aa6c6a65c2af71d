/*
 * Shows one device's label as the title, reloads the device over MQTT on each start, and opens two
 * sub-screens. The device and place settings come in as JSON intent extras and are handed on under
 * the same keys to ICSGw1Settings3Activity and ICSGw1Settings2Activity. The reloaded device
 * replaces the local copy and updates the title, so a later navigation passes the refreshed data.
 * Results returned by the sub-screens are discarded.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICSGw1SettingsActivity
        extends BaseActivity {

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;
    /**
     * Id of the pending device query: -1 before any query and when sending fails.
     */
    public int queryRequestId = -1;
    public ActivityResultLauncher resultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icsgw1_settings);
        initData();
        initViews();
        bindListeners();
        // Sets the title from the intent data right away, and onConfigLoaded sets it again from
        // the query reply.
        updateTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The query is re-sent on every start, so returning from a sub-screen reloads the device.
        queryConfig();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] viewIds = {R.id.tv_config, R.id.tv_mgmt};
        for (int i = 0; i < viewIds.length; i++) {
            findViewById(viewIds[i]).setOnClickListener(this);
        }
        // Registration has to happen before the activity is started, which holds here because
        // bindListeners runs from onCreate.
        resultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ICSGw1SettingsActivity::onResult);
    }

    // The result of the launched screens is not used.
    public static void onResult(ActivityResult activityResult) {

    }

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_config) {
            openConfigEditor();
        } else if (id == R.id.tv_mgmt) {
            openManagement();
        }
    }

    /**
     * Only replies to the current query are handled. A reply the parser rejects shows the same
     * dialog as a timeout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == queryRequestId) {
            DeviceBean result = MqttResponseParser.parseDevice(event);
            if (result != null) {
                device = result;
                onConfigLoaded();
            } else {
                showQueryError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == queryRequestId) {
            showQueryError();
        }
    }

    /**
     * A returned id of -1 from queryDeviceInfo means nothing was sent, so the error dialog opens
     * at once.
     */
    public final void queryConfig() {
        showLoading();
        queryRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (queryRequestId == -1) {
            showQueryError();
        }
    }

    public final void onConfigLoaded() {
        hideLoading();
        updateTitle();
    }

    /**
     * Offers only Retry, which re-sends the query through retryQuery. The loading indicator is
     * hidden before the dialog is shown.
     */
    public final void showQueryError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.ICSGw1_settings_get_config_message)
                .setTitleText(getString(R.string.ICSGw1_settings_get_config_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryQuery());
        dialog.show();
    }

    /**
     * Serializes the current device, which is the queried version once a reply has arrived, with
     * Gson. The child screen reads these extras back with fromJson in its initData.
     */
    public final void openConfigEditor() {
        Intent intent = new Intent(this, ICSGw1Settings3Activity.class);
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        resultLauncher.launch(intent);
    }

    public final void openManagement() {
        Intent intent = new Intent(this, ICSGw1Settings2Activity.class);
        intent.putExtra("device", new Gson().toJson(device));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        resultLauncher.launch(intent);
    }

    public final void updateTitle() {
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
    }

    private void retryQuery() {
        queryConfig();
    }
}
