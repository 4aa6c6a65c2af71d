/*
 * Shows the light subgroups of the current place and lets the user add, edit and delete them over
 * MQTT. Each send stores its integer request id, and replies or publish timeouts arriving through
 * EventBus are matched against those ids. onStart registers for events, draws the cached list and
 * sends a query. The matching reply replaces subgroupList in place and redraws the adapter. Add
 * and modify go through an edit dialog that writes into currentBean, delete goes through a confirm
 * dialog, and each success reloads the list while each failure shows an error dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog.CustomLayoutDialog;

/**
 * Implements OnRefreshListener so that a pull-down on the swipe layout re-sends the list query.
 */
public class LightSubgroupMgmtActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    public Button addButton;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public TextView countView;
    /**
     * Ids of the last query, delete, add and modify sends. -1 is both the starting value and the
     * value a failed send returns; the event handlers compare incoming ids against these four
     * fields.
     */
    public int queryRequestId = -1;
    public int deleteRequestId = -1;
    public int addRequestId = -1;
    public int modifyRequestId = -1;
    /**
     * Backing list of the adapter. It is final and only changed with clear/addAll, so the adapter
     * built in refreshList keeps seeing the current data.
     */
    public final List<SubgroupBean> subgroupList = new ArrayList<SubgroupBean>();
    /**
     * The most recently opened edit dialog. fillDialogFields, onAddSuccess and onModifySuccess use
     * it, so they depend on showEditDialog having run first.
     */
    public CustomLayoutDialog dialog;
    /**
     * Bean being edited. In modify mode it is the same object as the list item, so id and name
     * edits change that list entry before the server replies.
     */
    public SubgroupBean currentBean;

    /**
     * One-shot flag for the "more than 8 subgroups" toast. It is cleared once the toast is shown
     * and never set back, so the toast appears at most once per activity instance.
     */
    public boolean tipShown = true;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The title-bar action opens the edit dialog with a null bean, which selects add mode.
        if (view.getId() == R.id.btn_title_bar_action) {
            showEditDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_subgroup_mgmt);
        initViews();
        bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Status 0 means success. Events whose id matches none of the four stored ids are ignored.
        int requestId = event.getRequestId();
        int statusCode = event.getResultCode();
        if (requestId == queryRequestId) {
            PlaceSettingsBean response = MqttResponseParser.parsePlaceSettings(event);
            // A nonzero status, an unparsable reply or a reply without a subgroup list all take
            // the same sync-error path.
            if (statusCode != 0 || response == null || response.getSubgroups() == null) {
                showSyncError();
            } else {
                // Replaces the contents rather than the list object, so the adapter's data
                // reference stays valid.
                subgroupList.clear();
                subgroupList.addAll(response.getSubgroups());
                refreshList();
            }
        } else if (requestId == deleteRequestId) {
            if (statusCode == 0) {
                onDeleteSuccess();
            } else {
                showDeleteError(statusCode);
            }
        } else if (requestId == addRequestId) {
            if (statusCode == 0) {
                onAddSuccess();
            } else {
                showAddError(statusCode);
            }
        } else if (requestId == modifyRequestId) {
            if (statusCode == 0) {
                onModifySuccess();
            } else {
                showModifyError(statusCode);
            }
        }
    }

    /**
     * Timeouts reuse the error dialogs with -1 as the status. Add and modify therefore show their
     * generic message, because -1 is neither 101 nor 102.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == queryRequestId) {
            showSyncError();
        } else if (requestId == addRequestId) {
            showAddError(-1);
        } else if (requestId == deleteRequestId) {
            showDeleteError(-1);
        }else if (requestId == modifyRequestId) {
            showModifyError(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before the query is sent so that its reply can be delivered to this
        // subscriber.
        EventBus.getDefault().register(this);
        // Builds the adapter on the first start (showing the empty view while the list is empty)
        // and redraws any list kept from an earlier start while the new query runs.
        refreshList();
        requestSubgroupList();
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, so no replies are handled while the page is not
        // visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        addButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.light_subgroup_mgmt_title);
        addButton = addTitleButton(R.string.add);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        countView = findViewById(R.id.tv_count);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Turns the spinner on for the query. A -1 id means nothing was sent, so the error dialog is
     * shown at once, and it also turns the spinner off.
     */
    public final void requestSubgroupList() {
        refreshLayout.setRefreshing(true);
        queryRequestId = MqttRequests.registerCurrentPlace();
        if (queryRequestId == -1) {
            showSyncError();
        }
    }

    /**
     * Retry runs the whole query again, including the spinner. Back closes the page.
     */
    public final void showSyncError() {
        refreshLayout.setRefreshing(false);
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.light_subgroup_mgmt_sync_message))
                .setTitleText(getString(R.string.light_subgroup_mgmt_sync_title))
                .setSingleButton(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> requestSubgroupList())
                .setOnNegativeListener(() -> exitPage())
                .show();
    }

    @Override
    public void onRefresh() {
        requestSubgroupList();
    }

    /**
     * Stops the refresh spinner, then creates the adapter lazily on the first call and only
     * notifies it on later calls. The count text is updated from subgroupList.size() every time.
     */
    public final void refreshList() {
        refreshLayout.setRefreshing(false);
        SubgroupAdapter adapter = (SubgroupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new SubgroupAdapter(R.layout.item_light_subgroup_mgmt, subgroupList);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener((adp, view, position) -> onItemChildClick(adp, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
        countView.setText(getString(R.string.light_subgroup_mgmt_count, subgroupList.size()));

        //子回路大于8条时的提示
        if(subgroupList.size() > 8 && tipShown) {
            showToast(R.string.light_subgroup_mgmt_tips);
            tipShown = false;
        }
    }

    /**
     * Id editor limited to digits, at most 5 characters, and the range 1 to 65535. It is prefilled
     * with the bean's current id.
     */
    public final void showIdInputDialog(SubgroupBean bean) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.light_subgroup_mgmt_id))
                .setHint(R.string.light_subgroup_mgmt_id_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setText("" + bean.getId())
                .setEmptyError(R.string.light_subgroup_mgmt_id_invalid)
                .setRange(R.string.light_subgroup_mgmt_id_invalid, 1, 65535)
                .setOnConfirmListener(inputText -> applyIdInput(bean, inputText))
                .show();
    }

    /**
     * Name editor limited to 32 characters. It rejects empty input and is prefilled with the
     * current name.
     */
    public final void showNameInputDialog(SubgroupBean bean) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.light_subgroup_mgmt_name))
                .setHint(R.string.light_subgroup_mgmt_name_hint)
                .setMaxLength(32)
                .setText(bean.getName())
                .setEmptyError(R.string.light_subgroup_mgmt_name_null)
                .setOnConfirmListener(inputText -> applyNameInput(bean, inputText))
                .show();
    }

    /**
     * bean is the argument given to showEditDialog: null means add, anything else means modify.
     * The edited values are always read from currentBean. Tapping the id or name fields opens the
     * matching input dialog.
     */
    private boolean onDialogButtonClick(SubgroupBean bean, View view) {
        int vid = view.getId();
        if (vid == R.id.tv_ok) {
            //确定添加或修改
            if (currentBean.isValid()) {
                if(bean == null) { //add
                    requestAddSubgroup(currentBean);
                } else { //modify
                    requestModifySubgroup(currentBean);
                }
            } else if (TextUtils.isEmpty(currentBean.getName())) {
                showToast(R.string.light_subgroup_mgmt_name_null);
            }
        } else if (vid == R.id.tv_id) {
            //修改序号
            showIdInputDialog(currentBean);
        } else if (vid == R.id.tv_name) {
            //修改名称
            showNameInputDialog(currentBean);
        }
        return false;
    }

    /**
     * Opens the edit dialog for an existing bean, or for a new one when bean is null. The field
     * texts are filled from currentBean after the dialog is shown.
     */
    public final void showEditDialog(SubgroupBean bean) {
        int title;
        if (bean != null) {
            title = R.string.modify;
            currentBean = bean;
        } else {
            // A new bean gets its id from SubgroupBean.nextId over the current list and starts
            // with an empty name.
            currentBean = new SubgroupBean(SubgroupBean.nextId(subgroupList), 1, "");
            title = R.string.add;
        }
        dialog = new CustomLayoutDialog(this, R.layout.dialog_light_subgroup_config);
        dialog.setTitleText(getString(title))
                .addClickableIds(R.id.tv_name, R.id.tv_id)
                .setClickListener(view -> onDialogButtonClick(bean, view))
                .show();
        if (bean != null) { //修改
            // In modify mode the id field is disabled, so only the name can be changed.
            dialog.setViewEnabled(R.id.tv_id, false);
        }
        fillDialogFields(currentBean);
    }

    public final void requestDeleteSubgroup(SubgroupBean bean) {
        showLoading();
        // Deletion is keyed by id alone. A -1 id means the send failed, and it is reported through
        // the same error dialog a reply would use.
        deleteRequestId = MqttRequests.removeSubgroup(bean.getId());
        if (deleteRequestId == -1) {
            showDeleteError(-1);
        }
    }

    /**
     * Hides the loading indicator and shows a single-button dialog with a fixed delete-failure
     * message.
     */
    public final void showDeleteError(int statusCode) {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.light_subgroup_mgmt_del_message)
                .setTitleText(getString(R.string.light_subgroup_mgmt_del_title))
                .setSingleButton(true).show();
    }

    /**
     * Only a positive listener is set, so deletion runs only on confirmation.
     */
    public final void confirmDelete(SubgroupBean bean) {
        new MessageDialog(this)
                .setMessage(getString(R.string.light_subgroup_mgmt_del_confirm, bean.getName()))
                .setTitleText(getString(R.string.tips))
                .setSingleButton(false)
                .setOnPositiveListener(() -> deleteSubgroup(bean))
                .show();
    }

    private void deleteSubgroup(SubgroupBean bean) {
        requestDeleteSubgroup(bean);
    }

    /**
     * Reloads the list from the device instead of removing the row locally.
     */
    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.light_subgroup_mgmt_del_success);
        requestSubgroupList();
    }


    private boolean exitPage() {
        finish();

        return true;
    }

    private boolean applyIdInput(SubgroupBean bean, String inputText) {
        // parseInt throws on non-numeric text. The id dialog is set up with number input and a 1
        // to 65535 range.
        bean.setId(Integer.parseInt(inputText));
        // Redraws the open dialog so that it shows the new id.
        fillDialogFields(bean);

        return true;
    }

    private boolean applyNameInput(SubgroupBean bean, String inputText) {
        bean.setName(inputText);
        fillDialogFields(bean);

        return true;
    }

    /**
     * Writes both fields of the open edit dialog from the given bean. It expects dialog to be
     * non-null.
     */
    public final void fillDialogFields(SubgroupBean bean) {
        dialog.setViewText(R.id.tv_id, "" + bean.getId());
        dialog.setViewText(R.id.tv_name, bean.getName());
    }

    /**
     * A -1 id means nothing was sent, and it is shown like a failed reply.
     */
    public final void requestAddSubgroup(SubgroupBean bean) {
        showLoading();
        addRequestId = MqttRequests.saveSubgroup(bean);
        if (addRequestId == -1) {
            showAddError(-1);
        }
    }

    /**
     * Codes 101 and 102 each get their own message. Any other code, including -1 from a failed
     * send or a timeout, gets the generic add message.
     */
    public final void showAddError(int statusCode) {
        hideLoading();
        String msg;
        if (statusCode == 101) {
            msg = getString(R.string.light_subgroup_mgmt_add_message_101);
        } else if (statusCode == 102) {
            msg = getString(R.string.light_subgroup_mgmt_add_message_102);
        } else {
            msg = getString(R.string.light_subgroup_mgmt_add_message);
        }
        new MessageDialog(this)
                .setMessage(msg)
                .setTitleText(getString(R.string.light_subgroup_mgmt_add_title))
                .setSingleButton(true).show();
    }

    /**
     * The edit dialog is closed only on success. On error it stays open so the user can correct
     * the values and retry.
     */
    public final void onAddSuccess() {
        dialog.dismiss();
        hideLoading();
        showToast(R.string.light_subgroup_mgmt_add_message_success);
        requestSubgroupList();
    }

    /**
     * The whole bean is sent. A -1 id is reported through showModifyError.
     */
    public final void requestModifySubgroup(SubgroupBean bean) {
        showLoading();
        modifyRequestId = MqttRequests.editSubgroup(bean);
        if (modifyRequestId == -1) {
            showModifyError(-1);
        }
    }

    /**
     * Same code mapping as showAddError, but with the modify messages.
     */
    public final void showModifyError(int statusCode) {
        hideLoading();
        String msg;
        if (statusCode == 101) {
            msg = getString(R.string.light_subgroup_mgmt_modify_message_101);
        } else if (statusCode == 102) {
            msg = getString(R.string.light_subgroup_mgmt_modify_message_102);
        } else {
            msg = getString(R.string.light_subgroup_mgmt_modify_message);
        }
        new MessageDialog(this)
                .setMessage(msg)
                .setTitleText(getString(R.string.light_subgroup_mgmt_modify_title))
                .setSingleButton(true).show();
    }

    /**
     * Closes the edit dialog and then reloads, so the list shows the server's copy of the change.
     */
    public final void onModifySuccess() {
        dialog.dismiss();
        hideLoading();
        showToast(R.string.light_subgroup_mgmt_modify_success);
        requestSubgroupList();
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Looks up the tapped row's bean by position. Delete asks for confirmation first, and
        // modify opens the edit dialog on that same object.
        SubgroupBean item = (SubgroupBean) adapter.getItem(position);
        int vid = view.getId();
        Object tag = view.getTag();
        String msgg = "onItemChildClick: tag=" + tag + ",name=" + item.getName();

       if (vid == R.id.btn_delete) {
            confirmDelete(item);
        } else if (vid == R.id.btn_modify) {
            showEditDialog(item);
        }
    }

    /**
     * Binds each bean's id into the sequence column and its name into the name column. It also
     * passes the row position and total row count to setItemBackground for the row's background.
     */
    public class SubgroupAdapter extends BaseQuickAdapter<SubgroupBean, BaseViewHolder> {

        public SubgroupAdapter(int layoutResId, List<SubgroupBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, SubgroupBean item) {
            helper.setText(R.id.tv_seq, "" + item.getId());
            helper.setText(R.id.tv_name, item.getName());
            setItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }

}
