/*
 * Shows and edits the extension configs stored on one gateway, whose serial number comes from the
 * launching intent, and sends every change as an MQTT request. Each request method stores the id
 * returned by MqttRequests in its own task field and shows the loading view; an id of -1 sends it
 * straight to its failure path. Replies and timeouts come back through EventBus and are routed by
 * matching their request id against those fields. The edit dialog fills the shared editingConfig
 * through chains of choice and input dialogs before OK submits it as an add or a modify.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.chad.library.adapter.base.BaseQuickAdapter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.CommandBuilder;
import cn.soltera.app.android.marshmallow_home.util.ConfigCodec;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownWindow;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayControlDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import com.google.gson.Gson;
import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import com.google.gson.reflect.TypeToken;

import com.blankj.utilcode.util.KeyboardUtils;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;

/**
 * ISerialSettings2Activity.
 * <p>
 * Manages the extension configuration entries (ExtConfigBean) of a serial gateway over MQTT:
 * list with pull-to-refresh, add / modify / delete, and copy / paste of all configs via the clipboard.
 */
public class ISerialSettings2Activity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    // ========== 视图 / Views ==========
    /** 列表刷新容器 / Pull-to-refresh container for the configuration RecyclerView. */
    public SwipeRefreshLayout refreshLayout;

    /** 增加按钮（标题栏）/ "Add" ImageButton in the title bar. */
    public ImageButton addButton;

    /** 更多按钮（标题栏）/ "More" ImageButton — opens dropdown with
     *  copy/paste-all-configs options. */
    public ImageButton moreButton;

    /** 列表数据适配器 / Adapter for the configuration RecyclerView. */
    public ExtConfigAdapter adapter = null;

    /** 列表滚动控件 / RecyclerView displaying the extension config items. */
    public RecyclerView recyclerView = null;

    /** 计数文字视图 / TextView showing the config count. */
    public TextView countView;

    // ========== 共享数据 / Shared data ==========
    /** 场所配置 / Place settings used by the device and scene selection dialogs. */
    public PlaceSettingsBean placeSettings;

    /** 网关 SN / Serial number of the gateway. */
    public String serialNumber;

    /** 本地内存缓存：所有配置 / In-memory cache of all extension configs. */
    public final List<ExtConfigBean> configs = new ArrayList<>();

    /** 正在编辑的配置对象（添加/修改）/ Config item being edited in the add/modify dialog. */
    public ExtConfigBean editingConfig;

    // ========== 条目交互 / Item interaction ==========
    /** 配置编辑对话框 / Config edit dialog (add/modify). */
    public CustomLayoutDialog configDialog;

    /** 设备列表缓存（用于目标设备选择）/ Cached device list for target-device selection. */
    public List<DeviceBean> devices;

    // ========== MQTT 请求 ID / MQTT request ids ==========

    public int queryTaskId = -1;     // -1 表示没有任务 / -1 means no task

    /**
     * Each task field holds the id of the latest request of its kind. A request of the same kind
     * overwrites the field, so replies to the older request no longer match it.
     */
    public int deleteTaskId = -1;    // -1 表示没有任务 / -1 means no task

    public int addTaskId = -1;       // -1 表示没有任务 / -1 means no task

    public int modifyTaskId = -1;   // -1 表示没有任务 / -1 means no task

    public int pasteTaskId = -1;    // -1 表示没有任务 / -1 means no task

    /**
     * 适配器：用于在 RecyclerView 中显示网关扩展配置列表。
     * <p>
     * 依赖关系：
     * <ul>
     *   <li>layout/item_iserial_settings2.xml —— 布局引用</li>
     *   <li>ExtConfigBean —— 数据实体类</li>
     *   <li>BaseQuickAdapter —— 列表适配器基类</li>
     * </ul>
     */
    public class ExtConfigAdapter extends BaseQuickAdapter<ExtConfigBean, BaseViewHolder> {
        /**
         * Rows are bound straight to the list passed in. refreshAdapter passes the activity's
         * configs list, so clearing or refilling that list changes the rows once the adapter is
         * notified.
         */
        public ExtConfigAdapter(int layoutResId, List<ExtConfigBean> data) {
            super(layoutResId, data);
        }

        /**
         * Fills one row with the id as text, the name and the sync marker. The marker is hidden
         * for synced items and shown otherwise. The background is chosen from the item's position
         * and the total item count, so the style can depend on where the row sits in the list.
         */
        @Override
        public void convert(BaseViewHolder helper, ExtConfigBean item) {
            // 设置文本
            helper.setText(R.id.tv_id, item.getId() + "");
            helper.setText(R.id.tv_text, item.getName());
            helper.setGone(R.id.tv_sync, item.isSynced());

            // 设置条目样式
            setItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // bindListeners must run after initViews, because it attaches listeners to the buttons and
        // refresh layout that initViews looks up or creates.
        super.onCreate(bundle);
        setContentView(R.layout.activity_iserial_settings2);
        initData();
        initViews();
        bindListeners();
    }

    // ========== 列表加载 / List loading ==========

    /**
     * 分页加载配置列表 / Load the config list page by page.
     *
     * @param startId 起始 ID / starting ID (0 = first load)
     */
    public final void loadConfigs(final int startId) {
        // 起始位置为 0 时清空列表数据 / If startId=0, clear the list first
        if (startId == 0) {
            // Only a fresh load empties the cache. Later pages, with startId above 0, keep what
            // earlier pages left in the list.
            configs.clear();
            // the adapter shows this list, so its rows go too: a failed reload leaves none behind
            adapter.notifyDataSetChanged();
        }

        // Each call asks for up to 999 entries from startId. The reply handler decides whether
        // another page follows and calls back here with the next start id. A task id of -1 means
        // the request was not sent, which goes straight to the retry dialog.
        showLoading();
        queryTaskId = MqttRequests.queryPagedBySn(serialNumber, startId, 999);
        if (queryTaskId == -1) {
            showLoadError();
        }
    }

    /** 刷新 RecyclerView 适配器 / Refresh the RecyclerView adapter with current list. */
    public final void refreshAdapter() {
        // The adapter is built once, on the first call, and kept. It wraps the configs list
        // itself, so later calls only notify it. Clicks on a row's delete and modify buttons reach
        // onItemChildClick, and the empty layout appears when configs holds nothing. The count
        // text is redrawn from configs.size() on every call.
        if (null == adapter) {
            adapter = new ExtConfigAdapter(R.layout.item_iserial_settings2, configs);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> onItemChildClick(adapter1, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        // 刷新计数文字
        countView.setText(getString(R.string.ISerial_Settings2_count, configs.size()));
    }

    /** 列表条目子视图点击回调（删除 / 修改按钮）/ Item child-click callback (delete / modify). */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // The item comes from the adapter at the clicked position, and it is the same object held
        // in configs. A modify therefore edits that cached entry directly until the next reload
        // replaces it.
        ExtConfigBean config = (ExtConfigBean) adapter.getItem(position);
        int id = view.getId();

        // Only the two ids registered in refreshAdapter are dispatched here; any other child id
        // does nothing.
        if (id == R.id.btn_delete) {
            confirmDelete(config);
        } else if (id == R.id.btn_modify) {
            showEditDialog(config);
        }
    }

    /** 显示加载错误，提供重试 / Show a load-error dialog with a "retry" button. */
    public final void showLoadError() {
        // Hides the loading view, then offers a retry that restarts from start id 0, which clears
        // the cached list again.
        hideLoading();
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this,R.string.err_get_ext_config))
                .setTitleText(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::reloadAfterError).show();
    }

    /** 重试按钮回调 — 重新加载配置列表。 */
    private void reloadAfterError() {
        loadConfigs(0);
    }

    /** 加载完成 — 隐藏加载动画并刷新列表。 */
    public final void onLoadEmpty() {
        // Reached when the reply parser returns 0. It ends the load and redraws the rows and the
        // count from whatever configs now holds.
        hideLoading();
        refreshAdapter();
    }

    // ========== 删除（带确认）/ Delete (with confirmation) ==========

    /** Step 1: Confirm delete with MessageDialog. */
    public final void confirmDelete(ExtConfigBean config) {
        // Nothing is sent until the user confirms; the confirm text includes the config's name.
        new MessageDialog(this)
                .setMessage(getString(R.string.ISerial_Settings2_del_confirm, config.getName()))
                .setTitleText(getString(R.string.tips))
                .setOnPositiveListener(() -> onDeleteConfirmed(config)).show();
    }

    private void onDeleteConfirmed(ExtConfigBean config) {
        deleteConfig(config);
    }

    public final void deleteConfig(ExtConfigBean config) {
        showLoading();
        // The delete is addressed by the config's id on this gateway. The local list is left alone
        // and is only replaced by a reload after the success reply.
        deleteTaskId = MqttRequests.deleteDeviceById(serialNumber, config.getId());
        if (deleteTaskId == -1) {
            showDeleteMessage(-1);
        }
    }

    /**
     * Ends the loading view and shows the delete-failed toast. It is called for a nonzero reply,
     * for a timeout and for a request that could not be sent.
     */
    public final void showDeleteMessage(int result) {
        hideLoading();
        showToast(R.string.ISerial_Settings2_del_message);
    }

    /**
     * On success the whole list is fetched again from start id 0 instead of removing the row
     * locally, so the rows come from the gateway's reply.
     */
    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.ISerial_Settings2_del_success);
        loadConfigs(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Runs on the main thread, so it may touch views. The request id is compared with the task
        // fields in a fixed order, starting with the query. A result code of 0 counts as success;
        // any other code goes to that kind's failure path along with the code.
        int receivedTaskId = event.getRequestId();
        int result = event.getResultCode();
        if (receivedTaskId == queryTaskId) {
            // 查询结果
            if (result == 0) {
                // The parser's return value picks the next step. -1 shows the retry dialog, and 0
                // ends the load. Any other value becomes the start id of the next page: a return
                // of 51 calls loadConfigs(51), which keeps the current list and asks for more.
                int position = MqttResponseParser.findConfigIndex(event, configs);
                if (position == -1) {
                    showLoadError();
                } else if (position == 0) {
                    onLoadEmpty();
                } else {
                    loadConfigs(position);
                }
            } else {
                showLoadError();
            }
        } else if (receivedTaskId == deleteTaskId) {
            // 删除结果
            if (result == 0) {
                onDeleteSuccess();
            } else {
                showDeleteMessage(result);
            }
        }else if(receivedTaskId == addTaskId){
            // 添加结果
            if (result == 0) {
                onAddSuccess();
            } else {
                showAddFailure(result);
            }
        } else if (receivedTaskId == modifyTaskId) {
            // 修改结果
            if (result == 0) {
                onModifySuccess();
            } else {
                showModifyFailure(result);
            }
        } else if (receivedTaskId == pasteTaskId) {
            // 粘贴结果
            if (result == 0) {
                onPasteSuccess();
            } else {
                showPasteFailure(result);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A timeout carries only the request id. Each one goes to the same failure path as a
        // failed reply, with -1 as the code, and -1 falls into the generic message branch in the
        // add and modify handlers.
        int receivedTaskId = event.getRequestId();
        if (receivedTaskId == queryTaskId) {
            // 显示错误信息
            showLoadError();
        } else if (receivedTaskId == addTaskId) {
            // 添加失败
            showAddFailure(-1);
        } else if (receivedTaskId == deleteTaskId) {
            // 删除失败
            showDeleteMessage(-1);
        } else if (receivedTaskId == modifyTaskId) {
            // 修改失败
            showModifyFailure(-1);
        } else if (receivedTaskId == pasteTaskId) {
            // 粘贴失败
            showPasteFailure(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means replies that arrive while the
        // activity is stopped are not delivered, so each start reloads the list. refreshAdapter
        // must run before loadConfigs(0), because that call notifies the adapter and would throw a
        // NullPointerException on a null one.
        EventBus.getDefault().register(this);
        refreshAdapter();
        loadConfigs(0);
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the register call in onStart, so the activity is
        // registered exactly once per start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        //1.读取由上一级传来的数据
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        serialNumber = getIntent().getStringExtra("sn");
        //2.用这些数据初始化全局变量
        devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    }

    @Override
    public void initViews() {
        super.initViews();
        //1.设置标题
        setTitle(R.string.ISerial_Settings2_title);

        //2.添加下拉刷新
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        //3.获取RecyclerView
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //4.获取文字
        countView = findViewById(R.id.tv_count);

        //5.标题栏增加按钮和更多按钮
        addButton = addLeftImageButton(R.drawable.ic_add);
        // Both title-bar buttons are created here; onClick tells them apart by view id.
        moreButton = addRightImageButton(R.drawable.ic_more_vert);
    }

    @Override
    public void bindListeners() {
        // The activity itself is the click listener for both title-bar buttons and the refresh
        // listener, so onClick and onRefresh receive these events.
        super.bindListeners();
        //添加按钮点击事件
        addButton.setOnClickListener(this);
        //更多按钮点击事件
        moreButton.setOnClickListener(this);
        //下拉刷新监听
        refreshLayout.setOnRefreshListener(this);
    }

    // ========== 新增 / Add ==========

    /** 提交新增的配置对象 / Submit the new ExtConfigBean. */
    public final void addConfig(ExtConfigBean config) {
        showLoading();
        // Add and modify send the same update call with id, name and payload. Only the task field
        // that stores the returned id differs, and that field decides whether the add or the
        // modify handlers take the reply.
        addTaskId = MqttRequests.updateDeviceInfo(serialNumber, config.getId(), config.getName(), config.getPayload());

        if (addTaskId == -1) {
            showAddFailure(-1);
        }
    }

    public final void showAddFailure(int result){
        hideLoading();

        String message;
        // Codes 101, 102 and 103 each get their own message. Every other code, including -1 from a
        // timeout or an unsent request, gets the status-based timeout message.
        if (result == 101) {
            message=getString(R.string.ISerial_Settings2_add_fail_101);
        } else if (result == 102) {
            message=getString(R.string.ISerial_Settings2_add_fail_102);
        } else if (result == 103) {
            message=getString(R.string.ISerial_Settings2_add_fail_103);
        } else {
            // 请求超时或其他错误
            message = ErrorMessages.getStatusMessage(this,R.string.ISerial_Settings2_add_fail_timeout);
        }
        showToast(message);
    }

    /** Close the dialog and reload the list on add success. */
    public final void onAddSuccess() {
        // The dialog is closed only on success, so after a failure the edits stay in the open
        // dialog and can be submitted again.
        configDialog.dismiss();
        hideLoading();

        showToast(R.string.ISerial_Settings2_add_success);
        // The list is reloaded at once and again after 3000 ms. The second loadConfigs replaces
        // queryTaskId, so replies still arriving for the first load no longer match and are not
        // handled.
        loadConfigs(0);

        //3秒后再次刷新列表
        ThreadUtil.postDelayed(this::reloadAfterAdd, 3000L);
    }

    private void reloadAfterAdd(){
        loadConfigs(0);
    }

    // ========== 修改 / Modify ==========

    /** 提交修改的配置对象 / Submit the modified ExtConfigBean. */
    public final void modifyConfig(ExtConfigBean config) {
        showLoading();
        // Sends the same request as addConfig. Storing the id in modifyTaskId routes the reply to
        // the modify handlers.
        modifyTaskId = MqttRequests.updateDeviceInfo(serialNumber, config.getId(), config.getName(), config.getPayload());

        if (modifyTaskId == -1) {
            showModifyFailure(-1);
        }
    }

    public final void showModifyFailure(int result){
        hideLoading();
        String message;
        // Codes 101 to 103 reuse the add-failure messages. Every other code, including -1, gets
        // the modify timeout message.
        if (result == 101) {
            message=getString(R.string.ISerial_Settings2_add_fail_101);
        } else if (result == 102) {
            message=getString(R.string.ISerial_Settings2_add_fail_102);
        } else if (result == 103) {
            message=getString(R.string.ISerial_Settings2_add_fail_103);
        } else {
            // 请求超时或其他错误
            message = ErrorMessages.getStatusMessage(this,R.string.ISerial_Settings2_modify_fail_timeout);
        }

        showToast(message);
    }

    /** Close the dialog and reload the list on modify success. */
    public final void onModifySuccess() {
        // Follows the same sequence as onAddSuccess: dismiss the dialog, show a toast, reload now,
        // and reload again after 3000 ms, with the later query id replacing the earlier one.
        if (configDialog != null) {
            configDialog.dismiss();
        }
        hideLoading();

        showToast(R.string.ISerial_Settings2_modify_success);
        loadConfigs(0);

        //3秒后再次刷新列表
        ThreadUtil.postDelayed(this::reloadAfterModify, 3000L);
    }

    private void reloadAfterModify(){
        loadConfigs(0);
    }

    // ===================== MoreMenu engine (copy/paste all configs) =====================

    /** Opens the dropdown menu on the more button. */
    public final void showMoreMenu() {
        // Menu positions follow the order in which the items are added here. Position 0 is copy
        // and 1 is paste, which onPopupItemChosen relies on.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.copy_to_clipboard));
        items.add(getString(R.string.paste_from_clipboard));

        new DropdownWindow(this, items)
                .setListener(this::onPopupItemChosen).showAsDropDown(moreButton);
    }

    private void onPopupItemChosen(int position, Object item) {
        if (position == 0) {
            copyConfigs();
        } else if(position == 1){
            pasteFromClipboard();
        }
    }

    public final void copyConfigs() {
        // An empty cache gives a failure toast, and nothing is put on the clipboard.
        if (configs == null || configs.size() == 0) {
            showToast(R.string.ISerial_Settings2_copy_fail);
            return;
        }

        // The whole cache is written as one JSON array in a plain-text clip with an empty label.
        // That is the form pasteFromClipboard reads back.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("", ExtConfigBean.toJsonArray(configs).toString());
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip);

        showToast(R.string.ISerial_Settings2_copy_success);
    }

    public final void pasteFromClipboard() {
        // bValid stays false unless the clipboard holds plain text that parses into a non-empty
        // list in which every entry passes isValid. Any other outcome ends in the error dialog.
        boolean bValid = false;
        List<ExtConfigBean> list = null;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only plain text clips are accepted.
        if (clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // Only the first item of the clip is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();
            if (text != null && !TextUtils.isEmpty(text.toString())) {
                list = null;
                // Any parse exception is swallowed and leaves list null, so malformed text takes
                // the same error path as an empty clipboard.
                try {
                    Gson gson = new Gson();
                    list = gson.fromJson(text.toString(), new TypeToken<List<ExtConfigBean>>() {
                    }.getType());
                } catch (Exception ignored) {
                }

                // 检查每个配置对象是否有效 / Check that every config is valid
                if (list != null && list.size() != 0) {
                    // Entries are checked in order, and the loop stops at the first invalid one.
                    // Each valid entry visited gets sync state 0, so every entry is reset when the
                    // whole list passes.
                    bValid = true;
                    for (ExtConfigBean config : list) {
                        if (!config.isValid()) {
                            bValid = false;
                            break;
                        }

                        // 重置同步状态 / Reset the sync state
                        config.setSyncState(0);
                    }
                }
            }
        }

        // 不成功时给出错误提示 / Show error prompt on failure
        if (!bValid) {
            // A failed paste shows a cancelable message dialog and sends nothing to the gateway.
            new MessageDialog(this).setCancelable(true)
                    .setMessage(R.string.ISerial_Settings2_paste_fail_message_1)
                    .setTitleText(getString(R.string.ISerial_Settings2_paste_fail_title)).show();
            return;
        }

        // 需要二次确认 / Double confirmation is required
        List<ExtConfigBean> camerasToPaste = list;
        // The parsed list is captured for the confirm callback; nothing is sent until the user
        // presses the continue button.
        new MessageDialog(this)
                .setMessage(R.string.ISerial_Settings2_paste_confirm_message)
                .setTitleText(getString(R.string.tips))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(() -> pasteConfigs(camerasToPaste))
                .show();
    }

    private void pasteConfigs(List<ExtConfigBean> camerasToPaste) {
        sendPasteConfigs(camerasToPaste);
    }

    public final void sendPasteConfigs(List<ExtConfigBean> camerasToPaste) {
        showLoading();
        // All pasted configs go to the gateway in one request, and the reply reports on the whole
        // batch. An id of -1 means the request was not sent.
        pasteTaskId = MqttRequests.updateExtConfig(serialNumber, camerasToPaste);

        if (pasteTaskId == -1) {
            showPasteFailure(-1);
        }
    }

    public final void showPasteFailure(int result){
        // Every paste failure, whatever its code, shows the same status-based message.
        hideLoading();
        String message;
        message = ErrorMessages.getStatusMessage(this,R.string.ISerial_Settings2_paste_fail_message_2);
        showToast(message);
    }

    public final void onPasteSuccess() {
        // As with add and modify, success reloads at once and again after 3000 ms.
        hideLoading();
        showToast(R.string.ISerial_Settings2_paste_success);
        loadConfigs(0);
        ThreadUtil.postDelayed(this::reloadAfterPaste, 3000L);
    }

    private void reloadAfterPaste(){
        loadConfigs(0);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // action2 opens the edit dialog in add mode with a null config, and action1 opens the copy
        // and paste menu. super.onClick receives the same view first.
        if (id == R.id.btn_title_bar_action2) {
            showEditDialog(null);
        } else if (id == R.id.btn_title_bar_action1) {
            showMoreMenu();
        }
    }

    // ========== 编辑对话框 / Edit Dialog ==========

    /**
     * 编辑对话框：显示配置的详细属性表单（ID、名称、无线数据、串口数据）。
     * 支持新增（id=0）和修改模式。每个字段点击后打开对应的编辑子对话框。
     * <p>
     * 依赖关系：
     * <ul>
     *   <li>layout/dialog_iserial_settings_config.xml —— 对话框布局</li>
     *   <li>CustomLayoutDialog —— 对话框基类</li>
     *   <li>MqttRequests.updateDeviceInfo —— 提交配置</li>
     * </ul>
     *
     * @param config 要编辑的对象，{@code null}=新增模式。
     */
    public final void showEditDialog(ExtConfigBean config) {
        //1.弹出对话框
        int title;
        // A non-null config is edited in place. For an add, a fresh ExtConfigBean is built from
        // zeros and empty strings, and showConfigInDialog shows an id that is not above 0 as an
        // empty field.
        if (config != null) {
            title = R.string.modify;
            editingConfig = config;
        } else {
            editingConfig = new ExtConfigBean(0, "", "", 0);
            title = R.string.add;
        }

        configDialog = new CustomLayoutDialog(this, R.layout.dialog_iserial_settings_config);
        // Clicks on the listed view ids reach onDialogButtonClick together with the config
        // argument captured here. Later, a null value there means add and anything else means
        // modify.
        configDialog.setTitleText(getString(title)).addClickableIds(R.id.tv_name, R.id.tv_id, R.id.tv_wireless, R.id.tv_wireless_label, R.id.tv_serial)
                .setClickListener(v -> onDialogButtonClick(config, v)).show();
        // In modify mode the id view is disabled, so the duplicate-id check in onIdEntered is only
        // reached when adding.
        if (config != null) {
            // 修改时 ID 不可编辑
            configDialog.setViewEnabled(R.id.tv_id, false);
        }

        //2.初始化文字
        showConfigInDialog(editingConfig);
    }

    /** 刷新对话框内各字段的显示文字（ID、名称、无线数据、串口数据）。 */
    public final void showConfigInDialog(ExtConfigBean config) {
        // Ids above 0 are shown as numbers, and 0 or below shows an empty field. Payload field 1
        // fills the wireless view and field 2 the serial view, both shown with a single space as
        // separator.
        if (config.getId() > 0) {
            configDialog.setViewText(R.id.tv_id, String.valueOf(config.getId()));
        } else {
            configDialog.setViewText(R.id.tv_id, "");
        }

        configDialog.setViewText(R.id.tv_name, config.getName());
        configDialog.setViewText(R.id.tv_wireless, ConfigCodec.toDisplayString(config.getPayload(), (byte) 1, " "));
        configDialog.setViewText(R.id.tv_serial, ConfigCodec.toDisplayString(config.getPayload(), (byte) 2, " "));
    }

    /** Dialog button dispatcher (add/modify + field clicks). */
    private boolean onDialogButtonClick(ExtConfigBean config, View v) {
        int id = v.getId();
        // OK submits only when editingConfig passes isValid; otherwise nothing is sent. The config
        // captured when the dialog opened picks the request: null means addConfig, anything else
        // means modifyConfig.
        if (id == R.id.tv_ok) {
            //确定
            if (editingConfig.isValid()) {
                if (config == null) {
                    //新增
                    addConfig(editingConfig);
                } else {
                    //修改
                    modifyConfig(editingConfig);
                }
            }
        } else if (id == R.id.tv_id) {
            //点击ID，弹出ID输入框
            showIdDialog(editingConfig);
        } else if (id == R.id.tv_name) {
            //点击名称，弹出名称对话框
            showNameDialog(editingConfig);
        } else if (id == R.id.tv_wireless) {
            //点击无线数据，选择目标类型
            showTargetDialog(editingConfig);
        } else if (id == R.id.tv_wireless_label) {
            //点击无线数据标签，直接输入无线数据
            showWirelessDialog(editingConfig);
        } else if (id == R.id.tv_serial) {
            //点击串口数据，直接输入串口数据
            showSerialDialog(editingConfig);
        }
        return false;
    }

    private boolean onIdEntered(ExtConfigBean config, String text) {
        // ID 已存在时不保存
        int value = Integer.parseInt(text);
        if (ExtConfigBean.containsId(configs, value)) {
            showToast(R.string.ISerial_Settings2_id_exists);
            return false;
        }

        config.setId(value);
        showConfigInDialog(config);
        return true;
    }

    public final void showIdDialog(ExtConfigBean config) {
        //1.当前id
        String defaultText = "";
        // An id of 0 or less leaves the input empty. The input accepts up to three characters,
        // with the range set to 1 to 400.
        if (config.getId() > 0) {
            defaultText = config.getId() + "";
        }

        new InputDialog<>(this).setTitleText(getString(R.string.ISerial_Settings2_id))
                .setHint(R.string.ISerial_Settings2_id_hint).setMaxLength(3).build()
                .setText(defaultText).setRange(R.string.ISerial_Settings2_id_invalid, 1, 400)
                .setOnConfirmListener(text -> onIdEntered(config, text)).show();
    }

    private boolean onNameEntered(ExtConfigBean config, String text) {
        // The name is stored on the edited config, and the dialog fields are redrawn; the input
        // dialog is given an empty-name error message.
        config.setName(text);
        showConfigInDialog(config);
        return true;
    }

    /** Opens the name input dialog. */
    public final void showNameDialog(ExtConfigBean config) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_name))
                .setMaxLength(30)
                .setText(config.getName())
                .setEmptyError(R.string.ISerial_Settings2_name_null)
                .setOnConfirmListener(text -> onNameEntered(config, text))
                .show();
    }

    /** 继电器设备选择对话框 / Relay device pick dialog. */
    public final void showDeviceDialog(ExtConfigBean config) {
        // For the relay picker, the cached devices filtered by type 2 are passed as the selected
        // devices, with room id 2 and mode 1. One device is required and only one is allowed.
        new DeviceSelectDialog(this).setPlaceSettings(placeSettings).setSelectedDevices(DeviceBean.filterByDevType(devices, 2))
                .setRoomIds(2)
                .setMode(1)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setConfirmListener(devices -> onDevicesChosen(config, devices))
                .show();
    }

    /** 设备选择回调 — 弹出继电器控制对话框。 */
    private void onDevicesChosen(ExtConfigBean config,List<DeviceBean> devices) {
        // The picker requires one device and allows only one, so the first list entry is the
        // chosen relay.
        DeviceBean device = devices.get(0);
        new RelayControlDialog(this)
                .setDevice(devices.get(0))
                .setActionListener((action, start) -> applyDeviceAction(config, device, action, start))
                .show();
    }

    private void applyDeviceAction(ExtConfigBean config,DeviceBean device, int action, boolean start) {
        // The relay command is built from the device serial number, the chosen action and the
        // start flag. It replaces the command in payload field 1, the wireless field, and the
        // dialog is then redrawn.
        config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildRelayAction(device.getSerialNumber(), action, start)));
        showConfigInDialog(config);
    }

    /** 场景选择对话框（选择目标场景）/ Scene selection dialog for target-scene mode. */
    public final void showSceneDialog(ExtConfigBean config) {
        new SceneSelectDialog(this).setPlaceSettings(placeSettings).setOnSceneSelectedListener(scene -> onSceneChosen(config, scene)).show();
    }

    private void onSceneChosen(ExtConfigBean config,SceneBean scene) {
        // A scene trigger built from the chosen scene's id becomes the command in payload field 1.
        config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildSceneTrigger(scene.getId())));
        showConfigInDialog(config);
    }

    private boolean onWirelessEntered(ExtConfigBean config, String text) {
        // The typed text, up to 256 characters with spaces as separators, is written into payload
        // field 1 through ConfigCodec.withField rather than withCommand.
        config.setPayload(ConfigCodec.withField(config.getPayload(), (byte) 1, text));
        showConfigInDialog(config);
        return true;
    }

    /** 直接输入无线数据（十六进制字符串）/ Direct hex input for wireless data. */
    public final void showWirelessDialog(ExtConfigBean config) {
        // The input is pre-filled with field 1 in the same space-separated form the dialog view
        // shows.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_wireless))
                .setMaxLength(256)
                .setText(ConfigCodec.toDisplayString(config.getPayload(), (byte) 1, " "))
                .setHint(R.string.hexadecimal)
                .setMaxLines(5)
                .setSeparator(" ")
                .setEmptyError(R.string.ISerial_Settings2_wireless_null)
                .setOnConfirmListener(text -> onWirelessEntered(config, text))
                .show();
    }

    private boolean onSerialEntered(ExtConfigBean config, String text) {
        // Same as the wireless entry, but it writes payload field 2, the serial field, which only
        // this direct input changes.
        config.setPayload(ConfigCodec.withField(config.getPayload(), (byte) 2, text));
        showConfigInDialog(config);
        return true;
    }

    /** 直接输入串口数据（十六进制字符串）/ Direct hex input for serial data. */
    public final void showSerialDialog(ExtConfigBean config) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings2_serial))
                .setMaxLength(256)
                .setText(ConfigCodec.toDisplayString(config.getPayload(), (byte) 2, " "))
                .setHint(R.string.hexadecimal)
                .setMaxLines(5)
                .setSeparator(" ")
                .setEmptyError(R.string.ISerial_Settings2_serial_null)
                .setOnConfirmListener(text -> onSerialEntered(config, text))
                .show();
    }

    /** 目标类型子选单。 */
    public final void showTargetDialog(ExtConfigBean config) {
        // Choice values are the array indexes, so the cases in onTargetChosen follow the order of
        // the target string array.
        String[] array = getResources().getStringArray(R.array.ISerial_Settings2_choice_target);
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            items.add(new ChoiceItem(i, array[i]));
        }

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.ISerial_Settings2_choice_target))
                .setItems(items)
                .setOnChoiceListener(item -> onTargetChosen(config, item)).show();
    }

    private void onTargetChosen(ExtConfigBean config, ChoiceItem item) {
        // 0 opens the scene picker. 1 opens the light picker in mode 1 with the cached devices
        // preselected, and 2 opens it in mode 2 with no preselection. 3 opens the relay picker.
        // Any other value does nothing.
        int value = (int) item.getValue();
        switch (value) {
            case 0:
                showSceneDialog(config);
                break;
            case 1:
                showDevicePicker(config,1, devices);
                break;
            case 2:
                showDevicePicker(config,2, null);
                break;
            case 3:
                showDeviceDialog(config);
                break;
            default:
                break;
        }
    }

    /** 灯光设备选择对话框 / Light device pick dialog. */
    public final void showDevicePicker(ExtConfigBean config,int mode, List<DeviceBean> devices) {
        // The light picker uses room id 1 and the given mode; one device must be chosen and only
        // one can be.
        new DeviceSelectDialog(this).setPlaceSettings(placeSettings).setSelectedDevices(devices).setRoomIds(1).setMode(mode)
                .setAllowEmpty(false)
                .setSingleSelect(true)
                .setConfirmListener(devs -> onDevicePicked(config, devs))
                .show();
    }

    private void onDevicePicked(ExtConfigBean config, List<DeviceBean> devices) {
        DeviceBean device = devices.get(0);
        // A device without a serial number is addressed by room and subgroup, each narrowed to a
        // byte and widened back to short. Values 0 to 127 pass unchanged, while 200 becomes -56. A
        // device with a serial number is addressed by it, with -1 for both.
        if (device.isSnEmpty()) {
            showLightActionDialog(config, null, (short)(byte) device.getRoom(), (short)(byte) device.getSubgroup());
        } else {
            showLightActionDialog(config, device.getSerialNumber(), (short)-1, (short)-1);
        }
    }

    public final void showLightActionDialog(ExtConfigBean config, String serialNumber, short type, short subgroup) {
        // Actions come from the string array in index order, and onLightActionChosen maps each
        // index to a command.
        String[] array = getResources().getStringArray(R.array.ISerial_Settings1_cmd_light_action);
        List<ChoiceItem> items = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            items.add(new ChoiceItem(i, array[i]));
        }

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.ISerial_Settings1_cmd_light_action))
                .setItems(items)
                .setOnChoiceListener(item -> onLightActionChosen(config, serialNumber, type, subgroup, item)).show();
    }

    private void onLightActionChosen(ExtConfigBean config, String serialNumber, short type, short subgroup, ChoiceItem item) {
        // Cases 0, 1, 5 and 11 build their command at once. The others open further input dialogs
        // and pass a routing code: 2 goes through the level dialog to code 5, 3 and 4 use
        // speed-percent code 6, 6 and 7 speed-percent code 7, 8 the kelvin dialog and then code 9,
        // 9 and 10 speed code 10, and 12 and 13 speed code 11. In each pair the first case passes
        // subType 0 and the second 1.
        int value = (int) item.getValue();
        switch (value) {
            case 0:
                // On and off differ only in the final flag passed to buildLightPower; both
                // overwrite payload field 1.
                config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildLightPower(serialNumber, type, subgroup, true)));
                showConfigInDialog(config);
                break;
            case 1:
                config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildLightPower(serialNumber, type, subgroup, false)));
                showConfigInDialog(config);
                break;
            case 2:
                showLevelDialog(config, serialNumber, type, subgroup);
                break;
            case 3:
                showSpeedPercentDialog(config, serialNumber, type, subgroup, 6, (short) 0);
                break;
            case 4:
                showSpeedPercentDialog(config, serialNumber, type, subgroup, 6, (short) 1);
                break;
            case 5:
                config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildLightReset(serialNumber, type, subgroup)));
                showConfigInDialog(config);
                break;
            case 6:
                showSpeedPercentDialog(config, serialNumber, type, subgroup, 7, (short) 0);
                break;
            case 7:
                showSpeedPercentDialog(config, serialNumber, type, subgroup, 7, (short) 1);
                break;
            case 8:
                showKelvinDialog(config, serialNumber, type, subgroup);
                break;
            case 9:
                showSpeedDialog(config, serialNumber, type, subgroup, 10, (short) 0);
                break;
            case 10:
                showSpeedDialog(config, serialNumber, type, subgroup, 10, (short) 1);
                break;
            case 11:
                config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildLightColor(serialNumber, type, subgroup)));
                showConfigInDialog(config);
                break;
            case 12:
                showSpeedDialog(config, serialNumber, type, subgroup, 11, (short) 0);
                break;
            case 13:
                showSpeedDialog(config, serialNumber, type, subgroup, 11, (short) 1);
                break;
            default:
                break;
        }
    }

    public final void showLevelDialog(ExtConfigBean config, String serialNumber, short type, short subgroup) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ILight_level))
                .setHelperText(getString(R.string.level_percent_range))
                .setMaxLength(6)
                .setSingleLine()
                .setPositiveText(R.string.next)
                .setOnConfirmListener(text -> onLevelEntered(config, serialNumber, type, subgroup, text))
                .show();
    }

    private boolean onLevelEntered(ExtConfigBean config, String serialNumber, short type, short subgroup, String text) {
        // 验证输入
        if (!BrightnessOptions.isValidPercent(text)) {
            // Invalid percent text is refused with the range message. Valid text is converted by
            // BrightnessOptions.toBrightness and carried into the transition-time dialog with code
            // 5, so the level command is written only after a time is entered.
            showToast(getString(R.string.level_percent_range));
            return false;
        }

        // 显示下一对话框
        double percent = Double.parseDouble(text);
        showTransTimeDialog(config, serialNumber, type, subgroup, 5, (short) BrightnessOptions.toBrightness(percent));
        return true;
    }

    public final void showSpeedPercentDialog(ExtConfigBean config, String serialNumber, short type, short subgroup, int cmdType, short subType) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.level_percent_range)
                .setMaxLength(5)
                .setSingleLine()
                .setOnConfirmListener(text -> onSpeedPercentEntered(cmdType, config, serialNumber, type, subgroup, subType, text))
                .show();
    }

    private boolean onSpeedPercentEntered(int cmdType, ExtConfigBean config, String serialNumber, short type, short subgroup, short subType, String text) {
        // 验证输入
        if (!BrightnessOptions.isValidPercent(text)) {
            showToast(getString(R.string.level_percent_range));
            return false;
        }

        // With code 6 a speed-percent command is written at once, with subType 0 passed as true.
        // With code 7 the value goes on to the transition-time dialog as 1792 for subType 0 or
        // 1793 for subType 1.
        short value = (short) BrightnessOptions.parseBrightness(text);
        // The keyboard is hidden before the next dialog opens or the field is redrawn.
        KeyboardUtils.hideSoftInput(getWindow());

        if (cmdType == 6) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildSpeedPercent(serialNumber, type, subgroup, subType == 0, value)));
            showConfigInDialog(config);
        } else if (cmdType == 7) {
            if (subType == 0) {
                showTransTimeDialog(config, serialNumber, type, subgroup, 1792, value);
            } else {
                showTransTimeDialog(config, serialNumber, type, subgroup, 1793, value);
            }
        }
        return true;
    }

    public final void showKelvinDialog(ExtConfigBean config, String serialNumber, short type, short subgroup) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ILight_kelvin))
                .setHint(R.string.kelvin_range)
                .setMaxLength(4)
                .build()
                .setPositiveText(R.string.next)
                .setRange(R.string.kelvin_range, 2700, 6500)
                .setOnConfirmListener(text -> onKelvinEntered(config, serialNumber, type, subgroup, text))
                .show();
    }

    private boolean onKelvinEntered(ExtConfigBean config, String serialNumber, short type, short subgroup, String text) {
        // The input holds at most four digits, so the kelvin number fits a short when it is passed
        // on to the transition-time dialog with code 9.
        int value = Integer.parseInt(text);
        // 跳到渐变时间
        KeyboardUtils.hideSoftInput(getWindow());
        showTransTimeDialog(config, serialNumber, type, subgroup, 9, (short) value);
        return true;
    }

    public final void showSpeedDialog(ExtConfigBean config, String serialNumber, short type, short subgroup, int cmdType, short subType) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.ISerial_Settings1_speed))
                .setHint(R.string.ISerial_Settings1_speed_kelvin_range)
                .setMaxLength(4)
                .build()
                .setEmptyError(R.string.ISerial_Settings1_speed_kelvin_range)
                .setOnConfirmListener(text -> onSpeedEntered(cmdType, config, serialNumber, type, subgroup, subType, text))
                .show();
    }

    private boolean onSpeedEntered(int cmdType, ExtConfigBean config, String serialNumber, short type, short subgroup, short subType, String text) {
        // With code 10 a speed command is written at once, with subType 0 passed as true. With
        // code 11 the value goes on to the transition-time dialog as 2816 for subType 0 or 2817
        // for subType 1. Four characters at most keep the value within a short.
        int value = Integer.parseInt(text);

        if (cmdType == 10) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildSpeedCommand(serialNumber, type, subgroup, subType == 0, (short) value)));
            showConfigInDialog(config);
        } else if (cmdType == 11) {
            if (subType == 0) {
                showTransTimeDialog(config, serialNumber, type, subgroup, 2816, (short) value);
            } else {
                showTransTimeDialog(config, serialNumber, type, subgroup, 2817, (short) value);
            }
        }
        return true;
    }

    public final void showTransTimeDialog(ExtConfigBean config, String serialNumber, short type, short subgroup, int cmdType, short value) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.trans_time))
                .setHint(R.string.ISerial_Settings1_trans_time_hint)
                .setMaxLength(5)
                .build()
                .setOnConfirmListener(text -> onTransTimeEntered(cmdType, config, serialNumber, type, subgroup, value, text))
                .show();
    }

    private boolean onTransTimeEntered(int cmdType, ExtConfigBean config, String serialNumber, short type, short subgroup, short value, String text) {
        // 验证渐变时间
        if (!BrightnessOptions.isValidTime(text)) {
            showToast(getString(R.string.ISerial_Settings1_trans_time_range));
            return false;
        }

        //保存命令
        short timeValue = (short) (Integer.parseInt(text) / 100);
        KeyboardUtils.hideSoftInput(getWindow());

        if (cmdType == 5) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildLevelCommand(serialNumber, type, subgroup, value, timeValue)));
            showConfigInDialog(config);
        } else if (cmdType == 1792 || cmdType == 1793) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildGainCommand(serialNumber, type, subgroup, cmdType == 1792, value, timeValue)));
            showConfigInDialog(config);
        } else if (cmdType == 9) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildDelayCommand(serialNumber, type, subgroup, value, timeValue)));
            showConfigInDialog(config);
        } else if (cmdType == 2816 || cmdType == 2817) {
            config.setPayload(ConfigCodec.withCommand(config.getPayload(), (byte) 1, CommandBuilder.buildModeCommand(serialNumber, type, subgroup, cmdType == 2816, value, timeValue)));
            showConfigInDialog(config);
        }

        return true;
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /** 用户下拉刷新 — 重新加载列表数据。 */
    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once, and the reload shows the activity's own loading
        // view instead, starting again from start id 0.
        refreshLayout.setRefreshing(false);
        loadConfigs(0);
    }

}
