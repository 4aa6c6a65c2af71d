/*
 * Lists the rooms of the current place and lets the user add, modify and delete them through MQTT
 * requests. Each request method stores the id returned by MqttRequests in its own field and shows
 * a loading or refreshing state. A returned id of -1 is reported at once as a failure. Replies and
 * publish timeouts arrive later as EventBus events and are matched against those ids to call the
 * success or result handlers. Every successful change calls syncRooms, whose reply replaces the
 * rooms list and redraws it through refreshList. Add and modify share one edit dialog that works
 * on editingRoom, and events are only received between onStart and onStop.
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

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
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

/**
 * 房间增删改查页面
 */
public class RoomMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public Button addButton;
    public SwipeRefreshLayout refreshLayout;
    public TextView countView;
    public RecyclerView recyclerView;

    /**
     * Each holds the id of the latest request of its kind, or -1 before one is sent or when
     * sending failed. The event handlers compare incoming ids against these fields in a fixed
     * order, and a reply whose id matches none of them is ignored.
     */
    public int syncRequestId = -1, deleteRequestId = -1, addRequestId = -1, modifyRequestId = -1;
    /**
     * Backing list handed to RoomAdapter; sync replies clear and refill it in place, so the
     * adapter keeps reading the same list object.
     */
    public final List<RoomBean> rooms = new ArrayList<>();
    /**
     * The edit dialog currently or last shown; fillDialog writes into it and the add and modify
     * success handlers dismiss it, so these rely on showEditDialog having run first.
     */
    public CustomLayoutDialog dialog;
    /**
     * Working room for the edit dialog: in modify mode it is the list item itself, in add mode a
     * newly built RoomBean.
     */
    public RoomBean editingRoom;
    /**
     * Lets the many-rooms tip appear at most once per activity instance.
     */
    public boolean tipShown = true;

    /**
     * 删除房间
     */
    private void deleteRoom(RoomBean room) {
        // Confirmation already happened in confirmDelete, so the request is sent straight away.
        requestDelete(room);
    }

    /**
     * 退出页面
     */
    private boolean exitActivity() {
        // Used as the back action of the sync error dialog, closing the page when the user does
        // not retry.
        finish();
        return true;
    }


    /**
     * 设置房间ID
     */
    private boolean setRoomId(RoomBean room, String id) {
        // The ID dialog only confirms numeric text of at most 5 characters within 1 to 0xffff,
        // which is what parseInt receives here; fillDialog then shows the new value in the edit
        // dialog.
        room.setId(Integer.parseInt(id));
        fillDialog(room);
        return true;
    }

    /**
     * 设置房间名
     */
    private boolean setRoomName(RoomBean room, String name) {
        // Writes into the same object the edit dialog is showing, then refreshes the dialog text.
        room.setName(name);
        fillDialog(room);
        return true;
    }

    /**
     * 处理子项点击
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Delete goes through a confirmation dialog first, while modify opens the shared edit
        // dialog on this same RoomBean instance.
        RoomBean room = (RoomBean) adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.btn_delete) {
            confirmDelete(room);
        } else if (id == R.id.btn_modify) {
            showEditDialog(room);
        }
    }

    /**
     * 处理对话点击
     */
    private boolean onDialogClick(RoomBean room, View view) {
        // room is the value captured when the dialog was opened: null means add, anything else
        // means modify. OK only sends a request when editingRoom.isValid(); an invalid room with
        // an empty name shows a toast. The method returns false in every case.
        int id = view.getId();
        if (id == R.id.tv_ok) {
            if (editingRoom.isValid()) {
                if (room == null) {
                    addRoom(editingRoom);
                } else {
                    requestModify(editingRoom);
                }
            } else if (TextUtils.isEmpty(editingRoom.getName())) {
                showToast(R.string.room_mgmt_name_null);
            }
        } else if (id == R.id.tv_id) {
            showIdDialog(editingRoom);
        } else if (id == R.id.tv_name) {
            showNameDialog(editingRoom);
        }
        return false;
    }

    /**
     * 添加房间
     */
    public final void addRoom(RoomBean editingRoom) {
        showLoading();
        // The answer comes later through onMqttMessageEvent; -1 means nothing was sent, so failure
        // is shown immediately.
        addRequestId = MqttRequests.addRoom(editingRoom);
        if (addRequestId == -1) {
            showAddResult(-1);
        }
    }

    /**
     * 添加结果
     */
    public final void showAddResult(int errCode) {
        hideLoading();
        // Codes 101 and 102 each get their own message; every other code, including -1 from a send
        // failure or timeout, gets the generic add failure text.
        String message = errCode == 101 ? getString(R.string.room_mgmt_add_message_101) :
                errCode == 102 ? getString(R.string.room_mgmt_add_message_102) :
                        getString(R.string.room_mgmt_add_message);
        new MessageDialog(this)
                .setMessage(message)
                .setTitleText(getString(R.string.room_mgmt_add_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * 添加成功
     */
    public final void onAddSuccess() {
        // The edit dialog is closed only on success, so after a failed add the user can correct
        // the input and press OK again. Resyncing afterwards shows the new room.
        dialog.dismiss();
        hideLoading();
        showToast(R.string.room_mgmt_add_message_success);
        syncRooms();
    }

    /**
     * 请求删除
     */
    public final void requestDelete(RoomBean room) {
        showLoading();
        // Same pattern as adding: -1 means the request was not sent and the failure dialog is
        // shown at once.
        deleteRequestId = MqttRequests.deleteRoom(room.getId());
        if (deleteRequestId == -1) {
            showDeleteResult(-1);
        }
    }

    /**
     * 显示删除结果
     */
    public final void showDeleteResult(int errCode) {
        // The same failure message is shown whatever errCode is.
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.room_mgmt_del_message)
                .setTitleText(getString(R.string.room_mgmt_del_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * 确认删除
     */
    public final void confirmDelete(RoomBean room) {
        // The room name is formatted into the confirmation text, and only the positive button
        // sends the delete request.
        new MessageDialog(this).setMessage(getString(R.string.room_mgmt_del_confirm, room.getName()))
                .setTitleText(getString(R.string.tips))
                .setSingleButton(false)
                .setOnPositiveListener(() -> deleteRoom(room))
                .show();
    }

    /**
     * 删除成功
     */
    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.room_mgmt_del_success);
        syncRooms();
    }

    /**
     * 同步房间
     */
    public final void syncRooms() {
        // The spinner stays on until refreshList or showSyncError turns it off. The room list is
        // obtained by re-registering the current place, and the reply is parsed as place settings.
        refreshLayout.setRefreshing(true);
        syncRequestId = MqttRequests.registerCurrentPlace();
        if (syncRequestId == -1) {
            showSyncError();
        }
    }

    /**
     * 显示同步错误
     */
    public final void showSyncError() {
        refreshLayout.setRefreshing(false);
        // Retry runs syncRooms again, and back closes the page through exitActivity.
        new MessageDialog(this)
                .setMessage(ErrorMessages.getStatusMessage(this, R.string.room_mgmt_sync_message))
                .setTitleText(getString(R.string.room_mgmt_sync_title))
                .setSingleButton(false)
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::syncRooms)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    /**
     * 下拉刷新列表
     */
    @Override
    public void onRefresh() {
        syncRooms();
    }

    /**
     * 请求修改
     */
    public final void requestModify(RoomBean room) {
        showLoading();
        // Sends the edited room; -1 means not sent, so failure is shown immediately.
        modifyRequestId = MqttRequests.updateRoom(room);
        if (modifyRequestId == -1) {
            showModifyResult(-1);
        }
    }

    /**
     * 显示修改结果
     */
    public final void showModifyResult(int errCode) {
        hideLoading();
        // Like the add result: 101 and 102 have dedicated messages, and any other code, including
        // -1, gets the generic one.
        String message = errCode == 101 ? getString(R.string.room_mgmt_modify_message_101) :
                errCode == 102 ? getString(R.string.room_mgmt_modify_message_102) :
                        getString(R.string.room_mgmt_modify_message);
        new MessageDialog(this).setMessage(message)
                .setTitleText(getString(R.string.room_mgmt_modify_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * 修改成功
     */
    public final void onModifySuccess() {
        // Success closes the edit dialog and resyncs so the list shows the server's copy.
        dialog.dismiss();
        hideLoading();
        showToast(R.string.room_mgmt_modify_success);
        syncRooms();
    }

    /**
     * 填充对话框
     */
    public final void fillDialog(RoomBean room) {
        // Called after every change to editingRoom so both dialog fields match the object.
        dialog.setViewText(R.id.tv_id, room.getId() + "");
        dialog.setViewText(R.id.tv_name, room.getName());
    }

    /**
     * 显示ID对话框
     */
    public final void showIdDialog(RoomBean room) {
        // Accepts numbers only, at most 5 characters, in the range 1 to 0xffff (65535). The
        // confirmed text is passed to setRoomId, which writes into the same room object.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.room_mgmt_id))
                .setHint(R.string.room_mgmt_id_hint)
                .setMaxLength(5)
                .setNumberInput()
                .setText(room.getId() + "")
                .setEmptyError(R.string.room_mgmt_id_invalid)
                .setRange(R.string.room_mgmt_id_invalid, 1, 0xffff)
                .setOnConfirmListener(id -> this.setRoomId(room, id))
                .show();
    }

    /**
     * 显示名称对话框
     */
    public final void showNameDialog(RoomBean room) {
        // Names are limited to 32 characters and empty input is rejected; the confirmed text goes
        // to setRoomName.
        new InputDialog<>(this)
                .setTitleText(getString(R.string.room_mgmt_name))
                .setHint(R.string.room_mgmt_name_hint)
                .setMaxLength(32)
                .setText(room.getName())
                .setEmptyError(R.string.room_mgmt_name_null)
                .setOnConfirmListener(name -> this.setRoomName(room, name))
                .show();
    }

    /**
     * 刷新列表
     */
    public final void refreshList() {
        refreshLayout.setRefreshing(false);

        // The first call creates the adapter; later calls only notify it, because it already wraps
        // the rooms field.
        RoomAdapter adapter = (RoomAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new RoomAdapter(R.layout.item_room_mgmt, rooms);
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);

            // With use-empty on, the item_no_data layout is shown whenever rooms is empty.
            adapter.setUseEmpty(true);

            // 设置空模块显示
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }

        countView.setText(getString(R.string.room_mgmt_count, rooms.size()));

        // For example, a sync returning 6 rooms shows the tip once; tipShown is then false, so
        // later syncs never repeat it.
        if (rooms.size() > 5 && tipShown) {
            showToast(R.string.room_mgmt_tips);
            tipShown = false;
        }
    }

    /**
     * 显示编辑对话框
     */
    public final void showEditDialog(RoomBean room) {
        int titleId;
        // In modify mode the list item itself is edited, so its fields change before the server
        // answers. In add mode a new room is built with the id from RoomBean.nextId(rooms) and an
        // empty name.
        if (room != null) {
            titleId = R.string.modify;
            editingRoom = room;
        } else {
            titleId = R.string.add;
            editingRoom = new RoomBean(RoomBean.nextId(rooms), 1, "");
        }

        (dialog = new CustomLayoutDialog(this, R.layout.dialog_room_config))
                .setTitleText(getString(titleId))
                .addClickableIds(R.id.tv_name, R.id.tv_id)
                .setClickListener(view -> onDialogClick(room, view))
                .show();

        if (room != null) {
            // In modify mode the ID field cannot be tapped, so only the name can change.
            dialog.setViewEnabled(R.id.tv_id, false);
        }

        // The fields are filled after show so the dialog's views already exist.
        fillDialog(editingRoom);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) { // 添加按钮
            // Passing null opens the edit dialog in add mode.
            showEditDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_mgmt);
        // initViews must run before bindListeners, which sets listeners on the views it finds.
        initViews();
        bindListeners();
    }

    /**
     * Runs on the main thread. A sync reply is accepted only with code 0 and a non-null room list,
     * and anything else shows the sync error. For the other requests, code 0 calls the success
     * handler and any other code goes to the result dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int msgId = event.getRequestId();
        int errCode = event.getResultCode();
        if (msgId == syncRequestId) {
            PlaceSettingsBean placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (errCode == 0 && placeSettings != null && placeSettings.getRooms() != null) {
                this.rooms.clear();
                this.rooms.addAll(placeSettings.getRooms());
                refreshList();
            } else {
                showSyncError();
            }
        } else if (msgId == deleteRequestId) {
            if (errCode == 0) {
                onDeleteSuccess();
            } else {
                showDeleteResult(errCode);
            }
        } else if (msgId == addRequestId) {
            if (errCode == 0) {
                onAddSuccess();
            } else {
                showAddResult(errCode);
            }
        } else if (msgId == modifyRequestId) {
            if (errCode == 0) {
                onModifySuccess();
            } else {
                showModifyResult(errCode);
            }
        }
    }

    /**
     * A publish timeout is handled like a failed send: the sync error dialog for sync, and -1
     * passed to the matching result dialog for the others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int msgId = event.getRequestId();
        if (msgId == syncRequestId) {
            showSyncError();
        } else if (msgId == addRequestId) {
            showAddResult(-1);
        } else if (msgId == deleteRequestId) {
            showDeleteResult(-1);
        } else if (msgId == modifyRequestId) {
            showModifyResult(-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before syncRooms so the reply to this sync can be delivered;
        // refreshList first sets up the adapter on the current list.
        EventBus.getDefault().register(this);
        refreshList();
        syncRooms();
    }

    @Override
    public void onStop() {
        // While stopped, MQTT replies and timeouts do not reach this activity.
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
        setTitle(R.string.room_mgmt_title);
        addButton = addTitleButton(R.string.add);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        countView = findViewById(R.id.tv_room);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        // Scrolls to the first row.
        recyclerView.scrollToPosition(0);
    }

    /**
     * Binds each room's id and name; the row background comes from setItemBackground using the
     * row's position and the item count.
     */
    public class RoomAdapter extends BaseQuickAdapter<RoomBean, BaseViewHolder> {

        public RoomAdapter(int layoutResId, List<RoomBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, RoomBean room) {
            holder.setText(R.id.tv_seq, room.getId() + "");
            holder.setText(R.id.tv_name, room.getName());
            RoomMgmtActivity.this.setItemBackground(holder.findView(R.id.root), getItemPosition(room), getItemCount());
        }

    }
}
