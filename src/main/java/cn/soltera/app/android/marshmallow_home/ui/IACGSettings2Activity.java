/*
 * Lists the Vac entries of the device given in the "device" extra and lets the user add an unbound
 * entry as a new climate device in a chosen room. Requests go out through MqttRequests, and each
 * call returns a request id (-1 when it could not be sent). The id is stored in one of three
 * fields, and replies and timeouts arrive as EventBus events on the main thread, where they are
 * matched against those ids. Loading runs in two steps: queryDeviceInfo fills the device's Vac
 * list, then queryDevicePageBySns fetches the devices bound to the listed serial numbers into
 * deviceList. The adapter uses deviceList to show each bound entry's name and room. Tapping an
 * entry with no serial opens a dialog that collects a name and a room; confirming sends the add
 * request, and success reloads the list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.dialog.CustomLayoutDialog;

public class IACGSettings2Activity extends BaseActivity {

    public DeviceBean device;
    /**
     * Filled by parseDeviceList from the room-check reply and read by VacAdapter to find the name
     * and room for each bound serial.
     */
    public List<DeviceBean> deviceList = new ArrayList<>();
    public RecyclerView recyclerView;
    public PlaceSettingsBean placeSettings;

    /**
     * dialog, selectedVac, room and vacName hold the state of one add dialog and are reset each
     * time showVacDialog opens.
     */
    public CustomLayoutDialog dialog;
    public DeviceBean.Vac selectedVac;
    public RoomBean room;
    public String vacName;

    /**
     * Ids of the latest request of each kind, with -1 when none has been sent or sending failed.
     * Events whose id matches none of the three are ignored.
     */
    public int deviceListRequest = -1;
    public int roomCheckRequest = -1;
    public int addRequest = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iacg_settings2);

        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events are received only between onStart and onStop, so a reply that arrives while the
        // page is stopped is lost; each start reloads from scratch instead.
        EventBus.getDefault().register(this);
        loadDevices();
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
        if (device.getVac() == null)
            device.setVac(null);
    }

    @Override
    public void initViews() {
        super.initViews();

        // The title is built from the device and its room, which is looked up by id in
        // placeSettings.
        setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == deviceListRequest) {
            // A null result means the reply could not be used and shows the retry dialog;
            // otherwise the list replaces the device's Vac list before the rows are drawn.
            List<DeviceBean.Vac> vacList = MqttResponseParser.parseVacList(event);
            if (vacList == null) {
                showLoadError();
            } else {
                device.setVac(vacList);
                reloadDevices();
            }
        } else if (requestId == roomCheckRequest) {
            // A return of -1 from parseDeviceList is treated as a failed lookup; any other value
            // means deviceList was filled.
            if (MqttResponseParser.parseDeviceList(event, deviceList) == -1) {
                onDeviceCheckResult(false);
            } else {
                onDeviceCheckResult(true);
            }
        } else if (requestId == addRequest) {
            // A result code of 0 means the add succeeded; any other code is a failure.
            if (statusCode == 0) {
                showAddSuccess();
            } else {
                showAddFailure(statusCode);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        // A timeout on any of the three requests is handled the same way as a failed reply of that
        // kind.
        if (requestId == deviceListRequest) {
            showLoadError();
        } else if (requestId == roomCheckRequest) {
            onDeviceCheckResult(false);
        } else if (requestId == addRequest) {
            showAddFailure(-1);
        }
    }

    public final void loadDevices() {
        showLoading();
        // If the request cannot be sent (id -1), the error dialog appears at once instead of
        // waiting for a timeout.
        deviceListRequest = MqttRequests.queryDeviceInfo(device.getSerialNumber());
        if (deviceListRequest == -1)
            showLoadError();
    }

    public final void showLoadError() {
        hideLoading();
        // Retry restarts the whole two-step load, and Back closes the page.
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.err_get_config_message))
                .setTitleText(getString(R.string.err_get_config))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryLoad)
                .setOnNegativeListener(this::onBackPressedAction)
                .show();
    }

    private void retryLoad() {
        loadDevices();
    }

    private boolean onBackPressedAction() {
        finish();
        return true;
    }

    public final void reloadDevices() {
        // The rows are drawn first so the entries appear before the serial lookup returns; bound
        // rows then get their names on the second refresh.
        refreshAdapter();
        checkDevicesOnServer();
    }

    public final void checkDevicesOnServer() {
        // Only entries with a serial number are looked up, because unbound entries have no device
        // to find.
        List<String> deviceSns = new ArrayList<>();
        for (DeviceBean.Vac vac : device.getVac()) {
            if (vac.getSn() == null)
                continue;
            deviceSns.add(vac.getSn());
        }
        roomCheckRequest = MqttRequests.queryDevicePageBySns(deviceSns);
        if (roomCheckRequest == -1)
            onDeviceCheckResult(false);
    }

    public final void onDeviceCheckResult(boolean success) {
        if (!success) {
            // On failure only a toast is shown; the rows stay drawn, and bound entries show blank
            // names and rooms.
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_device));
            return;
        }

        refreshAdapter();
    }

    public final void refreshAdapter() {
        hideLoading();
        // The adapter is created on the first call with the device's Vac list; later calls only
        // notify it.
        VacAdapter adapter = (VacAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new VacAdapter(R.layout.item_iacg_settings2, device.getVac());
            adapter.setOnItemClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean.Vac vac = (DeviceBean.Vac) adapter.getItem(position);

        // An entry with a serial number is already bound, so only a toast is shown and no dialog
        // opens.
        if (!TextUtils.isEmpty(vac.getSn())) {
            showToast(R.string.iacg_settings2_bind);
            return;
        }

        showVacDialog(vac);
    }

    public final void showVacDialog(DeviceBean.Vac vac) {
        // Clearing vacName and room keeps choices from an earlier dialog out of this one.
        this.selectedVac = vac;
        vacName = null;
        room = null;

        dialog = new CustomLayoutDialog(this, R.layout.dialog_vac_config);
        dialog
                .setTitleText(getString(R.string.iacg_settings2_addr, selectedVac.getA70(), selectedVac.getA71()))
                .addClickableIds(R.id.tv_name, R.id.tv_room)
                .setClickListener(this::onVacDialogClick)
                .show();
    }

    private boolean onVacDialogClick(View v) {
        int id = v.getId();
        // OK sends the add request only when both a room and a name have been chosen; otherwise
        // the tap does nothing.
        if (id == R.id.tv_ok) {
            if (room != null && vacName != null) {
                addDevice(selectedVac, room.getId(), vacName);
            }
        } else if (id == R.id.tv_name) {
            TextView nameView = (TextView) v;
            showNameDialog(nameView);
        } else if (id == R.id.tv_room) {
            TextView roomView = (TextView) v;
            showRoomPicker(roomView);
        }
        return false;
    }

    public final void showNameDialog(TextView nameView) {
        // Names are capped at 32 characters, and empty input is refused with the name-required
        // message.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.iacg_settings2_name))
                .setHint(R.string.iacg_settings2_name_hint)
                .setMaxLength(32)
                .setText(vacName)
                .setEmptyError(R.string.iacg_settings2_name_null)
                .setOnConfirmListener(text -> this.onNameEntered(nameView, text))
                .show();
    }

    private boolean onNameEntered(TextView nameView, String name) {
        this.vacName = name;
        nameView.setText(name);
        return true;
    }

    public final void showRoomPicker(TextView roomView) {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(room)
                .setOnRoomSelectedListener(room -> onRoomSelected(roomView, room))
                .show();
    }

    private void onRoomSelected(TextView roomView, RoomBean room) {
        this.room = room;
        roomView.setText(room.getName());
    }


    public final void addDevice(DeviceBean.Vac vac, int roomId, String name) {
        showLoading();

        // The request carries the gateway, the parent serial, the chosen name, the room id and the
        // entry's A70/A71 values.
        addRequest = MqttRequests.addClimateDevice(device.getGateway(), device.getSerialNumber(), name, roomId, vac.getA70(), vac.getA71());
        if (addRequest == -1) {
            showAddFailure(-1);
        }
    }

    public final void showAddFailure(int statusCode) {
        hideLoading();
        showToast(R.string.iacg_settings2_add_err);
    }

    public final void showAddSuccess() {
        // The dialog closes only on success; after a failure it stays open with the same choices
        // so the user can try again.
        dialog.dismiss();
        hideLoading();
        showToast(R.string.iacg_settings2_add_success);
        // Reloads so the newly bound entry shows its serial, name and room.
        loadDevices();
    }

    public class VacAdapter extends BaseQuickAdapter<DeviceBean.Vac, BaseViewHolder> {

        public VacAdapter(int layoutResId, List<DeviceBean.Vac> vacList) {
            super(layoutResId, vacList);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean.Vac vac) {
            // Each row shows the entry's A70/A71 address. setGone(id, true) hides a view and false
            // shows it, so unbound rows show the add button, and bound rows show their serial
            // instead.
            helper.setText(R.id.tv_seq, IACGSettings2Activity.this.getString(R.string.iacg_settings2_addr, vac.getA70(), vac.getA71()));

            String deviceName = "";
            String deviceRoom = "";
            if (vac.getSn() == null) {
                helper.setGone(R.id.btn_add, false);
                helper.setGone(R.id.tv_sn, true);
            } else {
                helper.setGone(R.id.btn_add, true);
                helper.setGone(R.id.tv_sn, false);
                helper.setText(R.id.tv_sn, IACGSettings2Activity.this.getString(R.string.iacg_settings2_sn, vac.getSn()));
                DeviceBean device = DeviceBean.findBySerial(deviceList, vac.getSn());
                // A serial missing from deviceList leaves the name and room blank.
                if (device != null) {
                    deviceName = DeviceBean.getDisplayName(device);
                    deviceRoom = placeSettings.getRoomName(device.getRoom());
                }
            }
            helper.setText(R.id.tv_name, deviceName);
            helper.setText(R.id.tv_room, deviceRoom);
            // view_bottom is hidden on the last row only.
            helper.setGone(R.id.view_bottom, getItemPosition(vac) == getItemCount() - 1);
        }
    }
}
