/*
 * An Android screen for creating or editing a scene. It loads an existing scene over MQTT, then
 * pages through the device list, lets the user edit the name, room, time, icon and executor
 * devices, and saves by sending the scene and then polling a task query until it reports
 * completion. Each request id returned by MqttRequests is kept in a field, and the EventBus
 * handlers match incoming events against these ids to pick the next step. savedSnapshot holds the
 * JSON of the last loaded or saved scene and is the baseline for the unsaved-changes prompt on
 * back. EventBus registration follows onStart and onStop, so loading starts again on each start.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.SceneIconDialog;

/**
 * Implements BackInterceptor so that back presses first go through confirmDiscard.
 */
public class SceneAddSnapshotActivity extends BaseActivity implements MyActivity.BackInterceptor {
    /**
     * The scene being edited; a parsed config response replaces this object entirely rather than
     * updating it.
     */
    public SceneBean scene;
    /**
     * Read from the "editMode" intent extra, default 0; the value 2 makes onSceneLoaded clear the
     * id and name so the loaded scene is saved as a new one.
     */
    public int editMode;
    public PlaceSettingsBean placeSettings;
    /**
     * Accumulates every page of devices; it is cleared only when loading starts at index 0, and is
     * used to turn executor serial numbers into names and labels.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    /**
     * Each id starts at -1 and is overwritten by the latest request of its kind; MqttRequests
     * returns -1 when a request cannot be sent, which the callers check right away.
     */
    public int configRequestId = -1;
    public int deviceRequestId = -1;
    public int saveRequestId = -1;
    public int queryRequestId = -1;
    /**
     * Random positive token sent with the save and reused by queryTask to poll the result of that
     * save.
     */
    public int saveToken = -1;
    /**
     * Stays null until a baseline exists; onStart uses this to choose between reloading the scene
     * and reloading only the devices.
     */
    public JSONObject savedSnapshot;

    /* View cache */
    public TextView nameView;
    public TextView roomView;
    public TextView timeView;
    public TextView iconView;
    public RecyclerView executerList = null;

    /**
     * Hides loading and offers two choices: retry, which runs loadScene again, or back, which
     * finishes the activity.
     */
    public final void showConfigError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(getString(R.string.err_scene_add_get_config_message))
                .setTitleText(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setOnPositiveListener(() -> retryLoadScene())
                .setOnNegativeListener(() -> exitOnConfigError())
                .show();
    }

    private boolean retryLoadScene() {
        loadScene();
        return true;
    }

    private boolean exitOnConfigError() {
        finish();
        return true;
    }

    /**
     * A scene with an id is fetched with queryItemStatus and finished later in onMqttMessageEvent;
     * a new scene needs no fetch, so devices load at once and the in-memory scene becomes the
     * baseline.
     */
    public final void loadScene() {
        if (scene.hasId()) {
            showLoading();
            configRequestId = MqttRequests.queryItemStatus(scene.getId());
            if (configRequestId == -1) {
                showConfigError();
            }
        } else {
            loadDevices(0);
            // Setting the baseline here means a later onStart reloads only the devices, not the
            // scene.
            savedSnapshot = scene.toJson();
        }
    }

    /**
     * Runs when a config response parses: it applies edit mode 2, normalizes the scene, records it
     * as the baseline and then starts the device load.
     */
    public final void onSceneLoaded() {
        hideLoading();
        if (editMode == 2) {
            // Clear id and name so the scene is saved as a new one
            scene.setId(0);
            scene.setName("");
            nameView.setText(scene.getName());
        }
        // The snapshot is taken after normalize, so confirmDiscard compares later edits against
        // the normalized scene.
        scene.normalize();
        savedSnapshot = scene.toJson();
        loadDevices(0);
    }

    /**
     * 加载设备
     *
     * @param startIndex 本次从startIndex开始加载
     */
    public final void loadDevices(int startIndex) {
        showLoading();
        // Only the first page clears the list; later pages append, so a multi-page result builds
        // up in devices.
        if (startIndex == 0) {
            devices.clear(); // 清空
        }
        List<Integer> typeIds = new ArrayList<>();
        for (DeviceTypeNames.DeviceTypeItem item : DeviceTypeNames.getDeviceTypes(false)) {
            typeIds.add(item.getType());
        }
        // Requests up to 999 devices from startIndex, limited to the type ids from
        // DeviceTypeNames.getDeviceTypes(false); the reply is handled in onMqttMessageEvent.
        deviceRequestId = MqttRequests.queryDevicesPage(startIndex, 999, null, typeIds, null, MqttRequests.emptyIntList);
        if (deviceRequestId == -1) {
            // 设备组加载失败
            showDeviceGroupsError();
        }
    }

    /**
     * Offers only a retry, which restarts the device load from index 0 and so discards any pages
     * already collected.
     */
    public final void showDeviceGroupsError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setTitleText(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(() -> retryLoadDevices())
                .show();
    }

    private boolean retryLoadDevices() {
        loadDevices(0);
        return true;
    }

    public final void onDeviceLoaded() {
        hideLoading();
        refreshViews();
    }

    /**
     * Returns false when the scene still matches savedSnapshot, letting back go ahead; otherwise
     * it shows a dialog whose positive button finishes without saving, and returns true.
     */
    public final boolean confirmDiscard() {
        if (scene.isSameAs(savedSnapshot)) {
            return false;
        }
        new MessageDialog(this)
                .setTitleText(getString(R.string.scene_add_not_saved_title))
                .setMessage(getString(R.string.scene_add_not_saved_message))
                .setPositiveText(getString(R.string.no_save))
                .setOnPositiveListener(() -> exitDiscard())
                .show();
        return true;
    }

    private boolean exitDiscard() {
        finish();
        return true;
    }

    @Override
    public boolean interceptBack() {
        return confirmDiscard();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_name) {
            showNameDialog();
        } else if (id == R.id.tv_time) {
            showTimeDialog();
        } else if (id == R.id.tv_icon) {
            showIconPicker();
        } else if (id == R.id.btn_executer_add) {
            // A null replace item and position -1 mean the chosen devices are appended as new
            // executors.
            showDevicePicker(null, -1);
        } else if (id == R.id.btn_title_bar_action) {
            save();
        }
    }

    /**
     * initData must run before initViews, because refreshIconView inside initViews reads scene;
     * refreshViews then needs both the views and placeSettings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_snapshot);
        initData();
        initViews();
        bindListeners();
        refreshViews();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int code = event.getResultCode();
        if (requestId == configRequestId) {
            // A null parse result is treated as a config failure, and the current scene is left
            // unchanged.
            SceneBean parsed = MqttResponseParser.parseScene(event);
            if (parsed != null) {
                scene = parsed;
                onSceneLoaded();
            } else {
                showConfigError();
            }
        } else if (requestId == deviceRequestId) {
            // parseDeviceList adds the page to devices; -1 is handled as an error, 0 as done, and
            // any other value as the next start index, so a return of 999 loads the page starting
            // at 999.
            int nextLoadIndex = MqttResponseParser.parseDeviceList(event, devices);
            if (nextLoadIndex == -1) {
                showDeviceGroupsError();
            } else if (nextLoadIndex == 0) {
                onDeviceLoaded();
            } else {
                loadDevices(nextLoadIndex);
            }
        } else if (requestId == saveRequestId) {
            // A non-zero code from the save request is shown as an error; code 0 starts polling
            // the task with saveToken.
            if (code != 0) {
                showSaveError(code, null);
            } else {
                queryResult(false);
            }
        } else if (requestId == queryRequestId) {
            JSONObject data = event.getData();
            // Only a successful reply with data is checked for completed; an error code or missing
            // data goes to showSaveError with that data, which may list exceptions or carry an id.
            if (code == 0 && data != null) {
                int completed = event.getInt("completed", 0);
                if (completed == 1) {
                    int id = event.getInt("id", 0);
                    onSaveSuccess(id);
                } else {
                    // The task is not finished yet, so the query runs again after a delay.
                    queryResult(true);
                }
            } else {
                showSaveError(code, data);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == configRequestId) {
            showConfigError();
        } else if (requestId == deviceRequestId) {
            showDeviceGroupsError();
        } else if (requestId == saveRequestId) {
            showSaveError(1, null);
        } else if (requestId == queryRequestId) {
            queryResult(false);
        }
    }

    /**
     * The subscription happens on every start. Responses that arrive while stopped are not
     * delivered, so the scene is loaded again until a baseline exists, and the devices after that.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (savedSnapshot == null) {
            loadScene();
        } else {
            loadDevices(0);
        }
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
        // 初始化场景
        if (getIntent().hasExtra("scene")) {
            scene = SceneBean.fromJson(getIntent().getStringExtra("scene"));
            editMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean(1, 0);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] ids = {
                R.id.btn_title_bar_action,
                R.id.tv_room,
                R.id.tv_time,
                R.id.tv_icon,
                R.id.tv_name,
                R.id.btn_executer_add};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        setBackInterceptor(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.scene_add2_title);
        addTitleButton(R.string.save);
        nameView = findViewById(R.id.tv_name);
        roomView = findViewById(R.id.tv_room);
        timeView = findViewById(R.id.tv_time);
        iconView = findViewById(R.id.tv_icon);
        // Reads scene.getIcon(), so this depends on initData having already set scene.
        refreshIconView();
        executerList = findViewById(R.id.rv_executer);
        executerList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * An empty name is stopped with a toast before anything is sent. Otherwise a fresh token is
     * drawn: nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, and adding 1 gives 1 to
     * MAX_VALUE - 1, so the token is never 0 or -1.
     */
    public final void save() {
        if (TextUtils.isEmpty(scene.getName())) {
            showToast(R.string.err_scene_add_null_name);
            return;
        }
        showLoading();
        saveToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveRequestId = MqttRequests.executeScene(scene, saveToken);
        if (saveRequestId == -1) {
            showSaveError(1, null);
        }
    }

    @Override
    public void scrollToTop() {
        executerList.scrollToPosition(0);
    }

    /**
     * Stores the id reported by the finished task and refreshes the baseline, so back no longer
     * prompts until the scene changes again.
     */
    public final void onSaveSuccess(int id) {
        hideLoading();
        showToast(R.string.scene_add_save_success);
        scene.setId(id);
        savedSnapshot = scene.toJson();
    }

    /**
     * With again set, the query is re-sent after 2000 ms through requeryResult; otherwise it is
     * sent at once, and a send failure is shown as save error code 1.
     */
    public final void queryResult(boolean again) {
        if (again) {
            ThreadUtil.postDelayed(this::requeryResult, 2000L);
        } else {
            queryRequestId = MqttRequests.queryTask(saveToken);
            if (queryRequestId == -1) {
                showSaveError(1, null);
            }
        }
    }

    private void requeryResult() {
        queryResult(false);
    }

    /**
     * Builds the save error dialog. Code 2 shows the name-exists message with a single button. An
     * "exceptions" array in data lists each serial, resolved to a room and device label when the
     * serial is in devices, so serials A (known) and B (unknown) give "1. <label of A>\n2. B\n".
     * Any other case shows the generic message.
     */
    public final void showSaveError(int code, JSONObject data) {
        hideLoading();
        String message;
        String title;
        JSONArray deviceReferences = null;
        if (data != null) {
            try {
                deviceReferences = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With code 1, an id in the response is copied onto the scene before the dialog is
            // shown.
            if (code == 1) {
                try {
                    int id = data.getInt("id");
                    scene.setId(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if (code == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            sb.append(getString(R.string.err_scene_add_exist_name));
        } else if (deviceReferences != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            sb.append(getString(R.string.err_scene_add_install_config_message));
            try {
                for (int i = 0; i < deviceReferences.length(); i++) {
                    String modbusId = deviceReferences.getString(i);
                    DeviceBean target = DeviceBean.findBySerial(devices, modbusId);
                    String seq = (i + 1) + ". ";
                    String label = target == null ? modbusId
                            : DeviceBean.buildLabel(placeSettings.findRoom(target.getRoom()), target);
                    sb.append(seq + label + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            sb.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }
        message = sb.toString();
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message)
                .setTitleText(title);
        // Every error except a duplicate name gets a retry button that calls save again, which
        // draws a new token.
        if (code != 2) {
            dialog.setPositiveText(getString(R.string.retry)).setOnPositiveListener(() -> retrySave());
        } else {
            dialog.setSingleButton(true);
        }
        dialog.show();
    }

    private boolean retrySave() {
        save();
        return true;
    }

    /**
     * The name is limited to 32 characters, and the dialog shows an error for empty input;
     * applyName then updates the scene and all views.
     */
    public final void showNameDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.scene_add_name))
                .setMaxLength(32)
                .setEmptyError(getString(R.string.err_scene_add_null_name))
                .setText(scene.getName())
                .setOnConfirmListener(value -> applyName(value))
                .show();
    }

    private boolean applyName(String value) {
        scene.setName(value);
        refreshViews();
        return true;
    }


    /**
     * Input is numeric, at most five digits, with the range set to 0–65535 on the dialog;
     * applyTime stores the value with Integer.parseInt.
     */
    public final void showTimeDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.scene_add2_time))
                .setHint(getString(R.string.scene_add2_time_range))
                .setMaxLength(5)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setEmptyError(getString(R.string.scene_add2_time_range))
                .setRange(getString(R.string.scene_add2_time_range), 0, 65535)
                .setOnConfirmListener((value) -> applyTime(value))
                .show();
    }

    private boolean applyTime(String value) {
        scene.getPlayOptions().setTime(Integer.parseInt(value));
        refreshViews();
        return true;
    }

    /**
     * The current room is preselected by looking up scene.getRoomId() in placeSettings; a choice
     * stores only the room id.
     */
    public final void showRoomPicker() {
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(scene.getRoomId()))
                .setOnRoomSelectedListener(room -> applyRoom(room))
                .show();
    }

    private void applyRoom(RoomBean room) {
        scene.setRoomId(room.getId());
        refreshViews();
    }

    /**
     * The dialog is closed in applyIcon only after the chosen icon value has been stored and the
     * icon text updated.
     */
    public final void showIconPicker() {
        final SceneIconDialog dialog = new SceneIconDialog(this, IconUtil.getSceneIcons());
        dialog.setOnIconSelectListener((mode) -> applyIcon(dialog, mode)).show();
    }

    private void applyIcon(final SceneIconDialog dialog, IconUtil.AcMode mode) {
        scene.setIcon(mode.getValue());
        refreshIconView();
        dialog.dismiss();
    }

    /**
     * Collects the serial of the replace item and of every current executor as DeviceBeans passed
     * through setSourceDevices, while the full loaded list goes to setSelectedDevices. Single
     * select is enabled only when an executor is being replaced.
     */
    public final void showDevicePicker(SceneBean.Executer replaceItem, int insertPosition) {
        // 需要先确定哪些设备不可选
        List<DeviceBean> forbiddenDevices = new ArrayList<>();
        boolean hasReplaceItem = false;
        if (replaceItem != null) {
            forbiddenDevices.add(new DeviceBean(replaceItem.getSn()));
            hasReplaceItem = true;
        }
        for (SceneBean.Executer item : scene.getExecuters()) {
            forbiddenDevices.add(new DeviceBean(item.getSn()));
        }
        new DeviceSelectDialog(this)
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(devices)
                .setSourceDevices(forbiddenDevices)
                .setMode(1)
                .setAllowEmpty(false)
                .setSingleSelect(hasReplaceItem)
                .setConfirmListener(selectedDevices -> applyDevices(insertPosition, replaceItem, selectedDevices))
                .show();
    }

    /**
     * The devices parameter hides the field of the same name.
     */
    private void applyDevices(int number, SceneBean.Executer replaceItem, List<DeviceBean> devices) {
        if (replaceItem == null) {
            for (DeviceBean device : devices) {
                SceneBean.Executer executer = new SceneBean.Executer(1,
                        device.getDevType(),
                        device.getSerialNumber(),
                        device.getSubgroup(),
                        device.getRoom());
                if (number == -1) {
                    scene.getExecuters().add(executer);
                } else {
                    // number is advanced after each insert, so inserting two devices at position 2
                    // puts them at 2 and 3, keeping their order, and leaves number at 4.
                    scene.getExecuters().add(number++, executer);
                }
            }
        } else {
            // Replacing uses only the first selected device and changes the existing executor in
            // place.
            DeviceBean device = devices.get(0);
            replaceItem.setDeviceType(device.getDevType());
            replaceItem.setGroupId(device.getSubgroup());
            replaceItem.setSn(device.getSerialNumber());
            replaceItem.setRoomId(device.getRoom());
        }
        refreshExecuterList();
        // After appending, the list scrolls to the last executor; otherwise it scrolls to number,
        // which has already been advanced past any inserts.
        if (number == -1) { // 新增，滚动到最后
            executerList.smoothScrollToPosition(scene.getExecuters().size() - 1);
        } else {
            executerList.smoothScrollToPosition(number);
        }
    }


    /**
     * Removes the executor by object identity from the adapter item, which is the same list the
     * scene holds.
     */
    private void removeExecuter(BaseQuickAdapter adapter, View view, int position) {
        SceneBean.Executer executer = (SceneBean.Executer) adapter.getItem(position);
        scene.getExecuters().remove(executer);
        refreshExecuterList();
    }

    /**
     * Binds each executor row using the activity's devices and placeSettings; an inner class, so
     * it reads them live on every bind.
     */
    public class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {

        public ExecuterAdapter(int layoutResId, List<SceneBean.Executer> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean.Executer item) {
            // Rows whose kind is not 1 are left unbound.
            if (item.getKind() != 1) {
                return;
            }
            // The position is zero-based and shown one-based, so the first row reads "1".
            int position = getItemPosition(item);
            DeviceBean device = DeviceBean.findBySerial(devices, item.getSn());
            helper.setText(R.id.tv_seq, "" + (position + 1));
            // A serial not found in devices is shown as an invalid device, with the raw serial in
            // the room slot.
            if (device == null) {
                helper.setText(R.id.tv_name, R.string.device_invalid);
                helper.setText(R.id.tv_room, item.getSn());
            } else {
                helper.setText(R.id.tv_name, DeviceBean.getDisplayName(device));
                helper.setText(R.id.tv_room, placeSettings.getRoomName(device.getRoom()));
            }
            View root = helper.findView(R.id.root);
            // The background depends on position and item count, which is why the whole list is
            // notified after each change.
            SceneAddSnapshotActivity.this.setItemBackground(root, position, getItemCount());
        }
    }

    /**
     * Writes every field from scene into the views and rebinds the executor list; it is called
     * after each edit.
     */
    public final void refreshViews() {
        nameView.setText(scene.getName());
        roomView.setText(placeSettings.getRoomName(scene.getRoomId()));
        timeView.setText(String.valueOf(scene.getPlayOptions().getTime()));
        refreshIconView();
        refreshExecuterList();
    }

    public final void refreshIconView() {
        iconView.setText(IconUtil.getIconText(scene.getIcon()));
    }

    /**
     * The adapter is created once and keeps scene.getExecuters() as its data. When a config response replaces
     * scene, the list reference changes and the data is swapped. Otherwise it only notifies.
     */
    public final void refreshExecuterList() {
        ExecuterAdapter adapter = (ExecuterAdapter) executerList.getAdapter();
        if (adapter == null) {
            final ExecuterAdapter executerAdapter = new ExecuterAdapter(R.layout.item_scene_add2_executer, scene.getExecuters());
            adapter = executerAdapter;
            // Taps on a row's delete button go to removeExecuter with that row's position.
            adapter.addChildClickViewIds(R.id.btn_delete);
            adapter.setOnItemChildClickListener((listAdapter, view, position) -> removeExecuter(listAdapter, view, position));
            executerList.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            if (adapter.getData() != scene.getExecuters()) {
                adapter.setNewInstance(scene.getExecuters());
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
