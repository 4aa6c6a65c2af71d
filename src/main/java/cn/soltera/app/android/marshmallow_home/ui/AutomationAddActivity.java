/*
 * Lets the user build or edit an automation made of triggers, conditions, an "&" or "|" expression
 * joining them, and a scene, then publish it over MQTT. Each start registers with EventBus and
 * runs a chain of requests in turn: the paged device list, a paged detail query into a holding
 * list, place settings, scenes, and finally the automation's own configuration. Each request
 * stores the id returned by MqttRequests. The two subscriber methods route a reply or a timeout by
 * comparing it with those ids, then move to the next step or show a retry/back dialog. A JSON
 * baseline of the automation lets back warn about unsaved edits.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.AutomationBean.Trigger;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.GroupBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.TriggerChoiceDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.dialog.SceneSelectDialog;

/**
 * Also acts as its own back interceptor, so back can be held while unsaved changes exist.
 */
public class AutomationAddActivity extends BaseActivity
        implements MyActivity.BackInterceptor {

    public EditText nameInput;
    public RecyclerView triggerList;
    public RecyclerView conditionList;
    public Spinner expressionSpinner;
    public TextView sceneText;

    /**
     * Filled by parseScenes; feeds the scene picker and supplies the chosen scene's name.
     */
    public final List<SceneBean> scenes = new ArrayList<>();
    public final List<GroupBean> deviceGroups = new ArrayList<>();
    /**
     * Devices offered by the trigger dialog and used to name device triggers. Cleared when a
     * device load starts at offset 0, then extended with pendingDevices once the detail query
     * finishes.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Collects the detail query's pages so that devices is extended only after every page has
     * arrived.
     */
    public final List<DeviceBean> pendingDevices = new ArrayList<>();

    /**
     * Replaced by a new instance when a saved automation's config arrives, so anything holding the
     * old instance, such as the list adapters, must be rebuilt.
     */
    public AutomationBean automation;
    public PlaceSettingsBean placeSettings;

    /**
     * Each id holds the value returned by the latest request of its kind, or -1 when none was
     * published. Replies and timeouts are routed by matching against these.
     */
    public int configRequestId = -1;
    public int deviceRequestId = -1;
    public int deviceDetailRequestId = -1;
    public int saveRequestId = -1;
    public int placeRequestId = -1;
    public int sceneRequestId = -1;
    /**
     * Baseline for unsaved-change detection. It is null until requestConfig or a config reply sets
     * it, and it is replaced after a successful save.
     */
    public JSONObject savedAutomationJson;

    public static List getDevices(AutomationAddActivity activity) {
        return activity.devices;
    }

    /**
     * Read by the trigger adapter when naming a location trigger's room; it stays null until the
     * place reply is parsed.
     */
    public static PlaceSettingsBean getPlaceSettings(AutomationAddActivity activity) {
        return activity.placeSettings;
    }

    /**
     * Delete removes the tapped condition from the automation's list, which the adapter shares,
     * and then refreshes. Modify reopens the dialog on that same object, so the result is copied
     * into it.
     */
    private void onConditionAction(final BaseQuickAdapter adapter, View view, final int position) {
        final Trigger item = (Trigger) adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            automation.getConditions().remove(item);
            refreshConditions();
        } else if (view.getId() == R.id.btn_modify) {
            showTriggerDialog(false, item);
        }
    }

    /**
     * Same flow as onConditionAction, but on the trigger list.
     */
    private void onTriggerAction(final BaseQuickAdapter adapter, View view, final int position) {
        final Trigger item = (Trigger) adapter.getItem(position);
        if (view.getId() == R.id.btn_delete) {
            automation.getTriggers().remove(item);
            refreshTriggers();
        } else if (view.getId() == R.id.btn_modify) {
            showTriggerDialog(true, item);
        }
    }

    private void onSceneSelected(final SceneBean scene) {
        automation.setSceneId(scene.getId());
        // refreshViews sets the spinner from the automation, which otherwise learns the spinner's
        // choice only at save.
        automation.setExpression(expressionSpinner.getSelectedItemPosition() == 0 ? "&" : "|");
        refreshViews();
    }

    /**
     * A null oldTrigger means the dialog was opened for a new entry, so the result is appended to
     * the list that isTrigger picks. Otherwise the result's fields are copied into the existing
     * object, which keeps its place in the list and the adapter's reference to it.
     */
    private void applyTrigger(final Trigger oldTrigger, final boolean isTrigger, final Trigger newTrigger) {
        if (oldTrigger == null) {
            if (isTrigger) {
                automation.getTriggers().add(newTrigger);
            } else {
                automation.getConditions().add(newTrigger);
            }
        } else {
            oldTrigger.copyFrom(newTrigger);
        }
        if (isTrigger) {
            refreshTriggers();
        } else {
            refreshConditions();
        }
    }

    /**
     * Each retry callback restarts only the failed step; that step's success handler then
     * continues the chain.
     */
    private void retryConfig() {
        requestConfig();
    }

    /**
     * Each close callback finishes the activity and returns true to the dialog's negative
     * listener.
     */
    private boolean closeAfterConfigError() {
        finish();
        return true;
    }

    private boolean closeAfterDetailError() {
        finish();
        return true;
    }

    /**
     * Starts again from offset 0, which clears devices so that pages already loaded are not
     * duplicated.
     */
    private void retryDevices() {
        requestDevices(0);
    }

    private boolean quitAfterDeviceError() {
        finish();
        return true;
    }

    private void retrySave() {
        saveAutomation();
    }

    private void closeWithoutSaving() {
        finish();
    }

    private boolean closeAfterPlaceError() {
        finish();
        return true;
    }

    private void retryPlaceSettings() {
        requestPlaceSettings();
    }

    private boolean closeAfterSceneError() {
        finish();
        return true;
    }

    private void retrySceneLoad() {
        requestScenes();
    }

    /**
     * A blank name stops the save with a toast before anything is published. Spinner position 0
     * maps to "&" and any other position to "|", the reverse of what refreshViews applies. A -1 id
     * means nothing was published, so the error dialog opens at once rather than waiting for a
     * timeout.
     */
    public final void saveAutomation() {
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            showToast(R.string.automation_add_name_null);
            return;
        }
        automation.setName(nameInput.getText().toString());
        if (expressionSpinner.getSelectedItemPosition() == 0) {
            automation.setExpression("&");
        } else {
            automation.setExpression("|");
        }
        showLoading();
        saveRequestId = MqttRequests.saveAutomation(automation);
        if (saveRequestId == -1) {
            showSaveError();
        }
    }

    /**
     * Reached from a failed publish, a non-zero reply status or a timeout. Retry calls
     * saveAutomation again, which re-reads the name and the spinner.
     */
    public final void showSaveError() {
        hideLoading();
        String errorMessage = ErrorMessages.getStatusMessage(this, R.string.automation_add_save_err_message);
        new MessageDialog(this)
                .setMessage(errorMessage)
                .setTitleText(getString(R.string.automation_add_save_err_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(this::retrySave)
                .show();
    }

    /**
     * Stores the id the reply carried (0 if it has none) and resets the baseline, so back no
     * longer prompts for the edits just saved.
     */
    public final void onSaveSuccess(int id) {
        hideLoading();
        showToast(R.string.automation_add_save_success);
        automation.setId(id);
        savedAutomationJson = automation.toJson();
    }

    /**
     * The adapter is created once and bound directly to the automation's trigger list, so later
     * adds and removes show after notifyDataSetChanged. An empty list is made INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    public final void refreshTriggers() {
        TriggerAdapter adapter = (TriggerAdapter) triggerList.getAdapter();
        if (adapter == null) {
            adapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getTriggers());
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onTriggerAction);
            triggerList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        triggerList.setVisibility(automation.getTriggerCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same as refreshTriggers, but for the condition list and its own click handler.
     */
    public final void refreshConditions() {
        TriggerAdapter adapter = (TriggerAdapter) conditionList.getAdapter();
        TriggerAdapter adapterElse = adapter;
        if (adapterElse == null) {
            adapter = new TriggerAdapter(R.layout.item_automation_add_trigger, automation.getConditions());
            adapter.addChildClickViewIds(R.id.btn_delete, R.id.btn_modify);
            adapter.setOnItemChildClickListener(this::onConditionAction);
            conditionList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        conditionList.setVisibility(automation.getConditionCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The name field is filled only when it is empty, so text the user typed survives a refresh.
     * The spinner takes position 0 for "&" and position 1 for any other expression.
     */
    public final void refreshViews() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            nameInput.setText(automation.getName());
        }
        refreshTriggers();
        refreshConditions();
        if (automation.getExpression().equals("&")) {
            expressionSpinner.setSelection(0);
        } else {
            expressionSpinner.setSelection(1);
        }
        sceneText.setText(SceneBean.findSceneName(scenes, automation.getSceneId()));
    }

    /**
     * The chosen scene goes through onSceneSelected, which stores its id and refreshes the views.
     */
    public final void showSceneDialog() {
        new SceneSelectDialog(this)
                .setScenes(scenes)
                .setPlaceSettings(placeSettings)
                .setOnSceneSelectedListener(this::onSceneSelected)
                .show();
    }

    /**
     * A new entry's starting type follows how the adapter renders types. For the trigger list it
     * is type 3 (a device trigger) when any device was loaded, and type 1 (a single time)
     * otherwise. For the condition list it is type 2 (a time range). An existing entry is passed
     * as is, so the dialog starts from its current values.
     */
    public final void showTriggerDialog(boolean isTrigger, Trigger trigger) {
        Trigger editTrigger = trigger == null
                ? isTrigger ? devices.size() > 0 ? new Trigger(3) : new Trigger(1) : new Trigger(2)
                : trigger;
        // A null trigger means the dialog result is added as a new entry
        new TriggerChoiceDialog(this, editTrigger, devices, placeSettings)
                .setAdvancedMode(isTrigger)
                .setResultListener(result -> applyTrigger(trigger, isTrigger, result))
                .show();
    }

    public final void requestConfig() {
        // The baseline is taken at the first load only, so a restart keeps the edits and back still
        // prompts. An unsaved automation takes its state as the baseline at once, so backing out
        // without edits does not prompt. A saved one is first fetched over MQTT and compared
        // against that result.
        if (savedAutomationJson != null) {
            return;
        }
        if (automation.isSaved()) {
            showLoading();
            // The reply is matched by configRequestId in onMqttMessageEvent, which swaps in the
            // parsed automation.
            configRequestId = MqttRequests.fetchItem(automation.getId());
            if (configRequestId == -1) {
                showConfigError();
            }
        } else {
            savedAutomationJson = automation.toJson();
        }
    }

    public final void showConfigError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.automation_add_get_config_err_message)
                .setTitleText(getString(R.string.automation_add_get_config_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryConfig)
                .setOnNegativeListener(this::closeAfterConfigError)
                .show();
    }

    /**
     * The baseline is taken from the freshly parsed automation, so the loaded state does not count
     * as an unsaved edit.
     */
    public final void onConfigLoaded() {
        hideLoading();
        savedAutomationJson = automation.toJson();
        refreshViews();
    }

    /**
     * Second device pass, for type 16 only, in pages of 999 collected into pendingDevices; offset
     * 0 starts a new collection. A publish failure here opens the device-list dialog, whose retry
     * restarts the whole device load. Reply errors instead use showDeviceDetailError.
     */
    public final void requestDeviceDetails(int offset) {
        showLoading();
        if (offset == 0) {
            pendingDevices.clear();
        }
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(16);
        deviceDetailRequestId = MqttRequests.queryDevicesPage(
                offset,
                999,
                null,
                deviceTypes,
                null,
                MqttRequests.twoAndThreeList);
        if (deviceDetailRequestId == -1) {
            showDeviceError();
        }
    }

    public final void showDeviceDetailError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.automation_add_get_device_err_message)
                .setTitleText(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryDeviceDetails)
                .setOnNegativeListener(this::closeAfterDetailError)
                .show();
    }

    /**
     * Restarts only the detail pass; devices keeps the list already loaded.
     */
    private void retryDeviceDetails() {
        requestDeviceDetails(0);
    }

    /**
     * Merges the collected detail pages into devices, sorts the combined list, then moves on to
     * place settings.
     */
    public final void onDeviceDetailLoaded() {
        hideLoading();
        devices.addAll(pendingDevices);
        pendingDevices.clear();
        DeviceBean.sort(devices);
        requestPlaceSettings();
    }

    /**
     * Retry restarts from the first device page.
     */
    public final void showDeviceError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.automation_add_get_device_err_message)
                .setTitleText(getString(R.string.automation_add_get_device_err_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryDevices)
                .setOnNegativeListener(this::quitAfterDeviceError)
                .show();
    }

    /**
     * The device list is complete, so the detail query starts from its first page.
     */
    public final void onDeviceListLoaded() {
        hideLoading();
        requestDeviceDetails(0);
    }

    /**
     * The reply is parsed into place settings in onMqttMessageEvent; a null result shows the error
     * dialog.
     */
    public final void requestPlaceSettings() {
        showLoading();
        placeRequestId = MqttRequests.registerCurrentPlace();
        if (placeRequestId == -1) {
            showPlaceError();
        }
    }

    public final void showPlaceError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_get_place_settings)
                .setTitleText(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retryPlaceSettings)
                .setOnNegativeListener(this::closeAfterPlaceError)
                .show();
    }

    public final void onPlaceLoaded() {
        hideLoading();
        requestScenes();
    }

    /**
     * parseScenes fills scenes directly from the reply and reports success or failure.
     */
    public final void requestScenes() {
        showLoading();
        sceneRequestId = MqttRequests.queryScenes();
        if (sceneRequestId == -1) {
            showSceneError();
        }
    }

    public final void showSceneError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_get_scene)
                .setTitleText(getString(R.string.error))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(this::retrySceneLoad)
                .setOnNegativeListener(this::closeAfterSceneError)
                .show();
    }

    /**
     * Scenes are the last dependency, so the automation config loads only after devices, place
     * settings and scenes exist.
     */
    public final void onSceneLoaded() {
        hideLoading();
        requestConfig();
    }

    /**
     * Reads the automation's name, so initData must already have run. The expression entries come
     * from a resource array, and its position 0 stands for "&" in both saveAutomation and
     * refreshViews.
     */
    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.automation_add_title);
        addTitleButton(R.string.save);
        nameInput = findViewById(R.id.et_name);
        nameInput.setText(automation.getName());
        triggerList = findViewById(R.id.rv_trigger);
        triggerList.setLayoutManager(new LinearLayoutManager(this));
        conditionList = findViewById(R.id.rv_condition);
        conditionList.setLayoutManager(new LinearLayoutManager(this));
        ArrayAdapter<CharSequence> expressionAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.automation_add_expression,
                R.layout.spinner);
        expressionAdapter.setDropDownViewResource(R.layout.spinner_item);
        expressionSpinner = findViewById(R.id.sp_expression);
        expressionSpinner.setAdapter(expressionAdapter);
        sceneText = findViewById(R.id.tv_scene);
    }

    /**
     * Routes the four ids registered in bindListeners; the title bar action button saves.
     */
    @Override
    public void onClick(final View view) {
        super.onClick(view);
        final int id = view.getId();
        if (id == R.id.tv_scene) {
            showSceneDialog();
        } else if (id == R.id.btn_trigger_add) {
            showTriggerDialog(true, null);
        } else if (id == R.id.btn_condition_add) {
            showTriggerDialog(false, null);
        } else if (id == R.id.btn_title_bar_action) {
            saveAutomation();
        }
    }

    /**
     * initData must come before initViews, which reads the automation. bindListeners needs the
     * views from the layout set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automation_add);
        initData();
        initViews();
        bindListeners();
    }

    /**
     * Delivered on the main thread. For paged device replies, parseDeviceList appends into the
     * list it is given and returns -1 on failure or 0 when done. Any other value is treated as the
     * next offset and requested at once, which keeps the same list collecting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(final MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int status = event.getResultCode();

        if (requestId == placeRequestId) {
            this.placeSettings = MqttResponseParser.parsePlaceSettings(event);
            if (placeSettings != null) {
                onPlaceLoaded();
            } else {
                showPlaceError();
            }
        } else if (requestId == deviceRequestId) {
            int ret = MqttResponseParser.parseDeviceList(event, devices);

            if (ret == -1) {
                showDeviceError();
            } else if (ret == 0) {
                onDeviceListLoaded();
            } else {
                requestDevices(ret);
            }
        } else if (requestId == deviceDetailRequestId) {
            int ret1 = MqttResponseParser.parseDeviceList(event, pendingDevices);

            if (ret1 == -1) {
                showDeviceDetailError();
            } else if (ret1 == 0) {
                onDeviceDetailLoaded();
            } else {
                requestDeviceDetails(ret1);
            }
        } else if (requestId == sceneRequestId) {
            boolean success = MqttResponseParser.parseScenes(event, scenes);
            if (success) {
                onSceneLoaded();
            } else {
                showSceneError();
            }
        } else if (requestId == configRequestId) {
            AutomationBean parsed = MqttResponseParser.parseAutomation(event);
            if (parsed != null) {
                this.automation = parsed;
                // The old adapters hold the previous automation's lists. Clearing them makes
                // refreshTriggers and refreshConditions build new adapters on the parsed lists.
                triggerList.setAdapter(null);
                conditionList.setAdapter(null);
                onConfigLoaded();
            } else {
                showConfigError();
            }
        } else if (requestId == saveRequestId) {
            // Any non-zero result code counts as a failed save.
            if (status != 0) {
                showSaveError();
            } else {
                onSaveSuccess(event.getInt("id", 0));
            }
        }
    }

    /**
     * When a publish gets no reply, this shows the dialog for whichever step owned that id, so the
     * user can retry or leave.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(final MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();

        if (requestId == configRequestId) {
            showConfigError();
        } else if (requestId == deviceRequestId) {
            showDeviceError();
        } else if (requestId == deviceDetailRequestId) {
            showDeviceDetailError();
        } else if (requestId == saveRequestId) {
            showSaveError();
        } else if (requestId == placeRequestId) {
            showPlaceError();
        } else if (requestId == sceneRequestId) {
            showSceneError();
        }
    }

    /**
     * Registering here and unregistering in onStop means replies are not delivered while stopped.
     * Each start therefore reruns the whole chain, and requestConfig keeps any baseline it already
     * has.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Loads devices, detail devices, place settings, scenes and the automation config in turn
        requestDevices(0);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * First device pass, asking for types 1, 2 and 7 in pages of 999. Offset 0 clears devices so a
     * restart does not duplicate entries.
     */
    public final void requestDevices(int offset) {
        showLoading();
        if (offset == 0) {
            devices.clear();
        }

        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(1);
        deviceTypes.add(2);
        deviceTypes.add(7);

        deviceRequestId = MqttRequests.queryDevicesPage(
                offset,
                999,
                null,
                deviceTypes,
                null,
                MqttRequests.emptyIntList);
        if (deviceRequestId == -1) {
            showDeviceError();
        }
    }

    /**
     * When the "automation" extra is present, its JSON is deserialised with Gson to edit an
     * existing automation. Otherwise a blank one is created and later treated as unsaved.
     */
    @Override
    public void initData() {
        super.initData();
        if (getIntent().hasExtra("automation")) {
            automation = new Gson().fromJson(getIntent().getStringExtra("automation"), AutomationBean.class);
        } else {
            automation = new AutomationBean();
        }
    }

    /**
     * Makes the activity the click handler for the four ids and installs it as the back
     * interceptor.
     */
    @Override
    public void bindListeners() {
        super.bindListeners();
        final int[] ids = {R.id.btn_title_bar_action, R.id.btn_trigger_add, R.id.btn_condition_add, R.id.tv_scene};
        for (final int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        setBackInterceptor(this);
    }

    @Override
    public boolean interceptBack() {
        return confirmDiscardIfUnsaved();
    }

    /**
     * Compares the current automation with the baseline JSON. If they differ, it shows a dialog
     * whose positive button closes without saving and returns true. Otherwise it returns false,
     * which lets back proceed.
     */
    public final boolean confirmDiscardIfUnsaved() {
        if (!automation.isSameAs(savedAutomationJson)) {
            new MessageDialog(this)
                    .setTitleText(getString(R.string.automation_add_not_saved_title))
                    .setMessage(R.string.automation_add_not_saved_message)
                    .setPositiveText(R.string.no_save)
                    .setOnPositiveListener(this::closeWithoutSaving)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Renders each Trigger as one line of text in a list row, with the text chosen by the
     * trigger's type.
     */
    public class TriggerAdapter extends BaseQuickAdapter<Trigger, BaseViewHolder> {
        public TriggerAdapter(int layoutId, List<Trigger> data) {
            super(layoutId, data);
        }

        /**
         * Type 1 shows its start time, type 2 a "start - end" range, type 3 a value plus a device
         * name, and type 4 a value plus a room name. Any other type shows empty text. The row
         * background is set from the item's position and the total count.
         */
        @Override
        public void convert(BaseViewHolder helper, Trigger item) {
            String text;
            if (item.getType() == 1) {
                text = describeCron(item.getStartTime());
            } else if (item.getType() == 3) {
                text = describeDeviceTrigger(item);
            } else if (item.getType() == 2) {
                text = describeCron(item.getStartTime()) + " - " + describeCron(item.getEndTime());
            } else if (item.getType() == 4) {
                text = describeLocationTrigger(item);
            } else {
                text = "";
            }
            helper.setText(R.id.tv_name, text);
            setItemBackground(helper.findView(R.id.root), getItemPosition(item), getItemCount());
        }

        /**
         * Builds text from an attribute, an operator and a threshold. Attributes 10 and 15 show
         * fixed texts chosen by the threshold's boolean form. Attribute 11 joins the attribute
         * name, the operator name and a formatted brightness level. Attributes 100 to 107 share
         * one true/false text after the attribute name. Anything else falls back to raw numbers:
         * attr 12, op 3 and value 1.5 give "12/3/1.5".
         */
        public final String describeValue(int attr, int attr_def, double value) {
            String text;
            if (attr == 10) {
                text = Trigger.toBoolean(value) ? getString(R.string.automation_add_on_true) : getString(R.string.automation_add_on_false);
            } else if (attr == 11) {
                text = Trigger.getAttrName(getContext(), attr) + " | " + Trigger.getOpName(getContext(), attr_def) + " | " + BrightnessOptions.formatLevel(value);
            } else if (attr == 15) {
                text = Trigger.toBoolean(value) ? getString(R.string.automation_add_occupy_true) : getString(R.string.automation_add_occupy_false);
            } else if (attr == 100 || attr == 101 || attr == 102 || attr == 103 || attr == 104 || attr == 105 || attr == 106 || attr == 107) {
                String attrName = Trigger.getAttrName(getContext(), attr);
                if (Trigger.toBoolean(value)) {
                    text = attrName + " | " + getString(R.string.attr_a100_true);
                } else {
                    text = attrName + " | " + getString(R.string.attr_a100_false);
                }
            } else {
                text = attr + "/" + attr_def + "/" + value;
            }
            return text;
        }

        /**
         * Same value text as a device trigger, but followed by the room name looked up in the
         * place settings.
         */
        public final String describeLocationTrigger(Trigger item) {
            return describeValue(item.getAttr(), item.getOp(), item.getThreshold()) +
                    " | " +
                    getPlaceSettings(AutomationAddActivity.this).findRoomName(item.getPlaceId(), item.getRoomId());
        }

        public final String describeDeviceTrigger(Trigger item) {
            return describeValue(item.getAttr(), item.getOp(), item.getThreshold()) +
                    " | " +
                    DeviceBean.findDisplayName(devices, item.getDeviceId());
        }

        /**
         * Month -2 means no month, and the day is then a weekday index. Month -1 means every
         * month. Any other month is zero-based and is shown plus one. Day -1 means every day.
         */
        public final String describeCron(AutomationBean.CronTime time) {
            // A time the trigger dialog left unpicked is null.
            if (time == null) {
                return "";
            }
            String timePart;
            String monthPart;
            String dayPart;

            if (time.getMonth() == -2) {
                monthPart = "";
            } else if (time.getMonth() == -1) {
                monthPart = getString(R.string.automation_add_per_month);
            } else {
                monthPart = getString(R.string.automation_add_month, time.getMonth() + 1);
            }

            if (time.getDay() == -1) {
                dayPart = getString(R.string.automation_add_per_day);
            } else if (time.getMonth() == -2) {
                // Only reached when the day is not -1; a weekday index outside the array is shown
                // as the raw number.
                String[] weekDayText = getResources().getStringArray(R.array.weekday);
                if (time.getDay() < 0 || time.getDay() >= weekDayText.length) {
                    dayPart = time.getDay() + "";
                } else {
                    dayPart = weekDayText[time.getDay()];
                }
            } else {
                dayPart = getString(R.string.automation_add_day, time.getDay());
            }

            timePart = getString(R.string.automation_add_time, time.getHour(), time.getMinute());
            // Month 4, day 15 gives month 5 | day 15 | time. Month -1, day 10 gives per-month |
            // day 10 | time. Month -1, day -1 fails the test and gives per-day | time. Month -2,
            // day 2 has an empty monthPart and gives weekday[2] | time.
            if (time.getDay() != -1 || time.getMonth() >= 0) {
                if (!TextUtils.isEmpty(monthPart)) {
                    return monthPart + " | " + dayPart + " | " + timePart;
                }
            }
            return dayPart + " | " + timePart;
        }
    }
}
