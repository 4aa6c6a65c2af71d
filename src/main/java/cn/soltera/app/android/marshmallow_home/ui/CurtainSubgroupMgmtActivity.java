/*
 * Shows and edits the place's curtain subgroups over MQTT. Each onStart registers for EventBus
 * events, draws the current list and requests the place settings; the reply's curtain subgroups
 * replace the list. The add button and the row buttons open an edit dialog or a delete
 * confirmation. Their requests are sent with their ids kept in four fields, and reply and timeout
 * events are routed by those ids. A successful add, modify or delete triggers a new sync, while
 * errors show dialogs; a failed sync offers retry or leaving the page.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import com.chad.library.adapter.base.BaseQuickAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import app.dialog.CustomLayoutDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import com.blankj.utilcode.util.KeyboardUtils;

/**
 * @description 描述：窗帘分组管理
 */
public class CurtainSubgroupMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public Button addButton;
    public SwipeRefreshLayout swipeRefresh;
    public TextView countView;
    public RecyclerView recyclerView;

    /**
     * Ids of the latest request of each kind, or -1 if none was sent or sending failed. Replies
     * and timeouts are routed by comparing against them.
     */
    public int syncRequestId = -1;
    public int deleteRequestId = -1;
    public int addRequestId = -1;
    public int modifyRequestId = -1;

    /**
     * Final list the adapter is given; each sync clears and refills it in place rather than
     * replacing it.
     */
    public final List<SubgroupBean> subgroups = new ArrayList<>();
    /**
     * The open add/modify dialog. fillDialogFields writes into it, and the add and modify success
     * handlers dismiss it.
     */
    public CustomLayoutDialog configDialog;
    /**
     * The subgroup being edited. For modify it is the row's own object from the list, so id and
     * name edits land on it directly; for add it is a new object.
     */
    public SubgroupBean editingSubgroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_curtain_subgroup_mgmt);

        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.curtain_subgroup_mgmt_title);
        addButton = addTitleButton(R.string.add);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        countView = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        addButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The title-bar action is the add button created in initViews; passing null tells
        // showEditDialog to build a new subgroup.
        if (v.getId() == R.id.btn_title_bar_action) {
            showEditDialog(null);
        }
    }

    public final void showEditDialog(SubgroupBean subgroup) {
        int titleRes;
        if (subgroup != null) {
            titleRes = R.string.modify;
            editingSubgroup = subgroup;
        } else {
            // A new subgroup gets the id that SubgroupBean.nextId computes from the current list,
            // 1 as its second value, and an empty name.
            editingSubgroup = new SubgroupBean(SubgroupBean.nextId(subgroups), 1, "");
            titleRes = R.string.add;
        }

        (configDialog = new CustomLayoutDialog(this, R.layout.dialog_curtain_subgroup_config))
                .setTitleText(getString(titleRes))
                .addClickableIds(R.id.tv_name, R.id.tv_id)
                .setClickListener(view -> onDialogAction(subgroup, view))
                .show();
        // An existing subgroup's id field is disabled, so only its name can be changed.
        if (subgroup != null) {
            configDialog.setViewEnabled(R.id.tv_id, false);
        }

        fillDialogFields(editingSubgroup);
    }

    /**
     * OK sends a request only when editingSubgroup.isValid() holds. The original subgroup
     * argument, not editingSubgroup, decides between add and modify. The dialog is closed only by
     * onAddSuccess or onModifySuccess, so it stays open after an error.
     */
    private boolean onDialogAction(SubgroupBean subgroup, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            if (editingSubgroup.isValid()) {
                if (subgroup == null) {
                    submitAddSubgroup(editingSubgroup);
                } else {
                    submitModifySubgroup(editingSubgroup);
                }
            }
        } else if (id == R.id.tv_id) {
            editId(editingSubgroup);
        } else if (id == R.id.tv_name) {
            editName(editingSubgroup);
        }
        return false;
    }

    /**
     * Numeric input of at most five characters, with the dialog configured for a range of 1 to
     * 65535 and an error text for an empty entry.
     */
    public final void editId(SubgroupBean subgroup) {
        InputDialog dialog = new InputDialog<>(this);
        dialog.setTitleText(getString(R.string.curtain_subgroup_mgmt_id))
                .setHint(R.string.curtain_subgroup_mgmt_id_hint)
                .setMaxLength(5).setNumberInput()
                .setText(subgroup.getId() + "")
                .setEmptyError(R.string.curtain_subgroup_mgmt_id_invalid)
                .setRange(R.string.curtain_subgroup_mgmt_id_invalid, 1, 65535)
                .setOnConfirmListener(text -> onIdEntered(subgroup, dialog, text))
                .show();
    }

    private boolean onIdEntered(SubgroupBean subgroup, InputDialog dialog, String text) {
        KeyboardUtils.hideSoftInput(this);
        // Parses the dialog's current text rather than the callback's text argument, then redraws
        // the config dialog's fields.
        subgroup.setId(Integer.parseInt(dialog.getText()));
        fillDialogFields(subgroup);
        return true;
    }

    public final void editName(SubgroupBean subgroup) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.curtain_subgroup_mgmt_name))
                .setHint(R.string.curtain_subgroup_mgmt_name_hint)
                .setMaxLength(32)
                .setText(subgroup.getName())
                .setEmptyError(R.string.curtain_subgroup_mgmt_name_null)
                .setOnConfirmListener(text -> onNameEntered(subgroup, text))
                .show();
    }

    /**
     * Stores the entered name on the subgroup and redraws the config dialog so both fields show
     * it.
     */
    private boolean onNameEntered(SubgroupBean subgroup, String text) {
        KeyboardUtils.hideSoftInput(this);
        subgroup.setName(text);
        fillDialogFields(subgroup);
        return true;
    }

    public final void fillDialogFields(SubgroupBean depot) {
        configDialog.setViewText(R.id.tv_id, "" + depot.getId());
        configDialog.setViewText(R.id.tv_name, depot.getName());
    }

    public final void submitAddSubgroup(SubgroupBean subgroup) {
        showLoading();
        addRequestId = MqttRequests.addSubgroup(subgroup);
        if (addRequestId == -1) {
            showAddError(-1);
        }
    }

    public final void onAddSuccess() {
        configDialog.dismiss();
        hideLoading();
        showToast(R.string.curtain_subgroup_mgmt_add_message_success);
        requestSync();
    }

    /**
     * Reply codes 101 and 102 get their own messages. -1, used for a failed send or a timeout, and
     * any other code get the general message.
     */
    public final void showAddError(int errorCode) {
        hideLoading();
        String message;
        if (errorCode == 101) {
            message = getString(R.string.curtain_subgroup_mgmt_add_message_101);
        } else if (errorCode == 102) {
            message = getString(R.string.curtain_subgroup_mgmt_add_message_102);
        } else {
            message = getString(R.string.curtain_subgroup_mgmt_add_message);
        }
        new MessageDialog(this)
                .setMessage(message).setTitleText(getString(R.string.curtain_subgroup_mgmt_add_title))
                .setSingleButton(true)
                .show();
    }

    public final void submitDeleteSubgroup(SubgroupBean subgroup) {
        showLoading();
        deleteRequestId = MqttRequests.deleteSubgroup(subgroup.getId());
        if (deleteRequestId == -1) {
            showDeleteError(-1);
        }
    }

    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.curtain_subgroup_mgmt_del_success);
        requestSync();
    }

    /**
     * The error code is not used; every delete failure shows the same message.
     */
    public final void showDeleteError(int errorCode) {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.curtain_subgroup_mgmt_del_message)
                .setTitleText(getString(R.string.curtain_subgroup_mgmt_del_title))
                .setSingleButton(true)
                .show();
    }

    public final void submitModifySubgroup(SubgroupBean subgroup) {
        showLoading();
        modifyRequestId = MqttRequests.saveSubgroup2(subgroup);
        if (modifyRequestId == -1) {
            showModifyError(-1);
        }
    }

    public final void onModifySuccess() {
        configDialog.dismiss();
        hideLoading();
        showToast(R.string.curtain_subgroup_mgmt_modify_success);
        requestSync();
    }

    public final void showModifyError(int errorCode) {
        hideLoading();
        String message;
        if (errorCode == 101) {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message_101);
        } else if (errorCode == 102) {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message_102);
        } else {
            message = getString(R.string.curtain_subgroup_mgmt_modify_message);
        }
        new MessageDialog(this)
                .setMessage(message)
                .setTitleText(getString(R.string.curtain_subgroup_mgmt_modify_title))
                .setSingleButton(true)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int result = event.getResultCode();

        // A sync counts as good only when the status is 0 and both the parsed settings and their
        // curtain subgroups are non-null. The whole list is then replaced; otherwise the retry
        // dialog appears.
        if (requestId == syncRequestId) {
            PlaceSettingsBean placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (result == 0 && placeSettings != null && placeSettings.getCurtainSubgroups() != null) {
                subgroups.clear();
                subgroups.addAll(placeSettings.getCurtainSubgroups());
                refreshList();
            } else {
                showSyncError();
            }
        } else if (requestId == deleteRequestId) {
            if (result == 0) {
                onDeleteSuccess();
            } else {
                showDeleteError(result);
            }
        } else if (requestId == addRequestId) {
            if (result == 0) {
                onAddSuccess();
            } else {
                showAddError(result);
            }
        } else if (requestId == modifyRequestId) {
            if (result == 0) {
                onModifySuccess();
            } else {
                showModifyError(result);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();

        if (requestId == syncRequestId) {
            showSyncError();
        } else if (requestId == addRequestId) {
            showAddError(-1);
        } else if (requestId == deleteRequestId) {
            showDeleteError(-1);
        } else if (requestId == modifyRequestId) {
            showModifyError(-1);
        }
    }

    /**
     * Registration lasts from onStart to onStop, so replies arriving while the page is stopped are
     * not received. Each restart redraws the current list and syncs again.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refreshList();
        requestSync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onRefresh() {
        requestSync();
    }

    /**
     * The spinner started here is turned off by refreshList on success or by showSyncError on
     * failure.
     */
    public final void requestSync() {
        swipeRefresh.setRefreshing(true);

        syncRequestId = MqttRequests.registerCurrentPlace();
        if (syncRequestId == -1) {
            showSyncError();
        }
    }

    private boolean retrySync() {
        requestSync();
        return true;
    }

    private boolean exitActivity() {
        finish();
        return true;
    }

    /**
     * Two-button dialog: retry sends a new sync, and back finishes the activity.
     */
    public final void showSyncError() {
        swipeRefresh.setRefreshing(false);

        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.curtain_subgroup_mgmt_sync_message))
                .setTitleText(getString(R.string.curtain_subgroup_mgmt_sync_title))
                .setSingleButton(false)
                .setPositiveText(getString(R.string.retry))
                .setNegativeText(getString(R.string.back))
                .setOnPositiveListener(this::retrySync)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    /**
     * The first call builds the adapter over subgroups with delete and modify child clicks, an
     * animation and an empty view; later calls only notify. Either way the count label shows the
     * list size.
     */
    public final void refreshList() {
        swipeRefresh.setRefreshing(false);

        SubgroupAdapter adapter = (SubgroupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SubgroupAdapter(R.layout.item_curtain_subgroup_mgmt, subgroups);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);

            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        countView.setText(getString(R.string.curtain_subgroup_mgmt_count, subgroups.size()));
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The item comes from the adapter, so edits and deletes act on the object held in
        // subgroups.
        SubgroupBean subgroup = (SubgroupBean) adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.btn_delete) {
            confirmDelete(subgroup);
        } else if (id == R.id.btn_modify) {
            showEditDialog(subgroup);
        }
    }

    /**
     * The delete request is sent only after the user confirms; on success, a sync redraws the
     * list.
     */
    public final void confirmDelete(SubgroupBean subgroup) {
        new MessageDialog(this)
                .setMessage(getString(R.string.curtain_subgroup_mgmt_del_confirm, subgroup.getName()))
                .setTitleText(getString(R.string.tips))
                .setSingleButton(false)
                .setOnPositiveListener(() -> deleteSubgroup(subgroup))
                .show();
    }

    private void deleteSubgroup(SubgroupBean subgroup) {
        submitDeleteSubgroup(subgroup);
    }

    /**
     * Binds each row to a subgroup: the id goes into tv_seq and the name into tv_name. The row's
     * position and the item count are passed to the activity's setItemBackground.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {
        public SubgroupAdapter(int layoutResId, List<SubgroupBean> subgroups) {
            super(layoutResId, subgroups);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setText(R.id.tv_seq, "" + item.getId());
            helper.setText(R.id.tv_name, item.getName());

            View root = helper.findView(R.id.root);
            CurtainSubgroupMgmtActivity.this.setItemBackground(root, getItemPosition(item), getItemCount());
        }
    }
}
