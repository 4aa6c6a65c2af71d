/*
 * Edits one device's room, a mount type chosen from two options, and a numeric address held in the
 * device's status code field, then saves all three in a single MQTT request. Each start fetches
 * the device's info and replaces the local DeviceBean with the parsed reply. Replies and publish
 * timeouts arrive on the main thread through EventBus and are routed by comparing their ids with
 * saveRequestId and getConfigRequestId, where -1 means no request is pending.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IRFGw1SettingsActivity extends BaseActivity {
    public PlaceSettingsBean placeSettings;
    public DeviceBean device;

    public Button btnSubmit;
    public TextView tvRoom;
    public TextView tvAddr;
    public TextView tvDev;

    public int saveRequestId;

    public int getConfigRequestId;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_addr) {
            showAddressInput();
        } else if (id == R.id.tv_dev) {
            showDevPicker();
        } else if (id == R.id.btn_submit) {
            saveConfig();
        }
    }

    public IRFGw1SettingsActivity() {
        saveRequestId = -1;
        getConfigRequestId = -1;
    }

    /**
     * Handler for the retry button in showConfigError. It only reissues the query.
     */
    private boolean retryGetConfig() {
        loadConfig();

        return true;
    }

    private void applyRoom(RoomBean room) {
        device.setRoom(room.getId());

        refreshView();
    }

    /**
     * Takes the value of the first item in the confirmed list as the new mount type, which is 1 or
     * 2 given the items that showDevPicker builds.
     */
    private boolean applyChoice(List<ChoiceItem> items) {
        int index = (int) items.get(0).getValue();

        device.setMountType(index);

        refreshView();
        return true;
    }

    public final void showDevPicker() {
        List<ChoiceItem> items = new ArrayList<>();

        // Each option is pre-checked when it matches the current mount type, so a mount type of 0
        // leaves both options unchecked.
        items.add(new ChoiceItem(1, getString(R.string.IFRGw1_dev1), device.getMountType() == 1));
        items.add(new ChoiceItem(2, getString(R.string.IFRGw1_dev2), device.getMountType() == 2));

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.IFRGw1_dev))
                .setItems(items)
                .setOnConfirmListener(items1 -> applyChoice(items1))
                .show();
    }

    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    /**
     * Sends the query without showing a loading indicator. The reply is handled in
     * onMqttMessageEvent.
     */
    public final void loadConfig() {
        getConfigRequestId = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (getConfigRequestId == -1) {
            showConfigError();
        }
    }

    public final void showConfigError() {
        hideLoading();

        new MessageDialog(this)
                .setMessage(R.string.err_get_config_message)
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> retryGetConfig())
                .show();
    }

    public final void onDeviceLoaded() {
        hideLoading();
        refreshView();
    }

    /**
     * Refuses to save while the room is 0. Otherwise it sends the room, mount type and status code
     * together, and a send failure is reported at once through onSaveResult.
     */
    public final void saveConfig() {
        if (device.getRoom() == 0) {
            showToast(R.string.IFRGw1_room_err);
            return;
        }

        showLoading();
        saveRequestId = MqttRequests.updateDeviceRoomAndSub(device.getSerialNumber(), device.getRoom(),
                device.getMountType(), device.getStatusCode());
        if (saveRequestId == -1) {
            onSaveResult(false);
        }
    }

    public final void onSaveResult(boolean success) {
        hideLoading();

        if (success) {
            showToast(R.string.save_success);
            refreshView();
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_save));
        }
    }

    /**
     * Stores the parsed number as the device's status code. The dialog in showAddressInput is set
     * up for numeric input of at most five characters with a range of 1 to 65535.
     */
    private boolean applyAddress(String input) {
        device.setStatusCode(Integer.parseInt(input));

        refreshView();

        return true;
    }

    /**
     * Prefills the dialog with the current status code, converted to text by concatenation with an
     * empty string.
     */
    public final void showAddressInput() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.IFRGw1_addr))
                .setMaxLength(5)
                .setNumberInput()
                .setText("" + device.getStatusCode())
                .setRange(R.string.IFRGw1_addr_err, 1, 65535)
                .setOnConfirmListener(input -> applyAddress(input))
                .show();
    }

    public final void refreshView() {
        // Falls back to a generic title when the device has no name.
        if (TextUtils.isEmpty(device.getName())) {
            setTitle(getString(R.string.IFRGw1_title));
        } else {
            setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));
        }

        if (device.getRoom() == 0) {
            tvRoom.setText("");
        } else {
            tvRoom.setText(placeSettings.getRoomName(device.getRoom()));
        }

        // The address row is visible only for mount type 1, but its text is updated whatever the
        // mount type.
        tvAddr.setVisibility(device.getMountType() == 1 ? View.VISIBLE : View.GONE);
        tvAddr.setText("" + device.getStatusCode());

        // Mount type 0 shows blank and types 1 and 2 show their labels. Any other value shows the
        // raw number and raises a toast on every redraw, so a type of 3 shows "3" each time.
        if (device.getMountType() == 0) {
            tvDev.setText("");
        } else if (device.getMountType() == 1) {
            tvDev.setText(R.string.IFRGw1_dev1);
        } else if (device.getMountType() == 2) {
            tvDev.setText(R.string.IFRGw1_dev2);
        } else {
            showToast(getString(R.string.IFRGw1_dev_unknown, device.getMountType()));
            tvDev.setText("" + device.getMountType());
        }
    }

    /**
     * Unlike the other setup paths, onCreate does not call refreshView. The fields are first
     * filled when onDeviceLoaded, an edit or a successful save calls it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irfgw1_settings);

        initData();
        initViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();

        if (requestId == getConfigRequestId) {
            DeviceBean loaded = MqttResponseParser.parseDevice(event);
            if (loaded != null) {
                // Replaces the whole device object, so edits made before the reply arrived give
                // way to the values the device reports.
                device = loaded;
                onDeviceLoaded();
            } else {
                showConfigError();
            }
        } else if (requestId == saveRequestId) {
            onSaveResult(resultCode == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();

        if (requestId == getConfigRequestId) {
            showConfigError();
        } else if (requestId == saveRequestId) {
            onSaveResult(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration comes before loadConfig, so the handlers are subscribed by the time the
        // reply or timeout is posted.
        EventBus.getDefault().register(this);
        loadConfig();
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

        btnSubmit.setOnClickListener(this);
        tvRoom.setOnClickListener(this);
        tvAddr.setOnClickListener(this);
        tvDev.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        btnSubmit = findViewById(R.id.btn_submit);
        tvRoom = findViewById(R.id.tv_room);
        tvAddr = findViewById(R.id.tv_addr);
        tvDev = findViewById(R.id.tv_dev);
    }
}
