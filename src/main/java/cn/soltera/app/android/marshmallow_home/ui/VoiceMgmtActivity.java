/*
 * Lets the user list, add, modify, delete, enable or disable, reset, copy and paste the voice
 * entries of the device whose serial comes in the "sn" extra, reaching the device through
 * MqttRequests. Each request returns an id, which is stored in one of the *RequestId fields, or -1
 * when it could not be sent. Replies and timeouts arrive as EventBus events and are routed by
 * comparing their id with those fields. Loading is a chain started in onStart: place settings,
 * then scenes, then the voice list, each step started by the previous reply. Edits go into a
 * separate editingVoice bean inside a form dialog, and the list on screen changes only after a new
 * device query that follows a confirmed change.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownWindow;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Device serial from the launching intent, passed to every per-device MQTT request.
     */
    public String sn;

    public SwipeRefreshLayout refreshLayout;
    public TextView countView;

    public ImageButton addButton;
    public ImageButton moreButton;

    /**
     * Id of the last request of each kind: -1 until one is sent, or when sending fails. Both event
     * handlers compare incoming ids against these fields, so a reply to an older request of the
     * same kind no longer matches once the field is overwritten.
     */
    public int syncRequestId = -1;
    public int sceneRequestId = -1;

    public int deleteRequestId = -1;
    public int addRequestId = -1;
    public int modifyRequestId = -1;
    public int resetRequestId = -1;
    public int pasteRequestId = -1;
    public int placeRequestId = -1;

    /**
     * Form dialog of the current add or modify session and the bean it edits; showVoiceDialog
     * replaces both on each call.
     */
    public CustomLayoutDialog formDialog;
    public VoiceBean editingVoice;

    /**
     * MqttResponseParser fills these in place. The adapter is built on this same voices list, so
     * new contents appear after notifyDataSetChanged.
     */
    public final List<VoiceBean> voices = new ArrayList<>();
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Null until the place settings reply is parsed; it is handed to the scene picker.
     */
    public PlaceSettingsBean placeSettings;

    public VoiceAdapter adapter = null;
    public RecyclerView recyclerView = null;

    public class VoiceAdapter extends BaseQuickAdapter<VoiceBean, BaseViewHolder> {

        public VoiceAdapter(int layoutResId, List<VoiceBean> data) {
            super(layoutResId, data);
        }

        /**
         * Binds one row: the enable switch from isEnabled, the numeric id and the text.
         * setItemBackground gets the row's position and the total item count to pick the
         * background.
         */
        @Override
        public void convert(BaseViewHolder holder, VoiceBean item) {

            // 启用开关
            final Switch sw = holder.findView(R.id.sw_enable);
            sw.setChecked(item.isEnabled());

            // Appending "" makes the int id a String, so the text overload is used rather than one
            // taking a resource id.
            holder.setText(R.id.tv_id, item.getId() + "");
            holder.setText(R.id.tv_name, item.getText());

            setItemBackground(holder.findView(R.id.root), getItemPosition(item), getItemCount());
        }
    }

    /**
     * Pull to refresh. When no scenes are loaded yet, it restarts from the scene query, which
     * moves on to the voice query once scenes arrive. Otherwise only the voice list is queried
     * again.
     */
    @Override
    public void onRefresh() {
        if (scenes == null || scenes.size() == 0) {
            fetchScenes();
        } else {
            fetchVoices();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Title bar buttons: action2 opens an empty add form, action1 opens the more menu.
        final int id = view.getId();
        if (id == R.id.btn_title_bar_action2) {
            showVoiceDialog(null);
        } else if (id == R.id.btn_title_bar_action1) {
            showMoreMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_mgmt);

        // Order matters: bindListeners sets listeners on the buttons and refreshLayout that
        // initViews creates.
        initData();
        initViews();
        bindListeners();
    }

    /**
     * Routes a device reply by request id. Query replies are parsed into voices, placeSettings or
     * scenes, and a parse failure goes to the matching failure path. Command replies treat result
     * code 0 as success and pass any other code to the matching failure method; for add and
     * modify, codes 101 to 103 get specific texts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        final int message = e.getRequestId();
        final int code = e.getResultCode();

        if (message == syncRequestId) {
            // parseVoiceList fills the shared voices list that backs the adapter.
            if (MqttResponseParser.parseVoiceList(e, voices)) {
                onVoicesSynced();
            } else {
                showSyncFailure();
            }
        }  else if (message == placeRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(e);
            if (placeSettings != null) {
                onPlaceSettingsLoaded();
            } else {
                showPlaceSettingsFailure();
            }
        } else if (message == sceneRequestId) {
            if (MqttResponseParser.parseScenes(e, scenes)) {
                onScenesLoaded();
            } else {
                showSceneFailure();
            }
        } else if (message == deleteRequestId) {
            if (code == 0)
                onDeleteSuccess();
            else
                showDeleteFailure(code);
        } else if (message == addRequestId) {
            if (code == 0)
                onAddSuccess();
            else
                showAddFailure(code);
        } else if (message == modifyRequestId) {
            if (code == 0)
                onModifySuccess();
            else
                showModifyFailure(code);
        } else if (message == resetRequestId) {
            if (code == 0)
                onResetSuccess();
            else
                showResetFailure(code);
        } else if (message == pasteRequestId) {
            if (code == 0)
                onPasteSuccess();
            else
                showPasteFailure(code);
        }
    }

    /**
     * A timeout for a tracked request goes to the same failure method as a bad reply. Commands
     * pass code -1, which falls through to the generic status message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        final int message = e.getRequestId();
        if (message == syncRequestId) {
            showSyncFailure();
        } else if (message == sceneRequestId) {
            showSceneFailure();
        } else if (message == addRequestId) {
            showAddFailure(-1);
        } else if (message == deleteRequestId) {
            showDeleteFailure(-1);
        } else if (message == modifyRequestId) {
            showModifyFailure(-1);
        } else if (message == resetRequestId) {
            showResetFailure(-1);
        } else if (message == pasteRequestId) {
            showPasteFailure(-1);
        } else if (message == placeRequestId) {
            showPlaceSettingsFailure();
        }
    }

    /**
     * Registers before sending any request so the replies are received. refreshVoiceList runs
     * first to create the adapter and recyclerView, which later reply handlers and scrollToTop
     * use. The load chain then starts with place settings.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refreshVoiceList();
        fetchPlaceSettings();
    }

    /**
     * While stopped, replies are not delivered; the next onStart loads everything again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void initData() {
        super.initData();
        sn = getIntent().getStringExtra("sn");
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        addButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.voice_mgmt_title);
        // refreshLayout must exist before any fetch method runs, because each one toggles its
        // spinner.
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        countView = findViewById(R.id.tv_count);
        addButton = addLeftImageButton(R.drawable.ic_add);
        moreButton = addRightImageButton(R.drawable.ic_more_vert);
    }

    /**
     * Works only after refreshVoiceList has created recyclerView, which onStart does.
     */
    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public final void showMoreMenu() {

        // The menu order must match the position checks in onMenuItemSelected: 0 reset, 1 copy, 2
        // paste.
        List<String> menus = new ArrayList<String>();
        menus.add(getString(R.string.voice_mgmt_reset_defaults));
        menus.add(getString(R.string.copy_to_clipboard));
        menus.add(getString(R.string.paste_from_clipboard));

        new DropdownWindow(this, menus)
                .setListener((position, item) -> {
                    onMenuItemSelected(position, item);
                }).showAsDropDown(moreButton);
    }

    private void onMenuItemSelected(int position, Object item) {
        if (position == 0) {
            confirmResetDefaults();
        } else if (position == 1) {
            copyVoices();
        } else if (position == 2) {
            pasteVoices();
        }
    }

    /**
     * When modifying, editingVoice is a copy of the object held in voices. Field edits do not change
     * the list entry, which is reloaded after the device confirms them. When adding, a fresh bean is used.
     */
    public final void showVoiceDialog(VoiceBean voice) {

        int title;

        // The Gson round trip serializes and reparses the bean to build the independent copy. The
        // original argument is still passed to the click handler, only to choose between add and
        // modify.
        if (voice != null) {
            title = R.string.modify;
            editingVoice = new Gson().fromJson(new Gson().toJson(voice), VoiceBean.class);
        } else {
            editingVoice = new VoiceBean();
            title = R.string.add;
        }

        formDialog = new CustomLayoutDialog(this, R.layout.dialog_voice_config);
        // The click lambda captures the original argument, so onDialogButtonClick can tell add
        // (null) from modify.
        formDialog
                .setTitleText(getString(title))
                .addClickableIds(R.id.tv_text, R.id.tv_id,
                        R.id.tv_rspId, R.id.tv_rspText,
                        R.id.tv_type, R.id.tv_type_1)
                .setClickListener(v -> onDialogButtonClick(voice, v))
                .show();

        // 修改时，这些不让编辑
        if (voice != null) {
            // The id cannot be changed while modifying; it is the field deleteVoice sends to
            // address an entry.
            formDialog.setViewEnabled(R.id.tv_id, false);
        }

        refreshVoiceForm(editingVoice);
    }

    /**
     * 设置电台语音设置界面的数据
     */
    public final void refreshVoiceForm(VoiceBean voice) {
        // Ids and reply ids of zero or less show as an empty field rather than a number.
        formDialog.setViewText(R.id.tv_id, voice.getId() > 0 ? ("" + voice.getId()) : "");
        formDialog.setViewText(R.id.tv_text, voice.getText());
        formDialog.setViewText(R.id.tv_rspId, voice.getRspId() > 0 ? ("" + voice.getRspId()) : "");
        formDialog.setViewText(R.id.tv_rspText, voice.getRspText());

        // Types other than 0 and 1 show as the number followed by a question mark; for example,
        // type 2 shows "2?". Type is read from editingVoice while the other fields come from the
        // argument, but every caller passes editingVoice, so both are the same bean.
        String type = editingVoice.getType() + "?";
        if (editingVoice.getType() == 0) {
            type = getString(R.string.voice_mgmt_type_0);
        } else if (editingVoice.getType() == 1) {
            type = getString(R.string.voice_mgmt_type_1);
        }
        formDialog.setViewText(R.id.tv_type, type);
        
        // The scene row applies only to type 1; other types hide it.
        if (editingVoice.getType() == 1) {
            formDialog.setViewVisibility(R.id.tv_type_1, View.VISIBLE);
            formDialog.setViewText(R.id.tv_type_1, editingVoice.getSceneName());
        } else {
            formDialog.setViewVisibility(R.id.tv_type_1, View.GONE);
        }
    }

    private boolean onDialogButtonClick(VoiceBean voiceInList, View v) {
        final int id = v.getId();

        // When isValid fails, OK sends nothing and the form stays open. After a send, only
        // onAddSuccess or onModifySuccess closes the form, so a failed request keeps the entered
        // values for another try.
        if (id == R.id.tv_ok) {
            // 参数是否有合法性
            if (editingVoice.isValid()) {
                if (voiceInList == null)
                    addVoice(editingVoice);
                else
                    modifyVoice(editingVoice);
            }
        } else if (id == R.id.tv_id) {
            // Each clickable field opens its own editor on editingVoice; each editor writes its
            // field and redraws the form.
            editVoiceId(editingVoice);
        } else if (id == R.id.tv_text) {
            editVoiceText(editingVoice);
        } else if (id == R.id.tv_rspId) {
            editVoiceRspId(editingVoice);
        } else if (id == R.id.tv_rspText) {
            editVoiceRspText(editingVoice);
        } else if (id == R.id.tv_type) {
            showTypePicker(editingVoice);
        } else if (id == R.id.tv_type_1) {
            showScenePicker(editingVoice);
        }
        return false;
    }

    public final void showScenePicker(VoiceBean voice) {

        // The picker gets the current scenes list and placeSettings. The list may be empty, and
        // placeSettings null, if the loading chain has not finished.
        new SceneSelectDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setOnSceneSelectedListener(item -> {
                    onPositive(voice, item);
                })
                .show();
    }

    private void onPositive(VoiceBean voice, SceneBean item) {
        StringBuffer sb = new StringBuffer();
        sb.append("onPositive: scene=")
                .append(item.getName());

        // Stores both the id and the name; refreshVoiceForm shows the name in the scene row.
        voice.setSceneId(item.getId());
        voice.setSceneName(item.getName());
        refreshVoiceForm(voice);
    }

    public final void showTypePicker(VoiceBean voice) {

        List<ChoiceItem> items = new ArrayList<>();
        // Two types are offered, and the current one is preselected.
        items.add(new ChoiceItem(0, getString(R.string.voice_mgmt_type_0), voice.getType() == 0));
        items.add(new ChoiceItem(1, getString(R.string.voice_mgmt_type_1), voice.getType() == 1));

        new ChoiceDialog(this)
                .setTitleText(getString(R.string.voice_mgmt_type))
                .setItems(items)
                .setOnConfirmListener(selected -> {
                    return applyType(voice, selected);
                })
                .show();
    }

    /**
     * 复制电台语音列表到剪切板
     */
    public final void copyVoices() {

        // With an empty list nothing is copied, and the toast reports failure.
        if (voices == null || voices.size() == 0) {
            showToast(R.string.voice_mgmt_copy_fail);
            return;
        }
        // 复制到剪贴板
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the JSON array text from VoiceBean.toJsonArray under an empty label;
        // pasteVoices parses that text back as a list of VoiceBean.
        manager.setPrimaryClip(ClipData.newPlainText("", VoiceBean.toJsonArray(voices).toString()));
        showToast(R.string.voice_mgmt_copy_success);
    }

    /**
     * 粘贴剪贴板上的语音设置集
     */
    public final void pasteVoices() {

        List<VoiceBean> list = null;
        boolean isValid = true;
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Paste goes ahead only if the clipboard holds plain text, its first item has non-empty
        // text, that text parses as a JSON list of VoiceBean, the list is not empty and every
        // entry passes isValid. Any failed check leads to one error dialog.
        if (!manager.hasPrimaryClip())
            isValid = false;
        else if (!manager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            isValid = false;

        if (isValid) {
            CharSequence text = manager.getPrimaryClip().getItemAt(0).getText();
            if (text == null || TextUtils.isEmpty(text.toString())) {
                isValid = false;
            } else {
                // Malformed JSON is caught and treated like an empty list.
                try {
                    list = new Gson().fromJson(text.toString(), new TypeToken<List<VoiceBean>>()
                    {}.getType());
                } catch (Exception e) {
                    list = null;
                }

                if (list == null || list.size() == 0) {
                    isValid = false;
                } else {
                    for (VoiceBean item : list) {
                        if (!item.isValid()) {
                            isValid = false;
                            break;
                        }
                    }
                }
            }
        }

        if (!isValid) {
            new MessageDialog(this)
                    .setSingleButton(true)
                    .setMessage(getString(R.string.voice_mgmt_paste_fail_message_1))
                    .setTitleText(getString(R.string.voice_mgmt_paste_fail_title))
                    .show();
            return;
        }

        // After confirmation the whole list goes to the device in one request through pushVoices.
        final List<VoiceBean> choices = list;
        new MessageDialog(this)
                .setMessage(getString(R.string.voice_mgmt_paste_confirm_message))
                .setTitleText(getString(R.string.tips))
                .setPositiveText(getString(R.string.go_on)).setSingleButton(false)
                .setOnPositiveListener(() -> retryPasteVoices(choices))
                .show();
    }

    /**
     * Positive button callback of the paste confirmation; it sends the list and returns true.
     */
    private boolean retryPasteVoices(List<VoiceBean> items) {
        pushVoices(items);
        return true;
    }

    /**
     * 询问用户是否还原默认值
     */
    public final void confirmResetDefaults() {

        // Confirmation dialog; the reset request is sent only from its positive button.
        new MessageDialog(this)
                .setMessage(getString(R.string.voice_mgmt_reset_defaults_confirm_message))
                .setTitleText(getString(R.string.tips))
                .setPositiveText(getString(R.string.go_on))
                .setSingleButton(false)
                .setOnPositiveListener(() -> retryResetDefaults())
                .show();
    }

    private boolean retryResetDefaults() {
        resetDefaults();
        return true;
    }

    /**
     * Mqtt: 添加一条电台语音设置
     */
    public final void addVoice(VoiceBean voice) {
        // The spinner stays up until the reply, a timeout or a send failure calls hideLoading.
        showLoading();

        // A result of -1 means the request was not sent, so the failure dialog shows at once.
        addRequestId = MqttRequests.setVoiceCommand(sn, voice);
        if (addRequestId == -1) {
            showAddFailure(-1);
        }
    }

    /**
     * Mqtt: 修改一条电台语音设置
     */
    public final void modifyVoice(VoiceBean voice) {
        showLoading();

        modifyRequestId = MqttRequests.updateVoiceCommand(sn, voice);
        if (modifyRequestId == -1) {
            showModifyFailure(modifyRequestId);
        }
    }

    public final void showModifyFailure(int errorCode) {
        // Modify failures also come from the enable switch. refreshVoiceList rebinds the rows from
        // the unchanged voices list, which returns a toggled switch to its stored state.
        hideLoading();
        refreshVoiceList();

        String message;
        // Codes 101 to 103 have their own messages. Any other code, including -1 from a send
        // failure or timeout, uses the generic status text.
        if (errorCode == 101) {
            message =  getString(R.string.voice_mgmt_modify_fail_101);
        } else if (errorCode == 102) {
            message =  getString(R.string.voice_mgmt_modify_fail_102);
        } else if (errorCode == 103) {
            message =  getString(R.string.voice_mgmt_modify_fail_103);
        } else {
            message = ErrorMessages.getStatusMessage(this, R.string.voice_mgmt_modify_fail_timeout);
        }

        String title = getString(R.string.voice_mgmt_modify_fail_title);
        new MessageDialog(this)
                .setMessage(message).setTitleText(title).setSingleButton(true)
                .show();
    }

    public final void onModifySuccess() {

        // formDialog is null until the first add or modify form is opened; switch toggles also end
        // here.
        if (formDialog != null) {
            formDialog.dismiss();
        }

        hideLoading();
        showToast(R.string.voice_mgmt_modify_success);
        // 修改效果
        fetchVoices();
    }

    /**
     * Mqtt: 还原电台的默认设置
     */
    public final void resetDefaults() {
        // Sends the reset through MqttRequests.queryVoiceCommands and tracks it as resetRequestId,
        // so its reply and timeout reach the reset handlers.
        showLoading();

        resetRequestId = MqttRequests.queryVoiceCommands(sn);
        if (resetRequestId == -1) {
            showResetFailure(resetRequestId);
        }
    }

    public final void showResetFailure(int errorCode) {
        hideLoading();
        String title = getString(R.string.voice_mgmt_reset_defaults_fail_title);
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.voice_mgmt_reset_defaults_fail))
                .setTitleText(title).setSingleButton(true)
                .show();
    }

    public final void onResetSuccess() {
        // The device's resulting list is fetched again rather than changed locally.
        hideLoading();
        showToast(R.string.voice_mgmt_reset_defaults_success);
        fetchVoices();
    }

    /**
     * Mqtt: 粘贴语音设置成功
     */
    public final void onPasteSuccess() {
        hideLoading();
        showToast(R.string.voice_mgmt_paste_success);
        // 修改效果
        fetchVoices();
    }

    /**
     * 显示语音粘贴失败对话框
     */
    public final void showPasteFailure(int errorCode) {
        hideLoading();
        // The message is the same for every paste failure.
        String message = ErrorMessages.getStatusMessage(this, R.string.voice_mgmt_paste_fail_message_2);

        String title = getString(R.string.voice_mgmt_paste_fail_title);
        new MessageDialog(this)
                .setMessage(message).setTitleText(title).setSingleButton(true)
                .show();
    }

    public final void pushVoices(List<VoiceBean> items) {
        // All items go in one setVoiceCommands request, tracked as pasteRequestId.
        showLoading();
        pasteRequestId = MqttRequests.setVoiceCommands(sn, items);
        if (pasteRequestId == -1) {
            showPasteFailure(-1);
        }
    }

    private boolean confirmDeleteAction(VoiceBean voice) {
        deleteVoice(voice);
        return true;
    }

    public final void deleteVoice(VoiceBean voice) {
        showLoading();

        // Only the id is sent to remove the entry.
        deleteRequestId = MqttRequests.deleteVoiceCommand(sn, voice.getId());
        if (deleteRequestId == -1) {
            showDeleteFailure(deleteRequestId);
        }
    }

    private boolean applyType(VoiceBean voice, List<ChoiceItem> selected) {
        // Reads the first selected choice; its value is the Integer set in showTypePicker, 0 or 1.
        Integer type = (Integer) selected.get(0).getValue();
        voice.setType(type.intValue());
        refreshVoiceForm(voice);
        return true;
    }

    public final void showDeleteFailure(int errorCode) {

        hideLoading();
        new MessageDialog(this)
                .setMessage(getString(R.string.voice_mgmt_del_message))
                .setTitleText(getString(R.string.voice_mgmt_del_title)).setSingleButton(true)
                .show();
    }

    public final void confirmDeleteVoice(VoiceBean item) {
        // The message is formatted with the voice text so the user sees which entry is affected;
        // deleteVoice runs only from the positive button.
        new MessageDialog(this)
                .setMessage(getString(R.string.voice_mgmt_del_confirm, item.getText()))
                .setTitleText(getString(R.string.tips))
                .setOnPositiveListener(() -> confirmDeleteAction(item))
                .show();
    }

    public final void onDeleteSuccess() {
        // The list is reloaded from the device instead of the row being removed locally.
        hideLoading();
        showToast(R.string.voice_mgmt_del_success);
        fetchVoices();
    }

    public final void fetchPlaceSettings() {
        // First step of the loading chain. The refresh spinner runs until the reply or a failure,
        // and a good reply continues with fetchScenes.
        refreshLayout.setRefreshing(true);
        placeRequestId = MqttRequests.registerCurrentPlace();
        if (placeRequestId == -1) {
            showPlaceSettingsFailure();
        }
    }

    public final void showPlaceSettingsFailure() {
        // The retry button restarts from place settings.
        refreshLayout.setRefreshing(false);
        new MessageDialog(this)
                .setMessage(getString(R.string.err_get_place_settings))
                .setTitleText(getString(R.string.error))
                .setPositiveText(getString(R.string.retry))
                .setSingleButton(false)
                .setOnPositiveListener(() -> retryPlaceSettings())
                .show();
    }

    private boolean retryPlaceSettings() {

        fetchPlaceSettings();
        return true;
    }

    public final void onPlaceSettingsLoaded() {

        refreshLayout.setRefreshing(false);
        fetchScenes();
    }

    public final void fetchScenes() {
        // Second step of the chain; a good reply continues to fetchVoices through onScenesLoaded.
        refreshLayout.setRefreshing(true);
        sceneRequestId = MqttRequests.queryScenes();
        if (sceneRequestId == -1) {
            showSceneFailure();
        }
    }

    public final void showSceneFailure() {

        // Shows only a toast with no retry dialog, and the voice query is not started on this
        // path. Pull to refresh then tries the scenes again, because onRefresh checks whether any
        // scenes were loaded.
        refreshLayout.setRefreshing(false);

        showSceneFailureToast();
    }

    private void showSceneFailureToast() {
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    }

    public final void onScenesLoaded() {

        refreshLayout.setRefreshing(false);

        // 获取到可用场景列表
        fetchVoices();
    }

    public final void fetchVoices() {
        // Voice list query sent through queryDeviceState and tracked as syncRequestId; its parsed
        // reply refills voices.
        refreshLayout.setRefreshing(true);
        syncRequestId = MqttRequests.queryDeviceState(sn);
        if (syncRequestId == -1) {
            showSyncFailure();
        }
    }

    public final void showSyncFailure() {
        // Its retry repeats only the voice query, not the earlier steps.
        refreshLayout.setRefreshing(false);

        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.voice_mgmt_sync_message))
                .setTitleText(getString(R.string.voice_mgmt_sync_title)).setSingleButton(false)
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(() -> retryFetchVoices())
                .show();
    }

    private boolean retryFetchVoices() {
        fetchVoices();
        return true;
    }

    /**
     * MQTT: 同步语音电台设置列表
     */
    public final void onVoicesSynced() {

        // Stops the spinner and redraws the rows from the refilled list.
        refreshLayout.setRefreshing(false);
        refreshVoiceList();
    }

    public final void refreshVoiceList() {

        // The first call builds the adapter over voices, hooks the delete, modify and switch
        // clicks, and attaches the RecyclerView and empty view. Later calls only redraw.
        if (adapter == null) {
            adapter = new VoiceAdapter(R.layout.item_voice_mgmt, voices);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify, R.id.sw_enable);
            adapter.setOnItemChildClickListener((adapter, view, position) -> onItemChildClick(adapter, view, position));

            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        // 更新数量信息
        countView.setText(getString(R.string.voice_mgmt_count, voices.size()));
    }

    public final void showAddFailure(int errorCode) {

        hideLoading();

        String message;
        // Same code mapping as showModifyFailure, using the add texts.
        if (errorCode == 101) {
            message =  getString(R.string.voice_mgmt_add_fail_101);
        } else if (errorCode == 102) {
            message =  getString(R.string.voice_mgmt_add_fail_102);
        } else if (errorCode == 103) {
            message =  getString(R.string.voice_mgmt_add_fail_103);
        } else {
            message = ErrorMessages.getStatusMessage(this, R.string.voice_mgmt_add_fail_timeout);
        }

        String title = getString(R.string.voice_mgmt_add_fail_title);
        new MessageDialog(this)
                .setMessage(message).setTitleText(title).setSingleButton(true)
                .show();
    }

    public final void onAddSuccess() {

        // formDialog is set here because addVoice is reached only from the form's OK button.
        formDialog.dismiss();
        hideLoading();
        showToast(R.string.voice_mgmt_add_success);
        // 修改效果
        fetchVoices();
    }

    /**
     * 显示语音ID输入对话框
     *
     * @param voice 要编辑的语音
     */
    public final void editVoiceId(VoiceBean voice) {

        // An id of zero or less prefills an empty field.
        String value = voice.getId() > 0 ? ("" + voice.getId()) : "";

        // Numeric input of at most 3 digits, accepted within 1 to 128.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.voice_mgmt_id))
                .setHint(getString(R.string.voice_mgmt_id_hint))
                .setMaxLength(3)
                .setText(value)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setEmptyError(getString(R.string.voice_mgmt_id_invalid))
                .setRange(getString(R.string.voice_mgmt_id_invalid), 1, 128)
                .setOnConfirmListener(string -> setVoiceId(voice, string))
                .show();
    }

    private boolean setVoiceId(VoiceBean voice, String value) {
        KeyboardUtils.hideSoftInput(this);
        // parseInt relies on the dialog's numeric input type and range; the form is redrawn
        // afterwards.
        voice.setId(Integer.parseInt(value));
        refreshVoiceForm(voice);

        return true;
    }

    /**
     * 显示电台语音回复ID对话框
     */
    public final void editVoiceRspId(VoiceBean voice) {

        String value = voice.getRspId() > 0 ? ("" + voice.getRspId()) : "";

        // Same limits as the voice id: up to 3 digits, within 1 to 128.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.voice_mgmt_rspId))
                .setHint(getString(R.string.voice_mgmt_rspId_hint))
                .setMaxLength(3)
                .setText(value)
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setEmptyError(getString(R.string.voice_mgmt_rspId_invalid))
                .setRange(getString(R.string.voice_mgmt_rspId_invalid), 1, 128)
                .setOnConfirmListener(string -> setVoiceRspId(voice, string))
                .show();
    }

    /**
     * 显示电台语音文本对话框
     */
    public final void editVoiceText(VoiceBean voice) {

        // Text of up to 30 characters that may not be empty.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.voice_mgmt_text))
                .setMaxLength(30)
                .setText(voice.getText())
                .setEmptyError(getString(R.string.voice_mgmt_text_null))
                .setOnConfirmListener(s -> setVoiceText(voice, s))
                .show();
    }

    /**
     * 显示电台语音回复文本对话框
     */
    public final void editVoiceRspText(VoiceBean voice) {

        // Reply text of up to 60 characters that may not be empty.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.voice_mgmt_rspText))
                .setMaxLength(60)
                .setText(voice.getRspText())
                .setEmptyError(getString(R.string.voice_mgmt_rspText_null))
                .setOnConfirmListener(s -> setVoiceRspText(voice, s))
                .show();
    }

    /**
     * 设置语音回复ID
     *
     * @param value 新的回复ID
     */
    private boolean setVoiceRspId(VoiceBean voice, String value) {
        KeyboardUtils.hideSoftInput(this);
        // Like setVoiceId, this relies on the dialog's numeric and range settings before parsing.
        voice.setRspId(Integer.parseInt(value));
        refreshVoiceForm(voice);
        return true;
    }

    /**
     * 设置电台语音文本
     *
     * @param value 新的文本
     */
    private boolean setVoiceText(VoiceBean voice, String value) {
        KeyboardUtils.hideSoftInput(this);
        voice.setText(value);
        refreshVoiceForm(voice);
        return true;
    }

    /**
     * 设置电台语音回复文本
     *
     * @param value 新的回复文本
     */
    private boolean setVoiceRspText(VoiceBean voice, String value) {
        KeyboardUtils.hideSoftInput(this);
        voice.setRspText(value);
        refreshVoiceForm(voice);
        return true;
    }

    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The position comes from the adapter, so item is the matching entry in voices.
        VoiceBean item = (VoiceBean) adapter.getItem(position);
        final int id = view.getId();
        if (id == R.id.btn_delete) {
            confirmDeleteVoice(item);
        } else if (id == R.id.btn_modify) {
            showVoiceDialog(item);
        } else if (id == R.id.sw_enable) {
            // Reads the switch state after the tap has toggled it; the list item is not changed
            // here.
            boolean enable = ((Switch)view).isChecked();
            setVoiceEnabled(item, enable);
        }
    }

    /**
     * 启用或禁用某个电台语音
     */
    public final void setVoiceEnabled(VoiceBean item, boolean enable) {

        // Works on a Gson copy, so the list entry keeps its old flag until the device confirms and
        // fetchVoices reloads. Enable is sent as 1 or 0 through the modify request.
        VoiceBean copy = new Gson().fromJson(new Gson().toJson(item), VoiceBean.class);
        copy.setEnable(enable ? 1 : 0);
        modifyVoice(copy);
    }
}
