/*
 * Lets the user pick a room and see its devices as icons on a board over an optional room photo,
 * where each icon can be dragged to a saved spot. The user selects devices of one type, controls
 * them through a type-specific bar or detail dialog, and saves their current states as a scene.
 * Data comes in over MQTT: requestPlaceSettings starts a chain (place settings, then paged devices
 * of types 1, 2 and 11, then paged type-3 devices). Each response reaches the EventBus handler and
 * is routed by comparing its request id with the ids stored in fields. Devices, the room, the
 * light transition and icon positions are cached through StorageUtil, so onStart can draw cached
 * data before the sync started by registration finishes. Saving a scene sends executeScene, then
 * polls queryTask until the task reports completion.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.ViewAnimator;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceRenameDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayControlDialog2;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;
import app.dialog.CropDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.SceneIconDialog;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import home.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all board state in public fields that the dialogs, callbacks and the inner layout manager
 * and adapter read directly, so these fields must stay consistent with each other.
 */
public class QuickFragment extends BaseFragment {

    public View rootView;
    public Button roomButton;
    /**
     * Each request id field holds the id of the last MQTT request of its kind. Incoming events are
     * routed by equality with these ids, and -1 means nothing was sent or the send failed, because
     * every sender stores -1 on failure.
     */
    public int lightRequestId = -1;
    public int travelRequestId = -1;
    public int curtainRequestId = -1;
    public int levelRequestId = -1;
    public int valueRequestId = -1;
    public int switchRequestId = -1;
    public int placeRequestId = -1;
    public int roomListRequestId = -1;
    public int roomDeviceRequestId = -1;
    /**
     * The random task id handed to executeScene and later to queryTask, so the status polls ask
     * about the same save. It is distinct from sceneSaveRequestId, which is the MQTT request id
     * used to route the reply.
     */
    public int saveRequestId;
    public int sceneSaveRequestId = -1;
    public int sceneStatusRequestId = -1;
    // 用于判断拖动进度条触发状态时是否需要请求place数据
    public boolean dragging = false;
    /**
     * Only when this is true (and no icon is being dragged) do state report events start a resync.
     * It is cleared while a sync runs, a seek bar is dragged or a control or device dialog is
     * open, and set again when each of these ends.
     */
    public boolean dataReady = true;
    /**
     * True until the first full sync after each registration, which shows the synchronized toast
     * and re-matches a scene passed in arguments. registerEventBus(false) sets it back so the next
     * showing counts as a first sync again.
     */
    public boolean firstSync = true;
    public RecyclerView recyclerView;
    public PlaceSettingsBean placeSettings = null;
    // 设备信息
    // 从本地和网络获取的所有设备列表
    public final List<DeviceBean> allDevices = new ArrayList<>();
    // 待拉取的设备列表
    public final List<DeviceBean> pendingDevices = new ArrayList<>();
    // 当前房间设备列表
    public final List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * Every entry has the same device type, because toggleSelect clears the list before adding a
     * device of another type. refreshDeviceList reorders the list to follow deviceList and drops
     * devices no longer shown.
     */
    public final List<DeviceBean> selectedDevices = new ArrayList<>();
    // 已添加和删除的设备列表,都不是云端数据
    public final List<DeviceBean> addedDevices = new ArrayList<>();
    /**
     * Room devices the user removed from the board, and devices dropped from a loaded scene.
     * refreshDeviceList removes them from the room list, and clearScene empties both this list and
     * addedDevices.
     */
    public final List<DeviceBean> deletedDevices = new ArrayList<>();
    /**
     * Board coordinates of the current room's icons, looked up by serial number. The list is
     * reloaded from storage when the room changes. Layout adds entries for new icons, but only
     * updateDevicePosition writes the list back to storage.
     */
    public final List<QuickDevicePosition> devicePositions = new ArrayList<>();
    /**
     * Sentinel meaning no room is chosen. Saving a scene and setting a photo are refused while
     * roomId equals it, and the room button is disabled.
     */
    public int noRoomId = -1;
    public int roomId = -1;
    /**
     * The scene being edited. It is parsed from the "scene" argument when there is one, otherwise
     * it is a fresh SceneBean(3, 0). clearScene resets it in place rather than replacing it.
     */
    public SceneBean scene;
    /**
     * Transition time written into every light instruct of a saved scene. It is displayed with the
     * millisecond format string, loaded with a default of 3000 and limited to 0..65535 by the edit
     * dialog.
     */
    public int lightTransition = 0;
    //设备控制滑动条相关
    public SeekBar levelBar;
    public TextView levelText;
    public CheckedTextView lightOnView, lightDetailView;
    public SeekBar travelBar;
    public TextView travelText;
    public CheckedTextView curtainOpenView, curtainDetailView;
    public SeekBar temperatureBar;
    public TextView temperatureText;
    public CheckedTextView vacOnView, vacDetailView;
    public CheckedTextView switchDetailView;
    /**
     * Per-channel memory for throttleCallback: the last value sent and the time it was sent. Only
     * channel 0 (light level) is used in this class.
     */
    public final Number[] lastValues = new Number[3];
    public final long[] lastCallbackTimes = new long[3];
    public long lastCallbackTime = 0;

    public DeviceAdapter deviceAdapter;
    public CustomLayoutDialog sceneDialog;

    /**
     * Orders rooms by ascending id for the room picker; for example ids 5, 2, 9 sort as 2, 5, 9.
     */
    public static int compareRooms(RoomBean a, RoomBean b) {
        return a.getId() - b.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick, container, false);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding a resumed fragment drops the selection and the scene edits, so the board starts
        // clean when it is shown again.
        if(hidden && isResumed()) {
            clearSelection();

            clearScene();
        }

        // Registration needs both visibility and the resumed state; onPause and onResume apply the
        // same rule from the other side.
        registerEventBus(!hidden && isResumed());
    }

    @Override
    public void initViews() {
        super.initViews();

        roomButton = rootView.findViewById(R.id.btn_room);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // The custom manager places icons at free coordinates instead of in a list, which is what
        // makes dragged positions possible.
        recyclerView.setLayoutManager(new CustomLayoutManager());

        levelBar = rootView.findViewById(R.id.sb_level);
        levelText = rootView.findViewById(R.id.tv_level);
        lightOnView = rootView.findViewById(R.id.btn_light_on);
        lightDetailView = rootView.findViewById(R.id.btn_light_detail);

        travelBar = rootView.findViewById(R.id.sb_travel);
        travelText = rootView.findViewById(R.id.tv_travel);
        curtainOpenView = rootView.findViewById(R.id.btn_curtain_open);
        curtainDetailView = rootView.findViewById(R.id.btn_curtain_detail);

        temperatureBar = rootView.findViewById(R.id.sb_temperature);
        temperatureText = rootView.findViewById(R.id.tv_temperature);
        vacOnView = rootView.findViewById(R.id.btn_vac_on);
        vacDetailView = rootView.findViewById(R.id.btn_vac_detail);

        switchDetailView = rootView.findViewById(R.id.btn_switch_detail);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        final int[] idArr = new int[]{
                R.id.tv_save_scene,
                R.id.tv_add_device,
                R.id.tv_del_device,
                R.id.btn_photo,
                R.id.btn_room,
                R.id.btn_selected,
                R.id.btn_light_on,
                R.id.btn_light_detail,
                R.id.btn_curtain_open,
                R.id.btn_curtain_detail,
                R.id.btn_vac_on,
                R.id.btn_vac_detail,
                R.id.btn_switch_detail
        };
        for (int id : idArr) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        // 控制栏拖动控制
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                // Clearing the tag lets the next drag treat its first change as a marker again.
                seekBar.setTag(null);
                // The bar's progress is one less than the level value, so progress 0 sends level
                // 1. The release always sends because isFinished is true, which bypasses the
                // throttle.
                setLightLevel(seekBar.getProgress() + 1, true);
            }

            @Override
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The first user change of a drag only stores the progress in the tag and
                    // sends nothing. Later changes send throttled level updates.
                    if (seekBar.getTag() == null) {
                        seekBar.setTag(progress);
                    } else {
                        setLightLevel(progress + 1, false);
                    }
                }
            }
        });
        travelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
                // Holding dataReady false until the release makes status reports during the drag
                // skip the resync that would overwrite the values being set.
                dataReady = false;
            }

            @Override
            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                dataReady = true;
                setCurtainLevel(seekBar.getProgress(), true);
            }

            @Override
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setCurtainLevel(progress, false);
                }
            }
        });
        temperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
                // Same gating as the curtain bar: status reports during the drag must not resync
                // and overwrite the value being dragged.
                dataReady = false;
            }

            @Override
            public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
                dataReady = true;
                // The bar spans 16..30 degrees, so progress is offset by 16; progress 8 sends 24.
                // Only the release sends, because setVacTemperature transmits only when finished.
                setVacTemperature(seekBar.getProgress() + 16, true);
            }

            @Override
            public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setVacTemperature(progress + 16, false);
                }
            }
        });

        // Camera and gallery results come back through the host activity, which forwards them to
        // onPhotoResult.
        activity.onActivityResultListener = this::onPhotoResult;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cached data must be loaded before refreshAll, which reads roomId, allDevices and
        // placeSettings; views and listeners must exist before refreshAll touches them.
        loadLocalData();

        initViews();

        bindListeners();

        refreshAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering also resets dataReady and firstSync, so pending sync callbacks are not
        // acted on after pause.
        registerEventBus(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerEventBus(!isHidden());
    }

    /**
     * The single place that switches event delivery on or off, so the sync state flags are always
     * reset on the unregister path.
     */
    public final void registerEventBus(boolean register) {
        // 前台并且展开状态
        if(!isHidden() && register) {
            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // Each successful registration starts a full resync, even if the fragment was already
            // registered.
            requestPlaceSettings();
        } else {
            if(EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            // The flags are reset so that, after unregistering, dataReady no longer blocks resyncs
            // and the next sync counts as the first one.
            dataReady = true;
            firstSync = true;
        }

    }

    public void loadLocalData() {
        placeSettings = StorageUtil.getPlaceSettings();

        // The cached device list fills allDevices so the board can be drawn before the network
        // sync answers.
        StorageUtil.getQuickDeviceList(allDevices);

        // The stored room, falling back to noRoomId when none is saved.
        roomId = StorageUtil.getQuickRoom(noRoomId);

        lightTransition = StorageUtil.getQuickLightTrans(3000);

        // 加载传入的场景
        if(scene == null && getArguments() != null) {
            // Argument parsing happens only while scene is null, so later onStart calls keep the
            // edited scene. onRoomDevicesLoaded nulls it to force one re-parse.
            scene = SceneBean.fromJson(getArguments().getString("scene"));
            if(scene != null) {
                // A scene room id of 0 keeps the stored room.
                if(scene.getRoomId() != 0) {
                    roomId = scene.getRoomId();
                }

                final List<DeviceBean> sceneDevices = new ArrayList<>();

                // Only the first type-1 executer that has an action 4 instruct supplies the
                // transition time.
                boolean getTrans = true;

                for (SceneBean.Executer executer : scene.getExecuters()) {
                    // 只处理控制设备的执行者
                    if (executer.getKind() != 1) continue;

                    // Executers whose serial is not in allDevices are skipped here, so that device
                    // is neither shown nor counted as added.
                    final DeviceBean deviceBean = DeviceBean.findBySerial(allDevices, executer.getSn());

                    // 增加到场景设备中
                    if(deviceBean != null) {
                        sceneDevices.add(deviceBean);

                        // A scene device from another room is kept on the board as an added
                        // device. For example, scene devices A (room 2) and B (room 5) in room 2
                        // put B into addedDevices.
                        if (deviceBean.getRoom() != roomId) {
                            addedDevices.add(deviceBean);
                        }
                    }

                    // 从灯光控制找过渡时间
                    if (getTrans && executer.getDeviceType() == 1) {
                        // The instruct loop stops at the first action 4 instruct and keeps its
                        // transition time.
                        for (SceneBean.Instruct instruct : executer.getInstructs()) {
                            if (instruct.getAction() == 4) {
                                lightTransition = instruct.getTransitionTime();

                                getTrans = false;
                                break;
                            }
                        }
                    }
                }

                // 重新构建场景的删除设备列表
                final List<DeviceBean> roomDevices = DeviceBean.filterByRoom(allDevices, roomId);
                // Room devices missing from the scene become deleted devices. For example, room 2
                // holding A, C and D with a scene of A and B adds C and D here, so the board shows
                // A and B.
                for (DeviceBean deviceBean1 : roomDevices) {
                    if (DeviceBean.findBySerial(sceneDevices, deviceBean1.getSerialNumber()) == null) {
                        deletedDevices.add(deviceBean1);
                    }
                }
            }
        }

        if(scene == null) {
            // Without a passed scene, a fresh one is used so clearScene and buildScene always have
            // an object.
            scene = new SceneBean(3, 0);
        }

        // Positions are loaded for the final roomId, which may come from the scene rather than
        // from storage.
        StorageUtil.getQuickDevicePositions(devicePositions, roomId);
    }

    public final void requestPlaceSettings() {
        // Resyncs from state reports are blocked until the whole chain ends, either in success or
        // in one of the error handlers.
        dataReady = false;
        placeRequestId = MqttRequests.registerCurrentPlace();
        // A -1 id means the request was never sent, so the error path runs at once instead of
        // waiting for a reply.
        if (placeRequestId == -1) {
            onPlaceError();
        }
    }

    public final void onPlaceLoaded() {
        StorageUtil.putPlaceSettings(placeSettings);
        // Step two of the sync chain starts at page 0.
        requestDeviceList(0);
    }

    public final void onPlaceError() {
        dataReady = true;
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_get_place_settings));
    }

    public final void requestDeviceList(int pageId) {
        // The first device query covers types 1, 2 and 11 in pages of 999. The parser returns the
        // next page id, and the event handler calls back here until it returns 0.
        final List<Integer> devTypeArr = new ArrayList<>();
        devTypeArr.add(1);
        devTypeArr.add(2);
        devTypeArr.add(11);
        this.roomListRequestId = MqttRequests.queryDevicesPage(pageId, 999, null, devTypeArr,null, MqttRequests.twoList);
        if (this.roomListRequestId == -1) {
            onDeviceListError();
        }
    }

    public final void onDeviceListError() {
        dataReady = true;
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_get_device));
    }

    public final void onDeviceListLoaded() {
        // Step three of the chain, fetching type 3 devices.
        requestRoomDevices(0);
    }

    public final void requestRoomDevices(int pageId) {
        final List<Integer> deviceTypes = new ArrayList<>();
        // Type 3 pages are collected in pendingDevices and only merged into allDevices when the
        // last page arrives.
        deviceTypes.add(3);
        roomDeviceRequestId = MqttRequests.queryDevicesPage(pageId, 999, null, deviceTypes, null, MqttRequests.twoAndThreeList);
        if (roomDeviceRequestId == -1) {
            onDeviceFetchError();
        }
    }

    public final void onDeviceFetchError() {
        dataReady = true;
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_get_device));
    }

    public final void onRoomDevicesLoaded() {
        // Pending devices are appended and the pending list emptied, so the next sync starts with
        // no leftovers.
        allDevices.addAll(pendingDevices);
        pendingDevices.clear();

        StorageUtil.putQuickDeviceList(allDevices);

        // Only the first sync re-matches the passed scene; later syncs keep the user's edits.
        if (firstSync && getArguments() != null) {
            // The scene passed in is matched again with the synced devices, which the cache may
            // have lacked.
            scene = null;
            addedDevices.clear();
            deletedDevices.clear();
            loadLocalData();
        }

        // The board is redrawn from the merged list before dataReady is set again.
        refreshAll();

        if (firstSync) {
            firstSync = false;
            showToast(R.string.data_synchronized);
        }
        dataReady = true;
    }

    private void onPhotoResult(int requestCode, int resultCode, Intent intent) {
        // 相机
        if (requestCode == 1) {
            // Request code 1 is the camera intent sent by takePhoto; the capture was written to
            // the .tmp path, not returned in the intent.
            if (resultCode == Activity.RESULT_OK) {
                // The .tmp capture is cropped next. The crop handlers write the final file and
                // delete the .tmp copy.
                final Bitmap bitmap = BitmapFactory.decodeFile(getPhotoPath(".tmp"));
                showPhotoDialog(bitmap);
            }
        } else if (requestCode == 2) {
            // 图库返回
            if (resultCode == Activity.RESULT_OK) {
                final Uri selectedImage = intent.getData();
                try {
                    // Request code 2 is the gallery pick; any IOException while decoding leaves
                    // the photo unchanged.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), selectedImage);
                    showPhotoDialog(bitmap);
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public final void refreshAll() {
        refreshDeviceList();
        // With no room chosen the button is disabled and blank.
        roomButton.setEnabled(roomId != noRoomId);
        roomButton.setText(roomId != noRoomId ? getRoomName(roomId) : "");

        refreshPhotoBackground();

        refreshDeviceAdapter();
    }

    public final void refreshDeviceList() {
        // Takes the devices of the current room, applies deletions and additions, and copies the
        // result into deviceList, the adapter's own list.
        List<DeviceBean> filterList = DeviceBean.filterByRoom(allDevices, roomId);
        if (filterList.isEmpty() && !allDevices.isEmpty()) {
            // If the chosen room has no devices but others exist, the room of the first device is
            // chosen instead. setRoom also clears the scene, selection and added or deleted lists.
            setRoom(allDevices.get(0).getRoom());
            filterList = DeviceBean.filterByRoom(allDevices, roomId);
        }

        // 去掉已删除的设备
        DeviceBean.mergeDevices(filterList, deletedDevices);

        // 添加新增设备
        filterList.addAll(addedDevices);
        // The list is updated in place because the adapter holds this same list instance.
        deviceList.clear();
        deviceList.addAll(filterList);

        // 只保留仍在列表中的选中设备
        if (!selectedDevices.isEmpty()) {
            // Walking deviceList keeps the selection in board order and drops selected devices no
            // longer on the board.
            final List<DeviceBean> newSelectedArr = new ArrayList<>();
            for (DeviceBean deviceBean : deviceList) {
                if (selectedDevices.contains(deviceBean)) {
                    newSelectedArr.add(deviceBean);
                }
            }
            selectedDevices.clear();
            selectedDevices.addAll(newSelectedArr);
        }
    }

    public final void refreshDeviceAdapter() {
        if (deviceAdapter == null) {
            // The adapter is built once with deviceList; later calls only notify it and refresh
            // the selection bar.
            deviceAdapter = new DeviceAdapter(R.layout.item_quick_device, deviceList);

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                public RecyclerView.ViewHolder selectedHolder;
                public int selectedPosition;
                public float touchX;
                public float touchY;

                @Override
                public boolean isLongPressDragEnabled() {
                    return true;
                }

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Drag is allowed in all four directions and swipe in none, so icons move
                    // freely but are never dismissed.
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Returning false keeps list order unchanged; a drag changes only the saved
                    // coordinates, not the position in deviceList.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                }

                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    // The latest drag offset is kept so the drop point can be computed when the
                    // drag ends.
                    touchX = dX;
                    touchY = dY;
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                        selectedHolder = viewHolder;
                        // The adapter position is captured at drag start, because the idle
                        // callback may not receive a holder.
                        selectedPosition = viewHolder.getBindingAdapterPosition();

                        dragging = true;
                    } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        // The drop point is the item's laid-out corner plus the last offset. For
                        // example, left 120 and dX 35 give x 155; it is saved, then a full rebind
                        // re-runs layout at that spot.
                        int x = (int) (selectedHolder.itemView.getLeft() + touchX);
                        int y = (int) (selectedHolder.itemView.getTop() + touchY);
                        updateDevicePosition(deviceList.get(selectedPosition), x, y);
                        deviceAdapter.notifyDataSetChanged();

                        dragging = false;
                    }
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);

            deviceAdapter.setOnItemClickListener((brvahAdapter, view, position) -> {
                final DeviceBean deviceBean = deviceAdapter.getItem(position);
                // The room name is filled in before selecting, using the latest place settings.
                deviceBean.setRoomName(placeSettings.getRoomName(deviceBean.getRoom()));
                toggleSelect(deviceBean);
            });
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setUseEmpty(true);
            deviceAdapter.setEmptyView(R.layout.item_no_data2);
        } else {
            deviceAdapter.notifyDataSetChanged();
        }

        Button selectedButton = rootView.findViewById(R.id.btn_selected);
        // The selection button shows selected count against all board devices of that type and
        // clears the selection when tapped.
        if (selectedDevices.isEmpty()) {
            selectedButton.setVisibility(View.GONE);
        } else {
            // 显示选中的数量
            final int selectedType = selectedDevices.get(0).getDevType();
            final String name = DeviceTypeNames.getTypeName(selectedType);
            final int selectedSize = selectedDevices.size();
            int size = 0;
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getDevType() == selectedType) {
                    size++;
                }
            }
            // For example, 2 selected lights on a board with 5 lights and 3 switches shows the
            // light type name with 2 and 5.
            selectedButton.setText(getString(R.string.quick_selected, name, selectedSize, size));
            selectedButton.setVisibility(View.VISIBLE);
        }

        // 显示对应类型的控制栏
        int selectedType = getSelectedType();

        // Only the bar for the selected type is shown: it is refreshed from the devices and
        // expanded if hidden.
        View lightLayout = rootView.findViewById(R.id.layout_light);
        if (selectedType == 1) {
            refreshLightView();

            if (lightLayout.getVisibility() == View.GONE) {
                ViewAnimator.expand(lightLayout);
            }
        } else {
            if (lightLayout.getVisibility() == View.VISIBLE) {
                // A bar collapses with animation only when the selection becomes empty. Switching
                // to another type hides it at once so two bars never animate together.
                if (selectedType == -1) {
                    ViewAnimator.collapse(lightLayout);
                } else {
                    lightLayout.setVisibility(View.GONE);
                }
            }
        }

        View curtainLayout = rootView.findViewById(R.id.layout_curtain);
        if (selectedType == 3) {
            refreshCurtainView();

            if (curtainLayout.getVisibility() == View.GONE) {
                ViewAnimator.expand(curtainLayout);
            }
        } else {
            if (curtainLayout.getVisibility() == View.VISIBLE) {
                if (selectedType == -1) {
                    ViewAnimator.collapse(curtainLayout);
                } else {
                    curtainLayout.setVisibility(View.GONE);
                }
            }
        }

        View switchLayout = rootView.findViewById(R.id.layout_switch);
        // The switch bar holds only a detail button, so there is nothing to refresh.
        if (selectedType == 2) {
            if (switchLayout.getVisibility() == View.GONE) {
                ViewAnimator.expand(switchLayout);
            }
        } else {
            if (switchLayout.getVisibility() == View.VISIBLE) {
                if (selectedType == -1) {
                    ViewAnimator.collapse(switchLayout);
                } else {
                    switchLayout.setVisibility(View.GONE);
                }
            }
        }

        View vacLayout = rootView.findViewById(R.id.layout_vac);
        if (selectedType == 11) {
            refreshVacView();

            if (vacLayout.getVisibility() == View.GONE) {
                ViewAnimator.expand(vacLayout);
            }
        } else {
            if (vacLayout.getVisibility() == View.VISIBLE) {
                if (selectedType == -1) {
                    ViewAnimator.collapse(vacLayout);
                } else {
                    vacLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void refreshPhotoBackground() {
        // The room photo file, when present, replaces the default background; decodeFile yields
        // null when the file is absent.
        final Bitmap bitmap = BitmapFactory.decodeFile(getPhotoPath(null));

        Drawable drawable;
        if (bitmap != null) {
            drawable = new BitmapDrawable(getResources(), bitmap);
        } else {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.shape_layout_under, requireContext().getTheme());
        }
        recyclerView.setBackground(drawable);
    }

    public final void refreshLightView() {
        // Power shows on only when all selected lights are on, and the bar reflects the lowest
        // level. For example, levels 0.8 and 0.3 show 0.3.
        boolean powerOn = true;
        double minLevel = 1.0;
        for (DeviceBean deviceBean : selectedDevices) {
            if (!deviceBean.isOnFlag()) {
                powerOn = false;
            }
            if (deviceBean.getLevel() < minLevel) {
                minLevel = deviceBean.getLevel();
            }
        }

        levelBar.setEnabled(powerOn);
        levelBar.setAlpha(powerOn ? 1.0f : 0.5f);
        // The level is converted to the 1-based bar value, then shifted down by one to match the
        // progress + 1 rule of the listener.
        levelBar.setProgress(BrightnessOptions.levelToProgress(minLevel) - 1);
        levelText.setText(BrightnessOptions.formatLevel(minLevel));
        lightOnView.setChecked(powerOn);
        lightDetailView.setChecked(powerOn);
    }

    public final void refreshCurtainView() {
        // All selected curtains must report positive travel for travelUp; the bar shows the
        // smallest travel.
        boolean travelUp = true;
        double minTravel = 1.0;
        for (DeviceBean deviceBean : selectedDevices) {
            if (!deviceBean.isTravelPositive()) {
                travelUp = false;
            }
            if (deviceBean.getTravel() < minTravel) {
                minTravel = deviceBean.getTravel();
            }
        }

        // Writing progress only when it differs avoids needless updates while the user drags.
        final int level = NumberFormats.toProgress(minTravel);
        if (travelBar.getProgress() != level) {
            travelBar.setProgress(level);
        }
        travelText.setText(level + "%");
        // The open toggle is checked when any curtain lacks positive travel. A tap then sends 100
        // when it is checked and 0 when it is not.
        curtainOpenView.setChecked(!travelUp);
        curtainDetailView.setChecked(true);
    }

    public final void refreshVacView() {
        boolean powerOn = true;
        // Starting at 30, the top of the range, makes the loop yield the lowest selected
        // temperature. For example, 24.5 and 26 show 24.5, with progress (int) 24.5 - 16 = 8.
        float temperature = 30;
        for (DeviceBean deviceBean : selectedDevices) {
            if (!deviceBean.isPowerOnFlag()) {
                powerOn = false;
            }
            if (deviceBean.getAcTemperature() < temperature) {
                temperature = deviceBean.getAcTemperature();
            }
        }

        temperatureBar.setEnabled(powerOn);
        temperatureBar.setAlpha(powerOn ? 1.0f : 0.5f);
        // 由于是16到30之间,所以进度条的进度要减去16
        temperatureBar.setProgress((int) temperature - 16);
        // The text keeps one decimal, while the bar can only show whole degrees.
        temperatureText.setText(NumberFormats.format(temperature, 1));
        vacOnView.setChecked(powerOn);
        vacDetailView.setChecked(powerOn);
    }

    public final void toggleSelect(DeviceBean deviceBean) {
        // Tapping a selected device deselects it; tapping an unselected one adds it.
        if (isSelected(deviceBean)) {
            removeSelected(deviceBean);
        } else {
            if (!selectedDevices.isEmpty()) {
                final int type = selectedDevices.get(0).getDevType();
                // A device of another type starts a new selection, which keeps every entry the
                // same type.
                if (type != deviceBean.getDevType()) {
                    selectedDevices.clear();
                }
            }
            selectedDevices.add(deviceBean);
        }
        refreshDeviceAdapter();
    }

    public final boolean isSelected(DeviceBean deviceBean) {
        return selectedDevices.contains(deviceBean);
    }

    /**
     * Matches by equalsDevice and removes only the first match, while isSelected uses contains,
     * which relies on equals.
     */
    public final void removeSelected(DeviceBean origin) {
        final int size = selectedDevices.size();
        for (int i = 0; i < size; i++) {
            if (selectedDevices.get(i).equalsDevice(origin)) {
                this.selectedDevices.remove(i);
                break;
            }
        }
    }

    public final void clearSelection() {
        selectedDevices.clear();

        refreshDeviceAdapter();
    }

    public final String getRoomName(int id) {
        // Room 0 or missing place settings both give the unknown room label.
        if (id != 0 && placeSettings != null) {
            return placeSettings.getRoomName(id);
        } else {
            return getString(R.string.room_unknown);
        }
    }

    /**
     * Returns true only when the room actually changes; then the room is stored, the icon
     * positions for that room are loaded and the scene edits are cleared.
     */
    public final boolean setRoom(int id) {
        if (roomId != id) {
            roomId = id;

            StorageUtil.putQuickRoom(id);

            StorageUtil.getQuickDevicePositions(devicePositions, roomId);

            clearScene();

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches the clicks bound in bindListeners.
        super.onClick(v);
        final int id = v.getId();
        if (id == R.id.tv_save_scene) {
            saveScene();
        } else if (id == R.id.tv_add_device) {
            showAddDevices();
        } else if (id == R.id.tv_del_device) {
            showDeleteDevices();
        } else if (id == R.id.btn_photo) {
            showPhotoOptions();
        } else if (id == R.id.btn_room) {
            showRoomPicker();
        } else if (id == R.id.btn_selected) {
            clearSelection();
        } else if (id == R.id.btn_light_on) {
            // 取反
            setLightPower(!((CheckedTextView) v).isChecked());
        } else if (id == R.id.btn_light_detail) {
            showLightDetail();
        } else if (id == R.id.btn_curtain_open) {
            // The toggle's current check state picks the target: checked opens to 100, unchecked
            // closes to 0.
            if (((CheckedTextView) v).isChecked()) {
                setCurtainLevel(100, true);
            } else {
                setCurtainLevel(0, true);
            }
        } else if (id == R.id.btn_curtain_detail) {
            showCurtainDetail();
        } else if (id == R.id.btn_vac_on) {
            // Inverts the displayed power state for all selected devices.
            setVacPower(!((CheckedTextView) v).isChecked());
        } else if (id == R.id.btn_vac_detail) {
            showVacDetail();
        } else if (id == R.id.btn_switch_detail) {
            showSwitchDetail();
        }
    }

    public final void clearScene() {
        // The scene object is reset in place, and the selection and board edits go with it,
        // because a scene covers the whole board.
        scene.setId(0);
        scene.setName(null);
        scene.setIcon(0);
        scene.getExecuters().clear();

        selectedDevices.clear();
        deletedDevices.clear();
        addedDevices.clear();
    }

    public final void pickSceneIcon() {
        new SceneIconDialog(requireContext(), IconUtil.getSceneIcons())
                .setOnIconSelectListener(this::onIconSelected)
                .show();
    }

    public final void editSceneName() {
        // Names are limited to 32 characters and an empty name is rejected by the dialog.
        new InputDialog<>(requireContext())
                .setTitleText(getString(R.string.quick_scene_name))
                .setMaxLength(32)
                .setText(scene.getName())
                .setEmptyError(R.string.err_scene_add_null_name)
                .setOnConfirmListener(this::onSceneNameInput)
                .show();
    }

    private boolean onSceneNameInput(String input) {
        scene.setName(input);
        refreshSceneViews();
        return true;
    }

    public final void editLightTransition() {
        // A transition of 0 is shown as an empty field, and an empty input maps back to 0.
        String defaultValue = lightTransition != 0 ? lightTransition + "" : "";
        new InputDialog<>(requireContext())
                .setTitleText(getString(R.string.quick_light_trans))
                .setHint(R.string.quick_light_trans_hint)
                .setMaxLength(5)
                .setText(defaultValue)
                .setNumberInput()
                .setRange(R.string.quick_light_trans_err, 0, 65535)
                .setOnConfirmListener(this::onLightTransInput)
                .show();
    }

    /**
     * The dialog's number input and range limit the input to digits within 0..65535 before
     * parseInt runs.
     */
    private boolean onLightTransInput(String input) {
        if (TextUtils.isEmpty(input)) {
            lightTransition = 0;
        } else {
            lightTransition = Integer.parseInt(input);
        }
        refreshSceneViews();
        return true;
    }

    /**
     * Requires sceneDialog to be created, since the three labels are read from its layout.
     */
    public final void refreshSceneViews() {
        ((TextView) sceneDialog.findViewById(R.id.tv_scene_name)).setText(scene.getName() == null ? "" : scene.getName());
        ((TextView) sceneDialog.findViewById(R.id.tv_scene_icon)).setText(IconUtil.getIconText(scene.getIcon()));
        ((TextView) sceneDialog.findViewById(R.id.tv_light_trans)).setText(getString(R.string.format_millisecond, lightTransition));
    }

    public final void saveScene() {
        // A scene needs a room, because buildScene stores roomId in it.
        if (roomId == noRoomId) {
            showToast(R.string.quick_room_null);
            return;
        }

        // The value before the dialog opened; the dismiss interceptor writes it back to the field.
        int oldTrans = lightTransition;
        sceneDialog = new CustomLayoutDialog(requireContext(), R.layout.dialog_quick_scene_config);
        sceneDialog
                .setTitleText(getString(R.string.quick_save_scene))
                .addClickableIds(R.id.tv_light_trans, R.id.tv_scene_icon, R.id.tv_scene_name)
                .setClickListener(this::onSceneDialogClick)
                .setDismissInterceptor(() -> setLightTransition(oldTrans))
                .show();

        // The labels are filled after show, once the dialog's layout exists.
        refreshSceneViews();
    }

    private boolean onSceneDialogClick(View v) {
        final int id = v.getId();
        // Confirming stores the transition as the new default before submitting.
        if (id == R.id.tv_ok) {
            StorageUtil.putQuickLightTrans(lightTransition);
            submitScene();
        } else if (id == R.id.tv_light_trans) {
            editLightTransition();
        } else if (id == R.id.tv_scene_name) {
            editSceneName();
        } else if (id == R.id.tv_scene_icon) {
            pickSceneIcon();
        }
        return false;
    }

    /**
     * Used as the dismiss interceptor, which resets the field to the value saved when the dialog
     * opened.
     */
    private boolean setLightTransition(int lightTransition) {
        this.lightTransition = lightTransition;
        return true;
    }

    public final void buildScene() {
        // Executers are rebuilt from deviceList each time, so the scene always matches the board,
        // grouped by type in the order 2, 1, 3, 11.
        scene.setEnable(true);

        scene.setRoomId(roomId);

        scene.getExecuters().clear();
        // 开关
        for (DeviceBean deviceBean : DeviceBean.filterByDevType(deviceList, 2)) {
            // Every executer has kind 1, the same kind loadLocalData reads back, so a saved scene
            // can be reopened on the board.
            SceneBean.Executer executer = new SceneBean.Executer(1, deviceBean.getDevType(), deviceBean.getSerialNumber(), deviceBean.getSubgroup(), deviceBean.getRoom());
            SceneBean.Instruct instruct;

            // One instruct per relay, carrying its key index and state; a device with 3 relays
            // yields 3 instructs.
            for (int i = 0; i < deviceBean.getRelayCount(); i++) {
                instruct = new SceneBean.Instruct(deviceBean.getDevType());
                instruct.setAction(3);
                instruct.setKeyIndex(i);
                instruct.setButtonState(deviceBean.getRelay(i));
                executer.getInstructs().add(instruct);
            }

            scene.getExecuters().add(executer);
        }
        // 灯光
        for (DeviceBean deviceBean : DeviceBean.filterByDevType(deviceList, 1)) {
            SceneBean.Executer executer = new SceneBean.Executer(1, deviceBean.getDevType(), deviceBean.getSerialNumber(), deviceBean.getSubgroup(), deviceBean.getRoom());
            SceneBean.Instruct instruct;

            // The first follow-up light instruct waits 100 and any later one waits 0.
            int resetDelay = 100;
            instruct = new SceneBean.Instruct(deviceBean.getDevType());
            instruct.setAction(4);
            instruct.setOn(deviceBean.getOn());
            instruct.setTransitionTime(lightTransition);
            executer.getInstructs().add(instruct);

            // Level, kelvin and color instructs are added only for lights that are on; a light
            // that is off gets only the on or off instruct.
            if (deviceBean.isOnFlag()) {
                if (deviceBean.hasLevel()) {
                    instruct = new SceneBean.Instruct(deviceBean.getDevType());
                    instruct.setAction(5);
                    instruct.setLevel(BrightnessOptions.toInstructLevel(deviceBean.getLevel()));
                    instruct.setTransitionTime(lightTransition);
                    instruct.setDelay(100);
                    executer.getInstructs().add(instruct);

                    // Once the level instruct carries the 100 delay, later ones drop it.
                    resetDelay = 0;
                }

                if (deviceBean.hasKelvin()) {
                    instruct = new SceneBean.Instruct(deviceBean.getDevType());
                    instruct.setAction(6);
                    instruct.setKelvin(deviceBean.getKelvin());
                    instruct.setTransitionTime(lightTransition);
                    // Without a level instruct, kelvin takes the 100 delay. For example, a light
                    // with kelvin and color but no level gives kelvin 100 and color 0.
                    instruct.setDelay(resetDelay);
                    executer.getInstructs().add(instruct);
                    resetDelay = 0;
                }

                if (deviceBean.hasRgb()) {
                    instruct = new SceneBean.Instruct(deviceBean.getDevType());
                    instruct.setAction(7);
                    instruct.setColor(deviceBean.getRgb());
                    instruct.setTransitionTime(lightTransition);
                    instruct.setDelay(resetDelay);
                    executer.getInstructs().add(instruct);
                }
            }

            scene.getExecuters().add(executer);
        }
        // 窗帘
        for (DeviceBean deviceBean : DeviceBean.filterByDevType(deviceList, 3)) {
            SceneBean.Executer executer = new SceneBean.Executer(1, deviceBean.getDevType(), deviceBean.getSerialNumber(), deviceBean.getSubgroup(), deviceBean.getRoom());
            SceneBean.Instruct instruct;

            // Curtain travel is stored as a whole percent; for example, travel 0.45 becomes 45.
            instruct = new SceneBean.Instruct(deviceBean.getDevType());
            instruct.setAction(8);
            instruct.setOpenedPercent(NumberFormats.toProgress(deviceBean.getTravel()));
            executer.getInstructs().add(instruct);
            // Only curtains with the angle open way get a second instruct for the angle.
            if (deviceBean.isOpenWayAngle()) {
                instruct = new SceneBean.Instruct(deviceBean.getDevType());
                instruct.setAction(24);
                instruct.setCurtainAngle((float) deviceBean.getCalibrationOffset());
                executer.getInstructs().add(instruct);
            }

            scene.getExecuters().add(executer);
        }
        // 空调
        for (DeviceBean deviceBean : DeviceBean.filterByDevType(deviceList, 11)) {
            SceneBean.Executer executer = new SceneBean.Executer(1, deviceBean.getDevType(), deviceBean.getSerialNumber(), deviceBean.getSubgroup(), deviceBean.getRoom());
            SceneBean.Instruct instruct;

            // The power instruct is always sent; a unit that is off gets nothing else.
            instruct = new SceneBean.Instruct(deviceBean.getDevType());
            instruct.setAction(17);
            instruct.setAcOn(deviceBean.getPowerOnFlag());
            executer.getInstructs().add(instruct);

            // Fan speed, mode and temperature follow in that order, each with a 500 delay.
            if (deviceBean.isPowerOnFlag()) {
                instruct = new SceneBean.Instruct(deviceBean.getDevType());
                instruct.setAction(19);
                instruct.setAcSpeed(deviceBean.getFanSpeed());
                instruct.setDelay(500);
                executer.getInstructs().add(instruct);

                instruct = new SceneBean.Instruct(deviceBean.getDevType());
                instruct.setAction(20);
                instruct.setAcMode(deviceBean.getCoolingMode());
                instruct.setDelay(500);
                executer.getInstructs().add(instruct);

                instruct = new SceneBean.Instruct(deviceBean.getDevType());
                instruct.setAction(18);
                instruct.setAcTemperature(deviceBean.getAcTemperature());
                instruct.setDelay(500);
                executer.getInstructs().add(instruct);
            }

            scene.getExecuters().add(executer);
        }
    }

    public final void submitScene() {
        // The scene is built before the name check, so executers are refreshed even when saving is
        // refused.
        buildScene();

        // The dialog's empty check can be skipped by never editing the name, so the name is
        // checked again here.
        if (TextUtils.isEmpty(scene.getName())) {
            showToast(R.string.err_scene_add_null_name);
            return;
        }

        showLoading();

        // nextInt(Integer.MAX_VALUE - 1) + 1 yields 1..Integer.MAX_VALUE - 1, so the task id is
        // never 0.
        saveRequestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;

        // A failed send is reported with code 1, which shows the retry dialog.
        sceneSaveRequestId = MqttRequests.executeScene(scene, saveRequestId);
        if (sceneSaveRequestId == -1) {
            onSceneSaveFailed(1, null);
        }
    }

    public final void scheduleSceneCheck(boolean delay) {
        // A delayed check waits 2000 ms, used while the task is still running; an immediate one
        // sends queryTask at once.
        if (delay) {
            ThreadUtil.postDelayed(this::onSceneStatusRetry, 2000L);
        } else {
            // Polls with saveRequestId, the task id, and routes the reply through
            // sceneStatusRequestId.
            sceneStatusRequestId = MqttRequests.queryTask(saveRequestId);
            if (sceneStatusRequestId == -1) {
                onSceneSaveFailed(1, null);
            }
        }
    }

    private void onSceneStatusRetry() {
        scheduleSceneCheck(false);
    }

    /**
     * Error code 2 is a duplicate name: one button that only closes. Other codes offer retry. An
     * "exceptions" array lists serials of devices that failed and is shown as a numbered list.
     * With code 1 and data, the returned id is kept on the scene.
     */
    public final void onSceneSaveFailed(int errCode, JSONObject data) {
        // Every failure path ends loading, whether it comes from a send error, a timeout or a
        // reply.
        hideLoading();

        JSONArray exceptions = null;
        if (data != null) {
            try {
                exceptions = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With code 1 and data, the id from the reply is kept, so a retry carries the scene
            // id.
            if (errCode == 1) {
                try {
                    final int id = data.getInt("id");
                    scene.setId(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final StringBuilder bodyStr = new StringBuilder();
        String titleStr;
        if (errCode == 2) {
            titleStr = getString(R.string.err_scene_add_save_config_title);
            bodyStr.append(getString(R.string.err_scene_add_exist_name));
        } else {
            // The list reads "1. name" and "2. name", one line each, using display names looked up
            // in allDevices by serial.
            if (exceptions != null) {
                titleStr = getString(R.string.err_scene_add_install_config_title);
                bodyStr.append(getString(R.string.err_scene_add_install_config_message));
                try {
                    for (int i = 0; i < exceptions.length(); i++) {
                        final String deviceSn = exceptions.getString(i);
                        bodyStr.append((i + 1) + ". " + DeviceBean.findDisplayName(allDevices, deviceSn) + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                bodyStr.append(getString(R.string.err_scene_add_save_config_message));
                titleStr = getString(R.string.err_scene_add_save_config_title);
            }
        }
        MessageDialog messageDialog = new MessageDialog(requireContext());
        messageDialog
                .setMessage(bodyStr.toString())
                .setTitleText(titleStr);
        // A retry rebuilds and resubmits the scene through submitScene.
        if (errCode != 2) {
            messageDialog.setPositiveText(R.string.retry).setOnPositiveListener(this::onSaveRetry);
        } else {
            messageDialog.setSingleButton(true);
        }
        messageDialog.show();
    }

    /**
     * Reached when a status poll reports completed 1. The returned id is kept on the scene and the
     * config dialog closes.
     */
    public final void onSceneSaved(int id) {
        hideLoading();

        showToast(R.string.scene_add_save_success);

        scene.setId(id);

        // Dismissing runs the interceptor set in saveScene.
        sceneDialog.dismiss();
    }

    private void onSaveRetry() {
        submitScene();
    }

    public final void showCurtainDetail() {
        // Resyncs are blocked while the dialog controls the devices; its dismissal starts a fresh
        // sync.
        dataReady = false;
        new CurtainDialog(requireActivity())
                .setDevices(selectedDevices)
                .setDismissListener(this::onDetailDismiss)
                .show();
    }

    public final void sendCurtainCommand(int key, double value) {

        // Rounds to two decimals with half-up rounding, so 0.456 is sent as 0.46.
        BigDecimal decimal = new BigDecimal(value);
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        value = decimal.doubleValue();

        curtainRequestId = MqttRequests.controlDevicesByList(DeviceBean.collectSerials(selectedDevices), key, value);
        if (curtainRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    public final void setCurtainLevel(int level, boolean isFinished) {
        // Percent becomes a fraction: level 45 stores and sends 0.45.
        double value = level * 0.01;

        for (DeviceBean deviceBean : selectedDevices) {
            deviceBean.setTravel(value);
        }

        refreshCurtainView();

        // Drag updates only change local state and the view; the command is sent when the drag
        // ends or a button is tapped.
        if (isFinished) {
            sendCurtainCommand(3, value);
        }
    }

    public final <T> void sendControlCommand(int key, T value) {
        // Sends one key and value to every selected device in a single request.
        this.valueRequestId = MqttRequests.setValuesOfDevices(DeviceBean.collectSerials(selectedDevices), key, value);
        if (this.valueRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    public final void showLightDetail() {
        dataReady = false;
        new LightControlDialog(requireActivity())
                .setDevices(selectedDevices)
                .setDismissListener(this::onLightDetailDismiss)
                .show();
    }

    private void onLightDetailDismiss() {
        requestPlaceSettings();
    }

    public final void sendLightControl(final int onOffValue, final double levelValue, final int temperatureValue, final int colorValue, boolean isFinished) {
        // One request carries all selected serials.
        this.lightRequestId = MqttRequests.controlLightList(DeviceBean.collectSerials(selectedDevices),
                onOffValue, levelValue, temperatureValue, colorValue, isFinished);
        if (lightRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        }
    }

    public final void setLightLevel(int level, boolean isFinished) {
        // level is the 1-based bar value (progress + 1).
        final double value = BrightnessOptions.progressToLevel(level);

        for (DeviceBean deviceBean : selectedDevices) {
            deviceBean.setLevel(value);
        }

        levelText.setText(BrightnessOptions.formatLevel(value));
        if (isFinished) {
            // On release the bar is moved to the final level only if it differs.
            if (levelBar.getProgress() != level - 1) {
                levelBar.setProgress(level - 1);
            }
        }

        // Mid-drag updates are dropped by the throttle rules; final updates always pass.
        if (throttleCallback(0, value, isFinished)) {
            return;
        }

        // Only the level changes here, so the other three values are passed as -1.
        final int lightMode = -1;
        final int temperature = -1;
        final int color = -1;
        sendLightControl(lightMode, value, temperature, color, isFinished);
    }

    public final void setLightPower(boolean on) {
        for (DeviceBean deviceBean : selectedDevices) {
            deviceBean.setOn(on);
        }

        refreshDeviceAdapter();

        // 开关是直接控制的,所以不是完成点击
        final int mode = (on ? 1 : 0);
        // Passes -1 for level, temperature and color, the placeholders setLightLevel also uses,
        // and sends with isFinished false.
        sendLightControl(mode, -1, -1, -1, false);
    }

    public final void showVacDetail() {
        dataReady = false;
        // Resyncs are paused while the dialog is open and restarted by its dismiss listener.
        new DeviceRenameDialog(requireActivity())
                .setDevices(selectedDevices)
                .setDismissListener(this::onVacDialogDismiss)
                .show();
    }

    private void onVacDialogDismiss() {
        requestPlaceSettings();
    }

    public final void setVacPower(boolean powerOn) {
        for (DeviceBean deviceBean : selectedDevices) {
            deviceBean.setPowerOnFlag(powerOn);
        }

        refreshDeviceAdapter();

        // Power is sent as 1 or 0 under key 19.
        sendControlCommand(19, powerOn ? 1 : 0);
    }

    public final void setVacTemperature(int temperatureLevel, boolean isFinished) {
        // The value is already in degrees, because the listeners add 16 to the progress.
        float temperature = temperatureLevel;

        for (DeviceBean deviceBean : selectedDevices) {
            deviceBean.setAcTemperature(temperature);
        }

        temperatureText.setText(NumberFormats.format(temperature, 1));

        // Only the release sends the temperature; drag updates change the text alone.
        if (isFinished) {
            sendControlCommand(20, temperature);
        }
    }

    public final boolean throttleCallback(int index, Number value, boolean autoSend) {
        // Returns true to skip sending. A non-final update is skipped when the channel has a
        // previous value and either under 500 ms passed or the value is unchanged. For example,
        // 0.5 sent at t=1000 makes 0.6 at t=1300 skip and 0.6 at t=1600 send.
        lastCallbackTime = System.currentTimeMillis();

        // 非结束拖动时,距上次发送不足500毫秒或数值未变则不发送
        if (!autoSend && lastValues[index] != null && (lastCallbackTime - lastCallbackTimes[index] < 500 || value.doubleValue() == lastValues[index].doubleValue())) {
            return true;
        }

        // Only sent values update the channel memory, so skipped updates do not reset the 500 ms
        // window.
        lastCallbackTimes[index] = lastCallbackTime;
        lastValues[index] = value;
        return false;
    }

    public final void showDeleteDevices() {
        dataReady = false;
        // The board's devices are offered for removal; confirming or cancelling restores
        // dataReady.
        new DeviceSelectDialog(requireContext())
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(deviceList)
                .setAllowEmpty(false)
                .setConfirmListener(this::onDevicesRemoved)
                .setDismissListener(this::onDeleteCancel)
                .show();
    }

    private void onDeleteCancel() {
        dataReady = true;
    }

    private void onDevicesRemoved(List<DeviceBean> sources) {
        // Removed devices leave the board and the added list, and are recorded as deleted so
        // refreshDeviceList keeps them off.
        DeviceBean.mergeDevices(deviceList, sources);
        DeviceBean.mergeDevices(addedDevices, sources);

        deletedDevices.addAll(sources);

        refreshDeviceAdapter();

        dataReady = true;
    }

    public final void showAddDevices() {
        dataReady = false;
        new DeviceSelectDialog(requireContext())
                .setPlaceSettings(placeSettings)
                .setSelectedDevices(allDevices)
                .setAllowEmpty(false)
                .setSourceDevices(deviceList)
                .setConfirmListener(this::onDevicesAdded)
                .setDismissListener(this::onAddDevicesCancel)
                .show();
    }

    private void onAddDevicesCancel() {
        dataReady = true;
    }

    private void onDevicesAdded(List<DeviceBean> targets) {
        // New devices go straight onto the board and into the added list, and are taken out of the
        // deleted list so a removed-then-re-added device shows once.
        this.deviceList.addAll(targets);
        this.addedDevices.addAll(targets);

        DeviceBean.mergeDevices(deletedDevices, targets);

        refreshDeviceAdapter();

        dataReady = true;
    }

    private void onDetailDismiss() {
        requestPlaceSettings();
    }

    private void onIconSelected(@NonNull IconUtil.AcMode sceneIcon) {
        // The chosen icon's value is stored on the scene and the dialog labels are refreshed.
        scene.setIcon(sceneIcon.getValue());

        refreshSceneViews();
    }

    public final void showSwitchDetail() {
        dataReady = false;

        new RelayControlDialog2(requireActivity())
                .setDevices(selectedDevices)
                .setOnDismissListener(this::onSwitchDialogDismiss)
                .show();
    }

    private void onSwitchDialogDismiss() {
        requestPlaceSettings();
    }

    public final void showPhotoOptions() {
        // Photos are stored per room, so a room is required.
        if (roomId == noRoomId) {
            showToast(R.string.quick_room_null);
            return;
        }
        List<ChoiceItem> options = new ArrayList<>();
        options.add(new ChoiceItem(0, getString(R.string.quick_photo_camera)));
        options.add(new ChoiceItem(1, getString(R.string.quick_photo_album)));
        // Modify and delete are offered only when a photo file exists for this room.
        if (FileUtils.isFileExists(getPhotoPath(null))) {
            options.add(new ChoiceItem(2, getString(R.string.quick_photo_modify)));
            options.add(new ChoiceItem(3, getString(R.string.quick_photo_del)));
        }
        new ChoiceDialog(requireContext())
                .setItems(options)
                .setTitleText(getString(R.string.quick_photo_title))
                .setOnChoiceListener(this::onPhotoChoice)
                .show();
    }

    private void onPhotoChoice(ChoiceItem choiceItem) {
        // The option value is the key given when the item was built: 0 camera, 1 gallery, 2
        // modify, 3 delete.
        int key = (Integer) choiceItem.getValue();
        switch (key) {
            case 0:
                takePhoto();
                break;
            case 1:
                pickImageFromGallery();
                break;
            case 2:
                showPhotoDialog(null);
                break;
            case 3:
                // The final photo file is deleted, so the background falls back to the default
                // drawable.
                deletePhoto(null);
                refreshPhotoBackground();
                break;
        }
    }

    public final void showRoomPicker() {
        // Rooms are collected from the devices in allDevices, so a room with no devices is never
        // offered.
        final HashSet<Integer> ids = new HashSet<>();
        for (DeviceBean device : allDevices) {
            final int id = device.getRoom();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }

        final List<RoomBean> rooms = new ArrayList<>();
        final Iterator<Integer> iterator = ids.iterator();
        while (iterator.hasNext()) {
            final int id = iterator.next();
            rooms.add(new RoomBean(id, 0, getRoomName(id)));
        }
        // Sorted by ascending id for a stable order, since a HashSet has none.
        Collections.sort(rooms, QuickFragment::compareRooms);

        new RoomChoiceDialog(requireContext())
                .setRooms(rooms)
                .setOnRoomSelectedListener(this::onRoomSelected)
                .show();
    }

    private void onRoomSelected(RoomBean roomBean) {
        onRoomChanged(roomBean.getId());
    }

    public final void onRoomChanged(int roomId) {
        // setRoom does nothing when the same room is picked, but the board is still redrawn.
        setRoom(roomId);

        refreshAll();
    }

    public final void takePhoto() {
        // An old capture is removed first so a cancelled shot cannot leave a stale file to decode.
        File imageFile = new File(getPhotoPath(".tmp"));
        if (imageFile.exists()) {
            imageFile.delete();
        }

        final String authority;
        // The authority is the package name plus ".provider".
        authority = requireContext().getPackageName() + ".provider";
        Uri imageUri = FileProvider.getUriForFile(requireContext(), authority, imageFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置拍照之后要输出到哪里
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        // Write permission on the content URI lets the camera app save into the app's files
        // directory.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Request code 1 is the case onPhotoResult treats as a camera result.
        activity.startActivityForResult(intent, 1);
    }

    public final void pickImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted, returned under request code 2.
        pickIntent.setType("image/*");
        activity.startActivityForResult(pickIntent, 2);
    }

    public final void showPhotoDialog(Bitmap bitmap) {
        // A null bitmap means edit the existing photo, which is reloaded from the final file.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(getPhotoPath(null));
        }

        // The crop is sized to the board, so the saved image matches the area it will cover.
        new CropDialog(requireContext())
                .setCropSource(bitmap, recyclerView.getWidth(), recyclerView.getHeight())
                .setOnCropListener(this::savePhotoBitmap)
                .setOnCropCancelListener(this::onPhotoDialogCancel)
                .show();
    }

    private void onPhotoDialogCancel() {
        deletePhoto(".tmp");
    }

    private void savePhotoBitmap(Bitmap bitmap) {
        // The crop is saved as JPEG at the final path, replacing any earlier photo, and the
        // temporary capture is removed.
        ImageUtils.save(bitmap, getPhotoPath(null), Bitmap.CompressFormat.JPEG);

        deletePhoto(".tmp");

        refreshPhotoBackground();
    }

    public final String getPhotoPath(@Nullable String extName) {
        // The path is keyed by user id and room id, so each user has a separate photo for each
        // room; passing ".tmp" gives the capture path.
        String path = requireContext().getFilesDir().getPath() + "/" + AppSession.getUserId() + ".background.room." + roomId;
        if (extName != null) {
            path += extName;
        }
        return path;
    }

    public final void deletePhoto(String extName) {
        FileUtils.delete(getPhotoPath(extName));
    }

    public final int getSelectedType() {
        // Returns -1 for no selection, otherwise the shared type of the selection, since all
        // selected devices have one type.
        if (selectedDevices.isEmpty()) return -1;
        return selectedDevices.get(0).getDevType();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int errcode = event.getResultCode();
        // State report topics carry no request id of ours; they only start a resync.
        if (MqttRequests.isStateEvent(event.getTopic())) {
            // A resync is skipped while a sync, dialog or seek drag is in progress, or while an
            // icon is dragged.
            if(dataReady && !dragging) {
                requestPlaceSettings();
            }
        } else {
            // Control replies only report failures; success needs no action because local state
            // was already updated.
            if (requestId == travelRequestId || requestId == curtainRequestId ||
                    requestId == lightRequestId || requestId == valueRequestId || requestId == switchRequestId) {
                if (errcode != 0) {
                    showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
                }
            } else if (requestId == placeRequestId) {
                // A reply that cannot be parsed counts as a place error and ends the sync.
                PlaceSettingsBean tmp = MqttResponseParser.parsePlaceSettings(event);
                if (tmp == null) {
                    onPlaceError();
                } else {
                    placeSettings = tmp;
                    onPlaceLoaded();
                }
            } else if (requestId == roomListRequestId) {
                // The return value drives paging: -1 means error, 0 means last page, and anything
                // else is the next page to request.
                int nextPageId = MqttResponseParser.parseDeviceList(event, allDevices);
                if (nextPageId == -1) {
                    onDeviceListError();
                } else if (nextPageId == 0) {
                    onDeviceListLoaded();
                } else {
                    requestDeviceList(nextPageId);
                }
            } else if (requestId == roomDeviceRequestId) {
                // The type-3 pages go into pendingDevices until the last page arrives.
                int nextPageId = MqttResponseParser.parseDeviceList(event, pendingDevices);
                if (nextPageId == -1) {
                    onDeviceFetchError();
                } else if (nextPageId == 0) {
                    onRoomDevicesLoaded();
                } else {
                    requestRoomDevices(nextPageId);
                }
            } else if (requestId == sceneSaveRequestId) {
                // A successful send only means the task was accepted; its result is then polled.
                if (errcode != 0) {
                    onSceneSaveFailed(errcode, null);
                } else {
                    scheduleSceneCheck(false);
                }
            } else if (requestId == sceneStatusRequestId) {
                JSONObject data = event.getData();
                if (errcode != 0 || data == null) {
                    onSceneSaveFailed(errcode, data);
                } else {
                    // completed 1 means done; any other value leads to another poll after 2000 ms.
                    if (event.getInt("completed", 0) == 1) {
                        onSceneSaved(event.getInt("id", 0));
                    } else {
                        scheduleSceneCheck(true);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        // Timeouts follow the same routing as replies, using the same stored request ids.
        if (requestId == travelRequestId || requestId == curtainRequestId ||
                requestId == lightRequestId || requestId == valueRequestId || requestId == switchRequestId) {
            showToast(ErrorMessages.getStatusMessage(requireContext(), R.string.err_ctrl_device));
        } else if (requestId == placeRequestId) {
            onPlaceError();
        } else if (requestId == roomListRequestId) {
            onDeviceListError();
        } else if (requestId == roomDeviceRequestId) {
            onDeviceFetchError();
        } else if (requestId == sceneSaveRequestId) {
            // A timed-out save uses code 1, which offers retry.
            onSceneSaveFailed(1, null);
        } else if (requestId == sceneStatusRequestId) {
            // A timed-out status poll is retried at once, not after the 2000 ms delay.
            scheduleSceneCheck(false);
        }
    }

    /**
     * Places each child at its saved coordinates, or in row order when it has none, and clamps
     * children to the board.
     */
    public class CustomLayoutManager extends RecyclerView.LayoutManager {
        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
            // All views are detached and laid out again on every pass, so a rebind moves icons to
            // their updated positions.
            detachAndScrapAttachedViews(recycler);

            int itemCount = getItemCount();
            int offsetX = 0;
            int offsetY = 0;
            for (int i = 0; i < itemCount; i++) {
                View child = recycler.getViewForPosition(i);
                addView(child);
                measureChildWithMargins(child, 0, 0);

                int childWidth = getDecoratedMeasuredWidth(child);
                int childHeight = getDecoratedMeasuredHeight(child);

                QuickDevicePosition position = null;
                // The guard covers a layout pass whose item count differs from deviceList.
                if (i < deviceList.size()) {
                    position = QuickDevicePosition.find(devicePositions, deviceList.get(i).getSerialNumber());
                }

                int left;
                int top;
                if (position != null) {
                    // 使用保存的位置,超出边界时靠边
                    left = position.getX();
                    top = position.getY();

                    // A saved spot that would push the icon past the right or bottom edge is moved
                    // back so the icon ends at that edge, as happens when the board is smaller
                    // than it was.
                    if (left + childWidth > getWidth()) {
                        left = getWidth() - childWidth;
                    }
                    if (top + childHeight > getHeight()) {
                        top = getHeight() - childHeight;
                    }
                } else {
                    // 没有保存的位置时按行依次排列
                    int right = offsetX + childWidth;
                    // Row order: an icon that would pass the right edge starts a new row. For
                    // example, with width 300 and icons 100 wide, three fit at x 0, 100 and 200,
                    // and the fourth goes to x 0 on the next row.
                    if (right > getWidth()) {
                        offsetY += childHeight;
                        // Rows stop moving down at the board height, so extra icons pile up at the
                        // bottom.
                        if (offsetY > getHeight()) {
                            offsetY = getHeight();
                        }
                        offsetX = 0;
                        right = childWidth;
                    }

                    // The row position is recorded for this pass; it is stored only when
                    // updateDevicePosition next writes the list.
                    if (i < deviceList.size()) {
                        addDevicePosition(deviceList.get(i), offsetX, offsetY);
                    }

                    left = offsetX;
                    offsetX = right;
                    top = offsetY;
                }

                // Icons wider or taller than the board would get negative coordinates from the
                // edge clamp; these are raised to 0.
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                // The child keeps its measured size and is placed at the chosen corner.
                layoutDecorated(child, left, top, left + childWidth, top + childHeight);
            }
        }
    }

    /**
     * Binds one board icon: dimmed when another type is selected, name colored by selection and
     * online state, icon checked by the device's type-specific on state.
     */
    public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
        public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder holder, DeviceBean item) {
            // Views are not recycled, because every layout pass rebuilds all children by position.
            holder.setIsRecyclable(false);

            // 用View 的Alpha 来显示透明
            boolean checked = false;
            // Icons of other types fade to 0.25 alpha while a selection exists, showing they
            // cannot join it.
            boolean alpha = getSelectedType() != -1 && getSelectedType() != item.getDevType();
            holder.itemView.setAlpha(alpha ? 0.25f : 1.0f);

            int colorId;
            CheckedTextView nameView = holder.findView(R.id.tv_name);
            colorId = R.color.textColorFail;
            // Selection wins over online state: a selected offline device shows the accent color.
            if (isSelected(item)) {
                colorId = R.color.colorAccent;
            } else if (item.isOnline()) {
                colorId = R.color.textColorNormal;
            }
            nameView.setTextColor(getContext().getColor(colorId));
            nameView.setText(DeviceBean.getDisplayName(item));

            CheckedTextView iconView = holder.findView(R.id.tv_icon);
            int resId = 0;
            // A type-1 icon counts as on only if the device is also online; the other types use
            // their own state alone.
            if (item.getDevType() == 1) {
                resId = R.drawable.quick_light;
                checked = item.isOnFlag() && item.isOnline();
            } else if (item.getDevType() == 2) {
                resId = R.drawable.quick_switch;
                checked = item.hasRelayOn();
            } else if (item.getDevType() == 3) {
                resId = R.drawable.quick_curtain;
                checked = item.isTravelPositive();
            } else if (item.getDevType() == 11) {
                resId = R.drawable.quick_vac;
                checked = item.isPowerOnFlag();
            }

            iconView.setChecked(checked);
            // Devices of other types keep the layout's default check mark drawable.
            if (resId != 0) {
                iconView.setCheckMarkDrawable(resId);
            }
        }
    }

    /**
     * Updates the saved spot for the device's serial, or adds one, then stores the whole list for
     * the current room.
     */
    public final void updateDevicePosition(DeviceBean device, int x, int y) {
        QuickDevicePosition position = null;
        for (QuickDevicePosition t : devicePositions) {
            if (t.getSerialNumber().equals(device.getSerialNumber())) {
                position = t;
                break;
            }
        }
        if (position == null) {
            addDevicePosition(device, x, y);
        } else {
            position.setX(x);
            position.setY(y);
        }
        // The write includes positions added by layout for icons never dragged, so they keep their
        // row spots afterwards.
        StorageUtil.putQuickDevicePositions(devicePositions, roomId);
    }

    /**
     * Adds a new entry in memory without checking for an existing one; callers check first, and
     * updateDevicePosition persists the list.
     */
    public final void addDevicePosition(DeviceBean device, int x, int y) {
        final QuickDevicePosition position = new QuickDevicePosition(device.getSerialNumber(), x, y);
        devicePositions.add(position);
    }
}
