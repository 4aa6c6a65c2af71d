/*
 * Shows the devices of the current place as a list that can be narrowed by room tab and by device
 * type or online state, and lets the user rename, delete, restart, move or reconnect a device over
 * MQTT. Loading runs as a chain: onStart asks for the place settings, their arrival starts a paged
 * device-list request, and the completed list is cached and rendered. Each request stores the id
 * returned by MqttRequests in its own field, and the EventBus handlers match responses and
 * timeouts against those fields to pick a success or failure handler. refreshView derives the
 * filtered list, per-type counts, gateway child counts and room tabs from the shared devices list,
 * and several success handlers end by reloading that list.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.blankj.utilcode.util.ColorUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnRefreshListener so a pull gesture reaches onRefresh, while taps on the title
 * button, room button and count label all arrive in onClick.
 */
public class DeviceMgmtActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public Button batchButton;

    public TabLayout tabLayout;

    public TextView countView;
    public TextView typeView;

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;

    /**
     * Each request id field holds the id of the latest request of its kind, or -1 before any is
     * sent or when sending failed; response and timeout events are routed by comparing against
     * these fields.
     */
    public int listRequestId = -1;
    public int renameRequestId = -1;
    public int deleteRequestId = -1;
    public int restartRequestId = -1;
    public int setRoomRequestId = -1;
    public int reconnectRequestId = -1;
    public int placeRequestId = -1;

    /**
     * Filled page by page through MqttResponseParser.parseDeviceList and cached as JSON under the
     * key deviceList; the filtered list, both count maps and the room list are all derived from
     * it.
     */
    public final List<DeviceBean> devices = new ArrayList<>();// 设备列表
    /**
     * Backs the adapter by reference, so it is cleared and refilled in place rather than replaced.
     */
    public final List<DeviceBean> filteredDevices = new ArrayList<>();  // 过滤后设备列表
    /**
     * Keyed by serial number: gateways get an entry starting at zero, and each other device adds
     * one to its gateway's entry, counted over all rooms.
     */
    public final Map<String, Integer> childCounts = new HashMap<>();    // 网关子设备数
    /**
     * Keyed by device type for devices in the selected room, plus key 96 for online and 95 for
     * offline, so each such device is counted under two keys.
     */
    public final Map<Integer, Integer> typeCounts = new HashMap<>();    // 设备类型数

    /**
     * 0 shows all devices, 96 online ones, 95 offline ones, and any other value a single device
     * type.
     */
    public int typeFilter = 0;    // 设备类型过滤器
    /**
     * 539169043 is the value used for the All room entry, so the list starts without a room
     * filter.
     */
    public int selectedRoomId = 539169043;    // 当前选中房间

    public PlaceSettingsBean placeSettings; // 房间设置
    public final List<RoomBean> rooms = new ArrayList<>();  // 房间列表
    /**
     * Set when the cached list is shown after a place-settings failure and cleared when a fresh
     * list loads; while set and devices exist, the type label shows the cache notice.
     */
    public boolean usingCache = false;   // 是否使用缓存

    /**
     * Set before delete, restart and reconnect requests; onDeleteSuccess reads it.
     */
    public DeviceBean selectedDevice; // 当前选中设备

    /**
     * initViews must run before bindListeners, because the listeners are attached to the views it
     * looks up.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_mgmt);
        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.device_mgmt_title);
        batchButton = addTitleButton(R.string.device_mgmt_batch);

        tabLayout = findViewById(R.id.tab_room);

        countView = findViewById(R.id.tv_count);
        typeView = findViewById(R.id.tv_devType);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void bindListeners() {
        // The count label doubles as the type-filter button, and btn_room opens the room menu.
        super.bindListeners();
        swipeRefreshLayout.setOnRefreshListener(this);

        batchButton.setOnClickListener(this);
        findViewById(R.id.btn_room).setOnClickListener(this);
        findViewById(R.id.tv_count).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        // Registering here and unregistering in onStop means responses only reach this screen
        // while it is started. The view is first drawn from whatever devices already holds, then
        // the load chain starts; on a first start the lists are empty.
        super.onStart();

        EventBus.getDefault().register(this);

        refreshView();
        requestPlaceSettings();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7878 is the request code of the batch and per-device settings screens, 7879 that of the
        // network repair screen; resultCode is not checked, so any return reloads.
        if (requestCode == 7878) {
            requestDeviceList(0);
        } else if (requestCode == 7879) {
            requestPlaceSettings();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // Runs on the main thread, so the handlers can update views directly. The request id picks
        // the branch, the first matching field wins, and events matching no field are ignored.
        int requestId = event.getRequestId();
        int resultCode = event.getResultCode();

        if (requestId == placeRequestId) {  // 获取空间属性结果
            PlaceSettingsBean parsed = MqttResponseParser.parsePlaceSettings(event);

            if (parsed != null) {
                placeSettings = parsed;
                onPlaceSettingsLoaded();
            } else {
                onPlaceSettingsFailed();
            }
        } else if (requestId == listRequestId) {    // 获取设备列表结果
            // parseDeviceList fills devices and returns -1 on failure, 0 when the list is
            // complete, or the index to continue from; a return of 20, for example, requests the
            // page starting at index 20, and the loop repeats until 0 or -1 comes back.
            int nextIndex = MqttResponseParser.parseDeviceList(event, devices);

            if (nextIndex == -1) {  // 解析失败
                onDeviceListLoaded(false);
            } else if (nextIndex == 0) {    // 加载完成
                onDeviceListLoaded(true);
            } else {    // 继续加载后续设备
                requestDeviceList(nextIndex);
            }
        } else if (requestId == renameRequestId) {  // 重命名设备结果
            // A result code of 0 counts as success here and in the branches below; any other code
            // goes to the matching failure handler.
            if (resultCode == 0) {
                onRenameSuccess();
            } else {
                onRenameFailed();
            }
        } else if (requestId == deleteRequestId) {  // 删除设备结果
            if (resultCode == 0) {
                onDeleteSuccess();
            } else {
                onDeleteFailed();
            }
        } else if (requestId == restartRequestId) { // 重启设备结果
            if (resultCode == 0) {
                onRestartSuccess();
            } else {
                onRestartFailed();
            }
        } else if (requestId == setRoomRequestId) { // 设置房间结果
            if (resultCode == 0) {
                onSetRoomSuccess();
            } else {
                onSetRoomFailed();
            }
        } else if (requestId == reconnectRequestId) {   // 通知设备重新连接网络结果
            if (resultCode == 0) {
                onReconnectSuccess();
            } else {
                onReconnectFailed();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A publish timeout is mapped onto the same failure handler a failed response would reach,
        // so a timed-out place-settings request can also open the error dialog.
        int requestId = event.getRequestId();

        if (requestId == listRequestId) {
            onDeviceListLoaded(false);
        } else if (requestId == renameRequestId) {
            onRenameFailed();
        } else if (requestId == deleteRequestId) {
            onDeleteFailed();
        } else if (requestId == restartRequestId) {
            onRestartFailed();
        } else if (requestId == placeRequestId) {
            onPlaceSettingsFailed();
        } else if (requestId == setRoomRequestId) {
            onSetRoomFailed();
        } else if (requestId == reconnectRequestId) {
            onReconnectFailed();
        }
    }

    public final void requestPlaceSettings() {
        // Pattern shared by every request method here: show the loading indicator, send, and keep
        // the id. An id of -1 means the send failed, so the failure handler runs at once and hides
        // the indicator again.
        showLoading();  // 开启进度条
        placeRequestId = MqttRequests.registerCurrentPlace();   // 发送获取空间属性请求
        if (placeRequestId == -1) { // 请求失败
            onPlaceSettingsFailed();
        }
    }

    public final void requestDeviceList(int start) {
        showLoading();  // 开启进度条
        // start is the index of the first device to fetch; 0 begins a fresh load, and
        // onMqttMessageEvent calls this again with the returned index until the list is complete.
        listRequestId = MqttRequests.queryDevicesFromIndex(start);    // 发送获取设备列表请求
        if (listRequestId == -1) {  // 请求失败
            onDeviceListLoaded(false);
        }
    }

    /**
     * Hands the whole device list and the place settings over as JSON; returning with request code
     * 7878 reloads the list.
     */
    public final void openBatchSettings() {
        Intent intent = new Intent(this, BatchSettingsActivity.class);
        intent.putExtra("devices", DeviceBean.toJsonString(devices));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivityForResult(intent, 7878);
    }

    public final void showTypeFilterMenu() {
        // Builds one entry per key in typeCounts, so the menu only offers types, and the online
        // and offline entries, present in the selected room.
        List<ChoiceItem> types = new ArrayList<>();

        int total = 0;

        Set<Map.Entry<Integer, Integer>> entrySet = typeCounts.entrySet();

        for (Map.Entry<Integer, Integer> entry : entrySet) {    // 遍历typeCounts
            int count = entry.getValue();  // 设备数
            int type = entry.getKey();  // 设备类型（键）

            String name = DeviceTypeNames.getTypeName(type) + " (" + count + ")";   // 设备名字

            // Key 95 gets the offline label instead of a type name, with the same count suffix.
            if (type == 95) {  // 离线设备
                name = getString(R.string.device_mgmt_offline) + " (" + count + ")";
            }

            types.add(new ChoiceItem(type, name, count));

            // Only the online (96) and offline (95) counts are summed, since every counted device
            // falls under exactly one of them; 4 online and 2 offline give an All entry of 6,
            // whereas adding the type entries too would count each device twice.
            total += type == 96 || type == 95 ? count : 0;  // 所有设备数（数量）
        }

        // 所有设备数
        int type = 0;    // 设备类型
        String name = DeviceTypeNames.getTypeName(type) + " (" + total + ")";   // 设备名字
        types.add(new ChoiceItem(type, name, total));

        // 排序
        Collections.sort(types, (a, b) -> compareTypeItems(a, b));

        // 显示菜单
        new ChoiceDialog(this)
                .setItems(types)
                .setTitleText(getString(R.string.choice_hint))
                .setOnChoiceListener(item -> {
                    // The chosen item's value is the type key, which becomes the new typeFilter.
                    onTypeFilterChosen(item);
                }).show();
    }

    public final void showRoomFilterMenu() {
        // Offers the rooms list built by rebuildDeviceList, so only rooms holding devices appear,
        // after the All entry at its head.
        new RoomChoiceDialog(this)
                .setRooms(rooms)
                .setOnRoomSelectedListener(bean->{
                    onRoomFilterChosen(bean);
                }).show();
    }

    public final void requestRename(String sn, String name) {
        showLoading();  // 开启进度条
        renameRequestId = MqttRequests.renameDevice(sn, name);// 发送重命名结果请求
        if (renameRequestId == -1) {    // 请求失败
            onRenameFailed();
        }
    }

    public final void requestDelete(DeviceBean device) {
        showLoading();  // 开启进度条
        // The response arrives under deleteRequestId, and on success onDeleteSuccess either
        // reloads the list or clears it.
        deleteRequestId = MqttRequests.queryDeviceBySn(device.getSerialNumber());// 发送删除设备请求
        if (deleteRequestId == -1) {    // 请求失败
            onDeleteFailed();
        }
    }

    public final void requestReconnect(DeviceBean device) {
        showLoading();  // 开启进度条
        reconnectRequestId = MqttRequests.rejoinDevice(device.getSerialNumber());// 发送重连请求
        if (reconnectRequestId == -1) { // 请求失败
            onReconnectFailed();
        }
    }

    // 全部、在线、离线排在最前，其余按设备数从多到少排列
    public static int compareTypeItems(ChoiceItem a, ChoiceItem b) {
        // Orders All (0) first, then offline (95), then online (96), and the rest by count,
        // largest first; for counts 3 and 5, cb - ca is 2, so the entry with 5 sorts ahead. The
        // values are the type keys stored by showTypeFilterMenu.
        int ca = a.getCount();
        int cb = b.getCount();
        int ia = (int) a.getValue();
        int ib = (int) b.getValue();

        if (ia == 0) {
            return -1;
        } else if (ib == 0) {
            return 1;
        } else if (ia == 95) {
            return -1;
        } else if (ib == 95) {
            return 1;
        } else if (ia == 96) {
            return -1;
        } else if (ib == 96) {
            return 1;
        } else {
            return cb - ca;
        }
    }

    /**
     * Inner class so binding can read selectedRoomId, childCounts, devices and getRoomName from
     * the activity.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeviceBean item) {
            CheckedTextView nameView = helper.findView(R.id.tv_name);

            nameView.setText(item.getName());
            nameView.setChecked(item.isOnline());
            helper.setText(R.id.tv_room, getRoomName(item.getRoom()));
            // The room label is hidden once a specific room is chosen, since every row would then
            // name that same room.
            helper.setGone(R.id.tv_room, selectedRoomId != 539169043);
            helper.setText(R.id.tv_version, getString(R.string.device_mgmt_version, TextUtils.isEmpty(item.getVersion())
                    ? "-" : item.getVersion()));
            helper.setText(R.id.tv_sn, getString(R.string.device_mgmt_sn, item.getSerialNumber()));

            // Gateway rows show how many devices name them as gateway, taken from childCounts,
            // which holds an entry for every gateway; other rows show their gateway's display
            // name, looked up in the full devices list so gateways in other rooms are found too.
            if (item.isDevTypeFour()) {
                helper.setText(R.id.tv_parent, getString(R.string.device_mgmt_child
                        , childCounts.get(item.getSerialNumber())));
            } else {
                helper.setText(R.id.tv_parent, getString(R.string.device_mgmt_parent
                        , DeviceBean.findDisplayName(devices, item.getGateway())));
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        // batchButton comes from addTitleButton rather than the layout, so it is matched by its
        // own runtime id.
        if (id == batchButton.getId()) {
            openBatchSettings();
        } else if (id == R.id.btn_room) {
            showRoomFilterMenu();
        } else if (id == R.id.tv_count) {
            showTypeFilterMenu();
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; progress is shown through showLoading inside
        // requestDeviceList instead.
        swipeRefreshLayout.setRefreshing(false);
        requestDeviceList(0);
    }

    public final String getRoomName(int roomId) {
        // Returns the All label for the all-rooms value, a looked-up name with the invalid-room
        // label as fallback for positive ids, and the unknown-room label for 0 or negative ids.
        // Positive ids need placeSettings to be set.
        if (roomId == 539169043) {
            return getString(R.string.room_all);
        } else if (roomId > 0) {
            return placeSettings.findRoomName(roomId
                    , getString(R.string.room_invalid));
        } else {
            return getString(R.string.room_unknown);
        }
    }

    /**
     * Fallback offered by the place-settings error dialog: place settings come from storage and
     * devices from the deviceList cache written by onDeviceListLoaded; if the cache yields null,
     * the current devices stay. Always returns true.
     */
    private boolean loadCachedDevices() {
        usingCache = true;
        placeSettings = StorageUtil.getPlaceSettings();

        List<DeviceBean> deviceBeanList = DeviceBean.listFromJson(StorageUtil.getCachedString("deviceList"));
        if (deviceBeanList != null) {
            devices.clear();
            devices.addAll(deviceBeanList);
        }

        refreshView();
        return true;
    }

    public final void refreshView() {

        // Order matters: rebuildDeviceList fills rooms and may reset selectedRoomId, and
        // rebuildRoomTabs then builds the tabs from that rooms list.
        rebuildDeviceList();
        rebuildRoomTabs();

        // The cache notice replaces the type name only when cached devices exist, so an empty
        // cache still shows the filter label.
        if (usingCache && !devices.isEmpty()) {
            typeView.setText(R.string.device_mgmt_use_cache);
        } else if (typeFilter == 95) {  // 离线设备
            typeView.setText(R.string.device_mgmt_offline);
        } else {
            typeView.setText(DeviceTypeNames.getTypeName(typeFilter));
        }

        countView.setText(getString(R.string.format_counter, filteredDevices.size()));


        // 判断是否有数据
        DeviceAdapter adapter = (DeviceAdapter) recyclerView.getAdapter();

        // The adapter is created once, on the first refresh, over filteredDevices; later refreshes
        // only notify it, because the list object never changes. The no-data layout shows whenever
        // the filtered list is empty.
        if (adapter == null) {
            BaseQuickAdapter deviceAdapter = new DeviceAdapter(R.layout.item_device_mgmt, filteredDevices);
            deviceAdapter.setOnItemLongClickListener((adapter1, view, position) -> onDeviceItemLongClick(adapter1, view, position));
            deviceAdapter.setOnItemClickListener((adapter1, view, position) -> onDeviceItemClick(adapter1, view, position));

            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setUseEmpty(true);
            deviceAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void rebuildDeviceList() {
        // Recomputes filteredDevices, childCounts, typeCounts and rooms from devices for the
        // current selectedRoomId and typeFilter; refreshView then pushes the result to the tabs
        // and adapter.
        filteredDevices.clear();
        childCounts.clear();
        typeCounts.clear();

        // Collects the distinct room ids present among the devices, used both to check the
        // selection and to build the room list.
        Set<Integer> roomSet = new HashSet<>(); // 去重（房间集合）

        for (DeviceBean item : devices) {
            int roomId = item.getRoom();

            if (!roomSet.contains(roomId)) {
                roomSet.add(roomId);
            }
        }

        // 重置房间选择（房间不存在）

        if (!roomSet.contains(selectedRoomId)) {
            // A selected room that no longer holds any device falls back to All, for example after
            // its last device was moved elsewhere.
            selectedRoomId = 539169043;
        }

        // 统计
        for (DeviceBean item : devices) {
            int roomId = item.getRoom();

            // A gateway listed after its children keeps their count, because its zero entry is
            // only set when the key is absent, so the order of devices doesn't change the result.
            if (item.isDevTypeFour()) {
                // 更新childCounts
                if (!childCounts.containsKey(item.getSerialNumber())) {
                    childCounts.put(item.getSerialNumber(),0);
                }
            } else {
                // 更新childCounts
                if (!childCounts.containsKey(item.getGateway())) {
                    childCounts.put(item.getGateway(), 1);
                } else {
                    int count = childCounts.get(item.getGateway()) + 1;

                    childCounts.put(item.getGateway(), count);
                }
            }

            // Type counts and filtering only consider devices in the selected room, or every
            // device when All is selected.
            if (selectedRoomId == 539169043 || selectedRoomId == roomId) {    // 在当前选中房间中
                // 更新typeCounts
                int type = item.getDevType();

                if (typeCounts.get(type) == null) {
                    typeCounts.put(type, 1);
                } else {
                    int count = typeCounts.get(type) + 1;

                    typeCounts.put(type, count);
                }

                // Besides its own type, each device is counted under 96 or 95, which the type menu
                // shows as the online and offline entries.
                if (item.isOnline()) {
                    if (typeCounts.get(96) == null) {
                        typeCounts.put(96, 1);
                    } else {
                        int count = typeCounts.get(96) + 1;

                        typeCounts.put(96, count);
                    }
                } else {
                    if (typeCounts.get(95) == null) {
                        typeCounts.put(95, 1);
                    } else {
                        int count = typeCounts.get(95) + 1;

                        typeCounts.put(95, count);
                    }
                }

                // 过滤：0为全部，96为在线设备，95为离线设备，其余为设备类型
                if (typeFilter == 0
                        || (typeFilter == 96 ? item.isOnline()
                        : typeFilter == 95 ? !item.isOnline()
                        : typeFilter == type)) {
                    // A device whose type is 95 or 96 never matches by type, since those filter
                    // values are taken by the online and offline checks.
                    filteredDevices.add(item);
                }
            }
        }

        // 排序
        DeviceBean.sort(filteredDevices);

        // 重新构建房间列表
        rooms.clear();

        // Each room id found among the devices becomes a RoomBean from placeSettings; id 0 and ids
        // unknown to placeSettings get a placeholder named by getRoomName. After sorting by id,
        // the All entry is inserted at index 0, so it is always the first tab. This needs
        // placeSettings whenever devices holds entries.
        for (Integer roomId : roomSet) { // 根据roomId创建房间对象
            RoomBean room = placeSettings.findRoom(roomId);

            if (room == null || roomId == 0) {
                room = new RoomBean(roomId, 0, getRoomName(roomId));
            }

            rooms.add(room);
        }

        // 房间排序
        Collections.sort(rooms, (a, b) -> compareRooms(a, b));

        // 添加全部房间
        rooms.add(0, new RoomBean(539169043, 0, getString(R.string.all)));
    }

    public final void rebuildRoomTabs() {
        // Syncs the tabs with rooms, reusing tabs by position. The selection listener is detached
        // first and reattached at the end, so adding, retagging or selecting tabs here doesn't
        // call setSelectedRoomId and start another refresh.
        tabLayout.clearOnTabSelectedListeners();

        // 移除不必要的
        for (int i = tabLayout.getTabCount() - 1; i >= rooms.size(); i--) {
            // Surplus tabs are removed from the end; with 5 tabs and 3 rooms, indices 4 and then 3
            // go.
            tabLayout.removeTabAt(i);
        }

        int selectedIndex = -1;

        for (int i = 0; i < rooms.size(); i++) {
            RoomBean room = rooms.get(i);
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            if (tab == null) {
                tab = tabLayout.newTab();
                // The tag holds the room id that onTabSelected reads back as an Integer.
                tab.setTag(room.getId());
                tab.setText(room.getName());

                tabLayout.addTab(tab);
            } else {
                tab.setTag(room.getId());
                tab.setText(room.getName());
            }

            if (room.getId() == selectedRoomId) {
                selectedIndex = i;
            }
        }

        // If no tab matches, the selection becomes room id 0, the lists are rebuilt for it, and
        // the first tab, which is All, is selected.
        if (selectedIndex == -1) {
            selectedRoomId = 0;
            rebuildDeviceList();    // 需要重置

            selectedIndex = 0;
        }

        // selectTab is only called when the position differs from the current selection.
        if (selectedIndex != tabLayout.getSelectedTabPosition()) {
            TabLayout.Tab tab = tabLayout.getTabAt(selectedIndex);

            tabLayout.selectTab(tab, true);
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        adjustTabMargins();
    }

    public static int compareRooms(RoomBean a, RoomBean b) {
        // Ascending by room id; the All entry is added after sorting, so its value plays no part
        // here.
        return a.getId() - b.getId();
    }

    public final void adjustTabMargins() {
        // Walks TabLayout's child views: its first child holds the tab views, and the first tab
        // view's first child gets wrap_content size with a right margin of dp_3. Only the first
        // tab is changed, and the casts expect these children to be LinearLayouts.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        LinearLayout linearLayout2 = (LinearLayout) linearLayout.getChildAt(0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dp_3), 0);

        linearLayout2.getChildAt(0).setLayoutParams(params);
    }

    /**
     * Only selection is handled; reselecting or leaving a tab does nothing.
     */
    public final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int roomId = (Integer) tab.getTag();

            // setSelectedRoomId refreshes the view, which runs rebuildRoomTabs with this listener
            // detached.
            DeviceMgmtActivity.this.setSelectedRoomId(roomId);
        }
    };

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public final void onRenameSuccess() {
        hideLoading();
        showToast(R.string.rename_device_success);
        // Reloads from index 0 so the new name appears in the list.
        requestDeviceList(0);
    }

    public final void onRenameFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this, R.string.err_rename_device));
    }

    public final void onDeleteSuccess() {
        hideLoading();
        showToast(R.string.del_device_success);
        // Deleting a place-manager device clears the whole list locally and writes the empty list
        // to the deviceList cache instead of asking again; any other delete reloads from index 0.
        if (selectedDevice != null && selectedDevice.isPlaceManager()) {
            // 直接清空缓存设备列表
            devices.clear();
            StorageUtil.putCachedString("deviceList", DeviceBean.toJsonString(devices).toString());
            refreshView();
        } else {
            requestDeviceList(0);
        }
    }

    public final void onDeleteFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this, R.string.err_del_device));
    }

    public final void onDeviceListLoaded(boolean success) {
        // On failure the existing devices and view stay as they were; on success the cache flag is
        // cleared, the list is stored as JSON under deviceList for loadCachedDevices, and the view
        // is rebuilt.
        hideLoading();

        if (!success) {
            showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this
                    , R.string.err_get_device));
        } else {
            usingCache = false;

            StorageUtil.putCachedString("deviceList", DeviceBean.toJsonString(devices).toString());
            refreshView();
        }
    }

    public final void onPlaceSettingsLoaded() {
        hideLoading();
        // Settings are stored before devices are requested, and the list rendering reads them for
        // room names.
        StorageUtil.putCachedObject("placeSettings", placeSettings);

        requestDeviceList(0);
    }

    public final void onPlaceSettingsFailed() {
        // Builds an error message whose last part links to the network repair screen. The dialog
        // only appears when no devices are loaded; with devices present the loading indicator is
        // hidden and the current list stays shown.
        hideLoading();

        MessageDialog dialog = new MessageDialog(this);
        String text = ErrorMessages.getStatusMessage(this, R.string.err_get_place_settings) +
                getString(R.string.device_mgmt_network_changed_1) +
                getString(R.string.device_mgmt_network_changed_2);

        // The clickable range is the second network-changed string found inside the joined text;
        // if the first two parts total 30 characters and that string has 8, the span covers 30 to
        // 38.
        int start = text.indexOf(getString(R.string.device_mgmt_network_changed_2));
        int end = start + getString(R.string.device_mgmt_network_changed_2).length();

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                view.clearFocus();

                Intent intent = new Intent(DeviceMgmtActivity.this, NetworkRepairActivity.class);
                // Opened with 7879 so that returning from repair requests the place settings
                // again.
                startActivityForResult(intent, 7879);
                dialog.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ColorUtils.getColor(R.color.colorAccent));
                ds.setUnderlineText(false);
            }
        };

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!devices.isEmpty()) {
            return;
        }

        // Retry sends the place-settings request again; the negative button shows the cached
        // devices and place settings instead.
        dialog.setMessage(ssb)
                .setTitleText(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.device_mgmt_load_cache)
                .setOnPositiveListener(() -> retryPlaceSettings())
                .setOnNegativeListener(() -> loadCachedDevices())
                .show();
    }

    public final void onSetRoomSuccess() {
        hideLoading();
        showToast(R.string.set_room_success);

        // Reloads so the device shows under its new room and the room tabs are rebuilt.
        requestDeviceList(0);
    }

    public final void onSetRoomFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this, R.string.err_set_room));
    }

    public final void onRestartSuccess() {
        hideLoading();
        // Restart and reconnect don't change the list, so their success handlers only show a
        // toast.
        showToast(R.string.device_mgmt_restart_success);
    }

    public final void onRestartFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this, R.string.device_mgmt_restart_fail));
    }

    public final void onReconnectSuccess() {
        hideLoading();
        showToast(R.string.device_mgmt_network_reconnect_success);
    }

    public final void onReconnectFailed() {
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(DeviceMgmtActivity.this, R.string.device_mgmt_network_reconnect_fail));
    }

    /**
     * 重试载入
     */
    private void retryPlaceSettings() {
        requestPlaceSettings();
    }

    private boolean onDeviceItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        // Action values are fixed ids, not positions: 0 rename, 1 delete, 2 set room, 3 restart, 4
        // reconnect, while the menu lists them in another order. Returning true consumes the long
        // press.
        DeviceBean device = (DeviceBean) adapter.getItem(position);
        List<ChoiceItem> types = new ArrayList<>();

        types.add(new ChoiceItem(0, getString(R.string.rename)));    // 重命名设备
        types.add(new ChoiceItem(2, getString(R.string.device_mgmt_set_room)));    // 设置房间
        types.add(new ChoiceItem(3, getString(R.string.device_mgmt_restart)));   // 重启设备
        types.add(new ChoiceItem(1, getString(R.string.del)));   // 删除设备
        types.add(new ChoiceItem(4, getString(R.string.device_mgmt_network_reconnect)));   // 通知设备重新连接网络

        new ChoiceDialog(this)
                .setTitleText(DeviceBean.getDisplayName(device))
                .setItems(types)
                .setOnChoiceListener(item -> onDeviceActionChosen(device, item))
                .show();

        return true;
    }

    private void onDeviceActionChosen(DeviceBean device, ChoiceItem item) {

        int action = (int) item.getValue();

        if (action == 0) {
            showRenameDialog(device);
        } else if (action == 1) {
            showDeleteConfirm(device);
        } else if (action == 2) {
            showRoomPicker(device);
        } else if (action == 3) {
            showRestartConfirm(device);
        } else if (action == 4) {
            showReconnectConfirm(device);
        }
    }

    /**
     * Names are capped at 32 characters and empty input is rejected. Type 1 devices get an extra
     * action that sends the locate request again.
     */
    public final void showRenameDialog(DeviceBean device) {
        // Confirming passes the entered text to renameDevice, which sends the rename request.
        InputDialog dialog = new InputDialog<>(this);
        dialog.setTitleText(getString(R.string.rename))
                .setMaxLength(32)
                .setText(device.getName())
                .setEmptyError(getString(R.string.err_rename_null))
                .setOnConfirmListener(text -> renameDevice(device, text));

        if (device.getDevType() == 1) { // 灵智灯
            dialog.setExtraAction(getString(R.string.ILight_settings_find), device.getSerialNumber(),
                    v -> locateDevice(device, v));
        }

        dialog.show();

        // Each time the dialog opens it also sends queryDevicesFilteredBySn for this device; that
        // id isn't stored, so none of the response handlers matches it.
        MqttRequests.queryDevicesFilteredBySn(device.getSerialNumber());
    }

    private boolean renameDevice(DeviceBean device, String text) {
        // Always returns true after sending; the rename outcome arrives later through
        // onMqttMessageEvent.
        requestRename(device.getSerialNumber(), text);
        return true;
    }

    public static void locateDevice(DeviceBean device, Object tag) {
        // Sends the same serial-number query the rename dialog sends when opened; its id is not
        // kept, so this screen doesn't react to the response.
        MqttRequests.queryDevicesFilteredBySn(device.getSerialNumber());
    }

    private void onDeviceItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A tap opens the settings screen for the tapped device, wrapped in a one-item list for
        // openDeviceSettings.
        DeviceBean device = (DeviceBean) adapter.getItem(position);

        List<DeviceBean> items = new ArrayList<>();
        items.add(device);

        openDeviceSettings(items);
    }

    public final void showDeleteConfirm(DeviceBean device) {
        new MessageDialog(this)
                .setMessage(getString(R.string.del_device_message, device.getName()))
                .setTitleText(getString(R.string.del_device_title))
                .setOnPositiveListener(() -> deleteDevice(device))
                .show();
    }

    private void deleteDevice(DeviceBean device) {
        // Recording the device lets onDeleteSuccess tell whether a place-manager device was
        // removed.
        selectedDevice = device;
        requestDelete(device);
    }

    public final void showRoomPicker(DeviceBean device) {
        // Unlike the room filter menu, this lists every room in placeSettings, including rooms
        // without devices, and marks the device's current room.
        new RoomChoiceDialog(this)
                .setRooms(placeSettings.getRooms())
                .setCurrentRoom(placeSettings.findRoom(device.getRoom()))
                .setOnRoomSelectedListener(room -> setDeviceRoom(device, room))
                .show();
    }

    private void setDeviceRoom(DeviceBean device, RoomBean room) {
        requestSetRoom(device.getSerialNumber(), room.getId());
    }

    public final void showRestartConfirm(final DeviceBean device) {
        new MessageDialog(this)
                .setMessage(getString(R.string.device_mgmt_restart_message, device.getName()))
                .setTitleText(getString(R.string.tips))
                .setOnPositiveListener(() -> restartDevice(device))
                .show();
    }

    private void restartDevice(DeviceBean device) {
        selectedDevice = device;
        requestRestart(device);
    }

    public final void requestRestart(DeviceBean device) {
        showLoading();  // 开启进度条
        restartRequestId = MqttRequests.restartDevice(device.getSerialNumber());// 发送重启设备请求
        if (restartRequestId == -1) {   // 请求失败
            onRestartFailed();
        }
    }

    public final void requestSetRoom(String sn, int roomId) {
        showLoading();  // 开启进度条
        setRoomRequestId = MqttRequests.updateDeviceRoom(sn, roomId);// 发送更新房间请求
        if (setRoomRequestId == -1) {   // 请求失败
            onSetRoomFailed();
        }
    }

    private void reconnectDevice(DeviceBean device) {
        selectedDevice = device;
        requestReconnect(device);
    }

    public final void showReconnectConfirm(final DeviceBean device) {
        new MessageDialog(this)
                .setMessage(getString(R.string.device_mgmt_network_reconnect_message, device.getName()))
                .setTitleText(getString(R.string.device_mgmt_network_reconnect))
                .setOnPositiveListener(() -> reconnectDevice(device))
                .show();
    }

    public final void openDeviceSettings(List<DeviceBean> devices) {
        // Picks a settings screen from the device model first and, if no model matches, from the
        // device type; the first match wins, and an unmatched device only gets a toast and
        // returns, so intent is set once the chain ends. Only the first list element is used.
        DeviceBean item = devices.get(0);
        Intent intent = null;
        if (item.getModel().equals("IG1-02")) {
            intent = new Intent(this, IG1Activity.class);
        }
        else if (item.getModel().equals("IG1-03") || item.getModel().equals("IG1-04")) {
            intent = new Intent(this, IG103Activity.class);
        }
        else if (item.getModel().equals("IRFGw1") || item.getModel().equals("IRFGw2")) {
            intent = new Intent(this, IRFGw1SettingsActivity.class);
        }
        else if (item.getModel().equals("IRFRC1")) {
            intent = new Intent(this, IRFRC1SettingsActivity.class);
            // Some screens also receive the full device list of the place as JSON, here and for
            // IKnob1, the Ebelong models and type 6.
            intent.putExtra("devices", DeviceBean.toJsonString(this.devices));
        }
        else if (item.getModel().equals("IKnob1")) {
            intent = new Intent(this, IKnob1SettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonString(this.devices));

        }
        else if (item.getModel().equals("EA1K1") || item.getModel().equals("EA1K2")
                || item.getModel().equals("EA1K3") || item.getModel().equals("EP1K4") || item.getModel().equals("EM1K3")) {
            intent = new Intent(this, EbelongSettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonString(this.devices));
        }
        else if (item.getModel().equals("AICB2SP-1P") || item.getModel().equals("AICB2SLP-1P")
                || item.getModel().equals("AICB2SP-2P") || item.getModel().equals("AICB2SLP-2P")
                || item.getModel().equals("AICB2SP-3P") || item.getModel().equals("AICB2SLP-3P")
                || item.getModel().equals("AICB2SP-4P") || item.getModel().equals("AICB2SLP-4P")) {
            intent = new Intent(this, GaciaSettingsActivity.class);
        }

        else if (item.getModel().equals("ICBSGw1")) {
            intent = new Intent(this, ICBSGw1SettingsActivity.class);
        }

        else if (item.getDevType() == 1) { // 灵智灯
            intent = new Intent(this, ILightSettingsActivity.class);
            intent.putExtra("devices", DeviceBean.toJsonString(devices));
        }

        else if(item.getDevType()==2){
            intent = new Intent(this, AddIK3Step3Activity.class);
        }

        else if(item.getDevType()==3){
            intent = new Intent(this, IEC1SettingsActivity.class);
        }else if(item.getDevType()==5){
            intent = new Intent(this, IMusic1SettingsActivity.class);
        }else if(item.getDevType()==6){
            intent = new Intent(this, ISerialSettings1Activity.class);
            intent.putExtra("devices", DeviceBean.toJsonString(this.devices));

        }else if(item.getDevType()==7){
            intent = new Intent(this, ISensorSettingsActivity.class);
        }else if(item.getDevType()==8){
            intent = new Intent(this, IRepeaterSettingsActivity.class);
        }else if(item.getDevType()==9){
            intent = new Intent(this, IACSettingsActivity.class);
        }
        else if(item.getDevType()==11){
            intent = new Intent(this, IVACSettingsActivity.class);
        }else if(item.getDevType()==10){
            intent = new Intent(this, IACGSettingsActivity.class);
        }else if (item.getDevType() == 16) {
            intent = new Intent(this, IDWCIOSettingsActivity.class);
        }else if (item.getDevType() == 17) {
            intent = new Intent(this, AvSettingsActivity.class);
        }else if (item.getDevType() == 18) {
            intent = new Intent(this, ICSGw1SettingsActivity.class);
        }

        else {
            showToast(R.string.device_mgmt_not_supported);
            return;
        }

        // Every screen gets the serial number, the device and the place settings as JSON, and
        // request code 7878, so returning reloads the device list.
        intent.putExtra("sn", item.getSerialNumber());
        intent.putExtra("device", new Gson().toJson(item));
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));

        startActivityForResult(intent, 7878);
    }

    public final void setTypeFilter(int type) {
        // Refreshes only when the filter actually changes.
        if (typeFilter != type) {
            typeFilter = type;

            refreshView();
        }
    }

    public final void setSelectedRoomId(int roomId) {
        // If the current type filter leaves the new room empty, the filter is reset to all and the
        // view refreshed again; an offline filter on a room whose devices are all online, for
        // example, falls back to showing them all.
        if (selectedRoomId != roomId) {
            selectedRoomId = roomId;

            refreshView();

            if (filteredDevices.isEmpty()) {    // 过滤后设备列表为空
                typeFilter = 0;
                refreshView();
            }
        }
    }

    private void onTypeFilterChosen(ChoiceItem item) {
        // The item's value is the type key added by showTypeFilterMenu.
        setTypeFilter((int) item.getValue());
    }

    private void onRoomFilterChosen(RoomBean room) {
        setSelectedRoomId(room.getId());
    }
}
