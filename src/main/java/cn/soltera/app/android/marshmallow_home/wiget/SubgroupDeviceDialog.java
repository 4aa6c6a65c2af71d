/*
 * Shows, in a two-column grid, the devices that share the given device's type, room and subgroup,
 * loads them over MQTT, and lets the user toggle them or open their settings. setDevice must be
 * called before show, because the first show runs onCreate, whose title reads the device, and
 * every query reads it too. show registers with EventBus and starts a query. MQTT replies and
 * timeouts arrive on the main thread and are matched by request id, and dismiss unregisters. A
 * query continues part by part until the parser reports done or failure, after which the list is
 * filtered, sorted and rebound.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dialog.TitleBarDialog;

public class SubgroupDeviceDialog extends TitleBarDialog {

    /**
     * Called from dismiss on every close path.
     */
    @Nullable
    public OnDismissListener dismissListener = null;

    /**
     * Created once by setupAdapter around subDevices; later loads only notify it.
     */
    public SubgroupDeviceAdapter adapter;

    /**
     * Id of the latest query publish; replies with any other id are not treated as query results,
     * and -1 means the publish failed.
     */
    public int queryRequestId = -1;

    /**
     * Id of the latest control publish; its reply triggers a fresh query.
     */
    public int controlRequestId = -1;

    /**
     * The device whose type, room and subgroup select the children shown.
     */
    public DeviceBean device;

    public RecyclerView recyclerView;

    /**
     * Filled by the response parser and then narrowed in onQuerySucceeded; the adapter reads this
     * same list.
     */
    public final List<DeviceBean> subDevices = new ArrayList<>();

    public SubgroupDeviceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    /**
     * Create the adapter for the subgroup devices, or refresh it when it exists.
     */
    public final void setupAdapter() {
        // Runs from onCreate, when the list is still empty and the empty view shows, and again
        // after each successful query.
        if (adapter == null) {
            adapter = new SubgroupDeviceAdapter(R.layout.item_home_subgroup_card, subDevices);
            adapter.addChildClickViewIds(R.id.tv_enable);
            // Only a row's enable switch is a child click view, so a tap anywhere else on the card
            // opens its settings.
            adapter.setOnItemChildClickListener((a, view, position) -> onToggleClick(a, view, position));
            adapter.setOnItemClickListener((a, view, position) -> onItemClick(a, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data2);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public SubgroupDeviceDialog setOnDismissListener(@Nullable OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * Set current device.
     *
     * @param device Current device.
     */
    public SubgroupDeviceDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subgroup_device);
        initViews();
        setupAdapter();
    }

    @Override
    public void show() {
        super.show();
        // Registering here and unregistering in dismiss keeps the subscriber active only while the
        // dialog is shown.
        EventBus.getDefault().register(this);
        // Status 0 starts a fresh query; later parts pass the value returned by the parser.
        queryDeviceState(0);
    }

    @Override
    public void dismiss() {
        // Unregisters first so no MQTT event reaches a closing dialog, then tells the listener.
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        event.markHandled();
        // A reply to the current query is checked first and parsed into subDevices, and the
        // parser's result picks the next step: -1 fails, 0 finishes, and any other value requests
        // the next part.
        if (requestId == queryRequestId) {
            int nextRequestId = MqttResponseParser.parseDeviceList(event, subDevices);
            if (nextRequestId == -1) {
                onQueryFailed();
            } else if (nextRequestId == 0) {
                onQuerySucceeded();
            } else {
                queryDeviceState(nextRequestId);
            }
        } else if (MqttRequests.isEvent3(event.getTopic())) {
            // A topic matching isEvent3, or the reply to the last control command, reloads the
            // list from the start, so the rows show the reported states.
            queryDeviceState(0);
        } else if (requestId == controlRequestId) {
            queryDeviceState(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        // A timed-out query hides the loading indicator and shows an error toast; a timed-out
        // control command only shows a toast.
        int requestId = event.getRequestId();
        if (requestId == queryRequestId) {
            onQueryFailed();
        } else if (requestId == controlRequestId) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Query device state
     */
    public final void queryDeviceState(int status) {
        // The loading indicator stays up across all parts of a query and is hidden only in
        // onQueryFailed or onQuerySucceeded.
        activity.showLoading();
        int devType = device.getDevType();

        final List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(devType);

        final List<Integer> rooms = new ArrayList<>();
        rooms.add(device.getRoom());

        // Type 3 devices pass a different list as the last argument than all other types; both use
        // a page size of 999.
        if (device.getDevType() == 3) {
            // Storing the new id replaces any earlier one, so replies to an older query no longer
            // match.
            queryRequestId = MqttRequests.queryDevicesPage(status, 999, rooms, deviceTypes, null,
                    MqttRequests.twoAndThreeList);
        } else {
            queryRequestId = MqttRequests.queryDevicesPage(status, 999, rooms, deviceTypes, null,
                    MqttRequests.twoList);
        }


        // -1 means the publish did not go out, so the query fails at once.
        if (queryRequestId == -1) {
            onQueryFailed();
        }
    }

    public final void onQueryFailed() {
        activity.hideLoading();
        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device));
    }

    public final void onQuerySucceeded() {
        activity.hideLoading();

        // Only devices matching the parent's type, room and subgroup are kept, then sorted before
        // rebinding.
        List<DeviceBean> result = DeviceBean.filterByKey(subDevices, device.getDevType(), device.getRoom(), device.getSubgroup());
        subDevices.clear();
        subDevices.addAll(result);

        DeviceBean.sort(subDevices);

        setupAdapter();
    }

    /**
     * Display light device settings.
     *
     * @param device Current device.
     */
    public final void showLightSettings(DeviceBean device) {
        // Reloading when the light dialog closes picks up any changes made in it.
        new LightControlDialog(activity)
                .setDevice(device)
                .setDismissListener(() -> {
                    onRefreshRequested();
                })
                .show();
    }

    /**
     * Display curtain device settings.
     *
     * @param device Current device.
     */
    public final void showCurtainSettings(DeviceBean device) {
        // Closing the curtain dialog reloads the list in the same way.
        new CurtainDialog(activity)
                .setDevice(device)
                .setDismissListener(() -> {
                    onRetryRequested();
                })
                .show();
    }

    /**
     * Send curtain device control commands.
     */
    public final void sendCurtainCommand(DeviceBean device, int action) {
        String sn = device.getSerialNumber();
        int room = device.getRoom();
        int subgroup = device.getSubgroup();
        // Travel is rounded half up to two decimals before sending; for example, 37.125 becomes
        // 37.13.
        double travel = new BigDecimal(device.getTravel())
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // The id is kept so its reply triggers a reload; -1 means the publish failed and only a
        // toast is shown.
        controlRequestId = MqttRequests.controlDevice(sn, subgroup, room,
                action, travel);
        if (controlRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Send light device control commands.
     */
    public final void sendLightCommand(DeviceBean device, int onByte,
                                   double level, int kelvin, int rgbw, boolean isFollowing) {
        String sn = device.getSerialNumber();
        int room = device.getRoom();

        // Sent with the child's own serial number, subgroup and room; the id is kept as in
        // sendCurtainCommand.
        controlRequestId = MqttRequests.setLight(sn, device.getSubgroup(), room, onByte, level, kelvin, rgbw,
                isFollowing);
        if (controlRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Initialize child views.
     */
    public void initViews() {
        // Runs from onCreate after setContentView, so device must already be set for the title.
        WindowUtils.setStatusBarColor(getWindow(), 0);
        getWindow().setWindowAnimations(R.style.right_pop_anim);

        // Back button
        TextView tvBack = findViewById(R.id.tv_title_bar_back);
        tvBack.setOnClickListener(this::onTitleBackClick);

        // Title bar title
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        StringBuilder sb = new StringBuilder();
        sb.append(device.getName())
                .append(" | ")
                .append(device.getRoomName());
        tvTitle.setText(sb.toString());

        recyclerView = findViewById(R.id.recycler_view);
        // Cards are laid out in two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void onTitleBackClick(View view) {
        dismiss();
    }

    /**
     * Reload device states after the light dialog asks for it.
     */
    private void onRefreshRequested() {
        queryDeviceState(0);
    }

    /**
     * Reload device states after the curtain dialog asks for it.
     */
    private void onRetryRequested() {
        queryDeviceState(0);
    }

    /**
     * Changes the row's state locally first, sends the matching command, then rebinds so the
     * switch flips at once; the reported state arrives with the reload that follows the control
     * reply.
     */
    private void onToggleClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = this.adapter.getItem(position);
        // A missing row shows the invalid card toast and sends nothing.
        if (device == null) {
            showToast(R.string.home_card_invalid);
            return;
        }

        if (view.getId() == R.id.tv_enable) {
            DelayUtils.sleep(120L);
            if (device.getDevType() == 1) {
                device.toggleOn();
                sendLightCommand(device, device.getOn(), -1.0, -1, -1, false);
            } else if (device.getDevType() == 3) {
                device.toggleTravel();
                sendCurtainCommand(device, device.isTravelPositive() ? 1 : 2);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        DeviceBean device = this.adapter.getItem(position);
        // Children come from a query filtered by the parent's room, so they take the parent's room
        // name before a settings dialog opens; only types 1 and 3 open one.
        device.setRoomName(this.device.getRoomName());

        if (device.getDevType() == 1) {
            showLightSettings(device);
        } else if (device.getDevType() == 3) {
            showCurtainSettings(device);
        }
    }

    /**
     * Adapter for child devices that belong to a selected subgroup.
     */
    public class SubgroupDeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {

        /**
         * Adapter for child devices that belong to a selected subgroup.
         *
         * @param layoutResId Layout resource id for each row.
         * @param data Child devices to display.
         */
        public SubgroupDeviceAdapter(int layoutResId, @Nullable List<DeviceBean> data) {
            super(layoutResId, data);
        }

        /**
         * Bind child device status into the row layout.
         *
         * @param holder RecyclerView view holder.
         * @param item Child device data.
         */
        @Override
        public void convert(@NonNull BaseViewHolder holder, DeviceBean item) {
            // Holders are marked not recyclable, so each card keeps its own bound views.
            holder.setIsRecyclable(false);

            // Device name
            CheckedTextView tvName = holder.findView(R.id.tv_name);

            // Data value
            TextView tvVal = holder.findView(R.id.tv_value);

            CheckedTextView tvIcon = holder.findView(R.id.tv_icon);

            CheckedTextView tvEnable = holder.findView(R.id.tv_enable);

            String name = DeviceBean.getDisplayName(item);
            String val = "";
            int iconId = 0;
            boolean isOn = false;
            // Only types 1 and 3 set a value, icon and on state; any other type gets an empty
            // value, icon id 0 and an off state.
            if (item.getDevType() == 1) {
                isOn = item.isOnFlag();
                iconId = (R.drawable.light_state);
                val = BrightnessOptions.formatLevel(item.getLevel());
            } else if (item.getDevType() == 3) {
                isOn = item.isTravelPositive();
                iconId = (R.drawable.curtain_state);
                val = NumberFormats.formatPercent(item.getTravel()) + "%";
            }

            tvName.setText(name);
            // The name's checked state follows isStateOff, separately from the on state used for
            // the icon and switch.
            tvName.setChecked(item.isStateOff());

            tvVal.setText(val);

            tvIcon.setChecked(isOn);
            tvIcon.setBackgroundResource(iconId);

            tvEnable.setChecked(isOn);
            tvEnable.setCheckMarkDrawable(R.drawable.ic_switch_vert);
        }
    }

    /**
     * Notified from dismiss before the dialog window closes.
     */
    public interface OnDismissListener {

        public void onDismiss();
    }

}
