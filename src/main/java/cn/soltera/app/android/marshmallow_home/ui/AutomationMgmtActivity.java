/*
 * Shows the automations in a swipe-to-refresh list and lets the user add, edit or delete one,
 * reaching the backend only through MQTT requests whose replies come back as EventBus events. Each
 * request's id is kept in mQueryMsgId or mDeleteMsgId, and the two subscribers match incoming
 * replies and publish timeouts against those ids, ignoring any other id. The subscription exists
 * only between onStart and onStop, so replies that arrive while the page is stopped are not seen
 * here. A successful delete and a return from the editor both re-query the list. The adapter is
 * built over mList, so a redraw shows whatever that list holds.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 自动化管理页面。
 */
public class AutomationMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView mRecyclerView;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Id of the pending list query. It starts at -1, and requestList treats a returned -1 as a
     * query that was never sent.
     */
    public int mQueryMsgId = -1;
    /**
     * Id of the pending delete, with the same -1 convention as mQueryMsgId.
     */
    public int mDeleteMsgId = -1;
    public Button mAddBtn;

    /**
     * The same list instance is handed to AutomationAdapter and to the list parser, so filling it
     * and then calling notifyDataSetChanged is how the rows change.
     */
    public final List<AutomationBean> mList = new ArrayList<>();

    public class AutomationAdapter extends BaseQuickAdapter<AutomationBean, BaseViewHolder> {

        public AutomationAdapter(int layoutResId, List<AutomationBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, AutomationBean item) {
            helper.setText(R.id.tv_name, item.getName());
            // The row's position is looked up from the item, then passed with the total row count
            // to setItemBackground.
            int index = getItemPosition(item);
            View view = helper.findView(R.id.root);
            setItemBackground(view, index, getItemCount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_mgmt);

        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before requestList means the reply to that query cannot arrive while nothing
        // is subscribed. refreshAdapter creates the adapter on the first start; on later starts it
        // redraws the cached list right away, before fresh data arrives.
        EventBus.getDefault().register(this);
        refreshAdapter();
        requestList();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring onStart, so no event is delivered to a
        // stopped page.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int msgId = event.getRequestId();
        int code = event.getResultCode();

        if (msgId == mQueryMsgId) {
            // The parser gets the event and mList and reports success as a boolean; on success the
            // adapter redraws from mList.
            handleListResult(MqttResponseParser.parseListResult(event, mList));
        } else if (msgId == mDeleteMsgId) {
            // A result code of 0 is the only value treated as a successful delete.
            if (code == 0) {
                onDeleteSuccess();
            } else {
                showDeleteError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int msgId = event.getRequestId();

        // A timed-out query takes the same error path as a failed parse.
        if (msgId == mQueryMsgId) {
            handleListResult(false);
        } else if (msgId == mDeleteMsgId) {
            showDeleteError();
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.automation_mgmt_title);
        mAddBtn = addTitleButton(R.string.add);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mAddBtn.setOnClickListener(this);
    }

    /**
     * Only btn_delete and btn_modify are registered as child click ids in refreshAdapter, so any
     * other id does nothing here.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int id = view.getId();
        AutomationBean item = (AutomationBean) adapter.getItem(position);

        if (id == R.id.btn_delete) {
            showDeleteDialog(item);
        } else if (id == R.id.btn_modify) {
            openEditor(item);
        }
    }

    /**
     * A null item opens the editor with no "automation" extra, which is how the add button starts
     * a new entry. Otherwise the item is serialized to JSON with Gson and passed under that key.
     * Request code 7878 is the one onActivityResult checks.
     */
    public final void openEditor(AutomationBean item) {
        Intent intent = new Intent(this, AutomationAddActivity.class);
        if (item != null) {
            String json = new Gson().toJson(item);
            intent.putExtra("automation", json);
        }
        startActivityForResult(intent, 7878);
    }

    public final void requestList() {
        mQueryMsgId = MqttRequests.queryStatusAll();
        // A -1 id means the query was not sent, so the error toast shows at once instead of
        // waiting for a reply or a timeout.
        if (mQueryMsgId == -1) {
            handleListResult(false);
        }
    }

    public final void sendDelete(AutomationBean item) {
        mDeleteMsgId = MqttRequests.deleteItemById(item.getId());
        // As in requestList, -1 means the delete was not sent, so the error shows immediately.
        if (mDeleteMsgId == -1) {
            showDeleteError();
        }
    }

    public final void showDeleteDialog(AutomationBean item) {
        new MessageDialog(this)
            .setMessage(getString(R.string.automation_mgmt_del_message, item.getName()))
            .setTitleText(getString(R.string.automation_mgmt_del_title))
            .setOnPositiveListener(() -> confirmDelete(item))
            .show();
    }

    private boolean confirmDelete(AutomationBean item) {
        sendDelete(item);
        // Always returns true to the dialog's positive listener after the delete request is sent.
        return true;
    }

    public final void showDeleteError() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.automation_mgmt_del_err));
    }

    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.automation_mgmt_del_success);
        // The list is re-queried, so the deleted item leaves the screen only when that query's
        // reply is handled.
        requestList();
    }

    public final void handleListResult(boolean success) {
        // On failure, mList and the adapter are left untouched, so the rows from the last
        // successful load stay visible.
        if (!success) {
            showToast(ErrorMessages.getStatusMessage(this, R.string.automation_mgmt_get_err));
            return;
        }
        refreshAdapter();
    }

    public final void refreshAdapter() {
        // The adapter is created once, on the first call, and reused afterwards. The first call
        // needs no notify because setAdapter draws mList directly.
        AutomationAdapter adapter = (AutomationAdapter) mRecyclerView.getAdapter();

        if (adapter == null) {
            adapter = new AutomationAdapter(R.layout.item_automation_mgmt, mList);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener((adapter1, view, position) -> onItemChildClick(adapter1, view, position));
            mRecyclerView.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            // The no-data layout is what the list shows while mList is empty.
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void scrollToTop() {
        this.mRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once rather than when the reply comes; the outcome shows only as a
        // list update or an error toast.
        mSwipeRefreshLayout.setRefreshing(false);
        requestList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, including a cancelled editor, triggers a reload.
        if (requestCode == 7878) {
            requestList();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // super.onClick runs first. The add button is recognised by comparing view ids.
        if (v.getId() == mAddBtn.getId()) {
            openEditor(null);
        }
    }
}
