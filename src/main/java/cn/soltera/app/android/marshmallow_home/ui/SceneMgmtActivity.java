/*
 * Lists the current place's scenes, filtered by room and by scene type, and runs scene actions
 * over MQTT: rename, delete, enable, execute, and opening the add or edit screens. Each action
 * sends one request through MqttRequests and stores its request id in a field. onMqttMessageEvent
 * and onMqttPublishTimeoutEvent match replies and timeouts against those ids and route them to the
 * action's success or error handler. On start, place settings load first; the scene list is
 * requested only after they arrive. Every local view change goes through refreshSceneList, which
 * rebuilds the filtered list and room tabs from the full scene list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 情景管理
 */
public class SceneMgmtActivity
        extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * View references assigned in initViews; they are null until onCreate has run.
     */
    public Button addButton;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public TextView countText, formatText;
    public PlaceSettingsBean placeSettings;

    /**
     * Full scene list of the place, filled by MqttResponseParser.parseScenes; every derived list
     * and count in this screen is recomputed from it.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Scenes of the selected room that pass filterMode, sorted by name; the RecyclerView adapter
     * is built over this list.
     */
    public final List<SceneBean> filteredScenes = new ArrayList<>();
    /**
     * Scene count per format value, for the selected room only and ignoring filterMode;
     * showFilterDialog reads its totals from here.
     */
    public final Map<Integer, Integer> roomCounts = new HashMap<>();

    /**
     * Id of the latest request of each kind, used to match incoming MQTT events; -1 means none has
     * been sent or the last send failed.
     */
    public int placeSettingsRequestId = -1, scenesRequestId = -1, enableRequestId = -1, enableStatusRequestId = -1,
            deleteRequestId = -1, deleteStatusRequestId = -1, renameRequestId = -1, execRequestId = -1;

    /**
     * Scene format used as the filter; the values 0 to 3 match getModeText.
     */
    public int filterMode = -1; // -1: 全部
    /**
     * Room whose scenes are shown; 0 is the default, and rebuildSceneList replaces any id that no
     * scene belongs to.
     */
    public int selectedRoomId = 0;
    /**
     * Rooms that own at least one scene, sorted by id; refreshRoomTabs makes one tab per entry, in
     * this order.
     */
    public final List<RoomBean> rooms = new ArrayList<>();
    public TabLayout tabLayout;
    /**
     * Shared listener instance, so refreshRoomTabs can detach it while it rewrites tabs and attach
     * it again afterwards.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tag is the room id that refreshRoomTabs stored on the tab.
            setSelectedRoom((Integer) tab.getTag());
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public void onStart() {
        // The subscriber is registered before any request goes out, so replies to the requests
        // below can reach the @Subscribe methods.
        super.onStart();
        // 绑定事件
        EventBus.getDefault().register(this);

        // Redraws from whatever data is already held; placeSettings may still be null here, and
        // rebuildSceneList handles that.
        refreshSceneList(); // 刷新場景列表

        loadPlaceSettings(); // 加载地点设置
    }

    @Override
    public void onStop() {
        // 解绑事件
        EventBus.getDefault().unregister(this);

        // Unregistering means replies that arrive while the screen is stopped are not handled.
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mgmt);
        initViews();
        bindListeners();
    }

    private boolean onRetryPlaceSettings() {
        // Returns true, the value the dialog listeners in this screen return when the dialog
        // should close.
        loadPlaceSettings();
        return true;
    }

    public final void loadPlaceSettings() {
        // The loading indicator stays up until the reply arrives or showPlaceLoadError hides it.
        showLoading();
        // 请求获取地点设置
        if ((placeSettingsRequestId = MqttRequests.registerCurrentPlace()) == -1) {
            // A returned id of -1 means the request was not sent, so the error dialog is shown at
            // once rather than waiting for a timeout.
            showPlaceLoadError();
        }
    }

    /**
     * 地點設置加載錯誤時的統一處理
     * 提示重试或返回
     */
    public final void showPlaceLoadError() {
        // The dialog offers a retry, which calls loadPlaceSettings again, or leaving the screen
        // through onExitFromError.
        hideLoading();
        new MessageDialog(this)
                .setTitleText(getString(R.string.error))
                .setMessage(getString(R.string.err_get_place_settings))
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(this::onRetryPlaceSettings)
                .setNegativeText(getString(R.string.back))
                .setOnNegativeListener(this::onExitFromError)
                .show();
    }

    private boolean onExitFromError() {
        // Closes the screen when the user gives up after a place-settings error.
        finish();
        return true;
    }

    /**
     * 地点设置加载成功
     */
    public final void onPlaceSettingsLoaded() {
        // The scene list depends on place settings for room names, so it is requested only once
        // they have loaded.
        hideLoading();
        requestSceneList(); // 請求獲取情景列表
    }


    public final void showFormatMessage() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.scene_mgmt_format_message)
                .setSingleButton(true)
                .show();
    }

    public final void setFilterMode(int filterMode) {
        // Assigning the same mode again is ignored, which avoids a needless rebuild.
        if (this.filterMode != filterMode) {

            this.filterMode = filterMode; ///  场景类型过滤并刷新场景列表
            refreshSceneList();
        }
    }

    public final void setSelectedRoom(int roomId) {
        // Also called by the tab listener; the equality check stops a tab selection from
        // rebuilding the list a second time.
        if (this.selectedRoomId != roomId) {
            this.selectedRoomId = roomId; /// 选中房间并刷新场景列表
            refreshSceneList();
        }
    }

    /**
     * 改变场景名
     */
    public final void renameScene(SceneBean scene, String name) {
        // On success, onRenameSuccess hides the loading indicator and reloads the list; on a
        // failed send, onRenameError hides it at once.
        showLoading();
        if ((renameRequestId = MqttRequests.renameItem(scene.getId(), name)) == -1) {
            onRenameError();
        }
    }

    public final void showRenameDialog(SceneBean scene) {

        // Names are capped at 31 characters, and the dialog rejects empty input with the
        // err_rename_null message.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.rename))
                .setText(scene.getName()) // 旧的名称
                .setMaxLength(31)
                .setEmptyError(getString(R.string.err_rename_null))
                .setOnConfirmListener(name -> {
                    // Surrounding whitespace is trimmed before the rename is sent.
                    renameScene(scene, name.trim()); // 改变情景名
                    return true; // 关闭对话框
                })
                .show();
    }

    /** 重命名失败 */
    public void onRenameError() {
        // The list is not reloaded after a failed rename, so the old name stays shown.
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_rename_scene)); // 改名失败
    }

    /** 重命名成功 */
    public void onRenameSuccess() {
        hideLoading();
        showToast(R.string.scene_mgmt_rename_success);
        // 重新更新情景列表
        requestSceneList();
    }


    public final String getModeText(int mode) {
        // Maps a scene format to its label: -1 gives the "all" label and 0 to 3 give their own
        // labels. For example, 2 gives scene_mgmt_format_2.
        if (mode == -1) {

            return getString(R.string.scene_mgmt_format_all);
        }
        if (mode == 0) {

            return getString(R.string.scene_mgmt_format_0);
        } else if (mode == 1) {

            return getString(R.string.scene_mgmt_format_1);
        } else if (mode == 2) {

            return getString(R.string.scene_mgmt_format_2);
        } else if (mode == 3) {

            return getString(R.string.scene_mgmt_format_3);
        }

        // Any other format value, such as 7, falls through to the "unknown" label.
        return getString(R.string.scene_mgmt_format_unknown);
    }

    public final void requestSceneList() {
        // No loading indicator is shown for this request; the reply handler calls
        // onSceneListLoaded or onSceneListError.
        if ((scenesRequestId = MqttRequests.queryScenes()) == -1) {
            onSceneListError();
        }
    }

    public final void onSceneListError() {
        // Only a toast is shown; the scenes already on screen are kept.
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    public final void onSceneListLoaded() {
        // By the time this runs, parseScenes has already updated the scenes list.
        refreshSceneList(); // 刷新場景列表
    }

    public final void refreshSceneList() {
        // 重建本地数据
        rebuildSceneList();
        // 刷新房间页签
        refreshRoomTabs();

        // The count text is set after rebuildSceneList and refreshRoomTabs, so it shows the final
        // size of filteredScenes.
        formatText.setText(getModeText(filterMode));
        countText.setText(getString(R.string.scene_mgmt_count_format, filteredScenes.size()));

        /// 列表
        final SceneAdapter adapter = (SceneAdapter) recyclerView.getAdapter();
        // The adapter and its listeners are created only once, on the first refresh; the exec
        // button is the only child view that reports clicks.
        if (adapter == null) {
            final SceneAdapter adapter2 = new SceneAdapter(R.layout.item_scene_mgmt, filteredScenes);
            adapter2.addChildClickViewIds(R.id.btn_exec);
            adapter2.setOnItemChildClickListener(this::onExecClicked);
            adapter2.setOnItemLongClickListener(this::onItemLongClick);
            adapter2.setOnItemClickListener(this::onItemClick);
            recyclerView.setAdapter(adapter2);
            adapter2.setAnimationEnable(true);
            adapter2.setEmptyView(R.layout.item_no_data);
        } else {
            // Later refreshes only notify the adapter, because filteredScenes has already been
            // refilled in place.
            adapter.notifyDataSetChanged();
        }
    }

    /** 刷新房間页签 */
    public final void refreshRoomTabs() {
        // 清除所有页签选择事件监听
        tabLayout.clearOnTabSelectedListeners();
        // 移除多余的页签
        int tabCount = tabLayout.getTabCount();
        // Extra tabs are removed from the end backwards, so the indices still to be removed stay
        // valid.
        for (int i = tabCount - 1; i >= rooms.size(); i--) {
            tabLayout.removeTabAt(i);
        }
        // 重置页签内容，填充页签
        TabLayout.Tab targetTab;
        int theIndex = -1;
        // Existing tabs are reused by position, and new ones are appended only when there are more
        // rooms than tabs.
        for (int i = 0, roomCount = rooms.size(); i < roomCount; i++) {
            final RoomBean rb = rooms.get(i);
            targetTab = tabLayout.getTabAt(i);
            if (targetTab == null) {
                targetTab = tabLayout.newTab();
                targetTab.setTag(rb.getId());
                targetTab.setText(rb.getName());
                tabLayout.addTab(targetTab);
            } else {
                targetTab.setTag(rb.getId());
                targetTab.setText(rb.getName());
            }

            // Finds the tab position of the selected room, so that tab can be selected below.
            if (rb.getId() == selectedRoomId) {
                theIndex = i;
            }
        }
        // If no room matches, selection falls back to room 0 and the lists are rebuilt, so
        // filteredScenes matches the new selection.
        if (theIndex == -1) {
            // 未找到之前选中的房间
            selectedRoomId = 0;
            // This runs inside refreshSceneList, before the count text and the adapter update, so
            // those see the rebuilt list.
            rebuildSceneList();

            theIndex = 0;
        }
        // 重新页签选择事件监听
        if (theIndex != tabLayout.getSelectedTabPosition())
            tabLayout.selectTab(tabLayout.getTabAt(theIndex), true);
        // The listener is attached again only now, so the tab changes made above cannot call
        // setSelectedRoom and start another refresh.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // Rewritten tabs get new views, so the margin tweak is applied again after each refresh.
        styleTabLayout();
    }

    // 设置第一个页签中首个子视图的右边距
    public final void styleTabLayout() {
        // Walks from the tab strip (the TabLayout's first child) to the first tab and then to that
        // tab's first child view. Both casts assume those views are LinearLayouts.
        ViewGroup vg = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both width and height; only the right
        // margin is set, to the dp_3 dimension.
        ViewGroup.MarginLayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
        mlp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_3), 0);
        vg.getChildAt(0).setLayoutParams(mlp);
    }

    // 下拉刷新回调
    @Override
    public void onRefresh() {
        // The spinner stops at once; the list redraws later, when the scene list reply arrives.
        swipeRefreshLayout.setRefreshing(false); // 停止刷新动画
        // 重新请求情景列表
        requestSceneList();
    }

    /**
     * 新增（点）
     */
    public final void showAddModeDialog() {
        // The values do not follow the label order: the second label opens mode 2 (the template
        // screen) and the third opens mode 1 (the snapshot screen).
        List<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(0, getString(R.string.scene_mgmt_add0)));
        choices.add(new ChoiceItem(2, getString(R.string.scene_mgmt_add1)));
        choices.add(new ChoiceItem(1, getString(R.string.scene_mgmt_add2)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.scene_mgmt_add_mode))
                .setItems(choices)
                .setOnConfirmListener(this::onAddModeSelected)
                .show();
    }

    private boolean onAddModeSelected(List<ChoiceItem> choices) {
        // Only the first chosen item is used; its value is the mode number passed to
        // openSceneEditor.
        int mode = (Integer) choices.get(0).getValue();
        openSceneEditor(null, mode, 0);
        return true;
    }

    /**
     * 新增、編輯
     */
    public final void openSceneEditor(SceneBean sceneBean, int mode, int editMode) {
        // The mode picks the screen: 0 opens SceneAddActivity, 1 the snapshot screen, 2 the
        // template screen, and 3 QuickActivity.
        Intent intent;
        // Any other mode shows the format help dialog and opens no screen.
        switch (mode) {
            case 2:
                intent = new Intent(this, SceneAddTemplate1Activity.class);
                break;
            case 0:
                intent = new Intent(this, SceneAddActivity.class);
                break;
            case 1:
                intent = new Intent(this, SceneAddSnapshotActivity.class);
                break;
            case 3:
                intent = new Intent(this, QuickActivity.class);
                break;
            default: {
                showFormatMessage();
                return;
            }
        }
        // Place settings are sent as JSON, and for modes other than 3 the full scene list and
        // editMode go along as well. editMode is 0 for new scenes, 1 from a tap on an item, and 2
        // from action 4.
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        if (mode != 3) {
            intent.putExtra("scenes", new Gson().toJson(scenes));
            intent.putExtra("editMode", editMode);
        }

        // 已有情景
        if (sceneBean != null) {
            intent.putExtra("id", sceneBean.getId());
            intent.putExtra("scene", new Gson().toJson(sceneBean));
        }
        // Request code 7878 makes onActivityResult reload the list when the editor closes.
        startActivityForResult(intent, 7878);
    }

    /**
     * 选择过滤类型（点）
     */
    public final void showFilterDialog() {
        // A missing map entry counts as 0. For example, a room with two format-0 scenes and one
        // format-3 scene shows All (3), 0 (2), 1 (0), 2 (0) and 3 (1).
        int c0 = roomCounts.get(0) != null ? roomCounts.get(0) : 0,
                c1 = roomCounts.get(1) != null ? roomCounts.get(1) : 0,
                c2 = roomCounts.get(2) != null ? roomCounts.get(2) : 0,
                c3 = roomCounts.get(3) != null ? roomCounts.get(3) : 0;
        // "All" counts every scene of the room, whatever the filter shows now.
        int total = 0;
        for (int count : roomCounts.values()) {
            total += count;
        }

        String txt_a = getModeText(-1) + " (" + total + ")";
        String txt_0 = getModeText(0) + " (" + c0 + ")";
        String txt_1 = getModeText(1) + " (" + c1 + ")";
        String txt_2 = getModeText(2) + " (" + c2 + ")";
        String txt_3 = getModeText(3) + " (" + c3 + ")";

        List<ChoiceItem> items = new ArrayList<>();
        // Each item carries the format value as its value, which onFilterModeSelected passes to
        // setFilterMode; the count is the third argument.
        items.add(new ChoiceItem(-1, txt_a, total));
        items.add(new ChoiceItem(0, txt_0, c0));
        items.add(new ChoiceItem(1, txt_1, c1));
        items.add(new ChoiceItem(2, txt_2, c2));
        items.add(new ChoiceItem(3, txt_3, c3));

        new ChoiceDialog(this)
                .setItems(items)
                .setTitleText(getString(R.string.choice_hint))
                .setOnChoiceListener(this::onFilterModeSelected)
                .show();
    }

    private void onFilterModeSelected(ChoiceItem item) {
        // setFilterMode ignores a choice equal to the current mode.
        setFilterMode((Integer) item.getValue());
    }

    /**
     * 删除指定场景
     */
    public final void deleteScene(int ID) {
        showLoading();
        // 新建随机数
        taskId = (new Random()).nextInt(Integer.MAX_VALUE - 1) + 1;
        // The random task id lies between 1 and Integer.MAX_VALUE - 1, so it is never 0 or -1.
        // Once the delete reply reports status 0, the deletion is polled with queryTask under that
        // id.
        if ((deleteRequestId = MqttRequests.deleteScene(ID, taskId)) == -1) {
            onDeleteError();
        }
    }

    /** 删除场景失败 */
    public void onDeleteError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_del_scene)); // 删除场景失败
        // 重新更新情景列表
        requestSceneList();
    }

    /** 删除场景成功 */
    public void onDeleteSuccess() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.scene_mgmt_del_success)); // 删除场景成功
        // 重新更新情景列表
        requestSceneList();
    }

    /**
     * 删除场景（点）
     */
    public final void confirmDeleteScene(final SceneBean scene) {
        new MessageDialog(this)
                .setMessage(getString(R.string.scene_mgmt_del_message, scene.getName()))
                .setTitleText(getString(R.string.scene_mgmt_del_title))
                .setOnPositiveListener(new MessageDialog.OnButtonClickListener() {
                    @Override
                    public boolean onConfirm() {
                        deleteScene(scene.getId()); // 删除场景
                        return true;
                    }
                }).show();
    }

    // -- 任务ID
    public int taskId = -1;

    /**
     * With delayed set, the query is posted to run after 2000 ms; otherwise it is sent at once.
     * Each poll replaces enableStatusRequestId, so only the latest poll's reply is matched.
     */
    public final void scheduleEnableStatusPoll(boolean delayed) {
        if (delayed) {
            ThreadUtil.postDelayed(this::queryEnableStatus, 2000L);
        } else {
            // taskId is shared with the delete flow: each new enable or delete overwrites it, and
            // both status polls query whatever value it holds.
            if ((enableStatusRequestId = MqttRequests.queryTask(taskId)) == -1) {
                onEnableError();
            }
        }
    }

    private void queryEnableStatus() {
        scheduleEnableStatusPoll(false);
    }

    /**
     * 开关某个的场景
     */
    public final void enableScene(SceneBean scene, boolean turnOn) {

        // The enable flag is changed locally before the request is sent; both onEnableError and
        // onEnableSuccess then request the list again.
        scene.setEnable(turnOn);
        showLoading();
        // A new random task id from 1 to Integer.MAX_VALUE - 1 is used to poll this change.
        taskId = (new Random()).nextInt(Integer.MAX_VALUE - 1) + 1;
        // After a reply with status 0, the first status poll is sent with no delay, unlike the
        // delete flow, which waits 2000 ms first.
        if ((enableRequestId = MqttRequests.setTaskEnable(scene.getId(), scene.getEnable(), taskId)) == -1) {
            onEnableError();
        }
    }

    /**
     * Used for a failed send, a non-zero status in either reply, or a timeout of the enable
     * request itself.
     */
    public void onEnableError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_scene_fragment_enable)); // 开关场景失败
        requestSceneList(); // 重新更新情景列表
    }

    /** 开关场景成功 */
    public void onEnableSuccess() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.scene_mgmt_enable_success)); // 开关场景成功
        requestSceneList(); // 重新更新情景列表
    }

    /**
     * 执行场景（击点项）
     */
    private void onExecClicked(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The adapter only reports clicks from btn_exec, but the id is still checked before the
        // confirmation dialog is shown.
        final SceneBean scene = (SceneBean) adapter.getItem(position);
        if (view.getId() == R.id.btn_exec) {
            confirmExecScene(scene);
        }
    }

    public final void execScene(SceneBean scene) {
        showLoading();
        // The execution is sent through queryItemById with the scene id, and only the status code
        // of the reply decides success or failure.
        if ((execRequestId = MqttRequests.queryItemById(scene.getId())) == -1) {
            onExecError();
        }
    }

    /** 执行该场景失败 */
    public void onExecError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.scene_mgmt_exec_fail)); // 执行该场景失败
    }

    /** 执行该场景成功 */
    public void onExecSuccess() {
        hideLoading();
        showToast(R.string.scene_mgmt_exec_success);
    }

    public final void confirmExecScene(final SceneBean scene) {

        new MessageDialog(this)
                .setMessage(getString(R.string.scene_mgmt_exec_message, scene.getName()))
                .setTitleText(getString(R.string.scene_mgmt_exec))
                .setOnPositiveListener(() -> {
                    execScene(scene); // 下发执行该场景
                    return true; // 关闭对话框
                }).show();
    }

    /**
     * 长按（点）场景
     */
    private boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The menu offers only rename (value 0) and delete (value 1).
        SceneBean scene = (SceneBean) adapter.getItem(position);

        List<ChoiceItem> items = new ArrayList<>();

        items.add(new ChoiceItem(0, getString(R.string.rename))); // 重命名
        items.add(new ChoiceItem(1, getString(R.string.del))); // 删除

        new ChoiceDialog(this)
                .setTitleText(scene.getName())
                .setItems(items)
                .setOnConfirmListener(choices -> onItemActionSelected(scene, choices))
                .show();
        return true;
    }

    private boolean onItemActionSelected(SceneBean scene, List<ChoiceItem> choices) {
        // Dispatches on the value of the first chosen item; a value with no matching case does
        // nothing, and the dialog still closes.
        int action = (Integer) choices.get(0).getValue();
        switch (action) {
            case 0:
                showRenameDialog(scene);
                break;
            case 1:
                confirmDeleteScene(scene);
                break;
            case 2:
                enableScene(scene, false);
                break;
            case 3:
                enableScene(scene, true);
                break;
            case 4:
                // Opens the editor in editMode 2 for the scene's own format; formats outside 0 to
                // 3 show the format help dialog instead.
                openSceneEditor(scene, scene.getFormat(), 2);
                break;
        }
        return true;
    }

    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // A tap opens the editor matching the scene's format, in editMode 1.
        SceneBean scene = (SceneBean) adapter.getItem(position);
        openSceneEditor(scene, scene.getFormat(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded whatever the result code is, including when the user cancels.
        super.onActivityResult(requestCode, resultCode, data);
        //要刷新数据
        if (requestCode == 7878) {
            // Reloads the list, since the editor may have added or changed scenes.
            requestSceneList();
        }
    }

    /**
     * 接收MQTT消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(final MqttMessageEvent event) {
        // Events for other screens' requests match none of the stored ids and are ignored.
        int requestID = event.getRequestId();
        int statusCode = event.getResultCode();
        // Place settings are checked by parsing, not by status code; a null result is treated as a
        // load failure.
        if (requestID == placeSettingsRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event); /// 解析地点设置
            if (placeSettings != null) {
                onPlaceSettingsLoaded(); /// 地点设置加载成功
            } else {
                showPlaceLoadError();
            }
        } else if (requestID == scenesRequestId) {
            // parseScenes receives the scenes list to fill and reports whether parsing succeeded.
            if (MqttResponseParser.parseScenes(event, scenes)) /// 解析场景列表
                onSceneListLoaded(); ///场景列表加载成功
            else {
                onSceneListError();///  场景列表加载失败
            }
        } else if (requestID == enableRequestId) {
            // Status 0 only means the change was accepted; completion is confirmed by polling the
            // task.
            if (statusCode == 0) {
                scheduleEnableStatusPoll(false); ///查看场景处理情况
            } else {
                onEnableError();///  开关场景失败
            }
        } else if (requestID == enableStatusRequestId) { ///查看场景处理情况
            // The task is finished only when the reply has "completed" equal to 1; a missing field
            // counts as 0 and schedules another poll in 2000 ms.
            if (statusCode != 0) {
                onEnableError(); /// 开关场景失败
            } else if (event.getInt("completed", 0) == 1) {
                onEnableSuccess(); /// 开关场景成功
            } else {
                scheduleEnableStatusPoll(true);  // 延时后再查询
            }
        } else if (requestID == deleteRequestId) {
            // The delete flow waits 2000 ms before its first status poll.
            if (statusCode == 0) {
                scheduleDeleteStatusPoll(true);
            } else {
                onDeleteError(); /// 删除场景失败
            }
        } else if (requestID == deleteStatusRequestId) {
            // Polls repeat every 2000 ms until "completed" is 1 or a non-zero status arrives;
            // there is no limit on the number of polls.
            if (statusCode != 0) {
                onDeleteError(); // 删除场景失败
            } else if (event.getInt("completed", 0) == 1) {
                onDeleteSuccess(); // 删除场景成功
            } else {
                scheduleDeleteStatusPoll(true); // 延时后再查询
            }
        } else if (requestID == renameRequestId) {
            // A rename needs no polling; the status code alone decides the result.
            if (statusCode == 0) {
                onRenameSuccess(); //  重命名成功
            } else {
                onRenameError(); /// 重命名失败
            }
        } else if (requestID == execRequestId) {
            if (statusCode == 0) {
                onExecSuccess(); // 执行场景成功
            } else {
                onExecError(); /// 执行场景失败
            }
        }
    }

    /**
     * 接收MQTT发布超时事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(final MqttPublishTimeoutEvent event) {
        // A timeout routes to the same handler as a failure of that request, except for the two
        // status polls below.
        int requestID = event.getRequestId();

        if (requestID == scenesRequestId) {
            onSceneListError(); // 调用列表获取失败方法
        } else if (requestID == enableRequestId) {
            onEnableError(); // 调用开关场景失败方法
        } else if (requestID == enableStatusRequestId) {
            // A timed-out enable status poll is sent again at once, without the 2000 ms delay.
            scheduleEnableStatusPoll(false);
        } else if (requestID == deleteRequestId) {
            onDeleteError();
        } else if (requestID == deleteStatusRequestId) {
            // A timed-out delete status poll is also sent again at once, rather than reported as
            // an error.
            scheduleDeleteStatusPoll(false);
        } else if (requestID == renameRequestId) {
            onRenameError();
        } else if (requestID == execRequestId) {
            onExecError();
        } else if (requestID == placeSettingsRequestId) {
            showPlaceLoadError();
        }
    }

    /**
     * Same scheme as scheduleEnableStatusPoll, but it updates deleteStatusRequestId and reports
     * failed sends through onDeleteError.
     */
    public final void scheduleDeleteStatusPoll(boolean delayed) {
        if (delayed) {
            // After the delay, queryDeleteStatus sends the poll at once.
            ThreadUtil.postDelayed(this::queryDeleteStatus, 2000L);
        } else {
            if ((deleteStatusRequestId = MqttRequests.queryTask(taskId)) == -1) {
                onDeleteError();
            }
        }
    }

    private void queryDeleteStatus() {
        scheduleDeleteStatusPoll(false);
    }

    /**
     * An inner class, so it can read filterMode and call getModeText on the activity.
     */
    public class SceneAdapter
            extends BaseQuickAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SceneBean item) {
            // The format label is set only in "all" mode; the next line hides it otherwise,
            // because every row then has the same format.
            if (filterMode == -1)
                helper.setText(R.id.tv_format, getModeText(item.getFormat()));
            helper.setGone(R.id.tv_format, filterMode != -1);
            helper.setText(R.id.tv_name, item.getName());
            // The exec button is disabled for scenes that are not enabled.
            helper.setEnabled(R.id.btn_exec, item.isEnabled());
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Clicks are handled by this activity's onClick override, which passes them to the base
        // class first.
        addButton.setOnClickListener(this);

        // 刷新控件
        swipeRefreshLayout.setOnRefreshListener(this);
        // The room button and the count text both forward clicks to onClick; tapping the count
        // opens the filter dialog.
        int[] ids = {R.id.btn_room, R.id.tv_count};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        // The add button is created by addTitleButton, so it is matched by its runtime id rather
        // than by a layout id.
        if (id == addButton.getId()) {   //新增
            showAddModeDialog();
        } else if (id == R.id.btn_room) {   /// 选择房间
            showRoomPicker();
        } else if (id == R.id.tv_count) {   /// 选择过滤类型
            showFilterDialog();
        }

    }

    public final void showRoomPicker() {
        // The picker lists the same rooms that the tabs show.
        new RoomChoiceDialog(this)
                .setRooms(rooms)
                .setOnRoomSelectedListener(this::onRoomSelected)
                .show();
    }

    private void onRoomSelected(RoomBean room) {
        // Goes through setSelectedRoom, which skips the refresh when the room is already selected.
        setSelectedRoom(room.getId());
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.scene_mgmt_title);
        // addButton must be assigned here, before bindListeners attaches its click listener.
        addButton = addTitleButton(R.string.add);
        tabLayout = findViewById(R.id.tab_room);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        countText = findViewById(R.id.tv_count);
        formatText = findViewById(R.id.tv_format);
        // Runs once when the views are created; refreshRoomTabs applies the same tweak again after
        // each refresh.
        styleTabLayout();
    }

    @Override
    public void scrollToTop() {
        // Moves the list back to its first row.
        recyclerView.scrollToPosition(0);
    }

    /**
     * 重建本地数据，包括房間和情景列表
     */
    public void rebuildSceneList() {
        // 清空所有数据
        filteredScenes.clear();
        // Both derived collections are cleared and then refilled by the loop below.
        roomCounts.clear();
        // 按房间过滤所有情景
        boolean found = false;
        // Checks whether any scene belongs to the selected room before the lists are built.
        for (Iterator<SceneBean> it = scenes.iterator(); it.hasNext(); ) {
            if (it.next().getRoomId() == selectedRoomId) {
                found = true;
                break;
            }
        }
        // 如果没有找到已选中的房间
        if (!found) {
            // 如果存在情景，默认选中第一个情景所在的房间，否则选中房间0
            if (scenes.size() > 0) {
                // Example: with scenes in rooms 5, 3 and 5 and selectedRoomId 0, the selection
                // becomes room 5, the room of the first scene.
                this.selectedRoomId = scenes.get(0).getRoomId();
            } else {
                this.selectedRoomId = 0;
            }
        }

        // 生成房间列表
        HashMap<Integer, Integer> roomHash = new HashMap<>();
        int theRoomId;
        int theMode;
        for (SceneBean scene : scenes) {
            theRoomId = scene.getRoomId();
            // The map is used as a set of room ids: each key maps to itself, and only the keys are
            // read below.
            if (roomHash.get(theRoomId) == null) roomHash.put(theRoomId, theRoomId);
            // 选中的房间
            if (selectedRoomId != theRoomId) {
                continue;
            }
            // 统计各类型的场景数量
            theMode = scene.getFormat();
            // Every scene of the selected room is counted, before the type filter is applied, so
            // the filter dialog totals stay complete.
            if (roomCounts.get(theMode) == null) {
                roomCounts.put(theMode, 1);
            } else {
                roomCounts.put(theMode, roomCounts.get(theMode) + 1);
            }

            // 生成类型过滤的场景
            if (filterMode != -1 && filterMode != theMode) {
                // Scenes of another format are skipped unless filterMode is -1 ("all").
                continue;
            }

            // Only scenes of the selected room that pass the format filter reach the list.
            filteredScenes.add(scene);
        }
        // Names are compared with String.compareTo, which is case-sensitive and orders by
        // character code.
        Collections.sort(filteredScenes, (a, b) -> a.getName().compareTo(b.getName()));

        rooms.clear();
        for (Integer roomId : roomHash.keySet()) {
            // Room names come from place settings; a room id that cannot be resolved, or any room
            // while settings are not loaded, gets a placeholder room with the room_invalid name.
            RoomBean room = placeSettings != null ? placeSettings.findRoom(roomId) : null;
            if (room == null) {
                room = new RoomBean(roomId, 0, getString(R.string.room_invalid));
            }
            rooms.add(room);
        }
        // With no scenes, a single room 0 is shown: from place settings when loaded, otherwise as
        // a placeholder with the room0 name.
        if (rooms.size() == 0) {
            if (placeSettings == null) {
                rooms.add(new RoomBean(0, 0, getString(R.string.room0)));
            } else {
                rooms.add(placeSettings.findRoom(0));
            }
        }
        // Rooms are sorted by ascending id, so the tab order does not depend on HashMap iteration
        // order.
        Collections.sort(rooms, (r1, r2) -> r1.getId() - r2.getId());
    }
}
