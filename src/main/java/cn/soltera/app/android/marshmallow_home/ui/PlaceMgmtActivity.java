/*
 * Lists the user's places from the server and lets the user add, rename, delete, hand over, copy
 * the key of, or select the current place. Each server call carries one of four request codes, and
 * the HTTP callbacks use that code to pick the handler. Every successful change reloads the list.
 * The shared places list is refilled in place by ResponseParser, saved to AppSession and drawn by
 * PlaceAdapter, which holds the same list object. Back is blocked while the list is empty, and
 * returning from the handover screen triggers a reload.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Management Place Activity.
 *
 */
public class PlaceMgmtActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, MyActivity.BackInterceptor {

    /**
     * These four codes tag each request so that onHttpSuccess and onHttpFailure can tell which
     * call a reply belongs to.
     */
    public final int requestLoad = 1;
    public final int requestAdd = 2;
    public final int requestDelete = 3;
    public final int requestRename = 4;

    /**
     * This is a final list shared with PlaceAdapter: loads refill this same object, then
     * notifyDataSetChanged redraws it. Assigning a new list would leave the adapter showing the
     * old one.
     */
    public final List<PlaceInfoBean> places = new ArrayList<>();
    public Button addButton;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;

    /**
     * Set when the delete dialog opens and read when the delete reply arrives, so it describes the
     * most recently opened delete dialog.
     */
    public boolean deletingCurrent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mgmt);
        initViews();
        bindListeners();
        // refreshList runs before the first load so the adapter and its empty view exist while the
        // request is in progress.
        refreshList();
        loadPlaces();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        addButton.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Registers interceptBack so a back press can be refused while no places are loaded.
        setBackInterceptor(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.place_mgmt_title);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        addButton = addTitleButton(R.string.add);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The add button is created in code, so it is matched by its runtime id, not an R.id
        // constant.
        if (v.getId() == addButton.getId()) {
            showAddDialog();
        }
    }

    public final void showAddDialog() {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.place_mgmt_add))
                .setHint(R.string.place_mgmt_add_hint)
                .setEmptyError(R.string.err_place_mgmt_null_name)
                .setOnConfirmListener(this::addPlace)
                .show();
    }

    /**
     * The name is sent and true is returned at once; the outcome arrives in onHttpSuccess under
     * requestAdd.
     */
    private boolean addPlace(String name) {
        requestAddPlace(name);
        return true;
    }

    public final void showAddDevicesTip() {
        new MessageDialog(this)
                .setMessage(R.string.place_mgmt_add_devices_message)
                .setTitleText(getString(R.string.place_mgmt_add_devices_title))
                .setCancelable(true)
                .show();
        // Reloading right after the tip is shown makes the new place appear in the list behind the
        // dialog.
        loadPlaces();
    }

    public final void copyKey(String key) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has an empty label; only the key text matters to the paste target.
        ClipData mClipData = ClipData.newPlainText("", key);
        cm.setPrimaryClip(mClipData);
        showToast(R.string.place_mgmt_key_copy);
    }

    public final void showDeleteDialog(PlaceInfoBean bean) {
        // Whether this place is current is recorded now, before the delete is confirmed, because
        // the reply handler needs it later.
        deletingCurrent = AppSession.isCurrentPlace(bean.getKey());
        new MessageDialog(this)
                .setMessage(getString(R.string.place_del_message, bean.getName()))
                .setTitleText(getString(R.string.warning))
                .setOnPositiveListener(() -> deletePlace(bean))
                .show();
    }

    private void deletePlace(PlaceInfoBean bean) {
        requestDeletePlace(bean);
    }

    public final void startHandover(PlaceInfoBean bean) {
        Intent intent = new Intent(this, PlaceHandoverActivity.class);
        intent.putExtra("placeKey", bean.getKey());
        intent.putExtra("placeName", bean.getName());
        // 7878 is matched in onActivityResult, which reloads the list whatever result the handover
        // screen returns.
        startActivityForResult(intent, 7878);
    }

    public final void requestAddPlace(String name) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("envName", name);
        new HttpRequest(this).post(ApiUrls.getCreateEnvUrl(),
                params, requestAdd);
    }

    public final void requestDeletePlace(PlaceInfoBean bean) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("envKey", bean.getKey());
        new HttpRequest(this).post(ApiUrls.getDeleteEnvUrl(),
                params, requestDelete);
    }

    public final void loadPlaces() {
        showLoading();
        new HttpRequest(this).get(ApiUrls.getEnvListUrl(), requestLoad);
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object responseObject) {
        if (!super.onHttpSuccess(result, responseObject)) return false;
        hideLoading();

        BaseBean entity;
        if (result.getRequestCode() == requestAdd) {
            entity = ResponseParser.parseBaseBean(responseObject);
            // A successful add shows the add-devices tip, which also reloads the list.
            if (entity.code == 200) { // Add place success.
                showAddDevicesTip();
            } else {
                showToast(entity.msg);
            }
        } else if (result.getRequestCode() == requestDelete) {
            entity = ResponseParser.parseBaseBean(responseObject);
            if (entity.code == 200) {
                // When the deleted place was the current one, the stored current place is cleared
                // so the session does not point at a removed place.
                if (deletingCurrent) {
                    AppSession.setCurrentPlace(null);
                }
                loadPlaces();
            } else {
                showToast(entity.msg);
            }
        } else if (result.getRequestCode() == requestRename) {
            entity = ResponseParser.parseBaseBean(responseObject);
            if (entity.code == 200) { // Rename success.
                loadPlaces();
            } else {
                showToast(entity.msg);
            }
        } else if (result.getRequestCode() == requestLoad) {
            entity = ResponseParser.parseBaseBean(responseObject);
            // Places are saved only when the reply code is 200 and updatePlaceInfos returns true;
            // otherwise the server message is shown. refreshList runs in both cases, so the screen
            // always shows what places currently holds.
            if (entity.code == 200 && ResponseParser.updatePlaceInfos(responseObject, places)) {
                AppSession.savePlaces(places);
            } else {
                showToast(entity.msg);
            }
            refreshList();
        }

        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
        if (!super.onHttpFailure(result, exception)) return false;

        hideLoading();
        // A failed load opens a dialog that offers a retry or leaving the screen, instead of the
        // toast used for the other requests.
        if (result.getRequestCode() == requestLoad) {
            showSyncError();
        } else if (result.getRequestCode() == requestAdd) {
            showToast(ErrorMessages.getStatusMessage(
                    this, R.string.err_place_mgmt_add));
        } else if (result.getRequestCode() == requestDelete) {
            showToast(ErrorMessages.getStatusMessage(
                    this, R.string.err_place_mgmt_del));
        } else if (result.getRequestCode() == requestRename) {
            showToast(ErrorMessages.getStatusMessage(
                    this, R.string.err_place_mgmt_rename));
        }
        return true;
    }

    public final void showSyncError() {
        new MessageDialog(this)
                .setMessage(R.string.place_mgmt_sync_message)
                .setTitleText(getString(R.string.place_mgmt_sync_title))
                .setNegativeText(R.string.back)
                .setPositiveText(R.string.refresh)
                .setOnPositiveListener(this::loadPlaces)
                .setOnNegativeListener(this::exitActivity)
                .show();
    }

    @Override
    public boolean interceptBack() {
        // Returning true consumes the back press and shows an error while the list is empty.
        // Returning false lets the normal back handling go ahead.
        if (places.isEmpty()) {
            new MessageDialog(this)
                    .setCancelable(true)
                    .setTitleText(getString(R.string.error))
                    .setMessage(R.string.err_place_mgmt_null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Returns true to match the negative-listener callback, after finishing the activity.
     */
    private boolean exitActivity() {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7878) { // Return from place handover page.
            loadPlaces();
        }
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    // Rename place
    private boolean renamePlace(PlaceInfoBean bean, String placeName) {
        requestRenamePlace(bean.getKey(), placeName);
        return true;
    }

    public final void requestRenamePlace(String key, String placeName) {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("envName", placeName);
        params.put("envKey", key);
        new HttpRequest(this).post(ApiUrls.getEditEnvUrl(), params, requestRename);
    }

    @Override
    public void onRefresh() {
        // The pull-to-refresh spinner stops at once; progress is shown instead by the loading
        // indicator that loadPlaces opens.
        swipeRefreshLayout.setRefreshing(false);
        loadPlaces();
    }

    public final void showSetCurrentDialog(PlaceInfoBean bean) {
        // Tapping the marker of the place that is already current does nothing.
        if (bean.isCurrent(AppSession.getCurrentPlaceKey())) return;
        new MessageDialog(this)
                .setMessage(getString(R.string.place_mgmt_set_current_message, bean.getName()))
                .setTitleText(getString(R.string.place_mgmt_set_current_title))
                .setOnPositiveListener(() -> setCurrentPlace(bean))
                .show();
    }

    private void setCurrentPlace(PlaceInfoBean bean) {
        // Only the local session changes and no request is sent. refreshList then redraws every
        // row's current marker.
        AppSession.setCurrentPlace(bean);
        refreshList();
    }

    /**
     * Receives taps on the child views that refreshList registers. The name opens the item menu,
     * the current marker asks to switch places, and the copy view copies the key.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        PlaceInfoBean bean = (PlaceInfoBean) adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.tv_name) {
            // open more menu.
            showItemMenu(bean);
        } else if (id == R.id.tv_current) {
            showSetCurrentDialog(bean);
        } else if (id == R.id.tv_copy) { // copy
            copyKey(bean.getKey());
        }
    }

    public final void showItemMenu(PlaceInfoBean bean) {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, getString(R.string.rename)));
        items.add(new ChoiceItem(1, getString(R.string.del)));
        items.add(new ChoiceItem(2, getString(R.string.handover)));
        new ChoiceDialog(this)
                .setTitleText(bean.getName())
                .setItems(items)
                .setOnChoiceListener(item -> onChoiceSelected(bean, item))
                .show();
    }

    private void onChoiceSelected(PlaceInfoBean bean, ChoiceItem item) {
        // The values 0, 1 and 2 are the ones given to the ChoiceItems in showItemMenu, so both
        // places must change together.
        int itemValue = (Integer) item.getValue();
        if (itemValue == 0) { // rename
            showRenameDialog(bean);
        } else if (itemValue == 1) { // delete
            showDeleteDialog(bean);
        } else if (itemValue == 2) { // handover
            startHandover(bean);
        }
    }

    public final void showRenameDialog(PlaceInfoBean bean) {
        new InputDialog<>(this)
                .setTitleText(getString(R.string.rename))
                .setHint(R.string.place_mgmt_add_hint)
                .setText(bean.getName())
                .setEmptyError(R.string.err_place_mgmt_null_name)
                .setOnConfirmListener(input -> renamePlace(bean, input))
                .show();
    }

    public final void refreshList() {
        // The adapter is built only once, with the item layout, click ids and empty view. Later
        // calls just notify it that the shared list has changed.
        PlaceAdapter adapter = (PlaceAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaceAdapter(R.layout.item_place, places);
            adapter.addChildClickViewIds(R.id.tv_name, R.id.tv_copy, R.id.tv_current);
            adapter.setOnItemChildClickListener(this::onItemChildClick);
            recyclerView.setAdapter(adapter);
            // When places is empty, the item_no_data layout is shown instead of rows.
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public class PlaceAdapter extends BaseQuickAdapter<PlaceInfoBean, BaseViewHolder> {

        public PlaceAdapter(int layoutResId, List<PlaceInfoBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper,
                                                                PlaceInfoBean item) {
            helper.setText(R.id.tv_name, item.getName());
            helper.setText(R.id.tv_key, getString(R.string.place_mgmt_key_format,
                    item.getKey()));
            // The current key is read for each bound row, so after setCurrentPlace,
            // notifyDataSetChanged moves the checked state to the new place.
            String currentPlaceKey = AppSession.getCurrentPlaceKey();
            CheckedTextView currentTextView = (CheckedTextView) helper.findView(R.id.tv_current);
            currentTextView.setChecked(item.isCurrent(currentPlaceKey));
            currentTextView.setText(item.isCurrent(currentPlaceKey)
                    ? R.string.place_mgmt_current
                    : R.string.place_mgmt_set_current_title);
        }
    }

}
