/*
 * Edits one scene: a name, room, icon, play options and an ordered list of executers. Existing
 * scenes are first fetched over MQTT, and the device list is then paged in. The user edits the
 * in-memory scene, and saving sends it with a random token, then polls the task by that token
 * until the reply reports completion. Each outgoing request's id is kept in a field so that
 * replies and timeouts delivered through EventBus can be routed to the matching step. A JSON
 * snapshot of the last loaded or saved state drives the unsaved-changes prompt on back.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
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
 * Registers itself as the back interceptor in bindListeners, so back presses first pass through
 * interceptBack.
 */
public class SceneAddTemplate1Activity extends BaseActivity implements MyActivity.BackInterceptor {

    /**
     * Set in initData before any view work, and replaced wholesale when a fetched config arrives;
     * nearly every method dereferences it directly.
     */
    public @Nullable SceneBean scene;
    public @Nullable PlaceSettingsBean placeSettings;
    /**
     * Filled page by page by MqttResponseParser.parseDeviceList and cleared only when a load
     * starts again from group 0, so one load gathers the union of all pages.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    public TextView nameView;
    public TextView roomView;
    public TextView speedView;
    public TextView loopView;
    public TextView intervalView;
    public TextView iconView;
    public RecyclerView executerList = null;

    /**
     * Snapshot of the scene as last loaded or saved; it stays null until the first load completes,
     * which onStart uses to choose between a full config fetch and a device-only reload.
     */
    public @Nullable JSONObject savedSceneJson;
    /**
     * Request ids hold -1 until a request is made; a -1 returned by MqttRequests is treated as an
     * immediate failure by each caller.
     */
    public int getConfigRequestId = -1;
    public int deviceGroupsRequestId = -1;
    /**
     * Read from the intent only when a scene is passed in, default 0; the value 2 turns the
     * fetched scene into an unsaved copy in onConfigLoaded.
     */
    public int editMode;
    public int saveRequestId = -1;
    public int publishRequestId = -1;
    /**
     * Sent with the execute request and reused by every queryTask poll, so all polls of one save
     * refer to the same task.
     */
    public int saveToken = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add_template1);

        // initData must run before initViews, because initViews calls refreshIcon, which reads the
        // scene; refreshViews then needs both the views and placeSettings.
        initData();
        initViews();
        bindListeners();

        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int msgId = event.getRequestId();
        int code = event.getResultCode();

        if (msgId == getConfigRequestId) {
            SceneBean parsed = MqttResponseParser.parseScene(event);
            if (parsed != null) {
                scene = parsed;
                onConfigLoaded();
            } else {
                showGetConfigError();
            }

        } else if (msgId == deviceGroupsRequestId) {
            // The parser appends devices to the list and returns -1 on error, 0 when no pages
            // remain, or the next group to fetch; for example, a return of 3 issues a request for
            // group 3, and the chain goes on until a 0 or -1 arrives.
            int nextGroup = MqttResponseParser.parseDeviceList(event, devices);
            if (nextGroup == -1) {
                showGetDeviceGroupsError();
            } else if (nextGroup == 0) {
                onDeviceGroupsLoaded();
            } else {
                loadDeviceGroups(nextGroup);
            }

        } else if (msgId == saveRequestId) {
            // A zero code means the server accepted the scene; the outcome is then polled at once
            // with the save token.
            if (code != 0) {
                showSaveError(code, null);
            } else {
                checkSaveResult(false);
            }
        } else if (msgId == publishRequestId) {
            JSONObject data = event.getData();
            // A completed value of 1 finishes the save with the id the server returned, while any
            // other value schedules another poll 2000 ms later; a nonzero code or a reply without
            // data goes to the error dialog along with that data.
            if (code == 0 && data != null) {
                int completed = event.getInt("completed", 0);
                if (completed == 1) {
                    onSaveSuccess(event.getInt("id", 0));
                } else {
                    checkSaveResult(true);
                }
            } else {
                showSaveError(code, data);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int msgId = event.getRequestId();

        if (msgId == getConfigRequestId) {
            showGetConfigError();

        } else if (msgId == deviceGroupsRequestId) {
            showGetDeviceGroupsError();
        } else if (msgId == saveRequestId) {
            showSaveError(1, null);
        } else if (publishRequestId == msgId) {
            checkSaveResult(false);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_name) {
            showNameDialog();
        } else if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_speed) {
            showSpeedPicker();
        } else if (id == R.id.tv_loop) {
            showLoopDialog();
        } else if (id == R.id.tv_interval) {
            showIntervalDialog();
        } else if (id == R.id.tv_icon) {
            showIconPicker();
        } else if (id == R.id.btn_executer_add) {
            showDeviceSelector(null, -1);
        } else if (id == R.id.btn_title_bar_action) {
            saveScene();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering on start and unregistering on stop means replies that arrive while the
        // activity is stopped are not delivered to it, even though the request ids remain set.
        EventBus.getDefault().register(this);
        // Runs on every start; the config is fetched only until a snapshot exists, so edits to the
        // in-memory scene survive a return, while the device list is fetched again.
        if (savedSceneJson == null) {
            loadConfig();
        } else {
            loadDeviceGroups(0);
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

        // With a "scene" extra the activity edits that scene; without one, it starts a fresh
        // SceneBean(2, 1) that has no id, so loadConfig skips the server fetch.
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        if (getIntent().hasExtra("scene")) {
            scene = SceneBean.fromJson(getIntent().getStringExtra("scene"));
            editMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean(2, 1);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Every listed view shares this activity as its click listener, and onClick tells them
        // apart by id.
        for (int id : new int[]{R.id.btn_title_bar_action, R.id.tv_name, R.id.tv_room, R.id.tv_speed, R.id.tv_loop,
                R.id.tv_interval, R.id.tv_icon, R.id.btn_executer_add}) {
            findViewById(id).setOnClickListener(this);
        }
        setBackInterceptor(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.scene_add1_title);
        addTitleButton(R.string.save);
        nameView = findViewById(R.id.tv_name);
        roomView = findViewById(R.id.tv_room);
        speedView = findViewById(R.id.tv_speed);
        loopView = findViewById(R.id.tv_loop);
        intervalView = findViewById(R.id.tv_interval);
        iconView = findViewById(R.id.tv_icon);
        refreshIcon();

        executerList = findViewById(R.id.rv_executer);
        // Only the layout manager is set here; the adapter is created lazily by
        // refreshExecuterList.
        executerList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        executerList.scrollToPosition(0);
    }

    @Override
    public boolean interceptBack() {
        // Returns true while the unsaved-changes dialog is being shown, and false when the scene
        // still matches the snapshot.
        return handleUnsavedExit();
    }

    public final boolean handleUnsavedExit() {
        // The positive button discards the edits and finishes the activity; closing the dialog any
        // other way leaves the user on this screen with the edits intact.
        if (!scene.isSameAs(savedSceneJson)) {
            new MessageDialog(this).setTitleText(getString(R.string.scene_add_not_saved_title))
                    .setMessage(getString(R.string.scene_add_not_saved_message))
                    .setPositiveText(getString(R.string.no_save)).setOnPositiveListener(this::exitDiscardingChanges).show();
            return true;
        }

        return false;
    }

    private boolean exitDiscardingChanges() {
        finish();
        return true;
    }

    public final void showIconPicker() {
        SceneIconDialog dialog = new SceneIconDialog(this, IconUtil.getSceneIcons());
        // The listener stores the icon's value on the scene and dismisses the dialog itself in
        // applyIcon.
        dialog.setOnIconSelectListener(icon -> applyIcon(dialog, icon)).show();
    }

    private void applyIcon(SceneIconDialog dialog, IconUtil.AcMode icon) {
        scene.setIcon(icon.getValue());
        refreshIcon();
        dialog.dismiss();
    }

    public final void refreshIcon() {
        iconView.setText(IconUtil.getIconText(scene.getIcon()));
    }

    public final void showRoomPicker() {
        // The room currently on the scene is preselected by looking up its id in the place
        // settings.
        new RoomChoiceDialog(this).setRooms(placeSettings.getRooms(true))
                .setCurrentRoom(placeSettings.findRoom(scene.getRoomId())).setOnRoomSelectedListener(this::applyRoom).show();
    }

    private void applyRoom(@NonNull RoomBean room) {
        scene.setRoomId(room.getId());
        refreshViews();
    }

    public final void showSpeedPicker() {
        // Lists the speeds from 5 down to -5 and checks the entry equal to the current speed; the
        // int stored as each item's value is read back with a cast in applySpeed.
        List<ChoiceItem> items = new ArrayList<>();

        items.add(new ChoiceItem(5, getString(R.string.scene_add1_speed5), scene.getPlayOptions().getSpeed() == 5));
        items.add(new ChoiceItem(4, getString(R.string.scene_add1_speed4), scene.getPlayOptions().getSpeed() == 4));
        items.add(new ChoiceItem(3, getString(R.string.scene_add1_speed3), scene.getPlayOptions().getSpeed() == 3));
        items.add(new ChoiceItem(2, getString(R.string.scene_add1_speed2), scene.getPlayOptions().getSpeed() == 2));
        items.add(new ChoiceItem(1, getString(R.string.scene_add1_speed1), scene.getPlayOptions().getSpeed() == 1));
        items.add(new ChoiceItem(0, getString(R.string.scene_add1_speed0), scene.getPlayOptions().getSpeed() == 0));
        items.add(new ChoiceItem(-1, getString(R.string.scene_add1_speed_1), scene.getPlayOptions().getSpeed() == -1));
        items.add(new ChoiceItem(-2, getString(R.string.scene_add1_speed_2), scene.getPlayOptions().getSpeed() == -2));
        items.add(new ChoiceItem(-3, getString(R.string.scene_add1_speed_3), scene.getPlayOptions().getSpeed() == -3));
        items.add(new ChoiceItem(-4, getString(R.string.scene_add1_speed_4), scene.getPlayOptions().getSpeed() == -4));
        items.add(new ChoiceItem(-5, getString(R.string.scene_add1_speed_5), scene.getPlayOptions().getSpeed() == -5));

        new ChoiceDialog(this).setTitleText(getString(R.string.scene_add1_speed)).setItems(items)
                .setOnChoiceListener(item -> applySpeed(Collections.singletonList(item))).show();
    }

    private boolean applySpeed(List<ChoiceItem> items) {
        scene.getPlayOptions().setSpeed((int) items.get(0).getValue());
        refreshViews();
        return true;
    }

    public final void showLoopDialog() {
        // A loop count of 0 is shown as an empty field here and as the infinite label in
        // refreshViews, so entering 0 selects infinite looping.
        String loop = "";
        if (scene.getPlayOptions().getLoopCount() != 0) {
            loop = scene.getPlayOptions().getLoopCount() + "";
        }
        new InputDialog<>(this).setTitleText(getString(R.string.scene_add1_loop))
                .setHint(getString(R.string.scene_add1_loop_hint))
                .setMaxLength(5)
                .setText(loop)
                .setEmptyError(R.string.err_scene_add1_loop)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setOnConfirmListener(this::applyLoop)
                .show();
    }

    private boolean applyLoop(String loop) {
        // The field is numeric with a maximum length of 5 and has an error message for empty
        // input, so the text handed over is expected to be at most five digits, which always fits
        // in an int.
        scene.getPlayOptions().setLoopCount(Integer.parseInt(loop));
        refreshViews();
        return true;
    }

    public final void showIntervalDialog() {
        new InputDialog<>(this).setTitleText(getString(R.string.scene_add1_interval))
                .setHint(R.string.scene_add1_interval_hint)
                .setMaxLength(5)
                .setText(scene.getPlayOptions().getInterval() + "")
                .setEmptyError(R.string.err_scene_add1_interval)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setOnConfirmListener(this::applyInterval)
                .show();
    }

    private boolean applyInterval(String interval) {
        scene.getPlayOptions().setInterval(Integer.parseInt(interval));
        refreshViews();
        return true;
    }

    public final void showNameDialog() {
        new InputDialog<>(this).setTitleText(getString(R.string.scene_add_name)).setMaxLength(32)
                .setText(scene.getName())
                .setEmptyError(getString(R.string.err_scene_add_null_name))
                .setOnConfirmListener(this::applyName)
                .show();
    }

    private boolean applyName(String name) {
        scene.setName(name);
        refreshViews();
        return true;
    }

    public final void showDeviceSelector(@Nullable SceneBean.Executer executer, final int index) {
        // The source list holds the device being replaced first, if there is one, then the device
        // of every current executer; single-select mode is turned on only when replacing.
        List<DeviceBean> selected = new ArrayList<>();
        boolean replacing = false;
        if (executer != null) {
            selected.add(new DeviceBean(executer.getSn()));
            replacing = true;
        }
        for (SceneBean.Executer i : scene.getExecuters()) {
            selected.add(new DeviceBean(i.getSn()));
        }

        new DeviceSelectDialog(this).setPlaceSettings(placeSettings).setSelectedDevices(devices).setSourceDevices(selected)
                .setMode(1).setRoomIds(1).setAllowEmpty(false)
                .setSingleSelect(replacing)
                .setConfirmListener(targets -> applyExecuter(index, executer, targets)).show();
    }

    public final void refreshExecuterList() {
        // The adapter is built once around the scene's own executer list, so edits to that list
        // show after a notify; once a fetched config replaces the scene, the list instance differs
        // and setNewInstance switches the adapter to it.
        ExecuterAdapter adapter = (ExecuterAdapter) executerList.getAdapter();
        if (adapter == null) {
            adapter = new ExecuterAdapter(R.layout.item_scene_add1_executer, scene.getExecuters());

            adapter.setOnItemClickListener((adaptert, view, position) -> showExecuterMenu(adaptert, view, position));
            // The up and down buttons are registered as child views, so their taps reach
            // moveExecuter rather than the item-click menu.
            adapter.addChildClickViewIds(R.id.btn_upward, R.id.btn_downward);
            adapter.setOnItemChildClickListener((adaptert, view, position) -> moveExecuter(adaptert, view, position));

            executerList.setAdapter(adapter);

            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else if (adapter.getData() != scene.getExecuters()) {
            adapter.setNewInstance(scene.getExecuters());
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void refreshViews() {
        nameView.setText(scene.getName());
        refreshIcon();
        roomView.setText(placeSettings.getRoomName(scene.getRoomId()));
        // A loop count of 0 means infinite, and a count of exactly 1 disables the interval field.
        if (scene.getPlayOptions().getLoopCount() == 0) {
            loopView.setText(R.string.scene_add1_loop_infinite);
        } else {
            loopView.setText(String.valueOf(scene.getPlayOptions().getLoopCount()));
        }
        intervalView.setText(getString(R.string.scene_add1_interval_value, scene.getPlayOptions().getInterval()));
        if (scene.getPlayOptions().getLoopCount() == 1) {
            intervalView.setEnabled(false);
        } else {
            intervalView.setEnabled(true);
        }

        // A speed outside -5..5 matches no case and leaves the previous label in place.
        switch (scene.getPlayOptions().getSpeed()) {
            case 5:
                speedView.setText(R.string.scene_add1_speed5);
                break;
            case 4:
                speedView.setText(R.string.scene_add1_speed4);
                break;
            case 3:
                speedView.setText(R.string.scene_add1_speed3);
                break;
            case 2:
                speedView.setText(R.string.scene_add1_speed2);
                break;
            case 1:
                speedView.setText(R.string.scene_add1_speed1);
                break;
            case 0:
                speedView.setText(R.string.scene_add1_speed0);
                break;
            case -1:
                speedView.setText(R.string.scene_add1_speed_1);
                break;
            case -2:
                speedView.setText(R.string.scene_add1_speed_2);
                break;
            case -3:
                speedView.setText(R.string.scene_add1_speed_3);
                break;
            case -4:
                speedView.setText(R.string.scene_add1_speed_4);
                break;
            case -5:
                speedView.setText(R.string.scene_add1_speed_5);
                break;
        }
        refreshExecuterList();
    }

    private void applyExecuter(int index, @Nullable SceneBean.Executer oldOne, List<DeviceBean> targets) {
        // With no executer to replace, each target becomes a new kind-1 executer; index -1
        // appends, and any other index inserts the targets in order. For example, with index 2 and
        // targets A and B, A goes to 2 and B to 3, leaving index at 4.
        if (oldOne == null) {
            for (DeviceBean i : targets) {
                SceneBean.Executer newOne = new SceneBean.Executer(1, i.getDevType(),
                        i.getSerialNumber(), i.getSubgroup(), i.getRoom());
                if (index == -1) {
                    scene.getExecuters().add(newOne);
                } else {
                    scene.getExecuters().add(index, newOne);
                    index++;
                }
            }
        } else {
            // A replacement changes the existing executer in place using only the first target, so
            // its position in the list is unchanged.
            DeviceBean newOne = targets.get(0);
            oldOne.setDeviceType(newOne.getDevType());
            oldOne.setGroupId(newOne.getSubgroup());
            oldOne.setSn(newOne.getSerialNumber());
            oldOne.setRoomId(newOne.getRoom());
        }
        refreshExecuterList();
        // After appending, the list scrolls to the last item; otherwise it scrolls to the index as
        // left above, which after an insert is one past the last inserted row.
        if (index == -1) {
            executerList.smoothScrollToPosition(scene.getExecuters().size() - 1);
        } else {
            executerList.smoothScrollToPosition(index);
        }
    }

    /**
     * Linear search using Executer.isSameAs; when nothing matches it returns the list size, which
     * as an insert index means appending.
     */
    public int indexOfExecuter(SceneBean.Executer executer) {
        int i = 0;
        for (SceneBean.Executer o : scene.getExecuters()) {
            if (executer.isSameAs(o)) {
                return i;
            }
            i++;
        }
        return i;
    }

    private boolean onExecuterAction(SceneBean.Executer executer, List<ChoiceItem> items) {
        // Actions 0 to 3 match the menu built in showExecuterMenu: delete, replace in place,
        // insert at the executer's index, or insert just after it.
        int action = (int) items.get(0).getValue();
        if (action == 0) {
            scene.getExecuters().remove(executer);
            refreshExecuterList();
        } else if (action == 1) {
            showDeviceSelector(executer, indexOfExecuter(executer));
        } else if (action == 2) {
            showDeviceSelector(null, indexOfExecuter(executer));
        } else if (action == 3) {
            showDeviceSelector(null, indexOfExecuter(executer) + 1);
        }
        return true;
    }

    private void showExecuterMenu(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        SceneBean.Executer executer = (SceneBean.Executer) adapter.getItem(position);
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.del)));
        items.add(new ChoiceItem(1, getString(R.string.replace)));
        items.add(new ChoiceItem(2, getString(R.string.insert_before)));
        items.add(new ChoiceItem(3, getString(R.string.insert_after)));
        new ChoiceDialog(this).setTitleText(getExecuterName(executer)).setItems(items)
                .setOnChoiceListener(chosen -> onExecuterAction(executer, Collections.singletonList(chosen))).show();
    }

    private void moveExecuter(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Any view other than the down button counts as up; convert disables up on the first row
        // and down on the last, which keeps the swap index inside the list.
        boolean up = view.getId() != R.id.btn_downward;
        int swap;
        if (up) {
            swap = position - 1;
        } else {
            swap = position + 1;
        }

        Collections.swap(scene.getExecuters(), position, swap);
        refreshExecuterList();
    }

    public final String getExecuterName(SceneBean.Executer executer) {
        // Only kind-1 executers are named from the device list; any other kind gets an empty
        // title.
        if (executer.getKind() == 1) {
            return DeviceBean.findDisplayName(devices, executer.getSn());
        }

        return "";
    }

    public final void loadConfig() {
        // A scene with an id is fetched from the server first; a new scene is snapshotted as it
        // stands, so backing out before any edit does not prompt.
        if (scene.hasId()) {
            showLoading();
            getConfigRequestId = MqttRequests.queryItemStatus(scene.getId());
            if (getConfigRequestId == -1) {
                showGetConfigError();
            }
        } else {
            loadDeviceGroups(0);
            savedSceneJson = scene.toJson();
        }
    }

    public final void showGetConfigError() {
        hideLoading();
        new MessageDialog(this).setMessage(getString(R.string.err_scene_add_get_config_message))
                .setTitleText(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(getString(R.string.retry)).setNegativeText(getString(R.string.back))
                .setOnPositiveListener(this::retryLoadConfig)
                .setOnNegativeListener(this::exitScene)
                .show();
    }

    private boolean retryLoadConfig() {
        loadConfig();
        return true;
    }

    private boolean exitScene() {
        finish();
        return true;
    }

    public final void onConfigLoaded() {
        hideLoading();
        // Edit mode 2 clears the id and name so the loaded scene is saved as a new one, and a name
        // has to be entered before saving.
        if (editMode == 2) {
            scene.setId(0);
            scene.setName("");
            nameView.setText(scene.getName());
        }
        // The snapshot is taken after normalize, so it matches the scene the user goes on to edit.
        scene.normalize();
        savedSceneJson = scene.toJson();
        loadDeviceGroups(0);
    }

    public final void loadDeviceGroups(int group) {
        showLoading();
        // Group 0 starts a fresh paged load; each later group is appended to what the earlier
        // pages gathered.
        if (group == 0) {
            devices.clear();
        }

        deviceGroupsRequestId = MqttRequests.queryDevicePageOfTypeOne(group);
        if (deviceGroupsRequestId == -1) {
            showGetDeviceGroupsError();
        }
    }

    public final void showGetDeviceGroupsError() {
        hideLoading();
        new MessageDialog(this).setMessage(getString(R.string.err_scene_add_get_device_groups_message))
                .setTitleText(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(this::retryLoadDeviceGroups)
                .show();
    }

    private boolean retryLoadDeviceGroups() {
        loadDeviceGroups(0);
        return true;
    }

    public final void onDeviceGroupsLoaded() {
        hideLoading();
        refreshViews();
    }

    public final void saveScene() {
        // An empty name stops the save with a toast before any request is sent.
        if (TextUtils.isEmpty(scene.getName())) {
            showToast(R.string.err_scene_add_null_name);
            return;
        }

        showLoading();
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so the token lies in 1 to
        // MAX_VALUE - 1 and is never 0 or negative.
        saveToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveRequestId = MqttRequests.executeScene(scene, saveToken);
        if (saveRequestId == -1) {
            showSaveError(1, null);
        }
    }

    public final void showSaveError(int code, @Nullable JSONObject data) {
        // Reads the optional "exceptions" array and, for code 1, the "id" field; org.json's
        // getters throw when a key is missing, so a missing array leaves exceptions null and the
        // generic message is used.
        hideLoading();
        JSONArray exceptions = null;
        if (data != null) {
            try {
                exceptions = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (code == 1) {
                try {
                    int sceneId = data.getInt("id");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        MessageDialog dialog;
        StringBuilder message = new StringBuilder();
        String title;
        // Code 2 is the duplicate-name case and shows a single button with no retry; every other
        // case offers a retry that runs the whole save again with a new token.
        if (code == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));
        } else if (exceptions != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            String msg = getString(R.string.err_scene_add_install_config_message);
            message.append(msg);
            try {
                // Each serial in the exceptions array becomes a numbered line such as "1. label";
                // a serial not found in the device list is shown raw.
                for (int i = 0; i < exceptions.length(); ++i) {
                    String deviceId = exceptions.getString(i);

                    DeviceBean thisDevice = DeviceBean.findBySerial(devices, deviceId);
                    int row = i + 1;
                    message.append(row + ". " + (thisDevice == null ? deviceId : DeviceBean.buildLabel(
                            placeSettings.findRoom(thisDevice.getRoom()),
                            thisDevice)) + "\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }
        dialog = new MessageDialog(this);
        dialog.setMessage(message.toString())
                .setTitleText(title);
        if (code != 2) {
            dialog.setPositiveText(getString(R.string.retry)).setOnPositiveListener(this::retrySaveScene);
        } else {
            dialog.setSingleButton(true);
        }

        dialog.show();
    }

    private boolean retrySaveScene() {
        saveScene();
        return true;
    }

    public final void onSaveSuccess(int sceneId) {
        // Replacing the snapshot with the saved state means backing out no longer prompts; the
        // activity stays open for more edits.
        hideLoading();
        showToast(R.string.scene_add_save_success);
        scene.setId(sceneId);
        savedSceneJson = scene.toJson();
    }

    public final void checkSaveResult(boolean delay) {
        // A delay of true posts another poll after 2000 ms; false sends the query at once with the
        // same token and records the new request id for routing.
        if (delay) {
            ThreadUtil.postDelayed(this::retryCheckSave, 2000L);
        } else {
            publishRequestId = MqttRequests.queryTask(saveToken);
            if (publishRequestId == -1) {
                showSaveError(1, null);
            }
        }
    }

    private void retryCheckSave() {
        checkSaveResult(false);
    }

    /**
     * Binds executer rows from the scene's list, looking up each device in the activity's device
     * list and room names in placeSettings.
     */
    public class ExecuterAdapter extends BaseQuickAdapter<SceneBean.Executer, BaseViewHolder> {

        public ExecuterAdapter(@LayoutRes int layoutResId, @Nullable List<SceneBean.Executer> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, SceneBean.Executer executer) {
            // Rows for executers of any kind other than 1 are left unbound.
            if (executer.getKind() != 1) {
                return;
            }

            // The row's position in the data gives the sequence number, shown 1-based, and decides
            // which move buttons are enabled.
            int index = getItemPosition(executer);
            DeviceBean device = DeviceBean.findBySerial(devices, executer.getSn());

            holder.setText(R.id.tv_seq, index + 1 + "");
            // An executer whose serial is not in the loaded device list is shown with the
            // invalid-device label, and its serial appears in the room field.
            if (device == null) {
                holder.setText(R.id.tv_name, R.string.device_invalid);
                holder.setText(R.id.tv_room, executer.getSn());
            } else {
                holder.setText(R.id.tv_name, DeviceBean.getDisplayName(device));
                holder.setText(R.id.tv_room, placeSettings.getRoomName(device.getRoom()));
            }

            holder.setEnabled(R.id.btn_upward, index != 0);
            // Down is disabled on the last row and up on the first, which is the bound that
            // moveExecuter relies on when it swaps rows.
            holder.setEnabled(R.id.btn_downward, index != getData().size() - 1);

            setItemBackground(holder.findView(R.id.root), index, getItemCount());
        }
    }
}
