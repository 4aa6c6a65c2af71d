/*
 * Drives a smart-home dashboard that shows rooms as tabs and devices, groups and scenes as cards
 * in a two-column staggered grid, and sends control commands over MQTT. Cached place settings,
 * devices, groups, scenes and favorite cards are loaded from StorageUtil on start and drawn at
 * once. When the fragment is visible, a chained resync asks for place settings, then pages of
 * devices, then groups, then scenes, and each step is launched from the reply to the previous one
 * in onMqttMessageEvent. Each request stores its id in a field so that replies and timeouts
 * arriving through EventBus can be matched to it. rebuildCards turns the shared lists into
 * displayedCards, which the inner adapter renders, and canRefresh blocks event-driven resyncs
 * while one is running or an edit dialog is open.
 */
package home;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;


import app.dialog.ActionPopupWindow;
import app.dialog.CardSelectDialog;
import app.dialog.LocationPickerDialog;
import app.dialog.MusicPlayDialog;
import app.dialog.NetworkDiagnosisDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.PlaceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;
import cn.soltera.app.android.marshmallow_home.wiget.AcControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceBindDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceRenameDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SwitchControlDialog;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.module.BaseDraggableModule;
import com.chad.library.adapter.base.module.DraggableModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Inflated layout; every findViewById lookup in the fragment goes through it, so nothing can
     * be looked up before onCreateView has run.
     */
    public View rootView = null;

    /**
     * Id of the last light-state request from sendDeviceState. For this and the other id fields,
     * -1 means nothing was sent or the send failed, and onMqttMessageEvent and
     * onMqttPublishTimeoutEvent compare incoming ids against these fields.
     */
    public int powerReqId = -1;
    /**
     * Overwritten by every relay command in executeDeviceCommands, so only the most recent relay
     * request's reply or timeout is matched.
     */
    public int batchCtrlReqId = -1;
    public int dimmerReqId = -1;
    public int modeReqId = -1;
    public int valueReqId = -1;
    public int spareReqId = -1;
    public int setValueReqId = -1;
    /**
     * A reply to a scene execution shows a success or failure toast, and a timeout on it is
     * reported like a control timeout.
     */
    public int sceneExecReqId = -1;

    /**
     * Last step of the resync chain; its reply is parsed into scenes.
     */
    public int sceneListReqId = -1;

    /**
     * Ids for the first steps of the resync chain: place settings, device pages, and the entries
     * query whose reply is parsed into groups.
     */
    public int placeReqId = -1;
    public int deviceListReqId = -1;
    public int sortReqId = -1;

    /**
     * False while a resync chain is running or an edit dialog is open; MQTT connection and state
     * events start a new resync only when it is true and sort mode is off.
     */
    public boolean canRefresh = true;
    /**
     * Read once when the fragment is created; onResume sets it to true after its first
     * updateSubscription call, so only that first call depends on the service's connection state.
     */
    public boolean mqttReady = MyMqttService.isConnected();
    /**
     * Makes the data-synchronized toast appear only after the first successful scene load;
     * updateSubscription resets it whenever the fragment stops listening.
     */
    public boolean firstSync = true;

    public TextView placeText;
    public CheckedTextView gaciaFilter;
    public CheckedTextView lightFilter;
    public CheckedTextView curtainFilter;
    public CheckedTextView switchFilter;
    public CheckedTextView musicFilter;
    public CheckedTextView sceneFilter;
    public CheckedTextView sensorFilter;
    public CheckedTextView acFilter;
    public CheckedTextView tcFilter;

    public TextView weatherText;
    public Button tipsButton, networkButton;

    public TabLayout roomTabs;
    /**
     * Null until it is loaded from storage or MQTT; rebuildCards, showCardPicker and the card
     * constructors read room and group names from it.
     */
    public PlaceSettingsBean placeSettings = null;
    /**
     * The four lists are filled in place by StorageUtil and MqttResponseParser, so they are final
     * and never replaced.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    public final List<GroupBean> groups = new ArrayList<>();
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Cards pinned to the custom room (id -2); their list order is the display order, and the list
     * is persisted with StorageUtil.putHomeCards after each change.
     */
    public final List<HomeCard> favoriteCards = new ArrayList<>();

    /**
     * Rebuilt by rebuildCards and sorted by id; refreshRoomTabs maps tab positions onto it, and
     * the room picker dialog receives it.
     */
    public final List<RoomBean> roomList = new ArrayList<>();
    /**
     * -2 is the custom room that shows favoriteCards; any other value is a room id taken from
     * devices, groups or scenes.
     */
    public int currentRoomId;
    /**
     * Device types present in the current room, with 99 standing for scenes; decides which filter
     * buttons are visible.
     */
    public final HashSet<Integer> filterOptions = new HashSet<>();
    /**
     * Device type filter for non-custom rooms, using the same values that the filter buttons pass
     * to selectFilter.
     */
    public int currentFilter;

    /**
     * The same list instance is handed to HomeCardAdapter, so rebuildCards refills it in place and
     * notifyDataSetChanged shows the new content; a null entry renders as the add card.
     */
    public final List<HomeCard> displayedCards = new ArrayList<>();
    public RecyclerView cardList;
    public HomeCardAdapter cardAdapter;
    public boolean sortMode = false;
    /**
     * Small-card flags for cards outside the custom room, keyed by HomeCard.getKey(); custom room
     * cards keep the flag on the card itself.
     */
    public JSONObject cardStates;

    public WeatherUtils.Location weatherLocation = WeatherUtils.getLocation();

    /**
     * Restores everything from StorageUtil so the screen can be drawn before any MQTT reply; the
     * room defaults to -2 when none was stored.
     */
    public void loadLocalState() {
        placeSettings = StorageUtil.getPlaceSettings();
        currentRoomId = StorageUtil.getHomeRoom(-2);
        currentFilter = StorageUtil.getHomeDevType();
        StorageUtil.getHomeDeviceList(devices);
        StorageUtil.loadScenes(scenes);
        StorageUtil.getGroupList(groups);
        StorageUtil.getHomeCards(favoriteCards);
        cardStates = StorageUtil.getHomeCardSmallEnable();
    }

    /**
     * Only looks views up; click listeners and the layout manager are attached in initViews, which
     * onStart calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        roomTabs = rootView.findViewById(R.id.tab_room);
        placeText = rootView.findViewById(R.id.tv_place);
        cardList = rootView.findViewById(R.id.recycler_view);
        lightFilter = rootView.findViewById(R.id.btn_light);
        curtainFilter = rootView.findViewById(R.id.btn_curtain);
        switchFilter = rootView.findViewById(R.id.btn_switch);
        musicFilter = rootView.findViewById(R.id.btn_music);
        gaciaFilter = rootView.findViewById(R.id.btn_gacia);
        sceneFilter = rootView.findViewById(R.id.btn_scene);
        sensorFilter = rootView.findViewById(R.id.btn_sensor);
        acFilter = rootView.findViewById(R.id.btn_ac);
        tcFilter = rootView.findViewById(R.id.btn_tc);
        weatherText = rootView.findViewById(R.id.tv_weather);
        tipsButton = rootView.findViewById(R.id.btn_tips);
        networkButton = rootView.findViewById(R.id.btn_network);
        tipsText = rootView.findViewById(R.id.tv_tips);
        return rootView;
    }

    @Override
    public void initViews() {
        // Every id here is routed to onClick, which dispatches on the view id.
        int[] clickIds = {
                R.id.tv_place,
                R.id.rl_title_bar,
                R.id.btn_room,
                R.id.btn_light,
                R.id.btn_curtain,
                R.id.btn_switch,
                R.id.btn_music,
                R.id.btn_gacia,
                R.id.btn_scene,
                R.id.btn_sensor,
                R.id.btn_ac,
                R.id.btn_tc,
                R.id.btn_tips,
                R.id.btn_network,
                R.id.tv_weather
        };
        for (int id : clickIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Two columns in a staggered grid, so cards of different heights pack together.
        cardList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Local state is loaded before initViews and refreshAll so the first draw uses cached data;
     * the network resync is started separately by updateSubscription from onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadLocalState();
        initViews();
        refreshAll();

        loadWeather();
    }

    /**
     * Starts the resync chain; canRefresh stays false until the chain ends or fails. A returned id
     * of -1 means the request could not be sent, so the error path runs immediately.
     */
    public final void requestPlaceSettings() {
        canRefresh = false;
        placeReqId = MqttRequests.registerCurrentPlace();
        if (placeReqId == -1) {
            onPlaceSettingsError();
        }
    }

    /**
     * Ends the chain early: re-enables refresh, hides loading and updates the tips, since the tip
     * may reflect network or MQTT state.
     */
    public final void onPlaceSettingsError() {
        canRefresh = true;
        hideLoading();
        updateTips();
        showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_get_place_settings));
    }

    /**
     * Persists the new settings before asking for devices from offset 0.
     */
    public final void onPlaceSettingsLoaded() {
        StorageUtil.putPlaceSettings(placeSettings);
        requestDeviceList(0);
    }

    /**
     * Requests device types 2, 11, 9, 5, 20 and 7 from the given offset. The reply handler passes
     * the value returned by MqttResponseParser.parseDeviceList back here as the next offset until
     * it returns 0 or -1.
     */
    public final void requestDeviceList(int offset) {
        List<Integer> devTypes = new ArrayList<>();
        devTypes.add(2);
        devTypes.add(11);
        devTypes.add(9);
        devTypes.add(5);
        devTypes.add(20);
        devTypes.add(7);
        deviceListReqId = MqttRequests.queryDevicesPage(
                offset,
                999,
                null,
                devTypes,
                null,
                MqttRequests.twoList
        );
        if (deviceListReqId == -1) {
            onDeviceListError();
        }
    }

    /**
     * Stops the chain before groups and scenes are requested.
     */
    public final void onDeviceListError() {
        canRefresh = true;
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_get_device));
    }

    /**
     * Reached once paging is done; saves the devices, then moves on to the group step.
     */
    public final void saveDevicesThenRequest() {
        StorageUtil.putHomeDeviceList(devices);
        requestCardOrder();
    }

    /**
     * Sends an entries query with an empty array, and onMqttMessageEvent parses its reply into
     * groups. If the query cannot be sent, the chain skips to saving the current groups and
     * requesting scenes, so a failed group step never stops scene loading.
     */
    public final void requestCardOrder() {
        sortReqId = MqttRequests.queryEntriesByArray(new JSONArray());
        if (sortReqId == -1) {
            saveGroupsThenScenes();
        }
    }

    /**
     * Also the target of a group reply or group timeout, so groups are saved whether or not new
     * ones arrived.
     */
    public final void saveGroupsThenScenes() {
        StorageUtil.putGroupList(groups);
        requestScenes();
    }

    /**
     * Last request of the chain; its reply is handled under sceneListReqId.
     */
    public final void requestScenes() {
        sceneListReqId = MqttRequests.queryScenes();
        if (sceneListReqId == -1) {
            onScenesError();
        }
    }

    /**
     * Final step of a successful chain: saves scenes and redraws everything, and only then reopens
     * refresh.
     */
    public final void onScenesLoaded() {
        StorageUtil.putSceneList(scenes);
        refreshAll();
        hideLoading();
        if (firstSync) {
            firstSync = false;
            showToast(R.string.data_synchronized);
        }
        canRefresh = true;
    }

    /**
     * Still redraws with whatever was loaded so far, but does not persist scenes.
     */
    public final void onScenesError() {
        refreshAll();
        hideLoading();
        canRefresh = true;
    }

    /**
     * 填充卡片信息
     */
    public final void rebuildCards() {
        // 房间集合
        final HashSet<Integer> roomIds = new HashSet<>();
        // 各房间包含的设备类型
        final HashMap<Integer, HashSet<Integer>> devTypeMap = new HashMap<>();

        // Devices derived from groups; they count toward rooms and types like real devices and
        // also feed the device cards below.
        final List<DeviceBean> list = new ArrayList<>();
        GroupBean.collectDevices(groups, list);

        // 此处首先添加自定义房间
        roomIds.add(-2);
        // 提取设备房间
        collectDeviceRooms(devices, roomIds, devTypeMap);
        // 提取群组房间
        collectDeviceRooms(list, roomIds, devTypeMap);
        // 提取场景房间
        collectSceneRooms(scenes, roomIds, devTypeMap);

        // 检查当前房间是否存在
        if (!roomIds.contains(currentRoomId)) {
            // 房间不存在，切换到自定义房间
            currentRoomId = -2;
        }
        // Each id in roomIds becomes one RoomBean: -2 and 0 get fixed names, and other ids are
        // looked up in placeSettings, falling back to an invalid-room name when the room is
        // missing or settings are not loaded. currentRoomName is filled in along the way for use
        // on the cards.
        roomList.clear();
        String currentRoomName = "";
        for (int roomId : roomIds) {
            RoomBean roomBean;
            if (roomId == -2) {
                roomBean = new RoomBean(
                        roomId,
                        0,
                        getString(R.string.home_custom_room)
                );
            } else if (roomId == 0) {
                roomBean = new RoomBean(
                        roomId,
                        0,
                        getString(R.string.room0)
                );
            } else {
                roomBean = placeSettings == null
                        ? null : placeSettings.findRoom(roomId);
                if (roomBean == null) {
                    // 找不到房间
                    roomBean = new RoomBean(
                            roomId,
                            0,
                            getString(R.string.room_invalid)
                    );
                }
            }
            roomList.add(roomBean);
            if (roomId == currentRoomId) {
                // 当前选中房间
                currentRoomName = roomBean.getName();
            }
        }
        // Ascending id puts the custom room -2 before room 0 and the real rooms as long as no id
        // is lower, which refreshRoomTabs relies on when it gives tab 0 the custom icon. Example:
        // ids {5, -2, 0} become -2, 0, 5.
        Collections.sort(roomList, (o1, o2) -> compareRooms(o1, o2));

        displayedCards.clear();
        // The custom room shows favorites; any other room shows the devices or scenes of the
        // current filter type.
        if (currentRoomId == -2) {
            // 显示自定义房间，列出主页卡片
            boolean refreshCards = false;
            // Every favorite stays in the list even when its device or scene is gone; such cards
            // are only marked invalid.
            for (HomeCard card : favoriteCards) {
                if (card.isScene()) {
                    // 场景卡片
                    SceneBean scene = findScene(card);
                    if (scene == null) {
                        card.setValid(false);
                    } else {
                        // 同步名称
                        if (card.syncScene(scene)) {
                            // Runs only when syncScene reports a change, and takes the room name
                            // from placeSettings.
                            card.setRoomName(placeSettings.getRoomName(
                                    scene.getRoomId()
                            ));
                            refreshCards = true;
                        }
                    }
                } else {
                    DeviceBean dev = findDevice(card);
                    if (dev == null) {
                        card.setValid(false);
                    } else {
                        // 同步名称
                        card.syncDevice(dev);
                        // Any matched device marks the list for saving, so one found device is
                        // enough to rewrite all favorites to storage.
                        refreshCards = true;
                    }
                }
                displayedCards.add(card);
            }
            // Appends the add card (null) at the end; it is left out in sort mode so it cannot be
            // dragged.
            if (!sortMode) {
                displayedCards.add(null);
            }
            if (refreshCards) {
                StorageUtil.putHomeCards(favoriteCards);
            }
        } else {
            // 普通房间，列出设备和场景
            HashSet<Integer> devTypeSet = devTypeMap.get(currentRoomId);
            // Every room in roomIds other than -2 got a type set from the collectors, so for a
            // current non-custom room this set is never empty.
            filterOptions.clear();
            if (devTypeSet != null) {
                filterOptions.addAll(devTypeSet);
            }
            // Falls back to whichever type the HashSet yields first, an order that follows no
            // priority; for example, a room holding only scenes switches the filter to 99. The new
            // filter is not stored here.
            if (!filterOptions.isEmpty() && !filterOptions.contains(currentFilter)) {
                // 选中类型不可用
                currentFilter = filterOptions.iterator().next();
            }
            // 过滤类型
            if (currentFilter == 99) {
                // 场景
                for (SceneBean scene : scenes) {
                    if (scene.getRoomId() != currentRoomId) {
                        continue;
                    }
                    // Scene cards are built fresh on every call, and their small flag comes from
                    // cardStates.
                    HomeCard card = new HomeCard(scene, currentRoomName);
                    card.setValid(true);
                    card.setSmall(
                            isCardChecked(card)
                    );
                    displayedCards.add(card);
                }
            } else {
                // 设备
                List<DeviceBean> list2 = DeviceBean.filterByDevType(devices, currentFilter);
                list2 = DeviceBean.filterByRoom(list2, currentRoomId);
                List<DeviceBean> list3 = DeviceBean.filterByDevType(list, currentFilter);
                list3 = DeviceBean.filterByRoom(list3, currentRoomId);
                // Group-derived devices filtered by the same type and room are merged in, and the
                // whole list is sorted by getSortName.
                list2.addAll(list3);
                Collections.sort(list2, (o1, o2) -> compareDevicesByName(o1, o2));
                for (DeviceBean dev : list2) {
                    HomeCard card;
                    // A device without a serial number stands for a group: its card takes the name
                    // from placeSettings by type and subgroup and is keyed by the subgroup instead
                    // of a serial.
                    if (dev.isSnEmpty()) {
                        String name = placeSettings.getGroupName(dev.getDevType(), dev.getSubgroup());
                        String roomName = currentRoomName;
                        card = new HomeCard(
                                currentRoomId,
                                dev.getDevType(), name,
                                roomName,
                                dev.getSubgroup()    // 通道
                        );
                    } else {
                        String name = dev.getName();
                        String description = DeviceBean.getDisplayName(dev);
                        card = new HomeCard(currentRoomId,
                                dev.getDevType(), name,
                                description,
                                currentRoomName,
                                dev.getSerialNumber()
                        );
                    }
                    // Copies the current device state onto the new card before its small flag is
                    // applied.
                    card.syncDevice(dev);
                    card.setSmall(
                            isCardChecked(card)
                    );
                    displayedCards.add(card);
                }
            }
        }
    }

    /**
     * Orders by ascending id through subtraction; for example, -2 against 3 gives -5, so the
     * custom room sorts first.
     */
    public static int compareRooms(RoomBean room, RoomBean other) {
        return room.getId() - other.getId();
    }

    /**
     * Uses String.compareTo on the sort names, so the order follows character codes and is
     * case-sensitive.
     */
    public static int compareDevicesByName(DeviceBean dev, DeviceBean other) {
        return dev.getSortName().compareTo(other.getSortName());
    }

    /**
     * 提取设备所在房间和设备类型
     */
    public final void collectDeviceRooms(
            List<DeviceBean> list,
            HashSet<Integer> roomIds,
            HashMap<Integer, HashSet<Integer>> devTypeMap
    ) {
        // Adds each device's room and records its device type under that room, creating the type
        // set on first use; repeated rooms and types collapse in the sets.
        for (DeviceBean dev : list) {
            // 房间
            int roomId = dev.getRoom();
            if (!roomIds.contains(roomId)) {
                roomIds.add(roomId);
            }
            // 设备类型
            int devType = dev.getDevType();
            HashSet<Integer> devTypeSet = devTypeMap.get(roomId);
            if (devTypeSet == null) {
                devTypeSet = new HashSet<>();
                devTypeMap.put(roomId, devTypeSet);
            }
            if (!devTypeSet.contains(devType)) {
                devTypeSet.add(devType);
            }
        }
    }

    /**
     * 提取场景所在房间
     */
    public final void collectSceneRooms(
            List<SceneBean> list, HashSet<Integer> roomIds,
            HashMap<Integer, HashSet<Integer>> devTypeMap
    ) {
        // Works like collectDeviceRooms, but every scene's room gets type 99, which makes the
        // scene filter appear there.
        for (SceneBean scene : list) {
            // 房间
            int roomId = scene.getRoomId();
            if (!roomIds.contains(roomId)) {
                roomIds.add(roomId);
            }
            // 场景类型
            HashSet<Integer> devTypeSet = devTypeMap.get(roomId);
            if (devTypeSet == null) {
                devTypeSet = new HashSet<>();
                devTypeMap.put(roomId, devTypeSet);
            }
            if (!devTypeSet.contains(99)) {
                devTypeSet.add(99);
            }
        }
    }

    /**
     * 刷新选中按钮的状态
     */
    public final void updateFilterButtons() {
        // The custom room hides the filter strip and shows the tips area, and other rooms do the
        // reverse; INVISIBLE keeps the hidden view's space reserved.
        if (currentRoomId == -2) {
            // 自定义房间，隐藏按钮
            rootView.findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.layout_tips).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_tips).setVisibility(View.INVISIBLE);
            // Each button is shown only when its type is in filterOptions and is checked when that
            // type equals currentFilter; the type values match those passed to selectFilter in
            // onClick.
            lightFilter.setVisibility(filterOptions.contains(
                    1
            ) ? View.VISIBLE : View.GONE);
            lightFilter.setChecked(currentFilter == 1);

            curtainFilter.setVisibility(filterOptions.contains(
                    3
            ) ? View.VISIBLE : View.GONE);
            curtainFilter.setChecked(currentFilter == 3);

            switchFilter.setVisibility(filterOptions.contains(
                    2
            ) ? View.VISIBLE : View.GONE);
            switchFilter.setChecked(currentFilter == 2);

            musicFilter.setVisibility(filterOptions.contains(
                    5
            ) ? View.VISIBLE : View.GONE);
            musicFilter.setChecked(currentFilter == 5);

            gaciaFilter.setVisibility(filterOptions.contains(
                    20
            ) ? View.VISIBLE : View.GONE);
            gaciaFilter.setChecked(currentFilter == 20);

            sceneFilter.setVisibility(filterOptions.contains(
                    99
            ) ? View.VISIBLE : View.GONE);
            sceneFilter.setChecked(currentFilter == 99);

            sensorFilter.setVisibility(filterOptions.contains(
                    7
            ) ? View.VISIBLE : View.GONE);
            sensorFilter.setChecked(currentFilter == 7);

            acFilter.setVisibility(filterOptions.contains(
                    11
            ) ? View.VISIBLE : View.GONE);
            acFilter.setChecked(currentFilter == 11);

            tcFilter.setVisibility(filterOptions.contains(
                    9
            ) ? View.VISIBLE : View.GONE);
            tcFilter.setChecked(currentFilter == 9);
        }
    }

    /**
     * Group cards are resolved by type, room and group id and converted to a DeviceBean through
     * toDevice; other cards are resolved by serial number. Returns null when nothing matches, and
     * callers treat that as an invalid card.
     */
    public final DeviceBean findDevice(HomeCard card) {
        DeviceBean dev;
        if (card.isGroup()) {
            // 群组
            GroupBean group = GroupBean.find(
                    groups, card.getType(),
                    card.getRoomId(),
                    card.getGroupId()
            );
            dev = group == null ? null : group.toDevice();
        } else {
            // 设备
            dev = DeviceBean.findBySerial(devices, card.getDeviceId());
        }
        return dev;
    }

    public final SceneBean findScene(HomeCard card) {
        return SceneBean.findById(scenes, card.getSceneId());
    }

    /**
     * Full redraw in dependency order: rebuildCards sets roomList, filterOptions and
     * currentFilter, which the tabs and filter buttons then read, and the adapter is notified
     * last.
     */
    public final void refreshAll() {
        placeText.setText(AppSession.getPlaceName());
        rebuildCards();
        refreshRoomTabs();
        updateFilterButtons();
        updateTips();
        refreshCardAdapter();
    }

    public final void refreshRoomTabs() {
        // Removes the listener first so the selectTab call below does not fire setRoom while tabs
        // are being rebuilt; it is added back at the end.
        roomTabs.clearOnTabSelectedListeners();

        // 移除多余的选项卡
        for (int ii = roomTabs.getTabCount() - 1; ii >= roomList.size(); ii--) {
            // Trims surplus tabs from the end; the remaining tabs are reused, with only their tag
            // and text updated.
            roomTabs.removeTabAt(ii);
        }
        int index = 0;
        for (int jj = 0, len = roomList.size(); jj < len; jj++) {
            RoomBean roomBean = roomList.get(jj);
            TabLayout.Tab tab = roomTabs.getTabAt(jj);
            if (tab == null) {
                // 新房间
                tab = roomTabs.newTab();
                roomTabs.addTab(tab);
            }
            tab.setTag(roomBean);
            if (!roomBean.getName().equals(tab.getText())) {
                tab.setText(roomBean.getName());
            }
            // Only the first tab gets the custom-room icon, which lines up with room -2 because
            // roomList is sorted by id.
            if (jj == 0) {
                tab.setIcon(R.drawable.ic_room_custom);
            }
            // index stays 0 when no room matches currentRoomId.
            if (roomBean.hasId(currentRoomId)) {
                index = jj;
            }
        }

        if (index != roomTabs.getSelectedTabPosition()) {
            // 选中选项卡
            TabLayout.Tab tab = roomTabs.getTabAt(index);
            roomTabs.selectTab(tab, true);
        }

        // A tab selected by the user is the only way this listener reaches setRoom; the tag holds
        // the RoomBean set above.
        roomTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 进入新房间
                RoomBean roomBean = (RoomBean) tab.getTag();
                setRoom(roomBean.getId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        adjustTabMargins();
    }

    /**
     * 调整第一个Tab的右边距
     */
    public final void adjustTabMargins() {
        // Takes the tab strip inside the TabLayout and its first tab view, then replaces the
        // layout params of that tab view's first child with wrap-content params that carry a right
        // margin of dp_3. The casts assume the strip and the first tab view are LinearLayouts.
        LinearLayout tabLayout = (LinearLayout) roomTabs.getChildAt(0);
        ViewGroup child = (LinearLayout) tabLayout.getChildAt(0);
        if (child != null) {
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(
                    0,
                    0,
                    getResources().getDimensionPixelSize(R.dimen.dp_3),
                    0
            );
            child.getChildAt(0).setLayoutParams(layoutParams);
        }
    }

    public TextView tipsText;
    /**
     * Shows one tip, chosen in priority order: sort mode, no network, no MQTT, no devices or
     * groups, no favorites, then the normal tip. The network button appears only for the network
     * and MQTT cases, and the tips button only in sort mode, where onClick uses it to leave sort
     * mode.
     */
    public final void updateTips() {
        tipsButton.setVisibility(sortMode ? View.VISIBLE : View.GONE);
        networkButton.setVisibility(View.GONE);
        if (sortMode) {
            tipsText.setText(R.string.home_tips_sort);
        } else if (!NetworkUtils.isConnected()) {
            tipsText.setText(R.string.home_tips_network);
            networkButton.setVisibility(View.VISIBLE);
        } else if (!MyMqttService.isConnected()) {
            tipsText.setText(R.string.home_tips_mqtt);
            networkButton.setVisibility(View.VISIBLE);
        } else if (devices.isEmpty() && groups.isEmpty()) {
            tipsText.setText(R.string.home_tips_device);
        } else if (favoriteCards.isEmpty()) {
            tipsText.setText(R.string.home_tips_card);
        } else {
            tipsText.setText(R.string.home_tips_normal);
        }
    }

    /**
     * Creates the adapter once, around displayedCards; later calls only notify it. Dragging starts
     * disabled and is switched on by setSortMode.
     */
    public final void refreshCardAdapter() {
        if (cardAdapter == null) {
            cardAdapter = new HomeCardAdapter(R.layout.item_home_card, displayedCards);
            BaseDraggableModule itemDragHelper = cardAdapter.getDraggableModule();
            itemDragHelper.setDragEnabled(false);
            itemDragHelper.setSwipeEnabled(false);
            itemDragHelper.getItemTouchHelperCallback().setDragMoveFlags(15);
            // The drag callbacks keep favoriteCards in step with the moved card, which works
            // because in sort mode the shown list is favoriteCards in the same order with no add
            // card.
            itemDragHelper.setOnItemDragListener(new OnItemDragListener() {
                @Override
                public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                    // 缩回原始大小
                    viewHolder.itemView.setScaleX(1F);
                    // Restores the 0.8 scale applied when the drag started; the new order is saved
                    // only here, once per drag.
                    viewHolder.itemView.setScaleY(1F);
                    // 保存卡片顺序
                    StorageUtil.putHomeCards(favoriteCards);
                }

                @Override
                public void onItemDragMoving(RecyclerView.ViewHolder srcViewHolder, int src, RecyclerView.ViewHolder targetViewHolder, int target) {
                    // 移动卡片位置
                    HomeCard card = favoriteCards.get(src);
                    favoriteCards.remove(src);
                    favoriteCards.add(target, card);
                }

                @Override
                public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                    // 缩小
                    viewHolder.itemView.setScaleX(0.8F);
                    viewHolder.itemView.setScaleY(0.8F);
                }
            });
            // Only the two enable views produce child clicks, which go to onCardButtonClick.
            cardAdapter.addChildClickViewIds(R.id.tv_enable, R.id.tv_enable_small);
            cardAdapter.setOnItemChildClickListener((adapter, view, position) -> onCardButtonClick(adapter, view, position));
            cardAdapter.setOnItemClickListener((adapter, view, position) -> onCardClick(adapter, view, position));
            cardAdapter.setOnItemLongClickListener((adapter, view, position) -> onCardLongClick(adapter, view, position));
            cardList.setAdapter(cardAdapter);
            cardAdapter.setUseEmpty(true);
            cardAdapter.setEmptyView(R.layout.item_no_data2);
        } else {
            // 刷新列表
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each show-dialog method below blocks refresh while its dialog is open and, when the dialog
     * closes, starts a full resync so changes made in it are reloaded. This one opens a
     * CurtainDialog.
     */
    public final void showDeviceEditDialog(DeviceBean dev) {
        canRefresh = false;

        new CurtainDialog(requireActivity()).setDevice(dev).setDismissListener(() -> onEditDone()).show();
    }

    private void onEditDone() {
        requestPlaceSettings();
    }

    public final void showDeviceBindDialog(DeviceBean dev) {
        canRefresh = false;
        // Also receives placeSettings and scenes.
        new DeviceBindDialog(requireActivity()).setDevice(dev).setPlaceSettings(placeSettings).setScenes(scenes)
                .setDismissListener(() -> onBindDone()).show();
    }

    private void onBindDone() {
        requestPlaceSettings();
    }

    public final void showDeviceRemoveDialog(DeviceBean dev) {
        canRefresh = false;
        new AcControlDialog(requireActivity()).setDevice(dev).setDismissListener(() -> onRemoveDone()).show();
    }

    private void onRemoveDone() {
        requestPlaceSettings();
    }

    public final void showDeviceRenameDialog(DeviceBean dev) {
        canRefresh = false;
        new DeviceRenameDialog(requireActivity()).setDevice(dev).setDismissListener(() -> onRenameDone()).show();
    }

    private void onRenameDone() {
        requestPlaceSettings();
    }

    public final void showDeviceSettingDialog(DeviceBean dev) {
        canRefresh = false;
        new LightControlDialog(requireActivity()).setDevice(dev).setDismissListener(() -> onLightSettingDone()).show();
    }

    private void onLightSettingDone() {
        requestPlaceSettings();
    }

    /**
     * Resyncs through the dialog's close listener rather than a dismiss listener.
     */
    public final void showDeviceSpecDialog(DeviceBean dev) {
        canRefresh = false;
        new MusicPlayDialog(requireActivity()).setDevice(dev).setCloseListener(() -> onSpecDone()).show();
    }

    public final void showDeviceInfoDialog(DeviceBean dev) {
        canRefresh = false;
        new SwitchControlDialog(requireActivity()).setDevice(dev)
                .setDismissCallback(() -> onDeviceDetailDone()).show();
    }

    private void onDeviceDetailDone() {requestPlaceSettings();}

    private void onSpecDone() {
        requestPlaceSettings();
    }

    /**
     * Refuses when place settings are missing or there is nothing to pick from. Dismissing only
     * reopens refresh, while picking cards adds them and resyncs.
     */
    public final void showCardPicker() {
        if (placeSettings == null) {
            showToast(R.string.home_gw_null);
        } else if (devices.isEmpty() && groups.isEmpty() && scenes.isEmpty()) {
            showToast(R.string.home_device_null);
        } else {
            canRefresh = false;
            new CardSelectDialog(requireContext()).setPlaceSettings(placeSettings).setDevices(devices).setGroups(groups)
                    .setScenes(scenes).setExistingCards(favoriteCards).
                    setDismissListener(() -> allowRefresh()).
                    setSelectionListener((cards) -> onCardsSelected(cards)).show();
        }
    }

    private void allowRefresh() {
        canRefresh = true;
    }

    /**
     * addCardsFromSet appends in HashSet iteration order, so cards picked together come in no
     * particular order.
     */
    private void onCardsSelected(HashSet<HomeCard> cards) {
        canRefresh = true;
        addCardsFromSet(cards);
        requestPlaceSettings();
    }

    /**
     * Offers the same roomList that backs the tabs.
     */
    public final void showRoomPicker() {
        new RoomChoiceDialog(requireContext()).setRooms(roomList).
                setOnRoomSelectedListener(roomBean -> onRoomPicked(roomBean)).show();
    }

    private void onRoomPicked(RoomBean roomBean) {
        setRoom(roomBean.getId());
    }

    /**
     * A scene runs only after it is confirmed in a popup anchored to the card.
     */
    public final void showSceneConfirm(View view, int sceneId) {
        new ActionPopupWindow(R.layout.item_home_scene_exec_confirm, view).setOnItemClickListener(
                (v) -> onSceneExecConfirmed(sceneId, v)
        ).showAnchored();
    }

    private void onSceneExecConfirmed(int sceneId, View view) {
        executeScene(sceneId);
    }

    /**
     * Sends queryItemById with the scene id; the outcome arrives as a reply matched against
     * sceneExecReqId.
     */
    public final void executeScene(int sceneId) {
        sceneExecReqId = MqttRequests.queryItemById(sceneId);
        if (sceneExecReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Handles the on/off button on a card: flips the card, copies the new state to the matching
     * DeviceBean, then sends the command for the card type. All cards are redrawn at the end, so
     * the new state shows before any reply arrives.
     */
    private void onCardButtonClick(BaseQuickAdapter<?, ?> adapter, View v, int position) {
        HomeCard card = cardAdapter.getItem(position);
        if (card == null) {
            showToast(R.string.err_impossible);
            return;
        }
        DeviceBean dev = findDevice(card);
        if (dev == null) {
            showToast(R.string.home_card_invalid);
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.tv_enable || viewId == R.id.tv_enable_small) {
            // Pauses 120 ms on the calling thread before acting.
            DelayUtils.sleep(120L);

            // 执行指令
            card.toggle();
            if (card.getType() == 11) {
                // 空调
                dev.setPowerOnFlag(card.isOn());
                // Air conditioner power is sent as sub-attribute 19 with the device's power flag.
                executeControl(dev, 19, dev.getPowerOnFlag());
            } else if (card.getType() == 2) {
                // 开关
                dev.setAllRelays(card.isOn());
                // A switch sets every relay to the card state, and the relay commands go out one
                // by one on a background thread.
                sendControlInBackground(dev);
            } else if (card.getType() == 1) {
                // 灯光
                dev.setOn(card.isOn());
                sendDeviceState(dev, dev.getOn(), -1D, -1, -1, false);
            } else if (card.getType() == 3) {
                // 窗帘
                dev.setTravelFlag(card.isOn());
                // The card level is copied from the device travel after the flag changes; action 1
                // is sent when on and 2 when off, together with that travel.
                card.setLevel(dev.getTravel());

                sendDeviceAction(dev, card.isOn() ? 1 : 2, dev.getTravel());
            } else if (card.getType() == 9) {
                // 温控
                dev.setPowerState(card.isOn());
                int attrId;
                // The attribute id depends on the control mode: 2 sends 33, 3 sends 35, and any
                // other mode sends 19.
                if (dev.getControlMode() == 2) {
                    attrId = 33;
                } else if (dev.getControlMode() == 3) {
                    attrId = 35;
                } else {
                    attrId = 19;
                }
                setValueControl(dev, attrId, dev.getPowerState());
            } else if (card.getType() == 5) {
                // 音乐
                dev.setPlayState(card.isOn());
                // sendModeControl picks its sub-attribute from isPlaying after the play state has
                // been set.
                sendModeControl(dev);
            } else if (card.getType() == 20) {
                // Gacia
                card.toggle();
                // The second card.toggle() in this branch undoes the first, so a Gacia card's on
                // state is unchanged and the info dialog opens instead of a command being sent.
                dev.setRoomName(card.getRoomName());
                dev.setName(card.getName());
                showDeviceInfoDialog(dev);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null item is the add card. Device cards first copy the card's name and room into the
     * device, then open a dialog by type; type 7 has no branch, so a tap does nothing.
     */
    private void onCardClick(BaseQuickAdapter<?, ?> adapter, View v, int position) {
        HomeCard card = cardAdapter.getItem(position);
        if (card == null) {
            // “+”按钮
            showCardPicker();
        } else if (card.isScene()) {
            // 场景卡片
            // 确认后执行场景
            showSceneConfirm(v, card.getSceneId());
        } else {
            DeviceBean dev = findDevice(card);
            if (dev == null) {
                showToast(R.string.home_card_invalid);
            } else {
                dev.setRoomName(card.getRoomName());
                dev.setName(card.getName());
                if (card.getType() == 1) {
                    showDeviceSettingDialog(dev);
                } else if (card.getType() == 3) {
                    showDeviceEditDialog(dev);
                } else if (card.getType() == 2) {
                    showDeviceBindDialog(dev);
                } else if (card.getType() == 11) {
                    showDeviceRenameDialog(dev);
                } else if (card.getType() == 9) {
                    showDeviceRemoveDialog(dev);
                } else if (card.getType() == 5) {
                    showDeviceSpecDialog(dev);
                } else if (card.getType() == 20) {
                    showDeviceInfoDialog(dev);
                }
            }
        }
    }

    /**
     * Builds a menu whose options depend on the room and list sizes, and onChoiceSelected
     * dispatches the chosen id. Returns true to consume the press in sort mode and when a menu is
     * shown, and false for the add card.
     */
    private boolean onCardLongClick(BaseQuickAdapter<?, ?> adapter, View v, int position) {
        if (sortMode) {
            // 排序模式，忽略长按
            return true;
        }
        HomeCard card = cardAdapter.getItem(position);
        if (card == null) {
            return false;
        }
        // The first option always switches the card to the other size: id 0 for large, id 1 for
        // small.
        List<ChoiceItem> list = new ArrayList<>();
        // 选项1：卡片样式
        if (card.isSmall()) {
            // 大卡片
            list.add(new ChoiceItem(0, getString(R.string.home_card_large)));
        } else {
            // 小卡片
            list.add(new ChoiceItem(1, getString(R.string.home_card_small)));
        }
        // Sorting options exist only in the custom room with at least two favorites; move-to-top
        // is left out for the card already at position 0.
        if (currentRoomId == -2 && favoriteCards.size() > 1) {
            // 选项2：主页可排序
            if (position != 0) {
                // 不是第一个
                list.add(new ChoiceItem(3, getString(R.string.home_card_sort_top)));
            }
            list.add(new ChoiceItem(4, getString(R.string.home_card_sort_manual)));
            list.add(new ChoiceItem(5, getString(R.string.home_card_sort_auto)));
        }
        // In the custom room, cards can be removed one at a time, or all at once when there is
        // more than one; in other rooms, a card not yet among the favorites can be added.
        if (currentRoomId == -2) {
            // 选项3：主页可删除
            list.add(new ChoiceItem(6, getString(R.string.home_card_del)));
            if (favoriteCards.size() > 1) {
                list.add(new ChoiceItem(7, getString(R.string.home_card_clear)));
            }
        } else if (!HomeCard.containsCard(favoriteCards, card)) {
            // 选项4：添加到主页
            list.add(new ChoiceItem(8, getString(R.string.home_card_favorite)));
        }
        // && binds tighter than ||, so this reads as the custom room with more than two favorites,
        // or another room with more than two displayed cards. Example: a normal room with 3 cards
        // offers both all-size options.
        if (currentRoomId == -2
                && favoriteCards.size() > 2
                || currentRoomId != -2
                && displayedCards.size() > 2) {
            // 选项5：所有卡片显示为大卡片或小卡片
            list.add(new ChoiceItem(9, getString(R.string.home_card_all_large)));
            list.add(new ChoiceItem(10, getString(R.string.home_card_all_small)));
        }
        // The dialog title is the card's name, and the chosen item is passed back together with
        // the card and its position.
        new ChoiceDialog(requireActivity()).setItems(list).setTitleText(card.getName()).setShowCancel(true)
                .setOnChoiceListener(item -> onChoiceSelected(card, position, item)).show();
        return true;
    }


    private void onChoiceSelected(HomeCard card, int position, ChoiceItem item) {
        // Choice values are read back as int ids; id 2 is never offered.
        int id = (int) item.getValue();
        if (id == 0 || id == 1) {
            // 大/小卡片
            setCardChecked(card, id == 1);
        } else if (id == 3) {
            // 移动到第一个
            moveCardToTop(card, position);
        } else if (id == 4) {
            // 手动排序
            setSortMode(true);
        } else if (id == 5) {
            // 自动排序
            sortCardsByPriority();
        } else if (id == 6) {
            // 移除主页
            removeCardAt(position);
        } else if (id == 7) {
            // 清空卡片
            clearCards();
        } else if (id == 8) {
            // 加入主页
            addCard(card);
        } else if (id == 9 || id == 10) {
            // 所有卡片大/小样式
            setAllCardsChecked(card, id == 10);
        }
    }

    /**
     * pos comes from the adapter, which in the custom room lists favoriteCards in the same order,
     * so it indexes favoriteCards directly. The view is redrawn before the list is saved.
     */
    public final void moveCardToTop(HomeCard card, int pos) {
        favoriteCards.remove(pos);
        favoriteCards.add(0, card);
        refreshAll();
        StorageUtil.putHomeCards(favoriteCards);
    }

    public final void removeCardAt(int pos) {
        favoriteCards.remove(pos);
        refreshAll();
        StorageUtil.putHomeCards(favoriteCards);
    }

    /**
     * No redraw: this option is offered only outside the custom room, so the current view does not
     * change, and the card appears when the custom room is next rebuilt.
     */
    public final void addCard(HomeCard card) {
        favoriteCards.add(card);
        StorageUtil.putHomeCards(favoriteCards);
    }

    /**
     * Appends every picked card, then redraws and saves once.
     */
    public final void addCardsFromSet(HashSet<HomeCard> cards) {
        for (HomeCard card : cards) {
            favoriteCards.add(card);
        }
        refreshAll();
        StorageUtil.putHomeCards(favoriteCards);
    }

    public final void clearCards() {
        favoriteCards.clear();
        refreshAll();
        StorageUtil.putHomeCards(favoriteCards);
    }

    /**
     * Reorders favorites with compareCards, then redraws and saves.
     */
    public final void sortCardsByPriority() {
        Collections.sort(favoriteCards, (o1, o2) -> compareCards(o1, o2));
        refreshAll();
        StorageUtil.putHomeCards(favoriteCards);
    }

    /**
     * 依次按房间、类型、名称排序
     */
    public static int compareCards(HomeCard card, HomeCard other) {
        // Compares room id first, then type, then name. Example: (room 2, type 1, "B") sorts
        // before (room 2, type 3, "A") because type 1 is less than 3.
        if (card.getRoomId() != other.getRoomId()) {
            return card.getRoomId() - other.getRoomId();
        }
        if (card.getType() != other.getType()) {
            return card.getType() - other.getType();
        }
        return card.getName().compareTo(other.getName());
    }

    /**
     * On success, writes city, weather and temperature into the weather text; on failure, the
     * previous text stays in place.
     */
    public final void loadWeather() {
        new WeatherUtils().getWeather(new WeatherUtils.Callback() {
            @Override
            public void onWeatherSuccess(WeatherUtils.Location location, WeatherUtils.Forecast forecast) {
                weatherText.setText(getString(R.string.home_weather_format,
                        location.getCity(),
                        forecast.getWeather(),
                        forecast.getTemp()));
            }

            @Override
            public void onWeatherFail(WeatherUtils.Location location) {
            }
        });
    }

    /**
     * 编辑顶部城市
     */
    public final void showLocationPicker() {
        new LocationPickerDialog(requireActivity())
                .setOnLocationSelectListener(this::onWeatherLocationChanged)
                .show();
    }
    /**
     * Shows a preparing text with the new city right away, then asks for the weather again.
     */
    private void onWeatherLocationChanged(WeatherUtils.Location location) {
        this.weatherLocation = location;
        weatherText.setText(getString(R.string.home_weather_prepare,
                this.weatherLocation.getCity()));
        // 编辑后，马上更新天气
        loadWeather();
    }

    /**
     * Used by a tap on the title bar to return to the top of the grid.
     */
    public final void scrollListTo(int position) {
        cardList.scrollToPosition(position);
    }

    /**
     * Persists the filter and redraws; rebuildCards still replaces it if the current room lacks
     * that type.
     */
    public final void selectFilter(int devType) {
        currentFilter = devType;
        StorageUtil.putHomeDevType(devType);
        refreshAll();
    }

    /**
     * Toggles dragging in the adapter. The redraw runs only in the custom room, where it removes
     * or restores the add card and switches the tips.
     */
    public final void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
        cardAdapter.getDraggableModule().setDragEnabled(sortMode);
        // 刷新选项卡
        if (currentRoomId == -2) {
            refreshAll();
        }
    }

    /**
     * A call for the current room does nothing. Leaving the custom room also leaves sort mode,
     * since dragging only reorders favorites.
     */
    public final void setRoom(int roomId) {
        if (currentRoomId != roomId) {
            currentRoomId = roomId;
            StorageUtil.putHomeRoom(roomId);
            refreshAll();
            if (sortMode && roomId != -2) {
                // 退出排序模式
                setSortMode(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // Connecting starts a resync unless one is already running, a dialog is open or cards are
        // being sorted; disconnecting only refreshes the tips.
        if (event.isConnected()) {
            // MQTT连接成功
            if (canRefresh && !sortMode) {
                requestPlaceSettings();
            }
        } else {
            // MQTT连接断开
            updateTips();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int reqId = event.getRequestId();
        int rc = event.getResultCode();
        // State events trigger a full resync under the same guard. Other messages are matched by
        // request id in a fixed order, so the first matching field wins.
        if (MqttRequests.isStateEvent(event.getTopic())) {
            // 需要重新获取数据
            if (canRefresh && !sortMode) {
                requestPlaceSettings();
            }
        } else if (reqId == batchCtrlReqId || reqId == dimmerReqId
                || reqId == powerReqId || reqId == valueReqId
                || reqId == setValueReqId || reqId == modeReqId) {
            // 控制设备返回
            if (rc != 0) {
                // A control reply produces a toast only for a nonzero result code; success stays
                // silent because the card was already updated locally.
                showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
            }
        } else if (reqId == sceneExecReqId) {
            // 执行场景返回
            if (rc == 0) {
                showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.home_scene_exec_success));
            } else {
                showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
            }
        } else if (reqId == placeReqId) {
            // 获取网关设置信息返回
            PlaceSettingsBean bean = MqttResponseParser.parsePlaceSettings(event);
            // A null parse result ends the chain through the same path as a failed send.
            if (bean == null) {
                onPlaceSettingsError();
            } else {
                placeSettings = bean;
                onPlaceSettingsLoaded();
            }
        } else if (reqId == deviceListReqId) {
            // 查询设备列表返回
            int pageSize = MqttResponseParser.parseDeviceList(event, devices);
            if (pageSize == -1) {
                // 获取设备信息失败
                onDeviceListError();
            } else if (pageSize == 0) {
                saveDevicesThenRequest();
            } else {
                requestDeviceList(pageSize);
            }
        } else if (reqId == sortReqId) {
            // 群组列表返回
            MqttResponseParser.parseGroupList(event, groups);
            // The reply to the entries query is parsed into groups, and scenes are requested
            // regardless of what the parse found.
            saveGroupsThenScenes();
        } else if (reqId == sceneListReqId) {
            // 场景列表返回
            if (MqttResponseParser.parseScenes(event, scenes)) {
                // Scenes are sorted before they are stored and displayed.
                SceneBean.sort(scenes);
                onScenesLoaded();
            } else {
                onScenesError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // Timeouts mirror reply handling: control and scene-execution timeouts show a toast, place
        // and device timeouts end the chain, a group timeout continues to scenes, and a scene
        // timeout ends the chain without saving.
        int reqId = event.getRequestId();
        if (reqId == powerReqId || reqId == batchCtrlReqId
                || reqId == dimmerReqId || reqId == sceneExecReqId
                || reqId == valueReqId || reqId == setValueReqId
                || reqId == modeReqId) {
            // 控制设备超时
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        } else if (reqId == placeReqId) {
            // 查询网关设置超时
            onPlaceSettingsError();
        } else if (reqId == deviceListReqId) {
            // 查询设备列表超时
            onDeviceListError();
        } else if (reqId == sortReqId) {
            // 群组列表超时
            saveGroupsThenScenes();
        } else if (reqId == sceneListReqId) {
            // 场景列表超时
            onScenesError();
        }
    }

    /**
     * Turns listening on or off. When the fragment is visible and subscribe is true, it registers
     * with EventBus once, resyncs if MQTT is ready and loads the weather. Otherwise it
     * unregisters, leaves sort mode and resets canRefresh and firstSync, so the next visible
     * period starts fresh.
     */
    public final void updateSubscription(boolean subscribe) {
        if (!isHidden() && subscribe) {
            // 不处于隐藏状态，订阅
            if (!EventBus.getDefault().isRegistered(this)) {
                // 没有订阅
                EventBus.getDefault().register(this);
            }
            if (mqttReady) {
                // MQTT就绪，请求网关信息
                requestPlaceSettings();
            }
            loadWeather();
        } else {
            // 结束订阅
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (sortMode) {
                // 退出排序模式
                setSortMode(false);
            }
            canRefresh = true;
            firstSync = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes only when the fragment is not hidden; mqttReady is set afterwards, so later
        // visible resumes always attempt a resync.
        updateSubscription(!isHidden());
        mqttReady = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening whenever the fragment pauses.
        updateSubscription(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding unsubscribes, and showing subscribes only if the fragment is also resumed.
        updateSubscription(!hidden && isResumed());
    }

    @Override
    public void onClick(View v) {
        // BaseFragment's onClick runs before the id dispatch below.
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.tv_place) {
            startActivity(new Intent(requireContext(), PlaceMgmtActivity.class));
        } else if (viewId == R.id.tv_weather) {
            showLocationPicker();
        } else if (viewId == R.id.rl_title_bar) {
            scrollListTo(0);
        } else if (viewId == R.id.btn_room) {
            showRoomPicker();
        } else if (viewId == R.id.btn_light) {
            selectFilter(1);
        } else if (viewId == R.id.btn_curtain) {
            selectFilter(3);
        } else if (viewId == R.id.btn_switch) {
            selectFilter(2);
        } else if (viewId == R.id.btn_music) {
            selectFilter(5);
        } else if (viewId == R.id.btn_gacia) {
            // Gacia
            selectFilter(20);
        } else if (viewId == R.id.btn_scene) {
            selectFilter(99);
        } else if (viewId == R.id.btn_sensor) {
            selectFilter(7);
        } else if (viewId == R.id.btn_ac) {
            selectFilter(11);
        } else if (viewId == R.id.btn_tc) {
            selectFilter(9);
        } else if (viewId == R.id.btn_tips) {
            setSortMode(false);
        } else if (viewId == R.id.btn_network) {
            new NetworkDiagnosisDialog(requireActivity()).show();
        }
    }

    /**
     * Runs the relay loop off the main thread so its 25 ms pauses do not block the UI.
     */
    public final void sendControlInBackground(DeviceBean dev) {
        new Thread(() -> executeDeviceCommands(dev)).start();
    }

    /**
     * Sends one request per relay index, from 0 to getRelayCount() minus 1, with that relay's
     * state, and stops at the first send that returns -1. Example: a device with 3 relays sends
     * indexes 0, 1 and 2, with 25 ms between them.
     */
    private void executeDeviceCommands(DeviceBean dev) {
        for (int kk = 0; kk < dev.getRelayCount(); kk++) {
            batchCtrlReqId = MqttRequests.setRelayState(
                    dev.getSerialNumber(),
                    kk,
                    dev.getRelay(kk)
            );
            if (batchCtrlReqId == -1) {
                showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
                break;
            }
            SystemClock.sleep(25);
        }
    }

    /**
     * Sends power, dimmer, color and saturation in one light request addressed by serial, subgroup
     * and room; the card toggle passes -1 for dimmer, color and saturation.
     */
    public final void sendDeviceState(
            DeviceBean device, int power,
            double dimmer, int color, int colorSat,
            boolean syncDimmer2
    ) {
        powerReqId = MqttRequests.setLight(
                device.getSerialNumber(),
                device.getSubgroup(),
                device.getRoom(),
                power, dimmer,
                color, colorSat,
                syncDimmer2
        );
        if (powerReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Sends an action with a level to the device addressed by serial, subgroup and room; the
     * curtain toggle uses it with action 1 or 2.
     */
    public final void sendDeviceAction(
            DeviceBean device, int action,
            double dimmer
    ) {
        dimmerReqId = MqttRequests.controlDevice(
                device.getSerialNumber(),
                device.getSubgroup(),
                device.getRoom(),
                action, dimmer
        );
        if (dimmerReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    public final void sendModeControl(DeviceBean device) {
        // After the card has set the play state, a playing device sends sub-attribute 5 and a
        // stopped one sends 7.
        int subAttrId = device.isPlaying() ? 5 : 7;
        modeReqId = MqttRequests.sendDeviceAction(
                device.getSerialNumber(),
                subAttrId, null
        );
        if (modeReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Generic single-value write addressed by serial and sub-attribute id; the air conditioner
     * toggle uses it for power.
     */
    public final <T> void executeControl(DeviceBean device, int subAttrId, T value) {
        valueReqId = MqttRequests.setDeviceValue(
                device.getSerialNumber(),
                subAttrId, value
        );
        if (valueReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Unlike executeControl, also passes the device's control mode along with the attribute id.
     */
    public final <T> void setValueControl(DeviceBean device, int attrId, T value) {
        setValueReqId = MqttRequests.setDeviceAttribute(
                device.getSerialNumber(), device.getControlMode(),
                attrId, value
        );
        if (setValueReqId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Custom room cards carry their own small flag; other cards look it up in cardStates, where a
     * missing key yields false, so new cards start large.
     */
    public final boolean isCardChecked(HomeCard card) {
        if (currentRoomId == -2) {
            return card.isSmall();
        }
        return cardStates.optBoolean(card.getKey());
    }

    /**
     * Saves through the same store that isCardChecked reads, so the choice survives the next
     * rebuildCards.
     */
    public final void setCardChecked(HomeCard card, boolean checked) {
        card.setSmall(checked);
        if (currentRoomId == -2) {
            StorageUtil.putHomeCards(favoriteCards);
        } else {
            try {
                cardStates.put(card.getKey(), checked);
                StorageUtil.putHomeCardSmallEnable(cardStates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        refreshCardAdapter();
    }

    /**
     * In the custom room, applies to every favorite; in other rooms, applies to the cards
     * currently shown and writes every key before saving cardStates once.
     */
    public final void setAllCardsChecked(HomeCard card, boolean checked) {
        if (currentRoomId == -2) {
            for (HomeCard card2 : favoriteCards) {
                card2.setSmall(checked);
            }
            StorageUtil.putHomeCards(favoriteCards);
        } else {
            for (HomeCard card2 : displayedCards) {
                card2.setSmall(checked);
                try {
                    cardStates.put(card2.getKey(), checked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            StorageUtil.putHomeCardSmallEnable(cardStates);
        }
        refreshCardAdapter();
    }

    /**
     * Renders HomeCard items, including the null add card, and implements DraggableModule so the
     * adapter library supplies the drag helper set up in refreshCardAdapter.
     */
    public class HomeCardAdapter extends BaseQuickAdapter<HomeCard, BaseViewHolder>
            implements DraggableModule {

        public HomeCardAdapter(
                int layoutResId,
                List<HomeCard> data
        ) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, HomeCard card) {
            // 禁止回收复用
            holder.setIsRecyclable(false);

            // A null item shows only the add icon on the neutral background and skips the rest of
            // the binding.
            if (card == null) {
                // 添加卡片
                holder.setGone(R.id.layout_normal, true);
                holder.setGone(R.id.layout_small, true);
                holder.setGone(R.id.iv_null, false);
                holder.setBackgroundResource(R.id.root, R.drawable.shape_card_0);
                return;
            }
            holder.setGone(R.id.iv_null, true);

            // 设置样式
            TextView textView, textView2;
            CheckedTextView checkedTextView, checkedTextView2;
            CheckedTextView checkedTextView3;
            ImageView imageView, imageView2;
            // The small and large layouts share tv_room, tv_icon and iv_scene_icon but have their
            // own name, value and enable views; the references chosen here are used for the rest
            // of the binding.
            if (card.isSmall()) {
                // 小卡片
                holder.setGone(R.id.layout_normal, true);
                holder.setGone(R.id.layout_small, false);
                checkedTextView = holder.findView(R.id.tv_name_small);
                textView = holder.findView(R.id.tv_room);
                textView2 = holder.findView(R.id.tv_value_small);
                checkedTextView2 = holder.findView(R.id.tv_icon);
                imageView = holder.findView(R.id.iv_name_icon);
                imageView2 = holder.findView(R.id.iv_scene_icon);
                checkedTextView3 = holder.findView(R.id.tv_enable_small);
            } else {
                // 大卡片
                holder.setGone(R.id.layout_normal, false);
                holder.setGone(R.id.layout_small, true);
                checkedTextView = holder.findView(R.id.tv_name);
                textView = holder.findView(R.id.tv_room);
                textView2 = holder.findView(R.id.tv_value);
                checkedTextView2 = holder.findView(R.id.tv_icon);
                imageView = holder.findView(R.id.iv_room_icon);
                imageView2 = holder.findView(R.id.iv_scene_icon);
                checkedTextView3 = holder.findView(R.id.tv_enable);
            }
            int[] cardBackgrounds = {
                    R.drawable.shape_card_1,
                    R.drawable.shape_card_2,
                    R.drawable.shape_card_3,
                    R.drawable.shape_card_4,
                    R.drawable.shape_card_5,
                    R.drawable.shape_card_6,
                    R.drawable.shape_card_7,
            };
            int iconDrawableId = 0;
            // 辅助 值图标
            int enableDrawableId = R.drawable.ic_switch_vert;
            // 主标题 房间名称
            String name = card.getName();
            String roomName = card.getRoomName();
            String value = "";
            // An on card gets one of the seven colored backgrounds, chosen by
            // NumberFormats.hashIndex from the card key; an off card uses shape_card_0, the same
            // background as the add card.
            if (card.isOn()) {
                holder.setBackgroundResource(R.id.root,
                        cardBackgrounds[NumberFormats.hashIndex(cardBackgrounds.length, card.getKey())]);
            } else {
                holder.setBackgroundResource(R.id.root,
                        R.drawable.shape_card_0);
            }
            // Each type picks its icon and an optional value text; a type without a branch keeps
            // icon 0 and an empty value.
            if (card.isScene()) {
                iconDrawableId = IconUtil.getSceneIcon(
                        card.getIcon(), card.getSceneId()
                );
            } else if (card.getType() == 1) {
                iconDrawableId = R.drawable.lights_state;
                value = BrightnessOptions.formatLevel(card.getBrightness());
            } else if (card.getType() == 3) {
                iconDrawableId = R.drawable.curtains_state;
                value = NumberFormats.formatPercent(card.getLevel()) + "%";
            } else if (card.getType() == 2) {
                iconDrawableId = R.drawable.switch_state;
            } else if (card.getType() == 11) {
                iconDrawableId = R.drawable.ac_state;
                // The air conditioner temperature shows with one decimal, and only while the card
                // is on.
                if (card.isOn()) {
                    value = NumberFormats.format(card.getTemperature(), 1) + "℃";
                }
            } else if (card.getType() == 9) {
                iconDrawableId = R.drawable.tc_state;
                // Temperature control work modes 1, 3 and 2 map to the tc_mode_ac, tc_mode_fa and
                // tc_mode_fh strings; any other mode shows no value.
                if (card.getWorkMode() == 1) {
                    value = HomeFragment.this.getString(R.string.tc_mode_ac);
                } else if (card.getWorkMode() == 3) {
                    value = HomeFragment.this.getString(R.string.tc_mode_fa);
                } else if (card.getWorkMode() == 2) {
                    value = HomeFragment.this.getString(R.string.tc_mode_fh);
                }
            } else if (card.getType() == 5) {
                iconDrawableId = R.drawable.music_state;
                enableDrawableId = R.drawable.ic_play_check;
                // Music cards show their subtitle in place of the name on small cards and in place
                // of the room name on large ones.
                if (card.isSmall()) {
                    // 小卡片
                    name = card.getSubtitle();
                } else {
                    // 大卡片
                    roomName = card.getSubtitle();
                }
            } else if (card.getType() == 20) {
                iconDrawableId = DeviceBean.getModelIconRes(card.getGaciaType());
                if (card.isOn()) {
                    // Power shows with three decimals plus kW, and only while the card is on.
                    value = NumberFormats.format(card.getPowerValue(), 3) + " kW";
                }
            } else if (card.getType() == 7) {
                iconDrawableId = R.drawable.sensor_state;
                // 占用状态
                value = card.isOn() ? HomeFragment.this.getString(R.string.attr_occupy_true)
                        : HomeFragment.this.getString(R.string.attr_occupy_false);
                // The sensor value reads as the occupancy text followed by the lux text from
                // attr_lux_value.
                value += " | " + HomeFragment.this.getString(R.string.attr_lux_value, card.getLux());
            }
            checkedTextView.setText(name);
            checkedTextView.setChecked(card.isHighlighted());
            textView2.setText(value);
            textView.setText(roomName);
            // The room text is shown for music cards and, for other cards, only in the custom
            // room, since every card in a normal room shares the same room; INVISIBLE keeps its
            // space.
            if (card.getType() == 5) {
                // 音乐卡片始终显示
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(currentRoomId
                        == -2
                        ? View.VISIBLE : View.INVISIBLE);
                imageView.setVisibility(View.GONE);
            }
            // The scene icon view is used only by small scene cards; large cards draw the icon as
            // the background of tv_icon instead.
            if (card.isScene() && card.isSmall()) {
                imageView2.setImageResource(iconDrawableId);
                imageView2.setVisibility(View.VISIBLE);
            } else {
                imageView2.setVisibility(View.GONE);
            }
            if (!card.isSmall()) {
                // 大卡片，绘制背景
                checkedTextView2.setChecked(card.isOn());
                checkedTextView2.setBackgroundResource(iconDrawableId);
            }

            // Scenes and sensors get no on/off button; music cards use a play check mark instead
            // of the switch mark.
            if (card.isScene() || card.getType() == 7) {
                // 场景卡片或传感器卡片，不显示状态
                checkedTextView3.setVisibility(View.GONE);
            } else {
                // 设备卡片，显示状态
                checkedTextView3.setChecked(card.isOn());
                // 使音乐卡片显示为播放/暂停状态
                checkedTextView3.setCheckMarkDrawable(enableDrawableId);
                checkedTextView3.setVisibility(View.VISIBLE);
            }
        }
    }

}
