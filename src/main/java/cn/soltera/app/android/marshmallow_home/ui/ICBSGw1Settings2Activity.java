/*
 * Manages the addressed sub-devices of one device passed in through the intent, letting the user
 * add, edit and delete them over MQTT. Each action sends a request through MqttRequests and stores
 * the returned id in a request-id field. onMqttMessageEvent or onMqttPublishTimeoutEvent later
 * matches the reply by that id and calls the matching success or failure handler on the main
 * thread. Adding runs in steps: choose a free address and send it, fill a configuration dialog,
 * create the sub-device, save the grown sub-item list as the device layout, then fetch the list
 * again. The adapter shares the device's sub-item list, so changes to it appear after refreshList.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import app.dialog.CountdownDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.ModelPickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ICBSGw1Settings2Activity extends BaseActivity {

    /**
     * Each field holds the id of the latest request of its kind. -1 is the starting value and also
     * what an MqttRequests call returns when sending fails, which each sender treats as an
     * immediate failure.
     */
    public int listRequestId = -1;
    public int addrRequestId = -1;
    public int resetRequestId = -1;
    public int createRequestId = -1;
    public int updateRequestId = -1;
    public int saveRequestId = -1;
    public int deleteRequestId = -1;

    public PlaceSettingsBean placeSettings;
    /**
     * Decoded from the intent; its sub-item list is edited in place, sent as the layout and shown
     * by the adapter.
     */
    public DeviceBean device;
    /**
     * Full records for the sub-items, filled by MqttResponseParser.parseDeviceList after
     * fetchDevices; editDevice and the adapter look entries up here by serial.
     */
    public List<DeviceBean> devices = new ArrayList<>();
    /**
     * Entry picked from the item menu; deleteDevice, editDevice and onDeleteSuccess read it from
     * here.
     */
    public DeviceBean.A63 selectedSlot;
    /**
     * Address for the sub-device being added, set by showAddrDialog and setAddrText and stored
     * with the new serial in onCreateSuccess.
     */
    public int addr;

    public RecyclerView recyclerView;
    public Button addButton;

    public CustomLayoutDialog addrDialog;
    public CustomLayoutDialog deviceDialog;

    /**
     * Menu values 0 and 1 map to edit and delete in onItemActionSelected.
     */
    public final void showItemMenu(DeviceBean.A63 item) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.modify)));
        items.add(new ChoiceItem(1, getString(R.string.del)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.select))
                .setItems(items)
                .setOnChoiceListener(value -> onItemActionSelected(item, value))
                .setCancelable(true)
                .show();
    }

    private void onItemActionSelected(DeviceBean.A63 item, ChoiceItem value) {
        // Stored before dispatch because deleteDevice and editDevice read the selection from this
        // field, not from a parameter.
        selectedSlot = item;
        if ((int) value.getValue() == 1) {
            deleteDevice();
        } else if ((int) value.getValue() == 0) {
            editDevice();
        }
    }

    public final void startAdd() {
        // The add flow stops once the 15 addresses from 2 to 16 are taken.
        if (device.getSubItems().size() >= 15) {
            new MessageDialog(this)
                    .setTitleText(getString(R.string.tips))
                    .setMessage(R.string.icbsgw1_settings2_limit)
                    .setCancelable(true)
                    .show();
            return;
        }
        showAddrDialog();
    }

    public final void showAddrDialog() {
        addrDialog = new CustomLayoutDialog(this, R.layout.dialog_icbsgw1_settings2_config1);
        addrDialog.setTitleText(getString(R.string.icbsgw1_settings2_config1_addr))
                .setPositiveTextRes(R.string.next)
                .addClickableIds(R.id.tv_addr)
                .setClickListener(this::onAddrDialogClick)
                .show();
        // Prefills the smallest unused address; for example, with sub-items at 2, 3 and 5 this
        // gives 4.
        addr = nextFreeSeq();
        addrDialog.setViewText(R.id.tv_addr, String.valueOf(addr));
    }

    /**
     * With null the dialog opens empty and saving creates a new sub-device; with a bean the fields
     * are prefilled and saving updates that bean.
     */
    public final void showConfigDialog(DeviceBean device) {
        deviceDialog = new CustomLayoutDialog(this, R.layout.dialog_icbsgw1_settings2_config2);
        deviceDialog.setTitleText(getString(R.string.icbsgw1_settings2_config2_title))
                .setPositiveTextRes(R.string.save)
                .addClickableIds(R.id.tv_name, R.id.tv_model, R.id.tv_room, R.id.tv_current)
                .setClickListener(view -> onDeviceDialogClick(device, view))
                .show();
        if (device != null) {
            // Each field keeps the raw value (room id, threshold number) in its tag and the
            // readable form in its text. Validation reads the texts; create and update read the
            // tags.
            deviceDialog.setViewTag(R.id.tv_model, device.getModel());
            deviceDialog.setViewText(R.id.tv_model, device.getModel());
            deviceDialog.setViewTag(R.id.tv_name, device.getName());
            deviceDialog.setViewText(R.id.tv_name, device.getName());
            deviceDialog.setViewTag(R.id.tv_room, device.getRoom());
            deviceDialog.setViewText(R.id.tv_room, placeSettings.getRoomName(device.getRoom()));
            deviceDialog.setViewTag(R.id.tv_current, device.getHumidityThreshold());
            deviceDialog.setViewText(R.id.tv_current, getString(R.string.icbsgw1_settings2_config2_current_format, NumberFormats.format(device.getHumidityThreshold(), 0)));
        }
    }

    private boolean onAddrDialogClick(View view) {
        if (view.getId() == R.id.tv_ok) {
            // The address sent comes from this text, which setAddrText keeps equal to addr, so the
            // stored address matches the one sent.
            String rawAddress = addrDialog.getViewText(R.id.tv_addr);
            if (TextUtils.isEmpty(rawAddress)) {
                showToast(R.string.icbsgw1_settings2_config1_addr_err);
            } else {
                sendAddr(Integer.parseInt(rawAddress));
            }
        } else if (view.getId() == R.id.tv_addr) {
            showAddrInput((TextView) view);
        }
        return false;
    }

    public final void sendAddr(int newAddr) {
        showLoading();
        // A success reply leads to onAddrSuccess. An error code, a timeout or a send failure each
        // lead to showResetDialog, which offers resetDevice.
        addrRequestId = MqttRequests.sendSensorPayload(device.getSerialNumber(), 3, 2, "a151", newAddr);
        if (addrRequestId == -1) {
            showResetDialog(-1);
        }
    }

    /**
     * Moves from the address step to an empty configuration dialog for the new sub-device.
     */
    public final void onAddrSuccess() {
        hideLoading();
        addrDialog.dismiss();
        showConfigDialog(null);
    }

    public final void resetDevice() {
        showLoading();
        // The outcome is reported only by toast; the add flow is not reopened afterwards.
        resetRequestId = MqttRequests.sendSensorPayload(device.getSerialNumber(), 10, 1, "a150", 1);
        if (resetRequestId == -1) {
            onResetFailed();
        }
    }

    private boolean onDeviceDialogClick(DeviceBean device, View view) {
        // Checks run in the order model, current, room, name; the first empty field shows its
        // toast and stops the save.
        if (view.getId() == R.id.tv_ok) {
            if (TextUtils.isEmpty(deviceDialog.getViewText(R.id.tv_model))) {
                showToast(R.string.icbsgw1_settings2_config2_model_err);
                return false;
            }
            if (TextUtils.isEmpty(deviceDialog.getViewText(R.id.tv_current))) {
                showToast(R.string.icbsgw1_settings2_config2_current_err);
                return false;
            }
            if (TextUtils.isEmpty(deviceDialog.getViewText(R.id.tv_room))) {
                showToast(R.string.icbsgw1_settings2_config2_room_err);
                return false;
            }
            if (TextUtils.isEmpty(deviceDialog.getViewText(R.id.tv_name))) {
                showToast(R.string.icbsgw1_settings2_config2_name_err);
                return false;
            }
            // This device is the lambda's parameter, not the field; null means the dialog was
            // opened for adding.
            if (device == null) {
                createDevice(
                        (String) deviceDialog.getViewTag(R.id.tv_model),
                        (Float) deviceDialog.getViewTag(R.id.tv_current),
                        (int) deviceDialog.getViewTag(R.id.tv_room),
                        (String) deviceDialog.getViewTag(R.id.tv_name));
            } else {
                updateDevice(device,
                        (String) deviceDialog.getViewTag(R.id.tv_model),
                        (Float) deviceDialog.getViewTag(R.id.tv_current),
                        (int) deviceDialog.getViewTag(R.id.tv_room),
                        (String) deviceDialog.getViewTag(R.id.tv_name));
            }
        } else if (view.getId() == R.id.tv_name) {
            showNameInput((TextView) view);
        } else if (view.getId() == R.id.tv_room) {
            showRoomPicker((TextView) view);
        } else if (view.getId() == R.id.tv_current) {
            showCurrentPicker((TextView) view);
        } else if (view.getId() == R.id.tv_model) {
            showModelPicker((TextView) view);
        }
        return false;
    }

    /**
     * Sends the whole configuration of one sub-device: the four edited values from the dialog plus
     * every other stored value read back from the bean.
     */
    public final void updateDevice(DeviceBean device, String model, float threshold, int roomId, String name) {
        showLoading();
        JSONObject config = new JSONObject();
        try {
            config.put("room", roomId);
            config.put("name", name);
            config.put("a4", model);
            config.put("a129", threshold);
            config.put("a186", device.getScheduleStart());
            config.put("a187", device.getScheduleEnd());
            config.put("a188", device.getScheduleOffset());
            config.put("a190", device.getTimerA());
            config.put("a191", device.getTimerB());
            // Values derived from the rated current are recomputed when it changes
            if (threshold != device.getHumidityThreshold()) {
                // Example: changing the threshold to 16 sets the two values to about 17.6 and
                // 19.2. An unchanged threshold keeps the stored ones. The bean is changed before
                // the request result is known.
                device.setSpeedFactor(threshold * 1.1f);
                device.setSpeedRatio(threshold * 1.2f);
            }
            config.put("a192", device.getSpeedFactor());
            config.put("a193", device.getSpeedRatio());
            config.put("a194", device.getSpeedOffset());
            config.put("a196", device.getHoldTime());
            config.put("a197", device.getDelayA());
            config.put("a185", device.getScheduleMode());
            config.put("a198", device.getDelayB());
            config.put("a199", device.getGainA());
            config.put("a200", device.getA200());
            config.put("a201", device.getA201());
            config.put("a202", device.getA202());
            config.put("a203", device.getA203());
            config.put("a204", device.getA204());
            config.put("a205", device.getCountA());
            config.put("a206", device.getCountB());
            config.put("a208", device.getCountC());
            config.put("a209", device.getCountD());
            config.put("a210", device.getCountE());
            config.put("a212", device.getCountF());
            config.put("a213", device.getCountG());
        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with the keys already
            // added.
            e.printStackTrace();
        }
        // Its reply shares the save outcome in the routing, leading to onSaveSuccess or
        // onSaveFailed.
        updateRequestId = MqttRequests.updateDeviceConfig(device.getSerialNumber(), config);
        if (updateRequestId == -1) {
            onSaveFailed();
        }
    }

    public final void onResetSuccess() {
        hideLoading();
        showToast(R.string.icbsgw1_settings2_config1_reset1_success);
    }

    public final void onResetFailed() {
        hideLoading();
        showToast(R.string.icbsgw1_settings2_config1_reset1_err);
    }

    public final void createDevice(String model, float threshold, int roomId, String name) {
        showLoading();
        // The reply carries the new sub-device's serial, which onCreateSuccess then adds to the
        // layout.
        createRequestId = MqttRequests.addSensorDevice(device.getGateway(),
                device.getSerialNumber(), name, roomId, model, threshold);
        if (createRequestId == -1) {
            onCreateFailed();
        }
    }

    public final void onCreateSuccess(String subSerialNumber) {
        hideLoading();
        // Pairs the address chosen in the first step with the new serial; saveDevices then sends
        // the grown list so the device records it.
        device.getSubItems().add(new DeviceBean.A63(addr, subSerialNumber));
        saveDevices();
    }

    public final void onCreateFailed() {
        hideLoading();
        showToast(R.string.icbsgw1_settings2_config2_create_err);
    }

    public final void saveDevices() {
        showLoading();
        // Sends the complete current sub-item list together with the device's room and mount type.
        saveRequestId = MqttRequests.updateDeviceLayout(
                device.getSerialNumber(),
                device.getRoom(),
                device.getMountType(),
                device.getSubItems());
        if (saveRequestId == -1) {
            onSaveFailed();
        }
    }

    public final void onSaveSuccess() {
        hideLoading();
        // Both the create and the update path open deviceDialog before reaching this point.
        deviceDialog.dismiss();
        showToast(R.string.save_success);
        // Fetches again so that devices holds the new or changed record before the list is
        // redrawn.
        fetchDevices();
    }

    public final void onSaveFailed() {
        hideLoading();
        showToast(R.string.err_save);
    }

    public final void deleteDevice() {
        showLoading();
        // Scans from the end and removes the last entry whose serial matches, so at most one entry
        // goes. The layout sent next therefore lacks it.
        for (int i = device.getSubItems().size() - 1; i >= 0; i--) {
            if (TextUtils.equals(device.getSubItems().get(i).getSubName(), selectedSlot.getSubName())) {
                device.getSubItems().remove(i);
                break;
            }
        }
        deleteRequestId = MqttRequests.updateDeviceLayout(
                device.getSerialNumber(),
                device.getRoom(),
                device.getMountType(),
                device.getSubItems());
        if (deleteRequestId == -1) {
            onDeleteFailed();
        }
    }

    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.ctrl_success);
        // This query's id is not stored, so its reply matches none of the routed ids and
        // onMqttMessageEvent ignores it.
        MqttRequests.queryDeviceBySn(selectedSlot.getSubName());
        // Redraws from the list already trimmed in deleteDevice, without a new fetch.
        refreshList();
    }

    public final void onDeleteFailed() {
        hideLoading();
        showToast(R.string.err_del_device);
    }

    public final void editDevice() {
        // Works only if a previous fetch put this serial into devices; otherwise the error toast
        // is shown and no dialog opens.
        DeviceBean bean = DeviceBean.findBySerial(devices, selectedSlot.getSubName());
        if (bean == null) {
            showToast(R.string.icbsgw1_settings2_config2_dev_err);
            return;
        }
        showConfigDialog(bean);
    }

    public final void showModelPicker(TextView view) {
        new ModelPickerDialog(this)
                .setOnModelSelectedListener(value -> setStringText(view, value))
                .show();
    }

    public final void showCurrentPicker(TextView view) {
        List<ChoiceItem> items = new ArrayList<>();
        // Each choice keeps the number as its value, which becomes the tag, and shows it formatted
        // with no decimals.
        float[] currents = new float[]{6, 10, 16, 20, 25, 32, 40, 50, 63, 80, 100};
        for (float current : currents) {
            items.add(new ChoiceItem(current, getString(R.string.icbsgw1_settings2_config2_current_format, NumberFormats.format(current, 0))));
        }
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.icbsgw1_settings2_config2_current))
                .setItems(items)
                .setOnChoiceListener(value -> setChoiceText(view, value))
                .show();
    }

    public final void showRoomPicker(TextView view) {
        // The chosen room's id goes into the tag and its name into the text.
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setOnRoomSelectedListener(value -> setRoomText(view, value))
                .show();
    }

    /**
     * Accepts up to two digits, with range bounds 2 and 16, the same addresses nextFreeSeq
     * searches.
     */
    public final void showAddrInput(TextView view) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.icbsgw1_settings2_config1_addr))
                .setHint(R.string.icbsgw1_settings2_config1_addr_hint)
                .setMaxLength(2)
                .setNumberInput()
                .setRange(R.string.icbsgw1_settings2_config1_addr_err, 2, 16)
                .setOnConfirmListener(value -> setAddrText(view, value))
                .show();
    }

    public final void showNameInput(TextView view) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.icbsgw1_settings2_config2_name))
                .setMaxLength(32)
                .setText((String) view.getText())
                .setEmptyError(R.string.icbsgw1_settings2_config2_name_err)
                .setOnConfirmListener(value -> setNameText(view, value))
                .show();
    }

    /**
     * These setters keep tag and text together, which onDeviceDialogClick relies on when it
     * validates texts and reads tags.
     */
    public static void setChoiceText(TextView view, ChoiceItem item) {
        view.setTag(item.getValue());
        view.setText(item.getText());
    }

    public static void setRoomText(TextView view, RoomBean room) {
        view.setTag(room.getId());
        view.setText(room.getName());
    }

    public static void setStringText(TextView view, String value) {
        view.setTag(value);
        view.setText(value);
    }

    public static boolean setNameText(TextView view, String value) {
        view.setTag(value);
        view.setText(value);
        return true;
    }

    /**
     * Updates addr as well as the text, so onCreateSuccess stores the address that was actually
     * sent.
     */
    private boolean setAddrText(TextView view, String value) {
        addr = Integer.parseInt(value);
        view.setText(value);
        return true;
    }

    /**
     * Creates the adapter once around the live sub-item list. Later calls only notify it, so
     * additions and removals made on that list show up.
     */
    public final void refreshList() {
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new DeviceAdapter(R.layout.item_icbsgw1_settings2, device.getSubItems());
            adapter.setOnItemClickListener(this::onItemClick);
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        showItemMenu((DeviceBean.A63) adapter.getItem(position));
    }

    private void onAddClick(View view) {
        startAdd();
    }

    /**
     * Back button of the fetch error dialog; it closes the screen.
     */
    private boolean exitOnFail() {
        finish();
        return true;
    }

    private void reloadConfig() {
        fetchDevices();
    }

    /**
     * Returns the first address from 2 to 16 not used by a sub-device, or 0 if all are taken.
     */
    public final int nextFreeSeq() {
        // Scans candidates in increasing order against every sub-item's address; with addresses 2,
        // 3 and 5 taken, the scan returns 4.
        for (int i = 2; i <= 16; i++) {
            boolean used = false;
            for (DeviceBean.A63 item : device.getSubItems()) {
                if (item.getSubValue() == i) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                return i;
            }
        }
        return 0;
    }

    public final void showResetDialog(int error) {
        // Clears the loading state left by sendAddr, then offers resetDevice as the single action
        // after the address step fails.
        hideLoading();
        new CountdownDialog(this)
                .setOkText(R.string.icbsgw1_settings2_config1_reset_format)
                .setOkDelay(5)
                .setPositiveText(R.string.icbsgw1_settings2_config1_reset)
                .setSingleButton(true)
                .setTitleText(getString(R.string.error))
                .setMessage(R.string.icbsgw1_settings2_config1_err)
                .setOnPositiveListener(this::resetDevice)
                .show();
    }

    public final void fetchDevices() {
        showLoading();
        // Collects the serial of every current sub-item; the reply to this query fills devices.
        List<String> snList = new ArrayList<>();
        for (DeviceBean.A63 item : device.getSubItems()) {
            snList.add(item.getSubName());
        }
        listRequestId = MqttRequests.queryDevicePageBySns(snList);
        if (listRequestId == -1) {
            onFetchFailed();
        }
    }

    public final void onFetchSuccess() {
        hideLoading();
        // Redraws the list so rows pick up names and rooms from the refreshed devices.
        refreshList();
    }

    public final void onFetchFailed() {
        hideLoading();
        // Retry calls fetchDevices again through reloadConfig; back closes the activity through
        // exitOnFail.
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.err_get_config_message))
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::reloadConfig)
                .setOnNegativeListener(this::exitOnFail)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_icbsgw1_settings2);

        // initData must run first because initViews reads placeSettings and device for the title.
        // initViews must run before bindListeners because it creates addButton.
        initData();
        initViews();
        bindListeners();
        // Draws the list from the intent data before onStart fetches the full records, so rows
        // show the invalid label until the fetch completes.
        refreshList();
    }

    /**
     * Routes each reply by comparing its id with the stored request ids; replies matching none are
     * ignored. Save and update share one outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int errCode = event.getResultCode();
        if (requestId == listRequestId) {
            // A return of -1 means parsing failed; any other value means devices has been filled.
            if (MqttResponseParser.parseDeviceList(event, devices) == -1) {
                onFetchFailed();
            } else {
                onFetchSuccess();
            }
        } else if (requestId == addrRequestId) {
            if (errCode == 0) {
                onAddrSuccess();
            } else {
                showResetDialog(errCode);
            }
        } else if (requestId == resetRequestId) {
            if (errCode == 0) {
                onResetSuccess();
            } else {
                onResetFailed();
            }
        } else if (requestId == createRequestId) {
            if (errCode == 0) {
                // The new sub-device's serial comes from the event and is stored with addr.
                onCreateSuccess(event.getDeviceSn());
            } else {
                onCreateFailed();
            }
        } else if (requestId == saveRequestId || requestId == updateRequestId) {
            if (errCode == 0) {
                onSaveSuccess();
            } else {
                onSaveFailed();
            }
        } else if (requestId == deleteRequestId) {
            if (errCode == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        }
    }

    /**
     * Timeouts follow the error branches: each request kind goes to its failure handler, and an
     * address timeout shows the reset offer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == listRequestId) {
            onFetchFailed();
        } else if (requestId == addrRequestId) {
            showResetDialog(-1);
        } else if (requestId == resetRequestId) {
            onResetFailed();
        } else if (requestId == createRequestId) {
            onCreateFailed();
        } else if (requestId == saveRequestId || requestId == updateRequestId) {
            onSaveFailed();
        } else if (requestId == deleteRequestId) {
            onDeleteFailed();
        }
    }

    /**
     * Starts listening for greenrobot EventBus events while visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Fetches each time the screen starts, so records are current after returning to it.
        fetchDevices();
    }

    /**
     * Stops greenrobot EventBus listening as the screen leaves the foreground.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        // Both arrive as JSON strings in intent extras; initViews and every request depend on
        // them.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        device = DeviceBean.fromJson(getIntent().getStringExtra("device"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        addButton.setOnClickListener(this::onAddClick);
    }

    @Override
    public void initViews() {
        super.initViews();
        // Title is built from the device's room and the device itself.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

        // The add button sits in the title bar and gets its listener in bindListeners.
        addButton = addTitleButton(R.string.add);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Shows one row per sub-item with its address and serial, plus its display name and room name
     * when devices holds a record for that serial.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean.A63, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<DeviceBean.A63> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, DeviceBean.A63 subItem) {
            holder.setText(R.id.tv_seq, String.valueOf(subItem.getSubValue()));
            String deviceName = ICBSGw1Settings2Activity.this.getString(R.string.icbsgw1_settings2_invalid);
            String serialNumber = subItem.getSubName();
            String subText = "";
            // A null serial hides the serial and room rows, and the name keeps the invalid label.
            if (serialNumber == null) {
                holder.setGone(R.id.tv_room, true);
                holder.setGone(R.id.tv_sn, true);
            } else {
                holder.setGone(R.id.tv_sn, false);
                holder.setText(R.id.tv_sn, ICBSGw1Settings2Activity.this.getString(R.string.icbsgw1_settings2_sn, serialNumber));

                DeviceBean device = DeviceBean.findBySerial(ICBSGw1Settings2Activity.this.devices, serialNumber);
                if (device != null) {
                    deviceName = DeviceBean.getDisplayName(device);
                    subText = ICBSGw1Settings2Activity.this.placeSettings.getRoomName(device.getRoom());
                }
                // The room row is hidden when no record matches the serial, leaving the invalid
                // label as the name.
                holder.setGone(R.id.tv_room, device == null);
            }
            holder.setText(R.id.tv_name, deviceName);
            holder.setText(R.id.tv_room, subText);
            // Hides the bottom divider only on the last row.
            holder.setGone(R.id.view_bottom, getItemPosition(subItem) == getItemCount() - 1);
        }
    }
}
