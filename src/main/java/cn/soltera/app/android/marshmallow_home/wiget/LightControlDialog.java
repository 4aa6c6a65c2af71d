/*
 * Controls one light or a group of lights from a dialog with a power switch, a brightness seek
 * bar, a colour-temperature seek bar and a colour picker, plus typed-input dialogs for the three
 * values. Every change is first written into the DeviceBean objects in devices, then shown in the
 * labels and controls. sendControl then publishes it over MQTT, as one setLight request for a
 * single device or one controlLightList request for several. Drag events pass through
 * isCallbackDelayed, which drops low-priority repeats per channel. setDevice or setDevices and
 * setShowSubgroup must be called before the dialog is first shown, because onCreate reads them to
 * build the views.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.BaseDialog;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.defaults.colorpicker.ColorPickerView;


/**
 * 灯/灯组的控制弹窗
 * 使用lastCallbackTime, lastTimes[], lastValues[]来减少高频率的更新请求
 */

public class LightControlDialog extends BaseDialog {

    /**
     * Id returned by the last MqttRequests call, or -1 when publishing failed; a timeout event is
     * only reported when its id equals this value.
     */
    public int requestId = -1;
    public SeekBar levelSeekBar;
    public TextView levelText;
    public SeekBar kelvinSeekBar;
    public TextView kelvinText;
    public ColorPickerView colorPickerView;
    public TextView colorText;
    /**
     * The beans are held by reference and changed in place, so callers holding the same objects
     * see the new power, level, kelvin and colour values.
     */
    public final List<DeviceBean> devices = new ArrayList<>();

    /**
     * Last value accepted by isCallbackDelayed per channel: index 0 is level, 1 is kelvin and 2 is
     * colour, matching the indexes passed by applyLevel, applyKelvin and applyColor.
     */
    public final Number[] lastValues = new Number[3];
    /**
     * Time in milliseconds at which the value at the same index in lastValues was accepted.
     */
    public final long[] lastTimes = new long[3];
    public long lastCallbackTime = 0;

    // 是否显示打开分组的子设备弹窗
    public boolean showSubgroup = true;

    // false: the controls only change the given devices and nothing is sent (a scene being edited)
    public boolean liveControl = true;

    // 弹窗关闭时的回调
    public DismissListener dismissListener = null;

    public interface DismissListener {
        void onDismiss();
    }

    public LightControlDialog(Context context) {
        super(context);
    }

    public LightControlDialog setDismissListener(DismissListener listener) {
        dismissListener = listener;
        return this;
    }

    private void closeDialog() {
        dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        levelSeekBar = findViewById(R.id.sb_level);
        levelText = findViewById(R.id.tv_level);
        kelvinSeekBar = findViewById(R.id.sb_kelvin);
        kelvinText = findViewById(R.id.tv_kelvin);
        colorPickerView = findViewById(R.id.colorPickerView);
        colorText = findViewById(R.id.tv_color);

        final View subgroup = findViewById(R.id.btn_subgroup);
        // The subgroup button shows only when setShowSubgroup allows it, the dialog holds exactly
        // one device whose isSnEmpty() is true, and that device's getSubgroup() value is non-zero.
        subgroup.setVisibility(showSubgroup && isSingleSubgroupCapable() && subgroupCount() != 0 ? View.VISIBLE : View.GONE);

        final Switch role = findViewById(R.id.sw_enable);
        if (!anySupportsPower()) {
            role.setVisibility(View.GONE);
        } else {
            role.setVisibility(View.VISIBLE);
        }
        // The switch starts checked only when every device reports isOnFlag(), so a mixed group
        // starts unchecked; an empty list checks it.
        role.setChecked(allPowerOn());

        // Name and room labels are filled only when some device supports power; otherwise they
        // keep the layout's text.
        if (anySupportsPower()) {
            final TextView name = findViewById(R.id.tv_name);
            name.setText(deviceName());
            final TextView room = findViewById(R.id.tv_room);
            room.setText(roomName());
            // The offline warning is skipped for a single device with isSnEmpty() true, even if it
            // reports isStateOff().
            if (anyOffline() && !isSingleSubgroupCapable()) {
                showToast(R.string.err_offline);
            }
        }
    }

    /**
     * True only for a list of exactly one device whose isSnEmpty() is true; empty and multi-device
     * lists give false.
     */
    public final boolean isSingleSubgroupCapable() {
        if (devices.size() == 1) {
            return devices.get(0).isSnEmpty();
        }
        return false;
    }

    public LightControlDialog setDevice(DeviceBean device) {
        devices.clear();
        devices.add(device);
        return this;
    }

    public LightControlDialog setDevices(List<DeviceBean> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        return this;
    }

    public LightControlDialog setLiveControl(boolean liveControl) {
        this.liveControl = liveControl;
        return this;
    }

    public LightControlDialog setShowSubgroup(boolean flag) {
        showSubgroup = flag;
        return this;
    }

    public final boolean anyOffline() {
        for (DeviceBean device : devices) {
            if (device.isStateOff()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every device, including ones without power support; an empty list gives true.
     */
    public final boolean allPowerOn() {
        for (DeviceBean device : devices) {
            if (!device.isOnFlag()) {
                return false;
            }
        }

        return true;
    }

    public final boolean anySupportsPower() {
        for (DeviceBean device : devices) {
            if (device.hasOn()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Colour of the first device with RGB support, or -1 when none has it; -1 has all bits set, so
     * colorToHex renders it as FFFFFF.
     */
    public final int deviceColor() {
        for (DeviceBean device : devices) {
            if (device.hasRgb()) {
                return device.getRgb();
            }
        }

        return -1;
    }

    public final boolean anySupportsColor() {
        for (DeviceBean device : devices) {
            if (device.hasRgb()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lowest brightness among devices with level support, starting from 1.0, so values above 1.0
     * never replace it. For example, levels 0.8 and 0.3 give 0.3, and no supporting device gives
     * -1.
     */
    public final double minLevel() {
        boolean supports = false;
        double level = 1.0;
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                supports = true;
                if (device.getLevel() < level) {
                    level = device.getLevel();
                }
            }
        }

        if (!supports) {
            return -1;
        }

        return level;
    }

    /**
     * Lowest colour temperature among devices with kelvin support, starting from 6500. For
     * example, 3000 and 5000 give 3000, values above 6500 give 6500, and no supporting device
     * gives -1.
     */
    public final int minKelvin() {
        boolean supports = false;
        int kelvin = 6500;
        for (DeviceBean device : devices) {
            if (device.hasKelvin()) {
                supports = true;
                if (device.getKelvin() < kelvin) {
                    kelvin = device.getKelvin();
                }
            }
        }

        if (!supports) {
            return -1;
        }

        return kelvin;
    }

    /**
     * Each apply method passes -1 (or -1.0 for level) for every channel it is not changing. A
     * single device is addressed by serial number, room and subgroup, and several devices by their
     * collected serials. A -1 request id means publishing failed and shows an error toast.
     */
    public final void sendControl(int power, double level, int kelvin, int color, boolean highPriority) {
        if (!liveControl) {
            return;
        }
        if (devices.size() == 1) {
            final String id = devices.get(0).getSerialNumber();
            final int hardware = devices.get(0).getRoom();
            final int groupNumber = devices.get(0).getSubgroup();
            requestId = MqttRequests.setLight(id, groupNumber, hardware, power, level, kelvin, color, highPriority);
        } else {
            final List<String> ids = DeviceBean.collectSerials(devices);
            requestId = MqttRequests.controlLightList(ids, power, level, kelvin, color, highPriority);
        }
        if (requestId == -1) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Runs on the main thread and shows the same error as a failed publish, but only when the
     * timed-out request is the last one this dialog sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == requestId) {
            showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        }
    }

    /**
     * Returns true when the value should not be sent; time and value are recorded only when it
     * returns false, and high-priority calls always pass. For example, with level 0.5 accepted at
     * time t on index 0, 0.6 at t+300 ms is dropped, 0.5 at t+600 is dropped as unchanged, and 0.6
     * at t+600 is sent and becomes the new reference.
     */
    public final boolean isCallbackDelayed(int lastValueIndex, Number color, boolean highPriority) {
        final long tCallbackTime = System.currentTimeMillis();
        // lastCallbackTime moves on every call, including dropped ones, while lastTimes moves only
        // on accepted ones.
        lastCallbackTime = tCallbackTime;
        if (!highPriority && lastValues[lastValueIndex] != null &&
                ((tCallbackTime - lastTimes[lastValueIndex] < 500)
                        || color.doubleValue() == lastValues[lastValueIndex].doubleValue())) {
            // 如果之前传过，且两次时间间隔小于500ms，或者值相同，那么过滤本次回调
            return true;
        } else {
            lastTimes[lastValueIndex] = lastCallbackTime;
            lastValues[lastValueIndex] = color;
        }
        return false;
    }

    /**
     * The beans are updated and the controls redrawn before publishing, so the seek bars and
     * picker are enabled or dimmed to match the new state. The 120 ms sleep blocks the calling
     * thread, which is the UI thread when the switch triggers it.
     */
    public final void togglePower(boolean enable) {
        setPowerOnDevices(enable ? 1 : 0);
        refreshControls();
        DelayUtils.sleep(120L);
        sendControl(enable ? 1 : 0, -1.0, -1, -1, false);
    }

    /**
     * Copies the beans into the views. Level, kelvin and colour controls are usable at full
     * opacity only when every device is on or none supports power, and are dimmed to 0.25
     * otherwise. A section is hidden when no device supports its channel.
     */
    public final void refreshControls() {
        final boolean allPowerOn = allPowerOn();
        final boolean offEnableSupport = allPowerOn || !anySupportsPower();
        levelSeekBar.setEnabled(offEnableSupport);
        levelSeekBar.setAlpha(offEnableSupport ? 1f : 0.25f);
        if (anySupportsLevel()) {
            findViewById(R.id.layout_level).setVisibility(View.VISIBLE);
            // The bar is one step below the scale applyLevel uses, because the listeners pass
            // progress + 1.
            levelSeekBar.setProgress(BrightnessOptions.levelToProgress(minLevel()) - 1);
            levelText.setText(BrightnessOptions.formatLevel(minLevel()));
        } else {
            findViewById(R.id.layout_level).setVisibility(View.GONE);
        }

        kelvinSeekBar.setEnabled(offEnableSupport && anySupportsKelvin());
        kelvinSeekBar.setAlpha(offEnableSupport && anySupportsKelvin() ? 1f : 0.25f);
        if (anySupportsKelvin()) {
            findViewById(R.id.layout_kelvin).setVisibility(View.VISIBLE);
            // Kelvin progress counts from 2700 K, e.g. 4000 K gives progress 1300, and applyKelvin
            // adds 2700 back.
            kelvinSeekBar.setProgress(minKelvin() - 2700);
            kelvinText.setText((minKelvin()) + "K");
        } else {
            findViewById(R.id.layout_kelvin).setVisibility(View.GONE);
        }

        if (anySupportsColor()) {
            findViewById(R.id.layout_color).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_color).setVisibility(View.GONE);
        }

        colorPickerView.setEnabled(offEnableSupport && anySupportsColor());
        colorPickerView.setAlpha(offEnableSupport && anySupportsColor() ? 1f : 0.25f);

        // With no RGB device deviceColor() is -1, so the picker starts at opaque white and the
        // label reads #FFFFFF.
        colorPickerView.setInitialColor(deviceColor());

        colorText.setText("#" + colorToHex(deviceColor()));
    }

    /**
     * Typed kelvin is refused while some power-capable device is off; the input dialog limits
     * values to 2700 to 6500 and hands them to onKelvinInput.
     */
    public final void showKelvinDialog() {
        if (anySupportsPower() && !allPowerOn()) {
            showToast(R.string.dialog_light_is_off);
            return;
        }
        new InputDialog<>(activity)
                .setTitleText(getContext().getString(R.string.attr_kelvin))
                .setHint(R.string.kelvin_range)
                .setMaxLength(4)
                .setNumberInput()
                .setEmptyError(R.string.kelvin_range)
                .setRange(R.string.kelvin_range, 2700, 6500)
                .setOnConfirmListener(this::onKelvinInput)
                .show();
    }

    /**
     * Typed brightness accepts a decimal from 0.01 to 100 and is refused while a power-capable
     * device is off.
     */
    public final void showLevelDialog() {
        if (anySupportsPower() && !allPowerOn()) {
            showToast(R.string.dialog_light_is_off);
            return;
        }
        new InputDialog<>(activity)
                .setTitleText(getContext().getString(R.string.attr_level))
                .setHint(R.string.level_hint)
                .setMaxLength(6)
                .setDecimalInput()
                .setEmptyError(R.string.level_percent_range)
                .setRange(R.string.level_percent_range, 0.01f, 100.0f)
                .setOnConfirmListener(this::onLevelInput)
                .show();
    }

    /**
     * Colour input needs RGB support and all power-capable devices on; the field starts with the
     * current colour as six hex digits, without '#'.
     */
    public final void showColorDialog() {
        if (!anySupportsColor()) {
            showToast(R.string.err_rgb_not_supported);
            return;
        }
        if (anySupportsPower() && !allPowerOn()) {
            showToast(R.string.dialog_light_is_off);
            return;
        }
        new InputDialog<>(activity)
                .setTitleText(getContext().getString(R.string.attr_rgb))
                .setHint(R.string.dialog_ilight_control_color_hint)
                .setMaxLength(6)
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setText(colorToHex(deviceColor()))
                .setEmptyError(R.string.err_rgb_null)
                .setOnConfirmListener(this::onColorInput)
                .show();
    }

    /**
     * Opens the subgroup dialog for the first device; when that dialog is dismissed this one
     * closes too, which also calls dismissListener.
     */
    public final void showSubgroupDialog() {
        new SubgroupDeviceDialog(activity)
                .setDevice(this.devices.get(0))
                .setOnDismissListener(this::closeDialog)
                .show();
    }

    public final boolean anySupportsLevel() {
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                return true;
            }
        }

        return false;
    }

    public final boolean anySupportsKelvin() {
        for (DeviceBean device : devices) {
            if (device.hasKelvin()) {
                return true;
            }
        }

        return false;
    }

    public final String deviceName() {
        if (devices.size() == 1) {
            return DeviceBean.getDisplayName(devices.get(0));
        }

        // A group shows the name DeviceTypeNames returns for type 1 instead of a device name.
        return DeviceTypeNames.getTypeName(1);
    }

    public final String roomName() {
        if (devices.size() == 1) {
            return devices.get(0).getRoomName();
        }

        // A group shows its device count through format_counter instead of a room name.
        return getContext().getString(R.string.format_counter, devices.size());
    }

    /**
     * Returns the first device's getSubgroup() value, or 0 for an empty list; initViews hides the
     * subgroup button when it is 0.
     */
    public final int subgroupCount() {
        if (devices.size() < 1) {
            return 0;
        }
        return devices.get(0).getSubgroup();
    }

    /**
     * parseLevel yields the seek-bar-plus-one scale that applyLevel expects, and high priority
     * bypasses throttling so the typed value is always sent.
     */
    private boolean onLevelInput(String s) {
        applyLevel(BrightnessOptions.parseLevel(s), true);
        return true;
    }

    /**
     * Converts the text to seek-bar progress, e.g. "4000" becomes 1300, which applyKelvin turns
     * back into 4000 K.
     */
    private boolean onKelvinInput(String s) {
        applyKelvin(Integer.parseInt(s) - 2700, true);
        return true;
    }

    private boolean onColorInput(String s) {
        final int color;
        try {
            // Radix 16 yields an int with the alpha byte clear, e.g. "336699" gives 0x336699; text
            // that is not hexadecimal, such as "12G456", returns false.
            color = Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            showToast(R.string.dialog_ilight_control_color_hint);
            return false;
        }
        applyColor(color, true);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_light);
        // The views must exist before setupListeners and refreshControls touch them; EventBus
        // registration comes last and is undone in dismiss.
        initViews();

        setupListeners();
        refreshControls();
        EventBus.getDefault().register(this);
    }

    /**
     * Wires the power switch, the three value labels and the subgroup button to onClick. Each seek
     * bar sends throttled low-priority values while dragging and one high-priority value on
     * release, so the final position is not dropped by throttling.
     */
    public final void setupListeners() {
        int[] btns = new int[]{R.id.tv_color, R.id.sw_enable, R.id.btn_subgroup, R.id.tv_level, R.id.tv_kelvin};
        for (int id : btns) {
            final View btn = findViewById(id);
            btn.setOnClickListener(this);
        }
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    final Object tag = seekBar.getTag();
                    // A null tag marks the first user change of a drag; its progress is stored so
                    // that later changes in the same drag go through to apply.
                    if (tag == null) {
                        // 第一次分派过来的回调只记录，不发送
                        seekBar.setTag(progress);
                    } else {
                        setLevelFromSeekBar(LightControlDialog.this, progress + 1, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the tag first makes the next drag start again with a record-only
                // change.
                seekBar.setTag(null);
                setLevelFromSeekBar(LightControlDialog.this, seekBar.getProgress() + 1, true);
            }
        });
        kelvinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    final Object tag = seekBar.getTag();
                    if (tag == null) {
                        // 第一次分派过来的回调只记录，不发送
                        seekBar.setTag(progress);
                    } else {
                        setKelvinFromSeekBar(LightControlDialog.this, progress, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setTag(null);
                setKelvinFromSeekBar(LightControlDialog.this, seekBar.getProgress(), true);
            }
        });
        // The picker reports through onColorPicked, which does the same first-change recording as
        // the seek bars, using the picker's own tag.
        colorPickerView.subscribe((color, fromUser, shouldPropagate) -> this.onColorPicked(color, fromUser, shouldPropagate));
    }

    /**
     * The tag holds the colour of the first user change of a gesture. Later changes are applied
     * only when they differ from it or when shouldPropagate is set, and shouldPropagate then
     * clears the tag. A propagating change that finds no tag is only recorded and cleared, so
     * nothing is sent for it.
     */
    private void onColorPicked(int color, boolean fromUser, boolean shouldPropagate) {
        if (fromUser) {
            if (!anySupportsColor()) {
                showToast(R.string.err_rgb_not_supported);
                return;
            }
            Object tag = colorPickerView.getTag();
            if (tag == null) {
                colorPickerView.setTag(color);
            } else if (((int) tag != color) || shouldPropagate) {
                applyColor(color, shouldPropagate);
            }

            if (shouldPropagate) {
                colorPickerView.setTag(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // A Switch has already toggled when its click listener runs, so isChecked() is the
        // requested power state.
        if (id == R.id.sw_enable) {
            Switch aSwitch = (Switch) v;
            togglePower(aSwitch.isChecked());
        } else if (id == R.id.tv_color) {
            showColorDialog();
        } else if (id == R.id.tv_level) {
            showLevelDialog();
        } else if (id == R.id.tv_kelvin) {
            showKelvinDialog();
        } else if (id == R.id.btn_subgroup) {
            showSubgroupDialog();
        }
    }

    /**
     * Formats only the red, green and blue bytes as six upper-case hex digits, e.g. 0xFF336699
     * gives "336699".
     */
    public static String colorToHex(int color) {
        final int a = Color.alpha(color);
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        return String.format(Locale.getDefault(), "%02X%02X%02X", r, g, b);
    }

    /**
     * Writes the beans and label first, then moves the picker only when forced or out of step, so
     * a drag does not reset it under the finger. The request carries only the low 24 bits, e.g.
     * 0xFF112233 is sent as 0x112233.
     */
    public final void applyColor(int color, boolean highPriority) {
        setColorOnDevices(color);
        colorText.setText("#" + colorToHex(color));

        if (highPriority || colorPickerView.getColor() != color) {
            colorPickerView.setInitialColor(color);
        }
        if (isCallbackDelayed(2, color, highPriority)) {
            return;
        }
        sendControl(-1, -1.0, -1, (color & 0xffffff), highPriority);
    }

    /**
     * level is on the seek-bar-plus-one scale, and progressToLevel converts it to the value stored
     * and sent. On high priority the bar is moved to level - 1 only if it differs, which keeps
     * typed input and the bar in step.
     */
    public final void applyLevel(int level, boolean highPriority) {
        final double normalLevel = BrightnessOptions.progressToLevel(level);
        setLevelOnDevices(normalLevel);
        levelText.setText(BrightnessOptions.formatLevel(normalLevel));
        if (highPriority) {
            final int levelProgress = levelSeekBar.getProgress();
            if (levelProgress != level - 1) {
                levelSeekBar.setProgress(level - 1);
            }
        }
        if (isCallbackDelayed(0, normalLevel, highPriority)) {
            return;
        }
        sendControl(-1, normalLevel, -1, -1, highPriority);
    }

    /**
     * Takes seek-bar progress and adds 2700, e.g. progress 800 gives 3500 K, which is stored,
     * shown and throttled on index 1 before it is sent.
     */
    public final void applyKelvin(int kelvin, boolean highPriority) {
        final int normalKelvin = kelvin + 2700;
        setKelvinOnDevices(normalKelvin);
        kelvinText.setText((normalKelvin) + "K");
        if (highPriority) {
            final int progress = kelvinSeekBar.getProgress();
            if (progress != kelvin) {
                kelvinSeekBar.setProgress(kelvin);
            }
        }
        if (isCallbackDelayed(1, normalKelvin, highPriority)) {
            return;
        }
        sendControl(-1, -1.0, normalKelvin, -1, highPriority);
    }

    public static void setLevelFromSeekBar(LightControlDialog dialog, int level, boolean highPriority) {
        dialog.applyLevel(level, highPriority);
    }

    public static void setKelvinFromSeekBar(LightControlDialog dialog, int progress, boolean highPriority) {
        dialog.applyKelvin(progress, highPriority);
    }

    /**
     * Only devices that report power support are changed; the three setters below follow the same
     * rule for their channel.
     */
    public final void setPowerOnDevices(int power) {
        for (DeviceBean device : devices) {
            if (device.hasOn()) {
                device.setOn(power);
            }
        }
    }

    public final void setLevelOnDevices(double level) {
        for (DeviceBean device : devices) {
            if (device.hasLevel()) {
                device.setLevel(level);
            }
        }
    }

    public final void setKelvinOnDevices(int kelvin) {
        for (DeviceBean device : devices) {
            if (device.hasKelvin()) {
                device.setKelvin(kelvin);
            }
        }
    }

    public final void setColorOnDevices(int color) {
        for (DeviceBean device : devices) {
            if (device.hasRgb()) {
                device.setRgb(color);
            }
        }
    }

    /**
     * Unregisters from EventBus and calls dismissListener before the dialog itself closes,
     * including when the subgroup dialog triggers the close.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }
}
