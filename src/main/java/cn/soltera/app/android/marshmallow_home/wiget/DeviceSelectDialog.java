/*
 * Shows a full-width bottom dialog in which the user ticks devices and/or groups, narrowed by a
 * room spinner and a type spinner, and hands the ticked list to a confirm listener. show registers
 * with EventBus and starts loading over MQTT: place settings if none were given, then paged device
 * lists, then groups unless mode is 1. Each reply reaches onMqttMessageEvent and is matched to its
 * step by the stored request id. When loading ends, refreshDeviceList merges the preset source
 * devices, sorts, rebuilds both spinners and filters. Every path that closes the dialog
 * unregisters from EventBus, but confirming skips the dismiss listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.TitleBarDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Filter state (roomId, deviceType, mode) changes only through the spinners and setters. After
 * each change refreshViews rebuilds filteredDevices, which is the list the adapter shows.
 */
public class DeviceSelectDialog extends TitleBarDialog {

    /**
     * 设备信息
     */
    private List<DeviceBean> devices = null;

    /**
     * 已选中的设备集合
     */
    private final List<DeviceBean> selectedDevices = new ArrayList<>();

    /**
     * 显示的设备集合
     */
    private final List<DeviceBean> filteredDevices = new ArrayList<>();

    private RecyclerView recyclerView;

    private View cancelButton;

    private Button confirmButton;

    /**
     * 设备源（预设值）
     */
    private List<DeviceBean> sourceDevices = null;

    /**
     * 当前房间ID
     */
    private int roomId = 0;

    /**
     * 当前设备类型
     */
    private int deviceType = 0;

    /**
     * 可选的设备类型集合
     */
    private List<Integer> roomIds = null;

    /**
     * 对话框模式
     * 0.同时支持分组和设备
     * 1.只支持设备
     * 2.只支持分组
     */
    private int mode = 1;

    /**
     * 是否允许不选择任何设备
     */
    private boolean allowEmpty = false;

    /**
     * 是否单选
     */
    private boolean singleSelect = false;

    /**
     * 确定按钮文字
     */
    private String title = null;

    /*
     * 地方设置
     */
    private PlaceSettingsBean placeSettings = null;

    /**
     * 地方设置请求ID
     */
    private int placeRequestId = -1;

    /**
     * 设备请求ID
     */
    private int deviceRequestId = -1;

    /**
     * 分组请求ID
     */
    private int groupRequestId = -1;

    private OnConfirmListener confirmListener = null;

    private OnDismissListener dismissListener = null;

    private View titleView;

    /**
     * 确定回调
     */
    public static interface OnConfirmListener {

        void onConfirm(List<DeviceBean> devices);

    }

    /**
     * 关闭回调
     */
    public static interface OnDismissListener {

        void onDismiss();
    }

    /**
     * 设备类型项目
     */
    private static class DeviceTypeItem {
        /**
         * 类型
         * 0.所有设备/分组
         * 1.设备
         * 2.分组
         */
        public int type = 0;

        public int id = 0;

        public String name = null;

        public DeviceTypeItem(int type, int id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        /**
         * ArrayAdapter shows each spinner row with this text.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    private class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        /**
         * Group rows are beans with an empty serial number. They take their name from place
         * settings by type and subgroup, and their state mark always shows as on.
         */
        @Override
        protected void convert(BaseViewHolder baseViewHolder, DeviceBean device) {
            // 房间名称
            String roomName = placeSettings.getRoomName(device.getRoom());
            // 设备名称
            String name = device.getName();
            if (device.isSnEmpty()) { // 分组
                name = placeSettings.getGroupName(device.getDevType(), device.getSubgroup());
            }
            baseViewHolder.setText(R.id.tv_name, name);
            baseViewHolder.setText(R.id.tv_room, roomName);
            baseViewHolder.setGone(R.id.tv_room, roomId > 0);

            CheckedTextView checkBox = (CheckedTextView) baseViewHolder.findView(R.id.tv_check);
            checkBox.setChecked(isSelected(device));

            CheckedTextView stateView = (CheckedTextView) baseViewHolder.findView(R.id.tv_state);
            stateView.setChecked(!device.isStateOff() || device.isSnEmpty());

            // Passes the row's position and the row count so the host activity can style first,
            // middle and last rows differently.
            activity.setItemBackground(baseViewHolder.findView(R.id.root), getItemPosition(device), getItemCount());
        }

    }

    public DeviceSelectDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * Only the find button is registered as a child click, so other ids fall through.
     */
    private void handleFindClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        switch (view.getId()) {
            case R.id.btn_find: // 查找
                findDevice(device);
                break;
        }
    }

    /**
     * The whole list is redrawn because a single-select toggle can untick a different row.
     */
    private void handleItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        toggleDevice(device);
        adapter.notifyDataSetChanged();
    }

    /**
     * Final step of every load path, including group failure or timeout, so the list always
     * appears once loading ends.
     */
    private void refreshAll() {
        activity.hideLoading();
        refreshDeviceList();
    }

    /**
     * 刷新设备列表
     */
    private void refreshDeviceList() {
        // 合并设备源
        DeviceBean.mergeDevices(devices, sourceDevices);
        // 对设备信息进行排序
        DeviceBean.sort(devices);

        buildRoomSpinner();
        buildDeviceTypeSpinner();
        refreshViews();
    }

    /**
     * 刷新界面
     */
    private void refreshViews() {
        // 过滤设备
        filterDevices();
        // 刷新RecyclerView的adapter
        refreshAdapter();

        // title holds the confirm button text set by setTitleRes2; without it the layout's text
        // stays.
        if (!TextUtils.isEmpty(title)) {
            confirmButton.setText(title);
        }
    }

    /**
     * 过滤设备
     */
    private void filterDevices() {
        // 当前要显示的设备
        filteredDevices.clear();
        // Without a preset list the devices are null until they are loaded, and nothing is shown.
        if (devices == null) {
            return;
        }
        for (DeviceBean device : devices) {
            // 只选择需要的设备/分组
            if (matchesDeviceType(device.getDevType()) && matchesRoomId(device.getRoom()) && matchesMode(device.isSnEmpty())) {
                filteredDevices.add(device);
            }
        }

        // 检查已选择的设备，看其是否在显示范围内，如果不存在则从已选列表中移除
        for (int i = selectedDevices.size() - 1; i >= 0; --i) {
            DeviceBean selected = selectedDevices.get(i);
            boolean found = false;
            for (DeviceBean s : filteredDevices) {
                if (s.equalsDevice(selected)) {
                    found = true;
                    break;
                }
            }
            if (!found) { // 找不到则从已选列表中移除
                selectedDevices.remove(selected);
            }
        }

        // 对设备列表进行排序
        sortDevices();
    }

    /**
     * 判断给定的设备类型是否符合设定
     */
    private boolean matchesDeviceType(int dt) {
        // For example, with deviceType 0 every device passes; with deviceType 3 only devices of
        // type 3 pass.
        return deviceType == 0 || deviceType == dt;
    }

    /**
     * 判断给定的房间ID是否符合设定
     */
    private boolean matchesRoomId(int roomId) {
        return this.roomId == 0 || this.roomId == roomId;
    }

    /**
     * 判断给定的设备类型是否在可选集合中
     */
    private boolean matchesRoom(int roomtype) {
        if (roomIds == null || roomIds.size() == 0) { // 如果没有设置，则都符合条件
            return true;
        }
        for (Integer roomType : roomIds) {
            if (roomType == roomtype) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断设备是否符合模式要求
     */
    private boolean matchesMode(boolean isGroup) {
        // For example, mode 2 with isGroup true passes, and mode 1 with isGroup true fails.
        return mode == 0 || (mode == 1 && !isGroup) || (mode == 2 && isGroup);
    }

    /**
     * 构建房间数据
     */
    private void buildRoomSpinner() {
        // A room is listed only if it holds at least one device whose type passes matchesRoom. The
        // "all" entry with id 0 always comes first.
        List<RoomBean> roomBeans = new ArrayList<>();
        // 添加一个“全部”选项
        roomBeans.add(new RoomBean(0, 0, getContext().getString(R.string.room_all)));
        if (placeSettings != null) {
            for (RoomBean roomBean : placeSettings.getRooms()) { // 遍历所有房间
                // 判断房间中是否有符合条件的设备
                boolean found = false;
                for (DeviceBean device : devices) {
                    if (matchesRoom(device.getDevType()) && roomBean.getId() == device.getRoom()) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    roomBeans.add(roomBean);
                }
            }
        }

        Spinner spinner = findViewById(R.id.sp_room);
        ArrayAdapter<RoomBean> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner, roomBeans);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // Picking a room goes through setRoomId, which does nothing when the id is unchanged.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                RoomBean room = adapter.getItem(i);
                setRoomId(room.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * 构建设备数据
     */
    private void buildDeviceTypeSpinner() {
        // One type entry is added for each known type that has a real device, not a group, in the
        // current room filter. A single group entry is then added if groups of type 1 exist. For
        // example, devices of types 3 and 5 give [all, 3, 5], while only type 3 gives [3] with no
        // "all" entry.
        List<DeviceTypeItem> itemDatas = new ArrayList<>();
        for (DeviceTypeNames.DeviceTypeItem dtItem : DeviceTypeNames.getDeviceTypes(false)) { // 获取所有设备类型
            if (!matchesRoom(dtItem.getType())) { // 设备类型是否符合条件
                continue;
            }
            // 检查是否有指定类型的设备和分组
            for (DeviceBean device : devices) {
                if (!(matchesRoomId(device.getRoom()) && dtItem.getType() == device.getDevType())) { // 在给定的房间ID和设备类型范围内
                    continue;
                }
                if (!device.isSnEmpty()) { // 不是分组
                    itemDatas.add(new DeviceTypeItem(1, dtItem.getType(), DeviceTypeNames.getTypeName(dtItem.getType())));
                    break;
                }
            }
        }

        int[] groupTypes = {1};
        for (int groupType : groupTypes) {
            if (!matchesRoom(groupType)) { // 设备类型不符合条件
                continue;
            }
            for (DeviceBean device : devices) {
                if (!(matchesRoomId(device.getRoom()) && groupType == device.getDevType())) { // 房间ID和设备类型不符合条件
                    continue;
                }
                if (device.isSnEmpty()) { // 是分组
                    itemDatas.add(new DeviceTypeItem(2, groupType, getContext().getString(R.string.ILight_group)));
                    break;
                }
            }
        }

        // With exactly one entry, that entry becomes the only and selected choice. With zero
        // entries, "all" is still added so the spinner is never empty.
        if (itemDatas.size() != 1) { // 类型数量不为1时添加“全部”选项
            itemDatas.add(0, new DeviceTypeItem(0, 0, getContext().getString(R.string.device_choice_all_devType)));
        }

        Spinner spinner = findViewById(R.id.sp_dev_type);
        spinner.setOnItemSelectedListener(null); // 先禁掉selected监听器

        ArrayAdapter<DeviceTypeItem> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner, itemDatas);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        // Uses the spinner's selected item, then sends it to applyDeviceType, which may change
        // both mode and deviceType.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DeviceTypeItem item = (DeviceTypeItem) adapterView.getSelectedItem();
                applyDeviceType(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * 刷新RecyclerView的adapter
     */
    private void refreshAdapter() {
        // The adapter is created once, wrapping filteredDevices. Later calls only notify it,
        // because the list was refilled in place.
        DeviceAdapter deviceAdapter = (DeviceAdapter) recyclerView.getAdapter();
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(R.layout.item_choice_device, filteredDevices);
            deviceAdapter.addChildClickViewIds(R.id.btn_find); // 设备查找点击
            deviceAdapter.setOnItemChildClickListener((baseAdapter, view, position) -> handleFindClick(baseAdapter, view, position));
            deviceAdapter.setOnItemClickListener((baseAdapter, view, position) -> handleItemClick(baseAdapter, view, position));
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setUseEmpty(true);
            deviceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 查找设备
     */
    private void findDevice(DeviceBean device) {
        // A result of -1 means the request could not be published. Any other id only means it was
        // sent, and that is when the success toast shows.
        if (MqttRequests.queryDevicesFiltered(device.getSerialNumber(), device.getRoom(), device.getSubgroup()) != -1) {
            showToast(R.string.device_mgmt_find_success);
        } else {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.device_mgmt_find_fail));
        }
    }

    /**
     * 点击“确定”按钮
     */
    private void confirmSelection() {
        // When allowEmpty is false, an empty selection shows a toast and keeps the dialog open.
        if (!allowEmpty && selectedDevices.size() == 0) { // 不允许为空
            showToast(R.string.err_choice_device_null);
            return;
        }

        if (confirmListener != null) {
            // Hands over selectedDevices itself, not a copy built here.
            confirmListener.onConfirm(selectedDevices);
        }
        EventBus.getDefault().unregister(this);
        // Calls super.dismiss instead of this.dismiss, so the dismiss listener does not fire after
        // a confirm.
        super.dismiss();
    }

    /**
     * 判断设备是否已选中
     */
    private boolean isSelected(DeviceBean device) {
        for (DeviceBean s : selectedDevices) {
            if (s.equalsDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选择房间
     */
    private void setRoomId(int roomId) {
        // The type spinner is rebuilt after filtering because the types on offer depend on the
        // chosen room. Its new selection can then change mode and deviceType again.
        if (this.roomId != roomId) {
            this.roomId = roomId;
            refreshViews();
            buildDeviceTypeSpinner();
        }
    }

    /**
     * 应用新的设备类型
     */
    private void applyDeviceType(DeviceTypeItem item) {
        // Refreshes only when something changed. The type spinner's selection callback can repeat
        // the current choice.
        if (mode != item.type || deviceType != item.id) {
            mode = item.type;
            deviceType = item.id;
            refreshViews();
        }
    }

    /**
     * 执行选择/反选操作
     */
    private void toggleDevice(DeviceBean device) {
        // Deselecting removes the device without closing. Selecting in single-select mode first
        // clears the old choice, then confirms and closes at once.
        if (isSelected(device)) { // 设备已选中
            // 取消选择
            selectedDevices.remove(device);
        } else { // 设备未选中
            // 选中
            if (singleSelect) {
                selectedDevices.clear();
            }
            selectedDevices.add(device);

            if (singleSelect) {
                confirmSelection();
                return;
            }
        }
    }

    /**
     * Fills the screen, slides in from the bottom and dims what lies behind. The confirm button is
     * hidden in single-select mode because tapping a row confirms.
     */
    private void setupWindowAndViews() {
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.BOTTOM;
        wlp.windowAnimations = R.style.bottom_pop_anim;
        wlp.dimAmount = 0.7f;
        window.setAttributes(wlp);
        confirmButton = findViewById(R.id.btn_ok);
        confirmButton.setVisibility(singleSelect ? View.GONE : View.VISIBLE);

        cancelButton = findViewById(R.id.btn_cancel);
        titleView = findViewById(R.id.tv_title);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * The dialog itself handles these clicks in onClick. It depends on setupWindowAndViews having
     * found the views first.
     */
    public void bindClickListeners() {
        final int[] viewIds = {
                cancelButton.getId(), // 取消按钮
                confirmButton.getId(), // 确定按钮
                titleView.getId() // 标题
        };
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
    }

    /**
     * 设置可选的设备类型集合（第一个作为当前设备类型）
     */
    public DeviceSelectDialog setRoomIds(int... roomIds) {
        if (roomIds == null || roomIds.length <= 0) { // 为空则不设置
            return this;
        }
        if (roomIds.length == 1 && roomIds[0] == 0) { // 只有全部
            return this;
        }

        this.roomIds = new ArrayList<>();
        for (int rt : roomIds) {
            this.roomIds.add(rt);
        }
        this.deviceType = roomIds[0];
        return this;
    }

    /**
     * 设置设备集合
     */
    public DeviceSelectDialog setSelectedDevices(List<DeviceBean> selectedDevices) {
        this.devices = new ArrayList<>();
        if (selectedDevices != null) {
            this.devices.addAll(selectedDevices);
        }
        return this;
    }

    /**
     * 设置对话框模式
     * 0.同时支持分组和设备
     * 1.只支持设备
     * 2.只支持分组
     */
    public DeviceSelectDialog setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * 设置是否允许为空
     */
    public DeviceSelectDialog setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    /**
     * 设置对话框关闭监听器
     */
    public DeviceSelectDialog setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * 设置点击“确认”时的监听器
     */
    public DeviceSelectDialog setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /**
     * 设置地方设置参数
     * 可提高加载效率
     */
    public DeviceSelectDialog setPlaceSettings(PlaceSettingsBean placeSettings) {
        this.placeSettings = placeSettings;
        return this;
    }

    /**
     * 设置确定按钮文字
     */
    public DeviceSelectDialog setTitleRes2(int titleRes) {
        this.title = getContext().getString(titleRes);
        return this;
    }

    /**
     * 设置预设值
     */
    public DeviceSelectDialog setSourceDevices(List<DeviceBean> sourceDevices) {
        this.sourceDevices = sourceDevices;
        return this;
    }

    /**
     * 设置是否单选
     */
    public DeviceSelectDialog setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
        return this;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == cancelButton.getId()) { // 取消按钮被点击
            dismiss();
        } else if (viewId == titleView.getId()) { // 点击标题：重新排序并滚动到顶部
            sortDevices();
            refreshAdapter();
            if (filteredDevices.size() > 0) {
                recyclerView.scrollToPosition(0);
            }
        } else if (viewId == confirmButton.getId()) { // 确定按钮被点击
            confirmSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_device);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        setupWindowAndViews();
        bindClickListeners();
    }

    /**
     * 对设备信息列表进行排序
     * 将选中项排到顶端
     */
    private void sortDevices() {
        // Sorts only the visible list. devices keeps the order set by DeviceBean.sort.
        Collections.sort(filteredDevices, (s1, s2) -> compareDevices(s1, s2));
    }

    /**
     * 比较设备
     */
    private int compareDevices(DeviceBean s1, DeviceBean s2) {
        // Selected rows come first; rows with the same selection state keep DeviceBean's order.
        boolean check1 = isSelected(s1);
        boolean check2 = isSelected(s2);
        if (check1 && !check2) {
            return -1;
        } else if (check2 && !check1) {
            return 1;
        } else {
            return DeviceBean.compareDevices(s1, s2);
        }
    }

    @Override
    public void show() {
        // super.show runs first so the views from onCreate exist before refreshViews uses them.
        // That first refresh shows whatever preset devices already exist.
        super.show();
        EventBus.getDefault().register(this);

        refreshViews();
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Each path ends either in refreshAll or in an error method, and each of these hides the
        // loading indicator again.
        activity.showLoading();
        if (placeSettings != null) {
            requestDevices();
        } else {
            placeRequestId = MqttRequests.registerCurrentPlace();
            if (placeRequestId == -1) {
                showPlaceError();
            }
        }
    }

    /**
     * 显示地方设置错误
     */
    private void showPlaceError() {
        activity.hideLoading();
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_place_settings));
    }


    /**
     * 请求设备
     */
    private void requestDevices() {
        requestDeviceList(0);
    }

    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        // Each reply is routed by request id. The chain runs place, then device pages, then
        // groups, and ends with refreshAll.
        if (requestId == placeRequestId) { // 地点设置请求
            this.placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (this.placeSettings == null) { // 没有地方设置
                showPlaceError();
            } else {
                requestDevices();
            }
        } else if (requestId == deviceRequestId) { // 设备请求
            // Appends one page into devices. A result of -1 means failure, 0 means the last page
            // was read, and any other value is the start index for the next page.
            int next = MqttResponseParser.parseDeviceList(event, devices);
            if (next == -1) { // 获取失败
                showDeviceError();
            } else if (next == 0) { // 0则进行排序并发起分组请求
                DeviceBean.sort(devices);
                requestDevicesDelayed();
            } else {
                // 发送下一次设备请求
                requestDeviceList(next);
            }
        } else if (requestId == groupRequestId) { // 分组
            List<GroupBean> groups = MqttResponseParser.parseGroupList(event);
            if (groups != null) {
                // Groups are turned into DeviceBeans (group rows have empty serials) and appended.
                // A null parse still refreshes, with devices only.
                ArrayList<DeviceBean> newDevices = new ArrayList<>();
                GroupBean.collectDevices(groups, newDevices);
                DeviceSelectDialog.this.devices.addAll(newDevices);
            }
            refreshAll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        // A timeout on the place or device request stops loading with an error. A group timeout
        // still shows the devices already fetched.
        if (requestId == placeRequestId) { // 地方设置请求
            showPlaceError();
        } else if (requestId == deviceRequestId) { // 设备请求
            showDeviceError();
        } else if (requestId == groupRequestId) { // 分组
            refreshAll();
        }
    }

    /**
     * 显示设备错误
     */
    private void showDeviceError() {
        activity.hideLoading();
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device));
    }

    /**
     * 请求分组
     */
    private void requestDevicesDelayed() {
        requestGroups();
    }

    /**
     * 请求分组
     */
    private void requestGroups() {
        // In mode 1 groups are never shown, so loading ends here without a group query.
        if (mode == 1) { // 只需要设备
            refreshAll();
        } else { // 请求分组
            groupRequestId = MqttRequests.queryEntriesByArray(new JSONArray());
            if (groupRequestId == -1) {
                refreshAll();
            }
        }
    }

    /**
     * 从startIndex开始请求设备数据
     */
    private void requestDeviceList(int startIndex) {
        // In mode 2 only groups are shown, so the device query is skipped. devices must still
        // exist because groups are appended to it.
        if (mode == 2) { // 只需要分组
            // the groups are added to the device list, so it must exist even when no device is fetched
            if (devices == null) {
                devices = new ArrayList<>();
            }
            requestGroups();
            return;
        }

        // Only the first page checks for a preset list. Later pages append to the list this first
        // call created.
        if (startIndex == 0) { // 从0开始检查
            if (devices != null) {
                requestDevicesDelayed();
                return;
            }
            devices = new ArrayList<>();
        }

        // Asks for up to 999 entries from startIndex, filtered by the device types in roomIds.
        deviceRequestId = MqttRequests.queryDevicesPage(startIndex, 999, null, roomIds, null, MqttRequests.emptyIntList);
        if (deviceRequestId == -1) {
            showDeviceError();
        }
    }

}
