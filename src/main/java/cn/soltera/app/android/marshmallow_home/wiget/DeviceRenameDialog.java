/*
 * Controls a group of air conditioners as one. initViews binds the power switch, the temperature
 * bar and two radio groups. refreshViews shows the first device's values and enables the controls
 * only when every device is on. Each change is written into every DeviceBean and then sent once
 * for all of them through send. The list must hold at least one device before the dialog is shown,
 * because initViews and refreshViews read the first entry.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.BaseDialog;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls one or more air conditioners (card type 11, VAC): power, temperature 16..30, mode and
 * fan speed. Each change goes to all the devices at once on q74 with the keys 19 (power),
 * 20 (temperature), 21 (mode) and 22 (speed); the radio buttons' tags are the values.
 */
public class DeviceRenameDialog extends BaseDialog {
    private List<DeviceBean> devices = new ArrayList<>();
    private DismissListener dismissListener;
    private Switch powerSwitch;
    private AcTemperatureSeekBar temperatureBar;
    private RadioGroup modeGroup;
    private RadioGroup speedGroup;

    public DeviceRenameDialog(Context context) {
        super(context);
    }

    /**
     * Replaces the list with a new list holding only this device.
     */
    public DeviceRenameDialog setDevice(DeviceBean device) {
        devices = new ArrayList<>();
        devices.add(device);
        return this;
    }

    public DeviceRenameDialog setDevices(List<DeviceBean> devices) {
        this.devices = devices;
        return this;
    }

    public DeviceRenameDialog setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ac);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        DeviceBean first = devices.get(0);
        ((TextView) findViewById(R.id.tv_name)).setText(DeviceBean.getDisplayName(first));
        ((TextView) findViewById(R.id.tv_room)).setText(first.getRoomName());
        powerSwitch = findViewById(R.id.sw_enable);
        powerSwitch.setOnClickListener(this);
        temperatureBar = findViewById(R.id.sb_temperature);
        temperatureBar.setOnChangeListener(new AcTemperatureSeekBar.OnChangeListener() {
            @Override
            public void onProgressChanged(AcTemperatureSeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(AcTemperatureSeekBar bar) {
            }

            // The value is sent only when the drag ends, so one request goes out per drag rather
            // than one per step.
            @Override
            public void onStopTrackingTouch(AcTemperatureSeekBar bar) {
                for (DeviceBean device : devices) {
                    device.setAcTemperature(bar.getProgress());
                }
                send(20, bar.getProgress());
            }
        });
        modeGroup = findViewById(R.id.rg_mode);
        speedGroup = findViewById(R.id.rg_speed);
        // The buttons of both groups share onClick, which tells them apart by their parent.
        for (RadioGroup group : new RadioGroup[]{modeGroup, speedGroup}) {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setOnClickListener(this);
            }
        }
        refreshViews();
    }

    private void refreshViews() {
        DeviceBean first = devices.get(0);
        // Power shows as on only when all devices are on. With one of two devices off, the switch
        // is unchecked and the other controls are disabled.
        boolean on = true;
        for (DeviceBean device : devices) {
            on &= device.isPowerOnFlag();
        }
        powerSwitch.setChecked(on);
        // The bar spans 16 to 30 and starts at the first device's temperature, cut to a whole
        // number.
        temperatureBar.enabled(on).min(16).max(30).progress((int) first.getAcTemperature()).levelMode(false).apply();
        // The mode group is matched against getFanSpeed and the speed group against
        // getCoolingMode. This is the same pairing that onClick writes with setFanSpeed and
        // setCoolingMode.
        check(modeGroup, on, first.getFanSpeed());
        check(speedGroup, on, first.getCoolingMode());
    }

    private static void check(RadioGroup group, boolean enabled, int value) {
        // Clearing first removes the earlier choice. A disabled group, or a value that no tag
        // matches, is left with nothing checked.
        group.clearCheck();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            button.setEnabled(enabled);
            // Each button's tag must be an integer string, because parseInt throws otherwise.
            if (enabled && Integer.parseInt(button.getTag().toString()) == value) {
                group.check(button.getId());
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sw_enable) {
            // The switch has already toggled itself when the click arrives, so isChecked gives the
            // new state.
            boolean on = powerSwitch.isChecked();
            for (DeviceBean device : devices) {
                device.setPowerOnFlag(on);
            }
            // Refreshed before sending so the other controls enable or disable at once.
            refreshViews();
            send(19, on ? 1 : 0);
            return;
        }
        int value = Integer.parseInt(view.getTag().toString());
        // Buttons must be direct children of their group for this test to work.
        boolean mode = view.getParent() == modeGroup;
        for (DeviceBean device : devices) {
            if (mode) {
                device.setFanSpeed(value);
            } else {
                device.setCoolingMode(value);
            }
        }
        send(mode ? 21 : 22, value);
    }

    private void send(int key, Object value) {
        // Every device's serial goes into one request. A -1 from MqttRequests shows an error
        // toast.
        if (MqttRequests.setValuesOfDevices(DeviceBean.collectSerials(devices), key, value) == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
