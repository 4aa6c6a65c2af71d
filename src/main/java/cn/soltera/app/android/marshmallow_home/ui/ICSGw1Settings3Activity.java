/*
 * Edits a device's room and RS485 curtain protocol (its mount type) and saves both over MQTT. The
 * device and place settings arrive as JSON intent extras. On each onStart the activity registers
 * with EventBus and queries the device again, and the reply replaces the local device before the
 * views refresh. The pickers change only the in-memory device, and submitConfig sends room and
 * mount type together. Replies are matched to the fetch or save request by the id stored when each
 * request was sent, and events with any other id are ignored.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ICSGw1Settings3Activity
        extends BaseActivity {

    /**
     * Looked up in initViews and written by refreshViews, so refreshViews depends on initViews
     * having run first.
     */
    public TextView roomView;
    public TextView protocolView;
    public Button saveButton;

    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    /**
     * Ids of the pending query and save requests: -1 before a request is sent, and also the value
     * the request helpers return when sending fails.
     */
    public int fetchRequestId = -1;
    public int saveRequestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icsgw1_settings3);
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, and the query is sent again on each
        // start, so the shown data is reloaded whenever the screen comes back.
        EventBus.getDefault().register(this);
        requestConfig();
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
        int[] viewIds = {R.id.tv_room, R.id.tv_protocol, R.id.btn_submit};
        for (int i = 0; i < viewIds.length; i++) {
            findViewById(viewIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // The title is built from the room and device passed in the intent, before any query reply
        // arrives.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        roomView = findViewById(R.id.tv_room);
        protocolView = findViewById(R.id.tv_protocol);
        saveButton = findViewById(R.id.btn_submit);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_protocol) {
            showProtocolPicker();
        } else if (id == R.id.btn_submit) {
            submitConfig();
        }
    }

    /**
     * Runs on the main thread, so dialogs and views can be touched directly. A fetch reply that
     * MqttResponseParser cannot turn into a device shows the same dialog as a timeout. A save
     * reply counts as success only when its result code is 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == fetchRequestId) {
            DeviceBean result = MqttResponseParser.parseDevice(event);
            if (result != null) {
                device = result;
                onConfigLoaded();
            } else {
                showFetchError();
            }
        } else if (requestId == saveRequestId) {
            showSaveResult(statusCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == fetchRequestId) {
            showFetchError();
        } else if (requestId == saveRequestId) {
            showSaveResult(false);
        }
    }

    /**
     * The loading indicator shown here is hidden by onConfigLoaded or showFetchError. A returned
     * id of -1 means the query was not sent, so the error dialog opens at once instead of waiting
     * for a reply or a timeout.
     */
    public final void requestConfig() {
        showLoading();
        fetchRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (fetchRequestId == -1) {
            showFetchError();
        }
    }

    public final void onConfigLoaded() {
        hideLoading();
        refreshViews();
    }

    /**
     * Retry calls requestConfig again, and Back closes the screen through finishAndReturn.
     */
    public final void showFetchError() {
        hideLoading();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.ICSGw1_settings_get_config_message)
                .setTitleText(getString(R.string.ICSGw1_settings_get_config_title))
                .setNegativeText(R.string.back)
                .setPositiveText(R.string.retry)
                .setOnNegativeListener(() -> finishAndReturn())
                .setOnPositiveListener(() -> requestConfig())
                .show();
    }

    public final void showRoomPicker() {
        RoomChoiceDialog roomDialog = new RoomChoiceDialog(this);
        roomDialog.setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    /**
     * Builds one choice per entry of DeviceBean.CURTAINS_RS485, skipping 0, and passes true only
     * for the entry equal to the current mount type. For example, with mount type 2, only the item
     * whose value is 2 gets true.
     */
    public final void showProtocolPicker() {
        List<ChoiceItem> items = new ArrayList<>();
        for (int value : DeviceBean.CURTAINS_RS485) {
            if (value != 0) {
                String label = getString(DeviceBean.getCurtainRs485Label(value));
                items.add(new ChoiceItem(value, label, value == device.getMountType()));
            }
        }
        new ChoiceDialog(this)
                .setItems(items)
                .setOnChoiceListener(item -> applyProtocol(item))
                .show();
    }

    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());
        refreshViews();
    }

    private void applyProtocol(ChoiceItem item) {
        // The item values were boxed from ints in showProtocolPicker, so the Integer cast matches
        // them.
        device.setMountType((Integer) item.getValue());
        refreshViews();
    }

    /**
     * When the room id fails RoomBean.isValidId, the room text is blanked and Save is disabled, so
     * a device without a valid room cannot be submitted.
     */
    public final void refreshViews() {
        if (RoomBean.isValidId(device.getRoom())) {
            roomView.setText(placeSettings.getRoomName(device.getRoom()));
        } else {
            roomView.setText("");
        }
        protocolView.setText(DeviceBean.getCurtainRs485Label(device.getMountType()));
        saveButton.setEnabled(RoomBean.isValidId(device.getRoom()));
    }

    /**
     * Sends serial number, room and mount type in one request. The outcome comes back through
     * onMqttMessageEvent or onMqttPublishTimeoutEvent, and both call showSaveResult, which hides
     * the loading indicator.
     */
    public final void submitConfig() {
        showLoading();
        saveRequestId = MqttRequests.setRoomValue(
                device.getSerialNumber(),
                device.getRoom(),
                device.getMountType());
        if (saveRequestId == -1) {
            showSaveResult(false);
        }
    }

    public final void showSaveResult(boolean success) {
        hideLoading();
        if (success) {
            showToast(R.string.save_success);
        } else {
            showToast(R.string.err_save);
        }
    }

    /**
     * Finishes the activity and returns true as the result of the dialog's negative listener.
     */
    private boolean finishAndReturn() {
        finish();
        return true;
    }
}
