/*
 * Shows the firmware-update state that devices report over MQTT, and lets the user select devices,
 * start an update, stop it, or trigger a check. Each action publishes a request and stores the
 * returned id in one of four fields. Replies and publish timeouts arrive as EventBus events on the
 * main thread and are routed by matching their id against those fields. List loading is paged:
 * pages build up in resultBuffer until the parser returns 0, and only then are they copied into
 * updateInfos, sorted and drawn. The mode returned with each page drives button visibility and
 * selection in refreshView, and modes 1 and 2 schedule another reload 3 s after each refresh.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.UpdateInfoBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateDeviceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Overwritten by every list reply. refreshView uses values 0 to 4: items can be selected only
     * in 0 and 1, the stop button shows only in 2, and the counters replace the filter in 2, 3 and
     * 4.
     */
    public int mode = 0;//模式
    /**
     * 0 means no type filter: loadUpdateList then sends an empty type list.
     */
    public int deviceType = 0;//设备类型
    public Spinner deviceTypeSpinner;

    /**
     * Each field holds the id of the latest request of its kind, and incoming events are matched
     * against it; -1 means publishing failed.
     */
    public int listRequestId = -1;
    public int updateRequestId = -1;
    public int stopRequestId = -1;
    public int checkRequestId = -1;
    public TextView totalCountText;
    public TextView failCountText;
    public TextView successCountText;
    public TextView selectedCountText;
    public SwipeRefreshLayout swipeRefresh;
    public Button startUpdateButton;
    public Button stopButton;
    public Button checkButton;
    public Button checkTextButton;
    public CheckBox selectAllCheckBox;
    public RecyclerView recyclerView;

    /**
     * The adapter is built over this instance, and it is replaced in place only after the last
     * page of a load arrives.
     */
    public final List<UpdateInfoBean> updateInfos = new ArrayList<>();
    /**
     * Collects pages of one load; cleared whenever page 0 is requested.
     */
    public final List<UpdateInfoBean> resultBuffer = new ArrayList<>();

    /**
     * Holds item ids; cleared on a type change and on the reset after a check.
     */
    public final List<String> selectedIds = new ArrayList<>();

    /**
     * 设置View
     */
    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.update_device_title);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        startUpdateButton = findViewById(R.id.btn_update);
        stopButton = findViewById(R.id.btn_stop);
        checkButton = findViewById(R.id.btn_check);
        // onClick compares against this button's runtime id, and it triggers the same checkUpdates
        // as btn_check.
        checkTextButton = addTitleButton(R.string.update_device_check);

        totalCountText = findViewById(R.id.tv_total);
        successCountText = findViewById(R.id.tv_success);
        failCountText = findViewById(R.id.tv_fail);

        selectedCountText = findViewById(R.id.tv_selected);

        selectAllCheckBox = findViewById(R.id.cb_select_all);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        deviceTypeSpinner = findViewById(R.id.sp_dev_type);

        ArrayAdapter<DeviceTypeNames.DeviceTypeItem> adapter = new ArrayAdapter<>(this,
                R.layout.spinner, DeviceTypeNames.getDeviceTypes(true));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        deviceTypeSpinner.setAdapter(adapter);

        deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android also calls this for the spinner's initial selection; applyDeviceType
                // reloads only if the chosen type differs from the current deviceType.
                applyDeviceType(((DeviceTypeNames.DeviceTypeItem) parent.getSelectedItem()).getType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * 设置Listener
     */
    @Override
    public void bindListeners() {
        super.bindListeners();

        swipeRefresh.setOnRefreshListener(this);
        startUpdateButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        checkTextButton.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.btn_check || view.getId() == checkTextButton.getId()) {
            checkUpdates();
        } else if (view.getId() == R.id.btn_update) {
            startUpdate();
        } else if (view.getId() == R.id.btn_stop) {
            showStopDialog();
        } else if (view.getId() == R.id.cb_select_all) {
            selectAll(((CheckBox) view).isChecked());
        }
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is cleared at once, and the reload runs without it.
        swipeRefresh.setRefreshing(false);

        loadUpdateList(0);
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_device);

        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        //获取更新设备列表
        showLoading();
        // Runs on every return to the foreground and always restarts from page 0.
        loadUpdateList(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events are delivered only between onStart and onStop; replies that arrive while stopped
        // are not seen by this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int reqId = event.getRequestId();
        int result = event.getResultCode();

        if (reqId == listRequestId) {
            // 判断页是否完成
            int[] modeBuffer = new int[1];
            // The parser appends the page to resultBuffer, writes mode into the one-element array,
            // and returns -1 on failure, 0 when the load is complete, or the next page index.
            // Example: page 0 returns 1, page 1 is then requested and returns 0, and both pages
            // are shown.
            int nextPageIndex = MqttResponseParser.parseUpdateInfos(event, resultBuffer, modeBuffer);
            mode = modeBuffer[0];

            if (nextPageIndex == -1) {
                onLoadFailed();
            } else if (nextPageIndex == 0) {
                // Clearing and refilling keeps the instance the adapter holds.
                updateInfos.clear();
                updateInfos.addAll(resultBuffer);

                UpdateInfoBean.sort(updateInfos);

                refreshView();
            } else {
                // 获取下一页
                loadUpdateList(nextPageIndex);
            }
        } else if (reqId == checkRequestId) {
            // A result code of 0 counts as success for check, update and stop.
            onCheckResult(result == 0);
        } else if (reqId == updateRequestId) {
            onUpdateResult(result == 0);
        } else if (reqId == stopRequestId) {
            onStopResult(result == 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int reqId = event.getRequestId();

        // A publish timeout is treated as a failed reply for whichever flow it belongs to.
        if (reqId == listRequestId) {
            onLoadFailed();
        } else if (reqId == checkRequestId) {
            onCheckResult(false);
        } else if (reqId == updateRequestId) {
            onUpdateResult(false);
        } else if (reqId == stopRequestId) {
            onStopResult(false);
        }
    }

    //检查更新结果处理
    public final void onCheckResult(boolean success) {
        // After a successful check, confirming the dialog clears the list and selection and
        // reloads from page 0.
        hideLoading();

        if (success) {
            new MessageDialog(UpdateDeviceActivity.this)
                    .setTitleText(getString(R.string.update_device_check_title))
                    .setMessage(getString(R.string.update_device_check_message))
                    .setCancelable(true)
                    .setOnPositiveListener(this::resetAndReload).show();
        } else {
            showToast(ErrorMessages.getStatusMessage(this,
                    R.string.err_update_device_start));
        }
    }

    private boolean resetAndReload() {
        updateInfos.clear();

        //清除全部选择
        selectedIds.clear();

        //获取列表
        loadUpdateList(0);

        return true;
    }

    //停止升级
    public final void requestStop() {
        showLoading();

        // The id returned by MqttRequests.queryDevicesSummary is what the stop reply is matched
        // against; -1 is reported at once as a failure.
        stopRequestId = MqttRequests.queryDevicesSummary();

        if (stopRequestId == -1) {
            onStopResult(false);
        }
    }

    //检查更新
    public final void checkUpdates() {
        showLoading();
        // The check reply is matched against this id; -1 means publishing failed and is reported
        // immediately.
        checkRequestId = MqttRequests.queryGatewayInfo();

        if (checkRequestId == -1) {
            onCheckResult(false);
        }
    }

    //获取列表失败
    public final void onLoadFailed() {
        hideLoading();

        showToast(ErrorMessages.getStatusMessage(this,
                R.string.err_update_device_get));

        refreshView();
    }

    //获取更新设备列表
    public final void loadUpdateList(int pageIndex) {
        // Only a page-0 request starts a new collection; later pages append to it.
        if (pageIndex == 0) {
            resultBuffer.clear();
        }

        List<Integer> types = new ArrayList<>();
        // With no type set, an empty list is sent; the page size is 999.
        if (deviceType != 0) {
            types.add(deviceType);
        }

        // Each page request overwrites listRequestId, so only the reply to the newest request is
        // processed and any older reply is ignored.
        listRequestId = MqttRequests.queryDevicePageFiltered(pageIndex, 999, null, types);
        if (listRequestId == -1) {
            onLoadFailed();
        }
    }

    //全选或全否
    public final void selectAll(boolean status) {

        // Selecting all copies every listed id; deselecting leaves the selection empty.
        selectedIds.clear();

        if (status) {
            for (UpdateInfoBean item : updateInfos) {
                selectedIds.add(item.getId());
            }
        }

        refreshView();
    }

    //是否已选择
    public final boolean isIdSelected(String id) {
        return this.selectedIds.contains(id);
    }

    //切换选择
    public final void toggleSelection(String id) {
        // The id is a String, so List.remove(Object) removes its first occurrence.
        if (isIdSelected(id)) {
            this.selectedIds.remove(id);
        } else {
            this.selectedIds.add(id);
        }
    }

    //点击切换选择
    private void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view,
                             int pos) {
        // Selection changes only in modes 0 and 1; the view is redrawn 280 ms later through
        // ThreadUtil.
        if (mode == 0 || mode == 1) {
            UpdateInfoBean item = (UpdateInfoBean) baseQuickAdapter.getItem(pos);

            toggleSelection(item.getId());

            ThreadUtil.postDelayed(this::onDelayedRefresh, 280);
        }
    }

    private void onDelayedRefresh() {
        refreshView();
    }

    //启动升级
    public final void startUpdate() {
        if (selectedIds.size() == 0) {
            showToast(R.string.update_device_err_selected);
            return;
        }

        List<String> selectedFilteredIds = selectedIds;
        // When every listed item is selected and no type filter is set, null is sent instead of
        // the ids. Example: 5 of 5 selected with type 0 sends null, while 5 of 5 with a type set
        // sends the five ids.
        if (selectedIds.size() == updateInfos.size()) {
            if (this.deviceType == 0) {
                selectedFilteredIds = null;
            }
        }

        showLoading();
        updateRequestId = MqttRequests.queryDevicesFromList(selectedFilteredIds);

        if (updateRequestId == -1) {
            onUpdateResult(false);
        }
    }

    //启动升级返回，刷新界面
    public final void onUpdateResult(boolean success) {
        hideLoading();

        if (success) {
            // A successful start reloads from page 0, so refreshView sees the new mode.
            reloadList();
        } else {
            showToast(ErrorMessages.getStatusMessage(this,
                    R.string.err_update_device_start));
        }
    }

    private void reloadList() {
        loadUpdateList(0);
    }

    //显示停止升级确认框
    public final void showStopDialog() {
        new MessageDialog(UpdateDeviceActivity.this)
                .setTitleText(getString(R.string.update_device_stop_title))
                .setMessage(getString(R.string.update_device_stop_message))
                .setCancelable(false)
                .setNegativeText(getString(R.string.back))
                .setPositiveText(getString(R.string.update_device_stop))
                .setOnPositiveListener(this::stopUpdate).show();
    }

    //停止升级
    private boolean stopUpdate() {
        requestStop();
        return true;
    }


    //设置设备类型，并刷新列表
    public final void applyDeviceType(int type) {
        // Picking the current type again does nothing; a new type drops the selection, because its
        // ids belong to the old list.
        if (deviceType != type) {
            selectedIds.clear();

            deviceType = type;
            loadUpdateList(0);
        }
    }

    //停止升级返回
    public final void onStopResult(boolean success) {
        hideLoading();

        if (success) {
            loadUpdateList(0);
        } else {
            showToast(ErrorMessages.getStatusMessage(this,
                    R.string.err_update_device_start));
        }
    }

    //刷新视图，并设置状态
    public final void refreshView() {
        //关闭刷新
        hideLoading();

        // && binds tighter than ||, so the check button shows when mode 0 has an empty list or
        // when the mode is 1, 3 or 4, and it is disabled in mode 1.
        if (mode == 0 && updateInfos.size() == 0 ||
                (mode == 1
                        || mode == 3
                        || mode == 4)) {
            checkButton.setVisibility(View.VISIBLE);
            checkButton.setEnabled(mode != 1);
        } else {
            checkButton.setVisibility(View.GONE);
        }

        // Start update and the title check button need mode 0 and at least one item.
        if (mode == 0 && (updateInfos.size() > 0)) {
            startUpdateButton.setVisibility(View.VISIBLE);
            checkTextButton.setVisibility(View.VISIBLE);
        } else {
            startUpdateButton.setVisibility(View.GONE);
            checkTextButton.setVisibility(View.GONE);
        }

        if (mode == 2) {
            stopButton.setVisibility(View.VISIBLE);
        } else {
            stopButton.setVisibility(View.GONE);
        }

        // Modes 0 and 1 show the type filter; the other modes show the success and fail counters
        // instead.
        if (mode == 0 || mode == 1) {
            findViewById(R.id.cl_filter).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_count).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cl_filter).setVisibility(View.GONE);
            findViewById(R.id.ll_count).setVisibility(View.VISIBLE);
        }

        int totalCount = updateInfos.size();
        int successCount = 0;
        int failCount = 0;
        for (int i = 0; i < totalCount; i ++) {
            UpdateInfoBean item = updateInfos.get(i);

            int status = 0;
            // A 7 or 3 at any index marks the item failed and stops the scan; otherwise the value
            // set at index 0 decides. Example: statuses [6, 2] give 0 at j=1 and then 2 at j=0,
            // which counts as a success; [3, 6] give 2 and then 1, which counts as a failure.
            for (int j = item.getStatusCount() - 1; j >= 0; j--) { // 从后往前找到最新状态
                int _status = item.getStatus(j);
                if (_status == 7 || _status == 3) {
                    status = 1;
                    break;
                } else if (_status == 6) {
                    status = 2;
                } else {
                    status = 0;
                }
            }

            if (status == 1) {
                failCount++;
            } else if (status == 2) {
                successCount++;
            }
        }
        successCountText.setText(getString(R.string.update_device_count_success, successCount));
        failCountText.setText(getString(R.string.update_device_count_fail, failCount));
        totalCountText.setText(getString(R.string.update_device_count_total, totalCount));

        // Checked only when every listed item is selected, and never for an empty list.
        selectAllCheckBox.setChecked(selectedIds.size() == updateInfos.size() && selectedIds.size() != 0);
        if (updateInfos.size() > 0) {
            selectedCountText.setText(getString(R.string.update_device_selected, selectedIds.size(), updateInfos.size()));
        } else {
            selectedCountText.setText("");
        }

        UpdateDeviceAdapter updateDeviceAdapter = (UpdateDeviceAdapter) recyclerView.getAdapter();
        // The first call creates and wires the adapter; later calls only notify.
        if (updateDeviceAdapter == null) {
            updateDeviceAdapter = new UpdateDeviceAdapter(R.layout.item_update_device, updateInfos);

            updateDeviceAdapter.setOnItemClickListener((baseQuickAdapter, view, pos) -> onItemClick(baseQuickAdapter, view, pos));

            recyclerView.setAdapter(updateDeviceAdapter);

            updateDeviceAdapter.setUseEmpty(true);
            updateDeviceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            updateDeviceAdapter.notifyDataSetChanged();
        }

        // Each refresh in mode 1 or 2 schedules a reload 3000 ms later, so the list keeps polling
        // until the mode changes.
        if (mode == 1 || mode == 2) {
            ThreadUtil.postDelayed(this::reloadList, 3000);
        }
    }

    public class UpdateDeviceAdapter extends BaseQuickAdapter<UpdateInfoBean, BaseViewHolder> {

        public UpdateDeviceAdapter(int layoutResId, List<UpdateInfoBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, UpdateInfoBean item) {
            String name = item.getName();
            String room = item.getRoom();
            helper.setText(R.id.tv_name, name);
            helper.setText(R.id.tv_room, room);

            //选择状态
            CheckBox checkBox = (CheckBox) helper.findView(R.id.cb_select);
            // In modes 2, 3 and 4 every row shows as checked, whatever the selection holds.
            if (mode == 2 || mode == 3
                    || mode == 4
                    || isIdSelected(item.getId())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // 最多显示 2 条
            int[] tvStatuses = new int[]{R.id.tv_status, R.id.tv_status2};
            int i = 0;
            // At most two statuses are shown. The next loop hides the unused views: with one
            // status, tv_status2 is hidden, and with none, both are hidden.
            for (; i < item.getStatusCount() && i < 2; i++) {
                int idx = i;
                helper.setText(tvStatuses[i], getStatusText(item, idx));
                switch (item.getStatus(idx)) {
                    case 3:
                    case 7:
                        helper.setTextColorRes(tvStatuses[i],
                                R.color.textColorFail);
                        break;
                    case 6:
                        helper.setTextColorRes(tvStatuses[i],
                                R.color.textColorSuccess);
                        break;
                    default:
                        helper.setTextColorRes(tvStatuses[i],
                                R.color.textColorNormal);
                        break;
                }
                helper.setVisible(tvStatuses[i], true);
            }

            for (int j = item.getStatusCount(); j < 2; j ++) {
                helper.setGone(tvStatuses[j], true);
            }

            View viewRoot = helper.findView(R.id.root);
            // The background depends on the item's position and the item count.
            setItemBackground(viewRoot, getItemPosition(item),
                    getItemCount());
        }

        public String getStatusText(UpdateInfoBean item, int idx) {
            StringBuilder statusText = new StringBuilder();
            // A non-empty status title is prefixed with a space. Codes 6, 1 and 4 then add the
            // version, 2 and 5 add a progress percentage, and an unlisted code leaves only the
            // title.
            if (!TextUtils.isEmpty(item.getStatusTitle(idx))) {
                statusText.append(item.getStatusTitle(idx) + " ");
            }
            switch (item.getStatus(idx)) {
                case 7:
                    statusText.append(getString(R.string.update_device_state_fail));
                    break;
                case 6:
                    statusText.append(getString(R.string.update_device_state_success));
                    statusText.append("(" + getString(R.string.update_version) + item.getVersion(idx) + ")");
                    break;
                case 2:
                    statusText.append(getString(R.string.update_device_state_download));
                    statusText.append(" " + item.getProgress(idx) + "%");
                    break;
                case 5:
                    statusText.append(getString(R.string.update_device_state_progress));
                    statusText.append(" " + item.getProgress(idx) + "%");
                    break;
                case 3:
                    statusText.append(getString(R.string.update_device_state_download_failure));
                    break;
                case 1:
                case 4:
                    statusText.append(getString(R.string.update_device_state_wait));
                    statusText.append("(" + getString(R.string.update_version) + item.getVersion(idx) + ")");
                    break;
                default:
                    break;
            }
            return statusText.toString();
        }
    }

}
