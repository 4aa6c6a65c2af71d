/*
 * Lets the user pick a scene, with the list filtered by room. show registers on EventBus, draws
 * whatever data is already loaded, then loads in two steps: place settings first (used for room
 * names), then the scene list. Each step goes over MQTT unless the caller already supplied the
 * data. Replies arrive as bus events matched by the stored request ids. refreshAdapter rebuilds
 * the room and scene lists that the spinner and recycler adapters wrap, so those lists are changed
 * in place. Confirming a scene calls the scene listener, while cancelling calls the dismiss
 * listener; both paths unregister from the bus.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneSelectDialog extends TitleBarDialog {

    /**
     * When true, confirmSelection accepts a null scene, for example OK pressed with nothing
     * chosen.
     */
    public boolean allowEmpty = false;
    /**
     * Backing list of the recycler adapter. It is cleared and refilled but never replaced, so the
     * adapter keeps seeing the current contents.
     */
    public final List<SceneBean> filteredScenes = new ArrayList();
    public OnSceneDialogDismissListener dismissListener = null;
    /**
     * -1 means no place request is pending; MqttRequests also returns -1 when a request cannot be
     * sent.
     */
    public int placeRequestId = -1;
    public PlaceSettingsBean placeSettings = null;
    /**
     * Backing list of the spinner adapter, updated in place like filteredScenes.
     */
    public final List<RoomBean> rooms = new ArrayList();
    /**
     * Current room filter. rebuildLists switches it to the first listed room when no scene belongs
     * to it.
     */
    public int roomId = 0;
    /**
     * null means not loaded. requestScenes queries only when this is null, and showSceneError
     * resets it so a later show queries again.
     */
    public List<SceneBean> scenes = null;
    public RecyclerView sceneList;
    public int sceneRequestId = -1;
    public OnSceneSelectedListener sceneListener = null;
    public SceneBean selectedScene;

    public SceneSelectDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    private void onAdapterItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A tap selects and confirms in one step, so no OK press is needed.
        selectedScene = (SceneBean) adapter.getItem(position);
        confirmSelection(selectedScene);
    }

    public SceneSelectDialog setOnSceneSelectedListener(OnSceneSelectedListener listener) {
        this.sceneListener = listener;
        return this;
    }

    public SceneSelectDialog setPlaceSettings(PlaceSettingsBean settings) {
        this.placeSettings = settings;
        return this;
    }

    public SceneSelectDialog setScenes(List<SceneBean> scenes) {
        this.scenes = scenes;
        return this;
    }

    public final void bindRoomSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.sp_room);
        ArrayAdapter<RoomBean> spinnerAdapter = (ArrayAdapter) spinner.getAdapter();

        // The adapter is created once around rooms; later calls only notify it because the list it
        // wraps was refilled in place.
        if (spinnerAdapter == null) {
            spinnerAdapter = new ArrayAdapter(getContext(), R.layout.spinner, rooms);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    RoomBean selectedRoom = (RoomBean) parent.getAdapter().getItem(position);
                    // setRoomId ignores the current id, so selecting the same room again keeps the
                    // chosen scene.
                    SceneSelectDialog.this.setRoomId(selectedRoom.getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            return;
        }

        spinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        // Undoes the registration made in show; confirmSelection does the same because it bypasses
        // this method.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    // Collects the rooms that hold scenes, then keeps only the scenes of the current room
    public final void rebuildLists() {
        // Example: scenes in rooms 3, 3, 5 with roomId 0 give rooms [3, 5]; no scene matches 0, so
        // roomId becomes 3 and the filtered list holds the two room-3 scenes. Duplicates are
        // detected with rooms.contains.
        rooms.clear();
        boolean currentRoomFound = false;

        for (int i = 0; scenes != null && i < scenes.size(); i++) {
            SceneBean scene = scenes.get(i);
            RoomBean room = null;

            if (placeSettings != null) {
                room = placeSettings.findRoom(scene.getRoomId());
            }
            // A room id missing from the place settings still gets an entry, named as unknown.
            if (room == null) {
                room = new RoomBean(scene.getRoomId(), 0, getContext().getString(R.string.room_unknown));
            }

            if (!rooms.contains(room)) {
                rooms.add(room);
            }

            if (roomId == scene.getRoomId()) {
                currentRoomFound = true;
            }
        }

        if (!currentRoomFound && !rooms.isEmpty()) {
            roomId = rooms.get(0).getId();
        }

        // Keeps the spinner from ever being empty when there are no scenes; roomId is then left as
        // it was.
        if (rooms.isEmpty()) {
            rooms.add(new RoomBean(0, 0, getContext().getString(R.string.room0)));
        }

        filteredScenes.clear();
        for (int i = 0; scenes != null && i < scenes.size(); i++) {
            SceneBean scene = scenes.get(i);
            if (roomId == scene.getRoomId()) {
                filteredScenes.add(scene);
            }
        }
    }

    public final void requestPlaceSettings() {
        // Loading is hidden again by onScenesLoaded, showPlaceSettingsError or showSceneError.
        activity.showLoading();
        // Settings supplied by the caller, or loaded on an earlier show, skip the place request.
        if (placeSettings != null) {
            fetchScenes();
            return;
        }

        placeRequestId = MqttRequests.registerCurrentPlace();
        // -1 means the request could not be sent, so no reply will come.
        if (placeRequestId == -1) {
            showPlaceSettingsError();
        }
    }

    public final void showPlaceSettingsError() {
        activity.hideLoading();
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_place_settings));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.tv_title) {
            // Tapping the title scrolls the list back to the top when it has items.
            if (filteredScenes.size() > 0) {
                sceneList.scrollToPosition(0);
            }
        } else if (id == R.id.btn_ok) {
            confirmSelection(selectedScene);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scene);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initWindow();
        bindClickListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestUid = event.getRequestId();

        // The bus is shared, so replies to other request ids are ignored.
        if (requestUid == placeRequestId) {
            placeSettings = MqttResponseParser.parsePlaceSettings(event);
            // placeSettings stays null on a parse failure, so the next show asks again.
            if (placeSettings == null) {
                showPlaceSettingsError();
                return;
            }
            fetchScenes();
            return;
        }

        if (requestUid == sceneRequestId) {
            // parseScenes fills the empty list that requestScenes created; on failure
            // showSceneError throws it away.
            if (MqttResponseParser.parseScenes(event, scenes)) {
                onScenesLoaded();
            } else {
                showSceneError();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int uid = event.getRequestId();

        if (uid == placeRequestId) {
            showPlaceSettingsError();
        } else if (uid == sceneRequestId) {
            showSceneError();
        }
    }

    public final void fetchScenes() {
        requestScenes();
    }

    public final void requestScenes() {
        // Scenes supplied by the caller, or already loaded, are used without a query.
        if (scenes != null) {
            onScenesLoaded();
            return;
        }

        // An empty list is created before the query so that parseScenes has a list to fill.
        scenes = new ArrayList();
        sceneRequestId = MqttRequests.queryScenes();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        // Clearing both fields makes the next attempt send a new query.
        scenes = null;
        sceneRequestId = -1;
        activity.hideLoading();
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_scene));
    }

    public final void onScenesLoaded() {
        activity.hideLoading();
        SceneBean.sort(scenes);
        refreshAdapter();
    }

    @Override
    public void show() {
        super.show();
        // refreshAdapter runs straight away, so the dialog shows its current data, or the empty
        // view, while loading continues.
        EventBus.getDefault().register(this);
        refreshAdapter();
        requestPlaceSettings();
    }

    public void bindClickListeners() {
        int[] rootIds = {
                R.id.btn_ok,
                R.id.btn_cancel,
                R.id.tv_title
        };

        for (int rootId : rootIds) {
            findViewById(rootId).setOnClickListener(this);
        }
    }

    public final void initWindow() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = -1;
        layoutParams.height = -1;
        // -1 is MATCH_PARENT and 80 is Gravity.BOTTOM; the dim setting darkens what lies behind
        // the dialog.
        layoutParams.gravity = 80;
        layoutParams.windowAnimations = R.style.bottom_pop_anim;
        layoutParams.dimAmount = 0.7f;
        dialogWindow.setAttributes(layoutParams);

        sceneList = (RecyclerView) findViewById(R.id.recycler_view);
        sceneList.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public final void confirmSelection(SceneBean scene) {
        // Example: OK with nothing tapped and allowEmpty false shows a toast and keeps the dialog
        // open.
        if (!allowEmpty && scene == null) {
            showToast(R.string.err_choice_scene_null);
            return;
        }

        if (sceneListener != null) {
            sceneListener.onSelected(scene);
        }
        // Closes through super.dismiss, so the dismiss listener is not called when a scene is
        // chosen.
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    public final void setRoomId(int roomId) {
        if (this.roomId != roomId) {
            this.roomId = roomId;
            // The chosen scene may not be in the new room, so the selection is cleared.
            selectedScene = null;
            refreshAdapter();
        }
    }

    public final void refreshAdapter() {
        // The lists are rebuilt first so both adapters display the updated contents.
        rebuildLists();
        bindRoomSpinner();

        SceneAdapter adapter = (SceneAdapter) sceneList.getAdapter();

        if (adapter == null) {
            adapter = new SceneAdapter(R.layout.item_scene, filteredScenes);
            adapter.setOnItemClickListener((clickedAdapter, view, position) -> onAdapterItemClick(clickedAdapter, view, position));
            sceneList.setAdapter(adapter);
            // The empty view appears whenever filteredScenes has no items.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
            return;
        }

        adapter.notifyDataSetChanged();
    }

    public SceneSelectDialog setSceneDismissListener(OnSceneDialogDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public interface OnSceneDialogDismissListener {
        void onDismissed();
    }

    public interface OnSceneSelectedListener {
        void onSelected(SceneBean scene);
    }

    public class SceneAdapter extends BaseQuickAdapter<SceneBean, BaseViewHolder> {
        public SceneAdapter(int layoutResId, List<SceneBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, SceneBean sceneBean) {
            CheckedTextView nameView = (CheckedTextView) baseViewHolder.findView(R.id.tv_name);
            nameView.setText(sceneBean.getName());
            // A row is checked when hasSceneId matches the selected scene's id; no row is checked
            // while nothing is selected.
            nameView.setChecked(SceneSelectDialog.getSelectedScene(SceneSelectDialog.this) != null
                    && sceneBean.hasSceneId(SceneSelectDialog.getSelectedScene(SceneSelectDialog.this).getId()));
            // The activity receives the row position and the total count to choose the row
            // background.
            activity.setItemBackground(nameView, getItemPosition(sceneBean), getItemCount());
        }
    }

    public static SceneBean getSelectedScene(SceneSelectDialog sceneSelectDialog) {
        return sceneSelectDialog.selectedScene;
    }

    public static void applyRoomId(SceneSelectDialog sceneSelectDialog, final int roomId) {
        // Same effect as setRoomId: an id equal to the current one changes nothing.
        sceneSelectDialog.setRoomId(roomId);
    }
}
