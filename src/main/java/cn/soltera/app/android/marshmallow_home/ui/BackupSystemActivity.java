/*
 * Shows the state of a system backup task and a list of stored backup files, and lets the user
 * start, stop, retry or delete. onStart registers for EventBus, asks for the file list over HTTP
 * (request code 1) and sends an MQTT query for the current state. MQTT replies and timeouts are
 * routed by comparing the event's request id with currentTaskId, stopTaskId and startTaskId, in
 * that order. applyStatus draws the state and, while waiting or running, sets a CountDownTimer
 * that queries again, giving a polling loop. Deleting a file is an HTTP DELETE (request code 2)
 * followed by a fresh list load.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BackupSystemBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lczmlc.marshmallow_home.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统备份
 */

public class BackupSystemActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public TextView methodView, statusView, progressView, commentView;
    public Button stopButton, retryButton;
    public ImageButton addButton;

    /**
     * Holds at most one pending re-query; startCountdown cancels the old timer before making a new
     * one, and onDestroy cancels it so onFinish cannot query after the screen is gone.
     */
    public CountDownTimer countDownTimer;
    /**
     * Each id is the value returned by the matching MqttRequests call, and -1 means the request
     * could not be sent; the event handlers use these ids to tell which request a reply belongs
     * to.
     */
    public int currentTaskId = -1;
    public int startTaskId = -1;
    public int stopTaskId = -1;

    /**
     * Compared with the "starter" field of a state reply; any value other than 1 is shown as
     * manual.
     */
    public final int autoMethod = 1, manualMethod = 2;
    /**
     * Set true after a successful list load and reset to false once a start succeeds, so that the
     * next status 4 reply reloads the list only once.
     */
    public boolean listLoaded = false;
    public final List<BackupSystemBean> backupList = new ArrayList<>();
    /**
     * The comment from the latest state reply; the retry button sends it again, so a retry before
     * any reply sends an empty comment.
     */
    public String comment = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_system);
        initViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, and both the list and the state are loaded
        // again each time the screen starts.
        EventBus.getDefault().register(this);
        loadBackupList();
        fetchCurrentBackup();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Stop and retry are found by layout id, while the add button is made by
        // addRightImageButton, so onClick matches it through addButton.getId().
        for (int id : new int[]{R.id.btn_stop, R.id.btn_retry}) {
            findViewById(id).setOnClickListener(this);
        }
        addButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();

        setTitle(R.string.backup_system_title);
        methodView = findViewById(R.id.tv_method);
        statusView = findViewById(R.id.tv_status);
        progressView = findViewById(R.id.tv_progress);
        commentView = findViewById(R.id.tv_comment);
        stopButton = findViewById(R.id.btn_stop);
        retryButton = findViewById(R.id.btn_retry);
        addButton = addRightImageButton(R.drawable.ic_add);
        // Stays hidden until the first state reply; applyStatus shows it for every status except
        // 2.
        addButton.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_stop) {
            showStopConfirm();
        } else if (id == R.id.btn_retry) {
            // Retries with the comment kept from the last state reply.
            startBackup(comment);
        } else if (id == addButton.getId()) {
            showStartDialog();
        }
    }

    /**
     * 显示停止提示框
     */
    public final void showStopConfirm() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.tips))
                .setMessage(getString(R.string.backup_system_stop_confirm))
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        stopBackup();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 停止备份
     */
    public final void stopBackup() {
        showLoading();
        // A send failure (-1) is reported at once; a success makes onMqttMessageEvent call
        // fetchCurrentBackup, which keeps the loading indicator up until the new state is drawn.
        stopTaskId = MqttRequests.queryAllLogs();
        if (stopTaskId == -1) {
            showStopError(ErrorMessages.getStatusMessage(this, R.string.backup_system_stop_err));
        }
    }

    /**
     * 显示停止信息
     */
    public final void showStopError(String errMsg) {
        hideLoading();
        showToast(errMsg);
    }

    /**
     * 显示开始弹出框
     */
    public final void showStartDialog() {
        final InputDialog dialog = new InputDialog(this);
        dialog.setTitleText(getString(R.string.backup_system_start))
                .setMaxLength(100)
                .setHint(getString(R.string.backup_system_comment))
                .setListener(new InputDialog.InputListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        // The dialog is dismissed and the keyboard hidden before the start
                        // request, which then shows the loading indicator.
                        KeyboardUtils.hideSoftInput(BackupSystemActivity.this);
                        startBackup(dialog.getText());
                    }
                })
                .show();
    }

    /**
     * 开始备份
     */
    public final void startBackup(String comment) {
        showLoading();
        startTaskId = MqttRequests.sendComment(comment);
        // -1 means nothing was sent and takes the same path as a publish timeout.
        if (startTaskId == -1) {
            handleStartError(-1);
        }
    }

    /**
     * 处理备份错误
     */
    public final void handleStartError(int resultCode) {
        hideLoading();
        // Code 101 shows the plain start-error string; any other code, such as -1 from a failed
        // send or timeout, shows the text from ErrorMessages.getStatusMessage.
        if (resultCode == 101) {
            showToast(R.string.backup_system_start_err);
        } else {
            showToast(ErrorMessages.getStatusMessage(this, R.string.backup_system_start_err));
        }
    }

    /**
     * 加载备份列表
     */
    public final void loadBackupList() {
        // Request code 1 sends the response to the list branch of onHttpSuccess and onHttpFailure.
        new HttpRequest(this).get(ApiUrls.getBackupFileListUrl(AppSession.getCurrentPlaceKey()), 1);
    }

    /**
     * 显示记录获取错误
     */
    public final void showRecordError(String errMsg) {
        // A null or empty server message falls back to the default record error text.
        showToast(TextUtils.isEmpty(errMsg) ? ErrorMessages.getStatusMessage(this, R.string.backup_system_record_get_err) : errMsg);
    }

    /**
     * 获取系统备份
     */
    public final void fetchCurrentBackup() {
        showLoading();
        // The reply is matched through currentTaskId and, on code 0, passed to applyStatus.
        currentTaskId = MqttRequests.queryAllSettings();
        if (currentTaskId == -1) {
            showCurrentError(ErrorMessages.getStatusMessage(this, R.string.backup_system_current_get_err));
        }
    }

    /**
     * 开始倒计时
     */
    public final void startCountdown(int countdown) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The tick interval equals the whole duration, so the useful work is in onFinish; for
        // example countdown 30 gives 30000 ms, then the state is queried again, and the reply may
        // set a new timer.
        countDownTimer = new CountDownTimer(countdown * 1000L, countdown * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                fetchCurrentBackup();
            }
        }.start();
    }

    /**
     * 获取信息错误
     */
    public final void showCurrentError(String errMsg) {
        hideLoading();
        showToast(errMsg);
    }

    /**
     * 显示当前备份信息
     */
    public final void applyStatus(JSONObject data) {
        hideLoading();

        // These defaults fill in for missing keys: all reads share one try, so a missing key stops
        // the reads after it. If "progress" is missing, progress, status and countdown all stay 0,
        // while comment keeps its old value.
        int method = 1, status = 0, countdown = 0;
        double progress = 0;
        try {
            method = data.getInt("starter");
            comment = data.getString("comment");
            progress = data.getDouble("progress");
            status = data.getInt("state");
            countdown = data.getInt("countdown");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        methodView.setText(method == autoMethod ? R.string.backup_system_method_auto : R.string.backup_system_method_manual);
        commentView.setText(comment);
        // Progress is shown with two decimals plus a percent sign, such as 45.5 becoming the
        // NumberFormats result for two places followed by "%".
        progressView.setText(NumberFormats.format(progress, 2) + "%");
        // Visibility is reset on every reply so each status branch below only turns on the buttons
        // it needs.
        stopButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);

        if (status == 0) {
            statusView.setText(R.string.backup_system_status_0);
        } else if (status == 1) {
            // The status 1 resource string is used as the date pattern; with countdown 60 it shows
            // the wall-clock time one minute from now, when the timer queries again.
            DateFormat sdf = new SimpleDateFormat(getString(R.string.backup_system_status_1));
            statusView.setText(sdf.format(new Date(System.currentTimeMillis() + countdown * 1000)));
            startCountdown(countdown);
        } else if (status == 2) {
            statusView.setText(R.string.backup_system_status_2);
            stopButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            // While the backup runs the state is polled every 2 seconds, stop is shown and add is
            // hidden so a second backup cannot be started from here.
            startCountdown(2);
        } else if (status == 3) {
            statusView.setText(R.string.backup_system_status_3);
        } else if (status == 4) {
            statusView.setText(R.string.backup_system_status_4);
            // Status 4 reloads the list only if it has not loaded since the last successful start.
            if (!listLoaded) {
                loadBackupList();
            }
        } else if (status == 5) {
            statusView.setText(R.string.backup_system_status_5);
            // Statuses 5 and 6 both offer retry; a status above 6 leaves the previous status text
            // in place.
            retryButton.setVisibility(View.VISIBLE);
        } else if (status == 6) {
            statusView.setText(R.string.backup_system_status_6);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示列表
     */
    public final void updateList() {
        // The adapter is made once and wraps backupList itself, so later loads only mutate that
        // list and notify.
        final BackupSystemAdapter adapter = (BackupSystemAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            BackupSystemAdapter rvAdapter = new BackupSystemAdapter(R.layout.item_backup_system, backupList);
            // Only taps on these two child views reach onItemChildClick.
            rvAdapter.addChildClickViewIds(R.id.tv_comment, R.id.btn_del);
            rvAdapter.setOnItemChildClickListener((a, v, position) -> onItemChildClick(a, v, position));
            recyclerView.setAdapter(rvAdapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 列表操作回调
     */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        int id = view.getId();
        // The row's bean is taken from the adapter by position, which is backupList at that index.
        BackupSystemBean bean = (BackupSystemBean) adapter.getItem(position);
        if (id == R.id.btn_del) {
            //删除操作
            deleteBackup(bean);
        } else if (id == R.id.tv_comment) {
            //查看详细
            showToast(bean.getComment());
        }
    }

    /**
     * 删除备份
     */
    public final void deleteBackup(BackupSystemBean backupBean) {
        final MessageDialog dialog = new MessageDialog(this);
        // The confirm message includes the backup time formatted by TimeUtils; only the positive
        // button sends the delete.
        dialog.setTitleText(getString(R.string.tips))
                .setMessage(getString(R.string.backup_system_del_confirm, TimeUtils.millis2String(backupBean.getTime())))
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        new HttpRequest(BackupSystemActivity.this)
                                .delete(ApiUrls.getDeleteBackupFileUrl(backupBean.getId()), 2);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 删除错误
     */
    public final void showDeleteError(String errMsg) {
        showToast(TextUtils.isEmpty(errMsg) ? ErrorMessages.getStatusMessage(this, R.string.backup_system_del_err) : errMsg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // The first matching id wins, checked against currentTaskId, stopTaskId and startTaskId in
        // that order; replies matching none are ignored.
        int taskId = event.getRequestId();
        int resultCode = event.getResultCode();
        if (taskId == currentTaskId) {
            if (resultCode != 0) {
                showCurrentError(getString(R.string.backup_system_current_get_err));
            } else {
                applyStatus(event.getData());
            }
        } else if (taskId == stopTaskId) {
            if (resultCode != 0) {
                showStopError(getString(R.string.backup_system_stop_err));
            } else {
                // A stop that succeeds is followed by a state query so the screen shows the new
                // status.
                fetchCurrentBackup();
            }
        } else if (taskId == startTaskId) {
            if (resultCode != 0) {
                handleStartError(resultCode);
            } else {
                fetchCurrentBackup();
                // Clearing listLoaded makes the next status 4 reply load the list, so the new
                // backup file appears.
                listLoaded = false;
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int taskId = event.getRequestId();
        // Timeouts reuse the same error paths as failed replies, each of which hides the loading
        // indicator.
        if (taskId == currentTaskId) {
            showCurrentError(ErrorMessages.getStatusMessage(this, R.string.backup_system_current_get_err));
        } else if (taskId == stopTaskId) {
            showStopError(ErrorMessages.getStatusMessage(this, R.string.backup_system_stop_err));
        } else if (taskId == startTaskId) {
            handleStartError(-1);
        }
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception ex) {
        // If the base class reports the failure as not handled, this returns false without showing
        // a screen error.
        if (!super.onHttpFailure(result, ex)) {
            return false;
        }
        int requestType = result.getRequestCode();
        // Request code 1 is the list load and 2 is a delete; null makes each show its default
        // message.
        if (requestType == 1) {
            showRecordError(null);
        } else if (requestType == 2) {
            showDeleteError(null);
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object data) {
        // As with failures, the base class decides first whether this response is handled here.
        if (!super.onHttpSuccess(result, data)) {
            return false;
        }
        hideLoading();
        if (result.getRequestCode() == 1) {
            // The body is read twice: once into BaseBean for code and msg, where 200 means
            // success, then its "data" array into beans.
            BaseBean dataCompat = new Gson().fromJson(data.toString(), BaseBean.class);
            if (dataCompat.code == 200) {
                // The list is cleared before parsing, so if the array cannot be read the list is
                // shown empty while listLoaded still becomes true.
                backupList.clear();
                try {
                    backupList.addAll(new Gson().fromJson(((JSONObject) data).getJSONArray("data").toString(), new TypeToken<List<BackupSystemBean>>() {
                    }.getType()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listLoaded = true;
                updateList();
            } else {
                showRecordError(dataCompat.msg);
            }
        } else if (result.getRequestCode() == 2) {
            BaseBean dataCompat = new Gson().fromJson(data.toString(), BaseBean.class);
            if (dataCompat.code == 200) {
                showToast(R.string.backup_system_del_success);
                // After a delete succeeds the whole list is fetched again instead of removing the
                // row in place.
                loadBackupList();
            } else {
                showDeleteError(dataCompat.msg);
            }
        }
        return true;
    }

    /**
     * Binds one backup file per row with time, start method and comment.
     */
    public class BackupSystemAdapter extends BaseQuickAdapter<BackupSystemBean, BaseViewHolder> {

        public BackupSystemAdapter(int layoutResId, List<BackupSystemBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, BackupSystemBean item) {
            helper.setText(R.id.tv_time, TimeUtils.millis2String(item.getTime()));
            // Method 1 is shown as auto and any other value as manual, the same rule applyStatus
            // uses for the current task.
            if (item.getMethod() == 1) {
                helper.setText(R.id.tv_method, R.string.backup_system_method_auto);
            } else {
                helper.setText(R.id.tv_method, R.string.backup_system_method_manual);
            }
            helper.setText(R.id.tv_comment, item.getComment());
        }

    }

}
