/*
 * Lets the user pick new home-screen cards from devices, device groups and scenes, leaving out
 * anything that already has a card. The chained setters fill the source lists before the dialog is
 * created, and onCreate then runs refreshAll. Each refreshAll rebuilds the filtered card list and
 * then redraws the room spinner, the type spinner and the RecyclerView, and each spinner selection
 * calls refreshAll again. Taps on rows toggle cards in checkedCards, and confirming passes that
 * set to the selection listener. rebuildCards calls placeSettings without a null check, so
 * setPlaceSettings must come before the dialog is created.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 选择首页卡片的对话框。
 * <p>
 * 按房间和设备类型筛选显示设备、设备组和场景，已有的卡片会被剔除。
 */
public class CardSelectDialog extends BaseDialog {

    /**
     * Working list of devices, pruned in place by rebuildCards, so a device that matches an
     * existing card stays out of every later rebuild.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Group entries as DeviceBean objects, produced by GroupBean.collectDevices. They are matched
     * and named by devType plus subgroup rather than by serial number.
     */
    public final List<DeviceBean> groups = new ArrayList<>();
    public final List<SceneBean> scenes = new ArrayList<>();
    /**
     * Cards already on the home screen; any device, group or scene whose probe card
     * HomeCard.containsCard finds here is dropped.
     */
    public final List<HomeCard> existingCards = new ArrayList<>();
    /**
     * Rows shown by CardAdapter. The list is cleared and refilled in place rather than reassigned,
     * because the adapter is constructed with it once and afterwards only notified.
     */
    public final List<HomeCard> visibleCards = new ArrayList<>();
    /**
     * Picked cards, tested through HomeCard equality. It is emptied at the start of every
     * rebuildCards, so changing room or type discards earlier picks.
     */
    public final HashSet<HomeCard> checkedCards = new HashSet<>();
    /**
     * Room spinner entries sorted by ascending id; rebuildCards declares a local HashSet with the
     * same name, so it writes this list through this.rooms.
     */
    public final List<RoomBean> rooms = new ArrayList<>();
    /**
     * Type spinner entries for the selected room; each room's set is seeded with 0, and scenes
     * contribute 99.
     */
    public final List<DeviceTypeNames.DeviceTypeItem> devTypeItems = new ArrayList<>();

    public PlaceSettingsBean placeSettings;
    public Spinner roomSpinner;
    public Spinner devTypeSpinner;
    public RecyclerView cardList;
    /**
     * Starts at 0; if no remaining item lives in room 0, rebuildCards replaces it with the lowest
     * room id present.
     */
    public int selectedRoomId = 0;
    /**
     * 0 disables type filtering; the scene filter accepts only 0 or 99.
     */
    public int selectedDevType;
    public DismissListener dismissListener = null;
    public SelectionListener selectionListener = null;

    public CardSelectDialog(Context context) {
        super(context);
    }

    /**
     * Adds or removes the tapped card in checkedCards, then redraws the whole list 280 ms later
     * through ThreadUtil.postDelayed. Rows are not reordered here; the order only changes on a
     * rebuild or a title tap.
     */
    private void toggleCard(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        HomeCard card = (HomeCard) adapter.getItem(position);

        if (isSelected(card)) {
            checkedCards.remove(card);
        } else {
            checkedCards.add(card);
        }

        ThreadUtil.postDelayed(() -> notifyAdapter(adapter), 280L);
    }

    /**
     * Puts checked cards first, then sorts by ascending room id, then type, then name. For
     * example, two unchecked cards in rooms 2 and 5 give 2 - 5 = -3, so the room 2 card comes
     * first.
     */
    private int compareCards(HomeCard o1, HomeCard o2) {
        boolean selected1 = isSelected(o1);
        boolean selected2 = isSelected(o2);

        if (selected1 && !selected2) {
            return -1;

        } else if (selected2 && !selected1) {
            return 1;
        }

        if (o1.getRoomId() != o2.getRoomId()) {
            return o1.getRoomId() - o2.getRoomId();
        }

        if (o1.getType() != o2.getType()) {
            return o1.getType() - o2.getType();
        }

        return o1.getName().compareTo(o2.getName());
    }

    public static int compareRooms(RoomBean s1, RoomBean s2) {
        return s1.getId() - s2.getId();
    }

    public static int compareDevTypes(DeviceTypeNames.DeviceTypeItem dt1,
                                      DeviceTypeNames.DeviceTypeItem dt2) {
        return dt1.getType() - dt2.getType();
    }

    public static void notifyAdapter(BaseQuickAdapter<?, ?> adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * With nothing checked it shows a toast and stays open. Otherwise it calls super.dismiss
     * directly, so dismissListener is not notified on a confirm.
     */
    public final void onConfirm() {
        if (checkedCards.isEmpty()) {
            showToast(R.string.err_choice_null);
            return;
        }

        if (selectionListener != null) {
            selectionListener.onSelected(checkedCards);
        }

        super.dismiss();
    }

    /**
     * Records each device's room id and adds its devType to that room's set, seeding each new set
     * with 0. For example, devices (room 3, type 5) and (room 3, type 7) give rooms {3} and
     * devTypes {3: {0, 5, 7}}.
     */
    public final void collectDeviceKeys(List<DeviceBean> list,
                                        HashSet<Integer> rooms,
                                        HashMap<Integer, HashSet<Integer>> devTypes) {
        HashSet<Integer> devTypeSet;
        for (DeviceBean bean : list) {
            int roomId = bean.getRoom();
            if (!rooms.contains(roomId)) {
                rooms.add(roomId);
            }

            int devType = bean.getDevType();
            devTypeSet = devTypes.get(roomId);
            if (devTypeSet == null) {
                devTypeSet = new HashSet<>();
                devTypeSet.add(0);
                devTypes.put(roomId, devTypeSet);
            }

            if (!devTypeSet.contains(devType)) {
                devTypeSet.add(devType);
            }
        }
    }

    /**
     * Same bookkeeping as collectDeviceKeys, except every scene adds type 99 to its room's set,
     * whatever the scene's own type.
     */
    public final void collectSceneKeys(List<SceneBean> list,
                                       HashSet<Integer> rooms,
                                       HashMap<Integer, HashSet<Integer>> devTypes) {
        HashSet<Integer> devTypeSet;
        for (SceneBean bean : list) {
            int roomId = bean.getRoomId();
            if (!rooms.contains(roomId)) {
                rooms.add(roomId);
            }

            devTypeSet = devTypes.get(roomId);
            if (devTypeSet == null) {
                devTypeSet = new HashSet<>();
                devTypeSet.add(0);
                devTypes.put(roomId, devTypeSet);
            }

            // 场景统一归为类型 99
            int devType = 99;
            if (!devTypeSet.contains(devType)) {
                devTypeSet.add(devType);
            }
        }
    }

    /**
     * 设置已有卡片，这些卡片会被在新对话框中自动剔除。
     *
     * @param list 要设置的列表
     * @return 当前对话框
     */
    public CardSelectDialog setExistingCards(List<HomeCard> list) {
        // Passing null simply empties the list, so no card is excluded.
        existingCards.clear();
        if (list != null) {
            existingCards.addAll(list);
        }
        return this;
    }

    /**
     * 设置需要在新对话框中显示的设备数据。
     *
     * @param list 要显示的设备的列表
     * @return 当前对话框
     */
    public CardSelectDialog setDevices(List<DeviceBean> list) {
        devices.clear();
        if (list != null) {
            devices.addAll(list);
        }
        return this;
    }

    /**
     * 设置需要在新对话框中显示的设备组原始数据。
     *
     * @param list 要显示的设备组的列表
     * @return 当前对话框
     */
    public CardSelectDialog setGroups(List<GroupBean> list) {
        // The groups are converted into DeviceBean entries by GroupBean.collectDevices, which
        // writes into the cleared groups list.
        groups.clear();
        if (list != null) {
            GroupBean.collectDevices(list, groups);
        }
        return this;
    }

    /**
     * 设置对话框关闭监听器。
     *
     * @param listener 要设置的监听器
     * @return 当前对话框
     */
    public CardSelectDialog setDismissListener(DismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * 设置选择监听器。
     *
     * @param listener 要设置的监听器
     * @return 当前对话框
     */
    public CardSelectDialog setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
        return this;
    }

    /**
     * 设置场所配置，用于查询房间和设备组名称。
     *
     * @param placeSettings 场所配置
     * @return 当前对话框
     */
    public CardSelectDialog setPlaceSettings(PlaceSettingsBean placeSettings) {
        this.placeSettings = placeSettings;
        return this;
    }

    public CardSelectDialog setScenes(List<SceneBean> list) {
        scenes.clear();
        if (list != null) {
            scenes.addAll(list);
        }
        return this;
    }

    /**
     * On the first call this builds an ArrayAdapter over devTypeItems and installs the listener;
     * later calls only notify, since the list is refilled in place. It then selects the entry
     * matching selectedDevType, or position 0 if none matches. The listener calls refreshAll,
     * which returns here, so setSelection runs only when the position differs; once the spinner
     * agrees with selectedDevType the cycle stops.
     */
    public final void updateDevTypeSpinner() {
        ArrayAdapter<DeviceTypeNames.DeviceTypeItem> adapter =
                (ArrayAdapter<DeviceTypeNames.DeviceTypeItem>) devTypeSpinner.getAdapter();

        if (adapter == null) {
            ArrayAdapter<DeviceTypeNames.DeviceTypeItem> adapter2 =
                    new ArrayAdapter<>(getContext(), R.layout.spinner, devTypeItems);
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            devTypeSpinner.setAdapter(adapter2);

            devTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DeviceTypeNames.DeviceTypeItem item =
                            (DeviceTypeNames.DeviceTypeItem) parent.getItemAtPosition(position);

                    // Stored before refreshAll so that rebuildCards filters with the new type.
                    selectedDevType = item.getType();
                    refreshAll();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }

        int selectedPosition = 0;

        int size = devTypeItems.size();
        for (int i = 0; i < size; i++) {
            DeviceTypeNames.DeviceTypeItem item = devTypeItems.get(i);
            if (item.matches(selectedDevType)) {
                selectedPosition = i;
                break;
            }
        }

        if (selectedPosition != devTypeSpinner.getSelectedItemPosition()) {
            devTypeSpinner.setSelection(selectedPosition);
        }
    }

    /**
     * rebuildCards must run first because it fills rooms, devTypeItems and visibleCards, which the
     * three update calls only display.
     */
    public final void refreshAll() {
        rebuildCards();
        updateRoomSpinner();
        updateDevTypeSpinner();
        updateCardList();
    }

    /**
     * Creates the adapter once, with the item_no_data empty view for a room and type combination
     * that has no cards; later calls just notify.
     */
    public final void updateCardList() {
        CardAdapter cardAdapter = (CardAdapter) cardList.getAdapter();
        if (cardAdapter == null) {
            cardAdapter = new CardAdapter(R.layout.item_dialog_card, visibleCards);
            cardAdapter.setOnItemClickListener((adapter1, view, position) -> {
                toggleCard(adapter1, view, position);
            });

            cardList.setAdapter(cardAdapter);
            cardAdapter.setUseEmpty(true);
            cardAdapter.setEmptyView(R.layout.item_no_data);
        } else {
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A room pick resets selectedDevType to 0 before refreshing, so a type chosen for the old room
     * never filters the new one.
     */
    public final void updateRoomSpinner() {
        ArrayAdapter<RoomBean> adapter = (ArrayAdapter<RoomBean>) roomSpinner.getAdapter();

        if (adapter == null) {
            ArrayAdapter<RoomBean> adapter2 =
                    new ArrayAdapter<>(getContext(), R.layout.spinner, rooms);
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            roomSpinner.setAdapter(adapter2);

            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    RoomBean bean = (RoomBean) parent.getItemAtPosition(position);
                    selectedRoomId = bean.getId();
                    selectedDevType = 0;
                    refreshAll();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            roomSpinner.setOnItemSelectedListener(listener);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public final void sortCards() {
        Collections.sort(visibleCards, (o1, o2) -> compareCards(o1, o2));
    }

    /**
     * Membership test on checkedCards, so the result depends on HomeCard's equals and hashCode.
     */
    public final boolean isSelected(HomeCard card) {
        return checkedCards.contains(card);
    }

    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        Window window = getWindow();
        window.setDimAmount(0.6f);

        cardList = findViewById(R.id.recycler_view);
        cardList.setLayoutManager(new LinearLayoutManager(getContext()));

        roomSpinner = findViewById(R.id.sp_room);

        devTypeSpinner = findViewById(R.id.sp_dev_type);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            onConfirm();

        } else if (id == R.id.btn_cancel) {
            dismiss();

        } else if (id == R.id.tv_title) {
            sortCards();
            updateCardList();

            if (visibleCards.size() > 0) {
                cardList.scrollToPosition(0);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_card);
        initViews();
        bindClickListeners();
        refreshAll();
    }

    /**
     * Rebuilds all filter state from the source lists: it prunes existing cards, collects rooms
     * and types, corrects the selection, fills visibleCards and sorts it.
     */
    public final void rebuildCards() {
        HashSet<Integer> rooms = new HashSet<>();
        HashMap<Integer, HashSet<Integer>> devTypes = new HashMap<>();

        checkedCards.clear();

        // Walks backwards so that remove(i) only shifts entries already visited.
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceBean bean = devices.get(i);
            HomeCard card = new HomeCard(bean.getRoom(),
                    bean.getDevType(),
                    bean.getState(),
                    "name",
                    "roomName",
                    bean.getSerialNumber());
            if (HomeCard.containsCard(existingCards, card)) {
                devices.remove(i);
            }
        }

        // Group probes carry the subgroup instead of a serial number, matching the group card
        // constructor used further down.
        for (int i = groups.size() - 1; i >= 0; i--) {
            DeviceBean bean = groups.get(i);
            HomeCard card = new HomeCard(bean.getRoom(),
                    bean.getDevType(),
                    "name",
                    "roomName",
                    bean.getSubgroup());
            if (HomeCard.containsCard(existingCards, card)) {
                groups.remove(i);
            }
        }

        for (int i = scenes.size() - 1; i >= 0; i--) {
            SceneBean bean = scenes.get(i);
            HomeCard card = new HomeCard(bean, "roomName");
            if (HomeCard.containsCard(existingCards, card)) {
                scenes.remove(i);
            }
        }

        collectDeviceKeys(devices, rooms, devTypes);
        collectDeviceKeys(groups, rooms, devTypes);
        collectSceneKeys(scenes, rooms, devTypes);

        // If nothing is left, room 0 is added so the spinner has one entry and this.rooms.get(0)
        // below cannot fail.
        if (rooms.isEmpty()) {
            rooms.add(0);
        }

        this.rooms.clear();
        for (Integer i : rooms) {
            // A room id unknown to placeSettings still gets an entry, labelled with the
            // room_unknown string.
            RoomBean room = placeSettings.findRoom(i);
            if (room == null) {
                room = new RoomBean(i, 0,
                        getContext().getString(R.string.room_unknown));
            }
            this.rooms.add(room);
        }

        Collections.sort(this.rooms, (r1, r2) -> compareRooms(r1, r2));

        // This checks the local id set, not the RoomBean list. If the previous room has no items
        // left, the lowest id wins; for example, ids {2, 5} with selectedRoomId 0 give 2.
        if (!rooms.contains(selectedRoomId)) {
            selectedRoomId = this.rooms.get(0).getId();
        }

        HashSet<Integer> selectedDevTypes = devTypes.get(selectedRoomId);
        // This is null only when the room set was empty and room 0 was added, because both
        // collectors create a type set for every room they record.
        if (selectedDevTypes == null) {
            selectedDevTypes = new HashSet<>();
            selectedDevTypes.add(0);
        }

        if (!selectedDevTypes.contains(selectedDevType)) {
            selectedDevType = 0;
        }

        devTypeItems.clear();
        for (Integer i : selectedDevTypes) {
            DeviceTypeNames.DeviceTypeItem item = new DeviceTypeNames.DeviceTypeItem(i);
            devTypeItems.add(item);
        }

        Collections.sort(devTypeItems, (dt1, dt2) -> compareDevTypes(dt1, dt2));

        // Keeps only the selected room; type 0 passes everything. Devices get a display name and a
        // room name from placeSettings.
        visibleCards.clear();
        for (DeviceBean bean : devices) {
            if (selectedRoomId != bean.getRoom()) {
                continue;
            }

            if (selectedDevType != 0
                    && selectedDevType != bean.getDevType()) {
                continue;
            }

            HomeCard card =
                    new HomeCard(
                            bean.getRoom(),
                            bean.getDevType(),
                            bean.getState(),
                            DeviceBean.getDisplayName(bean),
                            placeSettings.getRoomName(bean.getRoom()),
                            bean.getSerialNumber());
            visibleCards.add(card);
        }

        for (DeviceBean bean : groups) {
            if (selectedRoomId != bean.getRoom()) {
                continue;
            }

            if (selectedDevType != 0
                    && selectedDevType != bean.getDevType()) {
                continue;
            }

            String name = placeSettings.getGroupName(bean.getDevType(), bean.getSubgroup());

            HomeCard card = new HomeCard(bean.getRoom(),
                    bean.getDevType(),
                    name,
                    placeSettings.getRoomName(bean.getRoom()),
                    bean.getSubgroup());
            visibleCards.add(card);
        }

        for (SceneBean bean : scenes) {
            if (selectedRoomId != bean.getRoomId()) {
                continue;
            }

            // Scenes pass only under type 0 or 99, while a device or group of type 99 also passes
            // that filter.
            if (selectedDevType != 0
                    && selectedDevType != 99) {
                continue;
            }

            HomeCard card = new HomeCard(bean, placeSettings.getRoomName(bean.getRoomId()));
            visibleCards.add(card);
        }

        // checkedCards was just cleared, so this effectively orders by room, type and name.
        sortCards();
    }

    /**
     * The dialog itself handles these clicks, and onClick tells them apart by view id.
     */
    public final void bindClickListeners() {
        int[] btnIds = new int[]{
                R.id.btn_ok,
                R.id.btn_cancel,
                R.id.tv_title};
        View view;
        for (int id : btnIds) {
            view = findViewById(id);
            view.setOnClickListener(this);
        }
    }

    /**
     * Invoked from the dismiss override only, so it fires on cancel but not after a confirm.
     */
    public interface DismissListener {

        void onDismiss();
    }

    public interface SelectionListener {

        /**
         * Receives the dialog's own checkedCards set, the same instance that the next rebuildCards
         * clears.
         */
        void onSelected(HashSet<HomeCard> checkedCards);
    }

    /**
     * Inner class that reads the outer dialog's selectedDevType and checkedCards each time a row
     * is bound.
     */
    public class CardAdapter extends BaseQuickAdapter<HomeCard, BaseViewHolder> {

        public CardAdapter(int layoutResId, List<HomeCard> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, HomeCard item) {
            helper.setText(R.id.tv_name, item.getName());

            // The type label is filled only when no type filter is active. For scene cards, types
            // 1 and 3 become 98 and 97 before DeviceTypeNames looks up the name.
            if (selectedDevType == 0) {
                int type = item.getType();

                // 场景类型需要特殊处理（使用9x类型）
                if (item.isScene()) {
                    if (type == 1) {
                        type = 98;

                    } else if (type == 3) {
                        type = 97;

                    }
                }

                helper.setText(R.id.tv_devType, DeviceTypeNames.getTypeName(type));
            }

            // Under a nonzero filter every row shares that type, so the label is hidden.
            helper.setGone(R.id.tv_devType, selectedDevType != 0);

            CheckedTextView checkedTextView = (CheckedTextView) helper.findView(R.id.tv_check);
            checkedTextView.setChecked(CardSelectDialog.this.isSelected(item));

            // The activity picks the row background from the item's position and the total row
            // count.
            CardSelectDialog.this.activity.setItemBackground(helper.findView(R.id.root),
                    getItemPosition(item), getItemCount());
        }
    }
}
