/*
 * Provides a screen that backs up the current place's scenes to a server and restores them back
 * through the gateway. Backup asks the gateway over MQTT for the scene list, fetches each scene's
 * detail one at a time, writes each as a JSON file, zips them and uploads the zip over HTTP, then
 * reloads the list. Restore downloads the selected zip, checks its size, unpacks it into scenes
 * and sends them one by one, polling each task's progress until it reports completed. HTTP replies
 * return through the overridden onHttp callbacks, told apart by the TYPE_ request codes, and MQTT
 * replies arrive through EventBus handlers matched against the stored request ids, so each step
 * starts the next from inside a callback. Selecting a list item enables the delete, share and
 * restore buttons.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.BackupBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lczmlc.marshmallow_home.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc   : 场景备份/恢复页面
 */
public class BackupSceneActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read once from the session when the activity is constructed; its key scopes the list and
     * upload requests, and its name labels backups that are not shared.
     */
    public final PlaceInfoBean placeInfo;
    /**
     * Shared by reference with the adapter, so clearing and refilling it followed by
     * notifyDataSetChanged is enough to update the list.
     */
    public final List<BackupBean> backupList;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public Button backupButton, deleteButton, restoreButton, shareButton;
    /**
     * Work queue for a backup: filled by parseScenes, then drained from the end, one detail
     * request per popped scene.
     */
    public final List<SceneBean> scenesToBackup;
    /**
     * Collects each parsed scene detail; once scenesToBackup is empty these are zipped and
     * uploaded.
     */
    public final List<SceneBean> backedUpScenes;
    /**
     * Currently selected backup, or null; restore, delete and share all act on it, so those
     * buttons stay disabled while it is null.
     */
    public BackupBean selectedBackup;
    /**
     * Ids of the pending MQTT requests, compared against incoming event ids to route replies; -1
     * means none pending or the publish failed. restoreToken identifies the restore task when
     * polling its progress.
     */
    public int listRequestId = -1, detailRequestId = -1, restoreRequestId = -1, progressRequestId = -1,
            restoreToken = -1;
    /**
     * Scenes parsed from the unzipped backup, consumed from the end by restoreNextScene.
     */
    public final List<SceneBean> scenesToRestore;

    /**
     * Request codes passed to HttpRequest and read back from the result to tell which call a
     * callback belongs to.
     */
    public final int TYPE_BACKUP_UPLOAD = 1;

    public final int TYPE_BACKUP_LIST = 2;

    public final int TYPE_DELETE = 3;

    public final int TYPE_SHARE = 4;

    public final int TYPE_RESTORE_DOWNLOAD = 5;

    public BackupSceneActivity() {
        backupList = new ArrayList<>();
        placeInfo = AppSession.getCurrentPlace();
        scenesToBackup = new ArrayList<>();
        backedUpScenes = new ArrayList<>();
        scenesToRestore = new ArrayList<>();
    }

    /**
     * 开始备份
     */
    private void startBackup() {
        // Backup starts with the gateway's scene list; the rest of the chain continues in
        // onMqttMessageEvent.
        requestSceneList();
    }

    /**
     * 开始删除
     */
    private void deleteBackup() {
        // Outcome is handled in onHttpSuccess or onHttpFailure under TYPE_DELETE.
        String url = ApiUrls.getDeleteDeviceFileUrl(selectedBackup.getId());
        new HttpRequest(this).post(url,
                TYPE_DELETE);
    }

    /**
     * 下载恢复文件完毕
     */
    private void onRestoreDownloaded(long index, HttpRequest.HttpResult result) {
        // The download's total size must equal the size recorded for the backup, otherwise the
        // file is treated as incomplete and restore stops with an error.
        if (index == selectedBackup.getSize())
            restoreFromFile(result.getFilePath());
        else
            showRestoreError(null);
    }

    private void retryRestoreProgress() {
        // Called after the two-second delay so the deferred poll sends immediately instead of
        // scheduling another delay.
        queryRestoreProgress(false);
    }

    private void downloadForRestore() {
        // Saved under the app's private files directory; the finished path comes back through
        // result.getFilePath().
        File file = new File(getFilesDir(), "restore-scene.zip");
        new HttpRequest(this)
                .download(selectedBackup.getUrl(), TYPE_RESTORE_DOWNLOAD, file.getAbsolutePath());
    }

    private boolean shareBackup(String index) {
        // The text typed into the share dialog is sent along with the selected backup's id.
        String url = ApiUrls.getShareDeviceFileUrl(index, selectedBackup.getId());
        new HttpRequest(this).post(url,
                TYPE_SHARE);
        // Returns true at once; whether sharing worked is reported later through onHttpSuccess or
        // onHttpFailure.
        return true;
    }

    /**
     * 列表项目点击事件
     */
    private void onBackupItemClick(BaseQuickAdapter adapter, View view, int position) {
        BackupBean item = (BackupBean) adapter.getItem(position);
        "onItemClick:".concat(item.getId()+"");
        // Tapping the selected item again clears the selection; matching is by id, so a reloaded
        // list object with the same id still counts as selected.
        if (selectedBackup != null && selectedBackup.getId() == item.getId())
            selectedBackup = null;
        else selectedBackup = item;
        refreshView();
    }

    /**
     * 确认备份
     */
    public final void confirmBackup() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.backup_scene_backup_confirm).setOnPositiveListener(() -> startBackup())
                .show();
    }

    /**
     * 显示备份失败信息
     *
     * @param errorType 错误类型
     */
    public final void showBackupError(int errorType) {
        String title = getString(R.string.error), message;
        // Error codes: 1 means the gateway has no scenes (shown as a tip, not an error), 2 a file
        // or zip failure, 3 an unparseable gateway reply, 4 a server-side network failure; any
        // other value, such as the 5 used for publish failures, falls to the generic network
        // message.
        if (errorType == 1) {
            title = getString(R.string.tips);
            message = getString(R.string.backup_scene_backup_err_null);
        } else if (errorType == 2) {
            message = getString(R.string.backup_scene_backup_err_perm);
        } else if (errorType == 3) {
            message = getString(R.string.backup_scene_backup_err_gw);
        } else if (errorType == 4) {
            message = getString(R.string.backup_scene_backup_err_net_server);
        } else {
            message = getString(R.string.backup_scene_backup_err_net);
        }
        // Every code ends up in the same dialog, which also hides the loading indicator.
        showBackupFailure(title, message);
    }

    /**
     * 备份失败
     */
    public final void showBackupFailure(String title, String msg) {
        hideLoading();
        "backupFail: msg=".concat(msg);
        final MessageDialog dialog = new MessageDialog(this);
        // The message goes through ErrorMessages.resolveMessage before display, so server-supplied
        // text and local strings share one path.
        dialog.setMessage(ErrorMessages.resolveMessage(this, msg))
                .setTitleText(title)
                .setSingleButton(true)
                .show();
    }

    /**
     * 备份成功
     */
    public final void onBackupSuccess() {
        hideLoading();
        showToast(R.string.backup_scene_success);
        // Reloads so the new backup appears in the list.
        loadBackupList();
    }

    /**
     * 上传备份
     */
    public final void uploadBackup() {
        List<File> files = new ArrayList<>();
        // The working directory is deleted and recreated so files from an earlier backup cannot
        // end up in this zip.
        File temp = new File(getFilesDir(), "backup-scene");
        FileUtils.delete(temp);
        FileUtils.createOrExistsDir(temp);
        File zipFile;
        try {
            // One file per scene, named by the scene id and holding its JSON; restoreFromFile
            // later reads every file in the unzipped folder back as a SceneBean.
            for (SceneBean item : backedUpScenes) {
                File dest = new File(temp, "".concat(item.getId()+""));
                FileIOUtils.writeFileFromString(dest, item.toJson().toString(), false);
                "backupUpload: ".concat(item.toJson().toString());
                files.add(dest);
            }
            // The zip is created inside the same working directory after the scene files are
            // written.
            zipFile = new File(temp, "backup-scene.zip");
            ZipUtils.zipFiles(files, zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            showBackupError(2);
            return;
        }
        // Only the zip is uploaded; files is rebuilt so the individual scene files are not sent.
        Map<String, String> params = new HashMap<>();
        params.put("envKey", placeInfo.getKey());
        params.put("fileType", "1");
        files = new ArrayList<>();
        files.add(zipFile);
        new HttpRequest(this)
                .upload(ApiUrls.getUploadDeviceFileUrl(),
                        files, params, TYPE_BACKUP_UPLOAD);
    }

    /**
     * 确认删除备份文件
     */
    public final void confirmDelete() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.backup_scene_del_confirm).setOnPositiveListener(() -> deleteBackup())
                .show();
    }

    /**
     * 显示删除错误信息
     */
    public final void showDeleteError(String msg) {
        // An empty or null message falls back to the local delete-error string.
        showToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStatusMessage(this, R.string.backup_scene_del_err) : msg);
    }

    /**
     * 显示加载备份列表错误信息
     */
    public final void showLoadError(String msg) {
        hideLoading();
        showToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStatusMessage(this, R.string.backup_scene_load_backup_err) : msg);
    }

    /**
     * SwipeRefreshLayout 刷新回调
     */
    @Override
    public void onRefresh() {
        // The spinner is cleared at once because loadBackupList shows its own loading indicator.
        refreshLayout.setRefreshing(false);
        loadBackupList();
    }

    /**
     * 加载备份列表
     */
    public final void loadBackupList() {
        showLoading();
        // The reply is handled in onHttpSuccess under TYPE_BACKUP_LIST, which replaces the list
        // contents.
        new HttpRequest(this).get(
                ApiUrls.getDeviceFilePageUrl(placeInfo.getKey(), 1, 1, 999), TYPE_BACKUP_LIST);
    }

    /**
     * 请求获取场景的详情
     */
    public final void requestSceneDetail(int sceneKey) {
        // The reply arrives in onMqttMessageEvent matched by detailRequestId.
        detailRequestId = MqttRequests.queryItemStatus(sceneKey);
        if (detailRequestId == -1) showBackupError(5);
    }

    /**
     * 网关备份请求场景列表
     */
    public final void requestSceneList() {
        showLoading();
        // A -1 id means the request could not be sent, reported as a network error.
        listRequestId = MqttRequests.queryScenes();
        if (listRequestId == -1) showBackupError(5);
    }

    /**
     * 逐个恢复场景，全部完成后提示成功
     */
    public final void restoreNextScene() {
        // An empty queue means every scene has been restored, or the queue was never filled.
        if (scenesToRestore.size() == 0) {
            showRestoreProgress(getString(R.string.backup_scene_restore_success));
            return;
        }
        // Scenes are restored from the end of the list; the progress count is shown before
        // removal, so with 3 scenes the dialog reads 3, then 2, then 1.
        SceneBean sceneBean = scenesToRestore.get(scenesToRestore.size() - 1);
        showRestoreProgress(getString(R.string.backup_scene_restore_progress, scenesToRestore.size()));
        scenesToRestore.remove(scenesToRestore.size() - 1);
        // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so adding 1 keeps the token between 1
        // and MAX_VALUE - 1, never 0 or the -1 default.
        restoreToken = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        restoreRequestId = MqttRequests.executeScene(sceneBean, restoreToken);
        if (restoreRequestId == -1) showRestoreError(null);
    }

    /**
     * 查询恢复进度，delay 为 true 时延迟后再查询
     */
    public final void queryRestoreProgress(boolean delay) {
        // With delay the poll is re-sent 2000 ms later on the UI thread; without it the task is
        // queried now using the current restoreToken.
        if (delay) ThreadUtils.runOnUiThreadDelayed(() -> retryRestoreProgress(), 2_000);
        else if ((progressRequestId = MqttRequests.queryTask(restoreToken)) == -1) showRestoreError(null);
    }

    /**
     * 确认恢复备份
     */
    public final void confirmRestore() {
        new MessageDialog(this)
                .setTitleText(getString(R.string.tips))
                .setPositiveText(R.string.go_on)
                .setMessage(R.string.backup_scene_restore_confirm).setOnPositiveListener(() -> downloadForRestore())
                .show();
    }

    /**
     * 从备份文件中恢复
     */
    public final void restoreFromFile(String filename) {
        "restoreDownload: filename=".concat(filename);
        // The extraction folder is cleared first so scenes from an earlier restore are not applied
        // again.
        File file = new File(getFilesDir(), "/restore-scene");
        FileUtils.delete(file);
        FileUtils.createOrExistsDir(file);
        try {
            ZipUtils.unzipFile(filename,
                    file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            showRestoreError(null);
            return;
        }
        // Either an unreadable folder (null) or a zip with no entries stops the restore.
        if (file.listFiles() == null || file.listFiles().length == 0) {
            // 空目录
            showRestoreError(null);
            return;
        }
        // Cleared so leftovers from an aborted earlier restore are dropped before this file's
        // scenes are queued.
        scenesToRestore.clear();
        for (File item : file.listFiles()) {
            String json = FileIOUtils.readFile2String(item, StandardCharsets.UTF_8.toString());
            // Each extracted file is expected to hold one scene's JSON, as written by
            // uploadBackup.
            SceneBean scene = new Gson().fromJson(json, SceneBean.class);
            scenesToRestore.add(scene);
        }
        restoreNextScene();
    }

    /**
     * 显示恢复错误信息
     *
     * @param msg 错误信息
     */
    public final void showRestoreError(String msg) {
        // Closes the shared progress dialog so an error does not leave a stale progress message on
        // screen.
        if (dialog != null) dialog.dismiss();
        showToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStatusMessage(this, R.string.backup_scene_restore_err) : msg);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_backup) confirmBackup();
        else if (id == R.id.btn_del) confirmDelete();
        else if (id == R.id.btn_share) shareScene();
        else if (id == R.id.btn_restore) confirmRestore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 继承基类
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_scene);

        // 初始化view
        initViews();

        // 注册监听
        bindListeners();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception e) {
        // If the base class returns false the failure is left alone; otherwise each request code
        // maps to its own error display.
        if (!super.onHttpFailure(result, e)) return false;
        int type = result.getRequestCode();
        if (type == TYPE_BACKUP_LIST) showLoadError(null);
        else if (type == TYPE_BACKUP_UPLOAD) showBackupError(5);
        else if (type == TYPE_DELETE) showDeleteError(null);
        else if (type == TYPE_RESTORE_DOWNLOAD) showRestoreError(null);
        else if (type == TYPE_SHARE) showShareError(null);
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpResult result, byte[] bytes, long currentSize, long totalSize, boolean done) {
        // Partial chunks of the restore download return false; only the final call with done set
        // proceeds.
        if (!super.onHttpResponse(result, bytes, currentSize, totalSize, done)) return false;
        if (result.getRequestCode() == TYPE_RESTORE_DOWNLOAD) {
            if (!done) return false;
            // Posted to the UI thread because onRestoreDownloaded touches the UI; totalSize is the
            // figure compared with the backup's recorded size.
            ThreadUtils.runOnUiThread(() -> onRestoreDownloaded(totalSize, result));
        }
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object data) {
        if (!super.onHttpSuccess(result, data)) return false;
        // Hidden once here for every request code, before the reply is inspected.
        hideLoading();
        if (result.getRequestCode() == TYPE_BACKUP_UPLOAD) {
            Gson parser = new Gson();
            // Each reply is first read as a BaseBean, and only code 200 counts as success;
            // anything else shows the server's msg.
            BaseBean baseBean = parser.fromJson(data.toString(), BaseBean.class);
            if (baseBean.code == 200) onBackupSuccess();
            else showBackupFailure(getString(R.string.error), baseBean.msg);
        } else if (result.getRequestCode() == TYPE_BACKUP_LIST) {
            Gson parser = new Gson();
            BaseBean baseBean = parser.fromJson(data.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                // 清空现有备份列表
                backupList.clear();
                try {
                    // The list sits at data.list in the reply; if parsing fails the list was
                    // already cleared and stays empty.
                    JSONObject obj = new JSONObject(((JSONObject) data).getJSONObject("data").toString());
                    JSONArray array = obj.getJSONArray("list");
                    backupList.addAll(new Gson().fromJson(array.toString(), new TypeToken<List<BackupBean>>() {
                    }.getType()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 列表调整
                refreshView();
            } else showLoadError(baseBean.msg);
        } else if (result.getRequestCode() == TYPE_DELETE) {
            Gson parser = new Gson();
            BaseBean baseBean = parser.fromJson(data.toString(), BaseBean.class);
            // A successful delete clears the selection, since the deleted item disappears after
            // the reload.
            if (baseBean.code == 200) {
                showToast(R.string.backup_scene_success);
                selectedBackup = null;
                loadBackupList();
            } else {
                showDeleteError(baseBean.msg);
            }
        } else if (result.getRequestCode() == TYPE_SHARE) {
            Gson parser = new Gson();
            BaseBean baseBean = parser.fromJson(data.toString(), BaseBean.class);
            if (baseBean.code == 200) {
                showToast(R.string.backup_scene_success);
            } else {
                showShareError(baseBean.msg);
            }
        }
        return true;
    }

    /**
     * MQTT消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int id = event.getRequestId(), type = event.getResultCode();
        // Handles the backup chain: the list reply queues scenes and starts the first detail
        // request.
        if (id == listRequestId) {
            if (MqttResponseParser.parseScenes(event, scenesToBackup)) {
                // An empty parsed list yields error 1, the no-scenes tip.
                if (scenesToBackup.size() == 0) showBackupError(1);
                else {
                    backedUpScenes.clear();
                    // The last queued scene is requested first; backedUpScenes is cleared here so
                    // only this run's details get zipped.
                    SceneBean sceneBean = scenesToBackup.get(scenesToBackup.size() - 1);
                    scenesToBackup.remove(scenesToBackup.size() - 1);
                    requestSceneDetail(sceneBean.getId());
                }
            } else showBackupError(3);
        } else if (id == detailRequestId) {
            SceneBean scene = MqttResponseParser.parseScene(event);
            if (scene != null) {
                backedUpScenes.add(scene);
                // Each detail reply triggers the next request until the queue is empty, and then
                // the upload. With 3 scenes: three detail requests, then one upload.
                if (scenesToBackup.size() > 0) {
                    scene = scenesToBackup.get(scenesToBackup.size() - 1);
                    scenesToBackup.remove(scenesToBackup.size() - 1);
                    requestSceneDetail(scene.getId());
                } else uploadBackup();
            } else showBackupError(3);
        } else if (id == restoreRequestId) {
            // Result code 0 means the gateway accepted the scene; progress polling then starts at
            // once.
            if (type != 0) showRestoreError(null);
            else queryRestoreProgress(false);
        } else if (id == progressRequestId) {
            JSONObject json = event.getData();
            // A nonzero code or a missing payload aborts the restore of all remaining scenes.
            if (type != 0 || json == null) {
                showRestoreError(null);
                return;
            }
            // completed == 1 moves on to the next scene; any other value polls again after the
            // delay.
            if (json.optInt("completed") == 1) {
                restoreNextScene();
            } else queryRestoreProgress(true);
        }
    }

    /**
     * MQTT发送超时事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int id = event.getRequestId();
        // Only list and detail timeouts are reported, both as the generic network error.
        if (id == listRequestId || id == detailRequestId) showBackupError(5);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so MQTT replies reach this activity between onStart and
        // onStop; each start also reloads the list.
        EventBus.getDefault().register(this);
        refreshView();
        loadBackupList();
    }

    @Override
    public void onStop() {
        // Unregisters before the superclass call, matching the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * One dialog kept for the whole restore, so each progress update replaces the message rather
     * than stacking new dialogs.
     */
    public MessageDialog dialog;

    public final void showRestoreProgress(String msg) {
        // Created on first use and then reused for each progress update and the final success
        // message.
        if (dialog == null) dialog = new MessageDialog(this);
        dialog.setPositiveText(R.string.makesure).setSingleButton(true)
                .setTitleText(getString(R.string.tips)).setMessage(msg)
                .show();
    }

    public final void shareScene() {
        // The entered text, limited to 16 characters, is handed to shareBackup as the share
        // target.
        new InputDialog<>(this).setTitleText(getString(R.string.backup_scene_share))
                .setMaxLength(16)
                .setHint(R.string.backup_scene_share_hint)
                .setEmptyError(R.string.backup_scene_share_err)
                .setOnConfirmListener(index -> shareBackup(index))
                .show();
    }

    public final void showShareError(String msg) {
        showToast(TextUtils.isEmpty(msg) ? ErrorMessages.getStatusMessage(this, R.string.backup_scene_share_err) : msg);
    }

    /**
     * 刷新视图
     */
    public final void refreshView() {
        // The adapter is created on the first call (from onStart) and reused afterwards, when only
        // a data refresh is needed.
        BackupAdapter adapter = (BackupAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new BackupAdapter(R.layout.item_backup_scene, backupList);

            adapter.setOnItemClickListener((adapter1, view, position) -> onBackupItemClick(adapter1, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else adapter.notifyDataSetChanged();
        // Restore and delete need a selection; share also needs the selected backup to be not yet
        // shared.
        restoreButton.setEnabled(selectedBackup != null);
        deleteButton.setEnabled(selectedBackup != null);
        shareButton.setEnabled(selectedBackup != null && !selectedBackup.isShared());
    }

    /**
     * 初始化事件
     */
    @Override
    public void bindListeners() {
        super.bindListeners();
        refreshLayout.setOnRefreshListener(this);
        shareButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.backup_scene);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        shareButton = findViewById(R.id.btn_share);
        backupButton = findViewById(R.id.btn_backup);
        deleteButton = findViewById(R.id.btn_del);
        restoreButton = findViewById(R.id.btn_restore);
    }

    /**
     * 列表滚动到顶部
     */
    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * 列表适配器
     */
    public class BackupAdapter extends BaseQuickAdapter<BackupBean, BaseViewHolder> {

        public BackupAdapter(int layoutId, List<BackupBean> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, BackupBean item) {
            // The tv_date view is a CheckBox, so one view shows both the date and whether this row
            // is selected.
            CheckBox checkBox = (CheckBox) helper.findView(R.id.tv_date);
            helper.setText(R.id.tv_date, TimeUtils.millis2String(item.getCreateTime()));
            checkBox.setChecked(selectedBackup != null && item.getId() == selectedBackup.getId());
            PlaceInfoBean place = placeInfo;
            // Shared backups show their own place; other rows show the current place. Nothing is
            // set when the chosen place is null.
            if (item.isShared()) place = item.getPlace();
            if (place != null) helper.setText(R.id.tv_place, place.getName());
            // Position and item count are passed so the activity's helper can style the row
            // according to its place in the list.
            BackupSceneActivity.this.setItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }
}
