/*
 * Shows a control dialog for one climate device and keeps its state in step with the device over
 * MQTT. The device passed to setDevice is first overlaid from the cached copy when the dialog is
 * created, and the views are then bound. show() renders the state, registers on the EventBus and
 * sends a query; the reply, matched by request id, is copied into the device, cached and redrawn.
 * Each user action changes the device object through setters, redraws it through refreshView, and
 * then caches it and publishes one attribute key through sendCommand. dismiss unregisters from the
 * bus and stops the fan animation.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.BaseDialog;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.util.DelayUtils;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.FieldCopier;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Control modes: 1 = air conditioner, 2 = floor heating, 3 = fresh air.
public class AcControlDialog extends BaseDialog {

    public interface DismissListener { void onDismiss(); }

    /**
     * Returns this so calls can be chained; the listener is called from dismiss before the dialog
     * closes.
     */
    public AcControlDialog setDismissListener(DismissListener l) { this.mDismissListener = l; return this; }
    /**
     * Must be called before show, because onCreate (run on first show) and initViews dereference
     * mDevice; the handlers then change this same object through its setters.
     */
    public AcControlDialog setDevice(DeviceBean device) { this.mDevice = device; return this; }

    public Switch enableSwitch;
    public AcTemperatureSeekBar temperatureSeekBar;
    public RadioGroup tcModeGroup, speedGroup, modeGroup, faSpeedGroup, faModeGroup;
    public ImageView faSpeedIcon;
    private ObjectAnimator mFaAnimator;
    public DeviceBean mDevice;
    /**
     * -1 means that nothing has been sent yet or that the last publish failed; each new request
     * overwrites the id, so only events for the latest control request are acted on.
     */
    public int mCtrlRequestId = -1;
    /**
     * Same -1 convention as mCtrlRequestId, for the latest state query.
     */
    public int mQueryRequestId = -1;
    public DismissListener mDismissListener = null;

    public AcControlDialog(Context context) { super(context); }

    /**
     * loadDevice must run before initViews, because initViews reads the name, room and state from
     * the device.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.dialog_tc);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        loadDevice(); initViews(); bindListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent e) {
        // Replies to other requests, including control commands, are ignored here.
        if (e.getRequestId() == mQueryRequestId) {
            DeviceBean d = MqttResponseParser.parseDevice(e);
            // A null parse result takes the same retry path as a query timeout.
            if (d != null) { FieldCopier.copyFields(d, mDevice); pushDevice(); }
            else showLoadError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent e) {
        // A timed-out control command only raises a toast, while a timed-out query opens the retry
        // dialog.
        int id = e.getRequestId();
        if (id == mCtrlRequestId) showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
        else if (id == mQueryRequestId) showLoadError();
    }

    public void loadDevice() {
        // The cache key is derived from the serial number, which is the same key that pushDevice
        // and sendCommand write to.
        DeviceBean c = StorageUtil.getCachedJson(StorageUtil.deviceKey(mDevice.getSerialNumber()), DeviceBean.class);
        FieldCopier.copyFields(c, mDevice);
    }

    @Override
    public void initViews() {
        super.initViews();
        enableSwitch = findViewById(R.id.sw_enable);
        temperatureSeekBar = findViewById(R.id.sb_temperature);
        tcModeGroup = findViewById(R.id.rg_tc_mode);
        speedGroup = findViewById(R.id.rg_speed);
        modeGroup = findViewById(R.id.rg_mode);
        faSpeedGroup = findViewById(R.id.rg_fa_speed);
        faModeGroup = findViewById(R.id.rg_fa_mode);
        faSpeedIcon = findViewById(R.id.iv_fa_speed);
        TextView name = findViewById(R.id.tv_name);
        name.setText(DeviceBean.getDisplayName(mDevice));
        TextView room = findViewById(R.id.tv_room);
        room.setText(mDevice.getRoomName());
        // Being offline only triggers a warning; the controls stay usable.
        if (mDevice.isStateOff()) showToast(R.string.err_offline);
    }

    public final void bindListeners() {
        int[] ids = {R.id.sw_enable, R.id.rb_mode_ac, R.id.rb_mode_fh, R.id.rb_mode_fa, R.id.rb_mode_cold, R.id.rb_mode_hot, R.id.rb_mode_wind, R.id.rb_mode_dehumidification, R.id.rb_mode_auto, R.id.rb_speed_l, R.id.rb_speed_m, R.id.rb_speed_h, R.id.rb_speed_auto, R.id.rb_fa_mode_in, R.id.rb_fa_mode_out, R.id.rb_fa_speed_l, R.id.rb_fa_speed_m, R.id.rb_fa_speed_h, R.id.rb_fa_speed_auto};
        // Every id listed must exist in the layout, or setOnClickListener fails on null. All
        // clicks go to onClick below, which dispatches on the view id.
        for (int id : ids) findViewById(id).setOnClickListener(this);
        temperatureSeekBar.setOnChangeListener(new AcTemperatureSeekBar.OnChangeListener() {
            // While the user drags, the device is updated locally without publishing. Only the
            // release sends, so each gesture produces one command. Changes where u is false, such
            // as refreshView setting the progress, are ignored.
            @Override public void onProgressChanged(AcTemperatureSeekBar s, int p, boolean u) { if (u) applyTemperature(p, false); }
            @Override public void onStopTrackingTouch(AcTemperatureSeekBar s) { applyTemperature(s.getProgress(), true); }
            @Override public void onStartTrackingTouch(AcTemperatureSeekBar s) {}
        });
    }

    // In fresh air mode the seek bar selects level 1..3, stored as speed level 1, 3 or 5.
    public final void applyTemperature(int p, boolean send) {
        // Example in mode 3: p=2 stores speed level 3, p=3 stores 5, and any other p stores 1.
        // refreshView then updates the fan groups and icon.
        if (mDevice.getControlMode() == 1) mDevice.setAcTemperature(p);
        else if (mDevice.getControlMode() == 2) mDevice.setFhTemperature(p);
        else if (mDevice.getControlMode() == 3) { mDevice.setSpeedLevel(p == 2 ? 3 : p == 3 ? 5 : 1); refreshView(); }
        // The seek bar is pushed only when it differs from p, so the release path does not reapply
        // the same value.
        if (temperatureSeekBar.getProgress() != p) temperatureSeekBar.progress(p).apply();
        // Mode 3 sends key 36 with the stored level (p=2 sends 3). Mode 2 sends key 34 and every
        // other mode sends key 20, both with raw p; for example, floor heating at 25 sends (34,
        // 25).
        if (send) { if (mDevice.getControlMode() == 3) sendCommand(36, mDevice.getSpeedLevel()); else sendCommand(mDevice.getControlMode() == 2 ? 34 : 20, p); }
    }

    /**
     * refreshView follows super.show because the views only exist after onCreate. Registering
     * before queryDevice ensures the reply event cannot arrive unheard.
     */
    @Override public void show() { super.show(); refreshView(); EventBus.getDefault().register(this); queryDevice(); }

    public void refreshView() {
        // Each mode button is enabled by its own device flag, and the loop below dims disabled
        // buttons to 0.3 alpha.
        findViewById(R.id.rb_mode_ac).setEnabled(mDevice.isSensorEnabled());
        findViewById(R.id.rb_mode_fh).setEnabled(mDevice.isMotionFlag());
        findViewById(R.id.rb_mode_fa).setEnabled(mDevice.isLightSwitchOn());
        int tcId = 0;
        for (int i = 0; i < tcModeGroup.getChildCount(); i++) {
            RadioButton r = (RadioButton) tcModeGroup.getChildAt(i);
            r.setAlpha(r.isEnabled() ? 1 : 0.3f);
            // Each button's tag must parse as an integer, which is compared with the device value;
            // a non-numeric tag throws here.
            if (mDevice.getControlMode() == Integer.parseInt(r.getTag().toString())) tcId = r.getId();
        }
        tcModeGroup.check(tcId);
        // The mode and speed groups are active only in mode 1 with the power flag set. In mode 2
        // they stay visible but disabled and dimmed, and in mode 3 they are hidden.
        boolean modeEnabled = mDevice.getControlMode() == 1 && mDevice.isPowerOnFlag();
        int modeId = 0;
        for (int i = 0; i < modeGroup.getChildCount(); i++) {
            RadioButton r = (RadioButton) modeGroup.getChildAt(i);
            r.setEnabled(modeEnabled);
            if (mDevice.getFanSpeed() == Integer.parseInt(r.getTag().toString())) modeId = r.getId();
        }
        // A button is checked only if its group is enabled and a tag matched; otherwise the group
        // is cleared so that no stale selection shows.
        if (modeEnabled && modeId != 0) modeGroup.check(modeId); else modeGroup.clearCheck();
        modeGroup.setAlpha(modeEnabled ? 1 : 0.3f);
        modeGroup.setVisibility(mDevice.getControlMode() == 3 ? View.GONE : View.VISIBLE);

        boolean speedEnabled = mDevice.getControlMode() == 1 && mDevice.isPowerOnFlag();
        int speedId = 0;
        for (int i = 0; i < speedGroup.getChildCount(); i++) {
            RadioButton r = (RadioButton) speedGroup.getChildAt(i);
            r.setEnabled(speedEnabled);
            if (mDevice.getCoolingMode() == Integer.parseInt(r.getTag().toString())) speedId = r.getId();
        }
        if (speedEnabled && speedId != 0) speedGroup.check(speedId); else speedGroup.clearCheck();
        speedGroup.setAlpha(speedEnabled ? 1 : 0.3f);
        speedGroup.setVisibility(mDevice.getControlMode() == 3 ? View.GONE : View.VISIBLE);

        // The fresh air groups mirror the groups above: they are active only in mode 3 with
        // isToggleAOn set, and visible only in mode 3.
        boolean faModeEnabled = mDevice.getControlMode() == 3 && mDevice.isToggleAOn();
        int faModeId = 0;
        for (int i = 0; i < faModeGroup.getChildCount(); i++) {
            RadioButton r = (RadioButton) faModeGroup.getChildAt(i);
            r.setEnabled(faModeEnabled);
            if (mDevice.getA117() == Integer.parseInt(r.getTag().toString())) faModeId = r.getId();
        }
        if (faModeEnabled && faModeId != 0) faModeGroup.check(faModeId); else faModeGroup.clearCheck();
        faModeGroup.setAlpha(faModeEnabled ? 1 : 0.3f);
        faModeGroup.setVisibility(mDevice.getControlMode() == 3 ? View.VISIBLE : View.GONE);

        boolean faSpeedEnabled = mDevice.getControlMode() == 3 && mDevice.isToggleAOn();
        int faSpeedId = 0;
        for (int i = 0; i < faSpeedGroup.getChildCount(); i++) {
            RadioButton r = (RadioButton) faSpeedGroup.getChildAt(i);
            r.setEnabled(faSpeedEnabled);
            if (mDevice.getSpeedLevel() == Integer.parseInt(r.getTag().toString())) faSpeedId = r.getId();
        }
        if (faSpeedEnabled && faSpeedId != 0) faSpeedGroup.check(faSpeedId); else faSpeedGroup.clearCheck();
        faSpeedGroup.setAlpha(faSpeedEnabled ? 1 : 0.3f);
        faSpeedGroup.setVisibility(mDevice.getControlMode() == 3 ? View.VISIBLE : View.GONE);

        faSpeedIcon.setVisibility(faSpeedEnabled ? View.VISIBLE : View.GONE);
        faSpeedIcon.setEnabled(faSpeedEnabled);
        // Fan icon spins in the direction of the fresh air mode, faster at higher speed levels.
        float to = 360, from = 0; BaseInterpolator intr = new LinearInterpolator(); long d = 8000;
        // A value of 2 from getA117 reverses the rotation, running from 360 to 0 degrees.
        if (mDevice.getA117() == 2) { to = 0; from = 360; }
        // Duration per turn: level 0 takes 1 s with ease in and out, level 1 takes 6 s, level 3
        // takes 3 s and level 5 takes 1 s. Any other level keeps the linear 8 s turn.
        if (mDevice.getSpeedLevel() == 0) { d = 1000; intr = new AccelerateDecelerateInterpolator(); }
        else if (mDevice.getSpeedLevel() == 1) d = 6000;
        else if (mDevice.getSpeedLevel() == 3) d = 3000;
        else if (mDevice.getSpeedLevel() == 5) d = 1000;
        // Cancelling first stops repeated refreshView calls from stacking endless animators on the
        // same property. A new animator is built even when it will not start.
        if (mFaAnimator != null) mFaAnimator.cancel();
        ObjectAnimator a = ObjectAnimator.ofFloat(faSpeedIcon, "rotation", from, to); mFaAnimator = a;
        a.setDuration(d); a.setInterpolator(intr); a.setRepeatCount(ObjectAnimator.INFINITE); a.setRepeatMode(ObjectAnimator.RESTART);
        // When the fan is disabled, its rotation is reset to 0 so the icon stops upright.
        if (faSpeedEnabled) a.start(); else { faSpeedIcon.clearAnimation(); faSpeedIcon.setRotation(0); }

        enableSwitch.setChecked(mDevice.isPowerOn());
        TextView tv = findViewById(R.id.tv_temperature);
        tv.setText(getContext().getString(R.string.dialog_ac_room_temperature, NumberFormats.format(mDevice.getBrightnessA(), 1)));
        tv = findViewById(R.id.tv_humidity);
        tv.setText(getContext().getString(R.string.dialog_tc_humidity, NumberFormats.format(mDevice.getBrightnessB(), 0)));

        // Seek bar ranges: mode 1 is 16..30 from the truncated air conditioner temperature, and
        // mode 2 is 18..32 from the floor heating temperature. In mode 3 the range is 1..3, the
        // inverse of applyTemperature: level 1 maps to 1, level 3 to 2, and any other level, such
        // as 5 or 0, to 3.
        int min = 16, max = 30, v = (int) mDevice.getAcTemperature();
        if (mDevice.getControlMode() == 2) { min = 18; max = 32; v = (int) mDevice.getFhTemperature(); }
        else if (mDevice.getControlMode() == 3) { if (mDevice.getSpeedLevel() == 1) { v = 1; max = 3; min = 1; } else if (mDevice.getSpeedLevel() == 3) { v = 2; max = 3; min = 1; } else { v = 3; max = 3; min = 1; } }
        // The seek bar is disabled while the device is off, and it switches to level display only
        // in mode 3.
        temperatureSeekBar.enabled(mDevice.isPowerOn()).min(min).max(max).progress(v).levelMode(mDevice.getControlMode() == 3).apply();
    }

    /**
     * The id is stored before it is tested. A result of -1 opens the error dialog at once;
     * otherwise the loading overlay stays up until pushDevice or showLoadError hides it.
     */
    public final void queryDevice() { activity.showLoading(); if ((mQueryRequestId = MqttRequests.queryDevicePageBySn(mDevice.getSerialNumber())) == -1) showLoadError(); }
    private void retryLoad() { queryDevice(); }
    /**
     * Retry issues a fresh query with a new request id.
     */
    public final void showLoadError() { activity.hideLoading(); new MessageDialog(activity).setTitleText(getContext().getString(R.string.error)).setMessage(ErrorMessages.getStatusMessage(getContext(), R.string.err_get_device)).setPositiveText(getContext().getString(R.string.retry)).setOnPositiveListener(this::retryLoad).show(); }
    /**
     * Caching the refreshed device means the next loadDevice starts from it.
     */
    public final void pushDevice() { activity.hideLoading(); StorageUtil.putCachedObject(StorageUtil.deviceKey(mDevice.getSerialNumber()), mDevice); refreshView(); }

    @Override public void onClick(View v) {
        // Each branch below reads the integer tag, sets one device field, redraws and sends one
        // key. Control mode uses key 32, modeGroup uses key 21 via the fan speed, and speedGroup
        // uses key 22 via the cooling mode. The fresh air mode uses key 37 and the fresh air speed
        // uses key 36.
        int id = v.getId();
        // The power key depends on the mode: mode 2 sends 33, mode 3 sends 35 and any other mode
        // sends 19.
        if (id == R.id.sw_enable) { mDevice.setPowerState(((Switch)v).isChecked()); refreshView(); DelayUtils.sleep(120L); int key = mDevice.getControlMode() == 2 ? 33 : mDevice.getControlMode() == 3 ? 35 : 19; sendCommand(key, mDevice.getPowerState()); }
        else if (id == R.id.rb_mode_ac || id == R.id.rb_mode_fa || id == R.id.rb_mode_fh) { int m = Integer.parseInt(v.getTag().toString()); mDevice.setControlMode(m); refreshView(); sendCommand(32, m); }
        else if (id == R.id.rb_mode_cold || id == R.id.rb_mode_hot || id == R.id.rb_mode_wind || id == R.id.rb_mode_dehumidification || id == R.id.rb_mode_auto) { int a = Integer.parseInt(v.getTag().toString()); mDevice.setFanSpeed(a); refreshView(); sendCommand(21, mDevice.getFanSpeed()); }
        else if (id == R.id.rb_speed_l || id == R.id.rb_speed_m || id == R.id.rb_speed_h || id == R.id.rb_speed_auto) { int m = Integer.parseInt(v.getTag().toString()); mDevice.setCoolingMode(m); refreshView(); sendCommand(22, mDevice.getCoolingMode()); }
        else if (id == R.id.rb_fa_mode_in || id == R.id.rb_fa_mode_out) { int m = Integer.parseInt(v.getTag().toString()); mDevice.setA117(m); refreshView(); sendCommand(37, mDevice.getA117()); }
        else if (id == R.id.rb_fa_speed_l || id == R.id.rb_fa_speed_m || id == R.id.rb_fa_speed_h || id == R.id.rb_fa_speed_auto) { int m = Integer.parseInt(v.getTag().toString()); mDevice.setSpeedLevel(m); refreshView(); sendCommand(36, mDevice.getSpeedLevel()); }
    }

    /**
     * The device is cached before publishing, so the local change persists even when the publish
     * returns -1 and only a toast follows. The current control mode is sent along with the key.
     */
    public final <T> void sendCommand(int k, T val) {
        StorageUtil.putCachedObject(StorageUtil.deviceKey(mDevice.getSerialNumber()), mDevice);
        if ((mCtrlRequestId = MqttRequests.setDeviceAttribute(mDevice.getSerialNumber(), mDevice.getControlMode(), k, val)) == -1) showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_ctrl_device));
    }

    /**
     * The listener runs before super.dismiss. Unregistering pairs with the registration made in
     * each show call.
     */
    @Override public void dismiss() { EventBus.getDefault().unregister(this); if (mFaAnimator != null) mFaAnimator.cancel(); if (mDismissListener != null) mDismissListener.onDismiss(); super.dismiss(); }
}
