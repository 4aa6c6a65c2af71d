/*
 * Shows one switch panel's relays and toggles them. initViews fills in the name and room, shows
 * one row per relay up to the device's relay count and labels each row with relayLabel. A tap on a
 * row flips that relay in the DeviceBean, updates its check mark and sends the new state over
 * MQTT. The device must be set before the dialog is shown, since initViews reads it without a null
 * check.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.dialog.BaseDialog;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A switch panel (card type 2): its relays L1..L4 with their names and states; a tap toggles a
 * relay on q68. A relay bound to a scene key also shows that scene's name.
 */
public class DeviceBindDialog extends BaseDialog {
    /**
     * Entry i of ROWS, NAMES and STATES belongs to relay i, so at most four relays can be shown.
     */
    private static final int[] ROWS = {R.id.ll_relay1, R.id.ll_relay2, R.id.ll_relay3, R.id.ll_relay4};
    private static final int[] NAMES = {R.id.tv_relay1_name, R.id.tv_relay2_name, R.id.tv_relay3_name, R.id.tv_relay4_name};
    private static final int[] STATES = {R.id.tv_relay1_state, R.id.tv_relay2_state, R.id.tv_relay3_state, R.id.tv_relay4_state};
    private DeviceBean device;
    private PlaceSettingsBean placeSettings;
    /**
     * Starts empty so that relayLabel can loop over scenes even when setScenes is never called.
     */
    private List<SceneBean> scenes = new ArrayList<>();
    private DismissListener dismissListener;

    public DeviceBindDialog(Context context) {
        super(context);
    }

    public DeviceBindDialog setDevice(DeviceBean device) {
        this.device = device;
        return this;
    }

    public DeviceBindDialog setPlaceSettings(PlaceSettingsBean placeSettings) {
        this.placeSettings = placeSettings;
        return this;
    }

    public DeviceBindDialog setScenes(List<SceneBean> scenes) {
        this.scenes = scenes;
        return this;
    }

    public DeviceBindDialog setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relay);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getDisplayName(device));
        // With place settings, the room name comes from them by the device's room; without them it
        // comes from the device itself.
        String room = placeSettings == null ? device.getRoomName() : placeSettings.getRoomName(device.getRoom());
        ((TextView) findViewById(R.id.tv_room)).setText(room);
        for (int i = 0; i < ROWS.length; i++) {
            View row = findViewById(ROWS[i]);
            // Rows past the relay count are hidden; with two relays, only the first two rows show.
            row.setVisibility(i < device.getRelayCount() ? View.VISIBLE : View.GONE);
            // The row's tag is its relay index, which onClick reads back.
            row.setTag(i);
            row.setOnClickListener(this);
            if (i < device.getRelayCount()) {
                ((TextView) findViewById(NAMES[i])).setText(relayLabel(i));
                ((CheckedTextView) findViewById(STATES[i])).setChecked(device.isRelayOn(i));
            }
        }
    }

    private String relayLabel(int relay) {
        String name = device.getRelayName(relay);
        // An unnamed relay falls back to its position, so relay 0 becomes L1.
        String label = name == null || name.isEmpty() ? "L" + (relay + 1) : name;
        int[] keys = device.getRelaysButtons();
        DeviceBean.SwitchButtons buttons = device.getButtons();
        // keys maps each relay to a button index, where a negative value means none. Only a button
        // of type 4 adds scene names, and its spec field holds the scene id. For example, keys[1]
        // = 2, with type 4 and spec 7 at index 2, and a scene whose id is 7 named Night give the
        // label L2 · Night. Each matching scene adds its own suffix.
        if (keys != null && relay < keys.length && buttons != null && keys[relay] >= 0
                && buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_TYPES, keys[relay]) == 4) {
            int sceneId = buttons.getFieldArrayValue(DeviceBean.SwitchButtons.FILED_SPECS, keys[relay]);
            for (SceneBean scene : scenes) {
                if (scene.hasSceneId(sceneId)) {
                    label += " · " + scene.getName();
                }
            }
        }
        return label;
    }

    @Override
    public void onClick(View view) {
        int relay = (int) view.getTag();
        // The model and the check mark change before the request goes out. A -1 from MqttRequests
        // shows an error toast.
        boolean on = !device.isRelayOn(relay);
        device.setRelay(relay, on);
        ((CheckedTextView) findViewById(STATES[relay])).setChecked(on);
        if (MqttRequests.setRelayState(device.getSerialNumber(), relay, on ? 1 : 0) == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void dismiss() {
        // The listener runs after the dialog has closed.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
