/*
 * Full-screen dialog that edits one automation trigger, either a time schedule or a device
 * condition, on a private copy of the trigger it is given. onCreate lays out the views and checks
 * the radio button that matches the trigger type. Each radio change, time picker result or chooser
 * result writes into that copy and then calls refreshViews, which redraws every label from the
 * trigger alone. After a device or attribute is picked, the attribute and operator are filled in
 * automatically when only one is supported. confirm checks device triggers, hands the copy to the
 * result listener and dismisses; the back button goes through notifyCancel instead.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class TriggerChoiceDialog extends Dialog {

    /**
     * The constructor casts the context to this type; every picker, chooser and toast goes through
     * it.
     */
    public final BaseActivity activity;
    public final List<DeviceBean> devices;
    public final PlaceSettingsBean placeSettings;
    /**
     * Working copy built in the constructor; all edits land here, and confirm hands this same
     * object to the result listener.
     */
    public AutomationBean.Trigger trigger;
    /**
     * Read by initViews, which runs from onCreate on the first show, so it must be set before then
     * to change the title, type label and visible time button; pickDevice reads it on every tap.
     */
    public boolean advancedMode = true;

    /**
     * Assigned in initViews, so refreshViews must not run before onCreate; show only calls it
     * after super.show has created the views.
     */
    public TextView timeText, startTimeText, endTimeText;
    public TextView deviceText, attrText, opText, thresholdText;

    /**
     * Any Context other than a BaseActivity throws ClassCastException here. The trigger is copied
     * into a new Trigger object and the devices into a new ArrayList, so later adds or removes on
     * the caller's list do not reach this dialog.
     */
    public TriggerChoiceDialog(Context context, AutomationBean.Trigger trigger, List<DeviceBean> devices, PlaceSettingsBean placeSettings) {
        super(context, R.style.CommonDialog);
        activity= (BaseActivity) context;
        (this.trigger = new AutomationBean.Trigger(3)).copyFrom(trigger);
        this.devices = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            this.devices.addAll(devices);
        }
        this.placeSettings = placeSettings;

    }

    public TriggerChoiceDialog setResultListener(OnTriggerChosenListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    /**
     * Optional; when it is null, confirm still dismisses but reports nothing.
     */
    public OnTriggerChosenListener resultListener = null;

    public TriggerChoiceDialog setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
        return this;
    }

    /**
     * Assigned directly as a public field; when set, notifyCancel calls it instead of dismissing,
     * which leaves dismissal to the listener.
     */
    public OnCancelListener cancelListener = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_trigger);
        // Neither a touch outside nor the back key closes the dialog; leaving goes through the
        // title-bar back button or confirm.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        super.show();
        // On the first show, super.show runs onCreate and so binds the text views before this
        // redraw; each later show redraws from the current trigger.
        refreshViews();
    }

    /**
     * Joins its parts with " | ". With month -1, day -1, hour 8 and minute 30, it returns only the
     * per-day text and the time. With month 2 and day 5, it returns month text built from 3
     * (months are stored from zero), day text for 5, then the time.
     */
    public String formatCronTime(AutomationBean.CronTime time) {
        if (time == null)
            return "";
        // month -1: every month; month -2: weekly schedule, the day is a weekday index
        String monthStr;
        if (time.getMonth() == -2) {
            monthStr = "";
        } else if (time.getMonth() == -1) {
            monthStr = getContext().getString(R.string.automation_add_per_month);
        } else {
            monthStr = getContext().getString(R.string.automation_add_month, time.getMonth() + 1);
        }

        String dayStr;
        if (time.getDay() == -1) {
            dayStr = getContext().getString(R.string.automation_add_per_day);
        } else if (time.getMonth() == -2) {
            String[] weekdays = getContext().getResources().getStringArray(R.array.weekday);
            // A weekday index outside the string array is shown as the bare number rather than
            // throwing ArrayIndexOutOfBoundsException.
            if (time.getDay() < 0 || time.getDay() >= weekdays.length) {
                dayStr = "" + time.getDay();
            } else {
                dayStr = weekdays[time.getDay()];
            }
        } else {
            dayStr = getContext().getString(R.string.automation_add_day, time.getDay());
        }

        String timeStr = getContext().getString(R.string.automation_add_time, time.getHour(), time.getMinute());
        // && binds before ||, so the two-part form is used when both day and month are "every", or
        // when monthStr is empty (weekly). Month -1 with day 5 still gives three parts.
        if (time.getDay() == -1 && time.getMonth() < 0
                || TextUtils.isEmpty(monthStr)) {
            return dayStr + " | " + timeStr;
        }
        return monthStr + " | " + dayStr + " | " + timeStr;
    }

    public final void initViews() {
        // Stretches the window over the whole screen, with a transparent status bar and the
        // right_pop_anim window animation.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(window,Color.TRANSPARENT);
        window.setWindowAnimations(R.style.right_pop_anim);

        findViewById(R.id.tv_title_bar_back).setOnClickListener(this::onBackClick);
        TextView title = findViewById(R.id.tv_title_bar_title);
        TextView tvType = findViewById(R.id.tv_type);
        // advancedMode chooses between the two title and type texts and, further down, which of
        // rb_cron_time and rb_cron_time2 is visible; only one of the two is ever shown.
        if (advancedMode) {
            title.setText(R.string.trigger_choice_title);
            tvType.setText(R.string.trigger_choice_type);
        } else {
            title.setText(R.string.trigger_choice_title2);
            tvType.setText(R.string.trigger_choice_type2);
        }
        Button button = findViewById(R.id.btn_title_bar_action);
        button.setText(R.string.makesure);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this::onConfirmClick);

        findViewById(R.id.rb_cron_time).setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_cron_time2).setVisibility(advancedMode ? View.GONE : View.VISIBLE);
        deviceText = findViewById(R.id.tv_device);
        deviceText.setOnClickListener(this::pickDevice);
        attrText = findViewById(R.id.tv_attr);
        attrText.setOnClickListener(this::pickAttr);
        opText = findViewById(R.id.tv_op);
        opText.setOnClickListener(this::pickOp);
        thresholdText = findViewById(R.id.tv_threshold);
        thresholdText.setOnClickListener(this::showValueChoice);
        timeText = findViewById(R.id.tv_time);
        timeText.setOnClickListener(this::pickCronTime);
        startTimeText = findViewById(R.id.tv_time_start);
        startTimeText.setOnClickListener(this::pickStartTime);
        endTimeText = findViewById(R.id.tv_time_end);
        endTimeText.setOnClickListener(this::pickEndTime);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // The listener is attached before check so the initial selection runs through
        // onModeChanged, which shows the matching panel. Type 1 maps to rb_cron_time, type 2 to
        // rb_cron_time2, and type 3, type 4 or any other value to rb_devices.
        radioGroup.setOnCheckedChangeListener(this::onModeChanged);
        int checkedId = trigger.getType() == 1
                ? R.id.rb_cron_time
                : (trigger.getType() == 2 ? R.id.rb_cron_time2 : R.id.rb_devices);
        radioGroup.check(checkedId);
    }

    /**
     * Seeds the picker with the current start time when one exists; the chosen value comes back
     * through applyCronTime.
     */
    private void pickCronTime(View view) {
        AutomationBean.CronTime time = trigger.getStartTime();
        CronTimePickerDialog picker = new CronTimePickerDialog(activity);
        if (time != null) {
            picker.setTime(time.getMonth(), time.getDay(), time.getHour(), time.getMinute());
        }
        picker.setOnTimeChosenListener(this::applyCronTime)
                .show();
    }

    /**
     * Selecting the device button sets type 3 unless the trigger is already a group (type 4). A
     * group type 4 is set only by onDeviceChosen.
     */
    private void onModeChanged(RadioGroup radioGroup, int i) {
        // Choosing a time button overwrites type 4, so a group trigger becomes a time trigger.
        // Switching back then sets type 3, and the device label is looked up by the device id that
        // the group choice had cleared.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        // trigger types: 1 = single time, 2 = start and end time, 3 = device
        if (checkedId == R.id.rb_devices) {
            if (trigger.getType() != 4) {
                trigger.setType(3);
            }
        } else if (checkedId == R.id.rb_cron_time) {
            trigger.setType(1);
        } else if (checkedId == R.id.rb_cron_time2) {
            trigger.setType(2);
        }
        // Exactly one of the three panels is visible, matching the checked button.
        findViewById(R.id.cl_dev).setVisibility(checkedId == R.id.rb_devices ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time).setVisibility(checkedId == R.id.rb_cron_time ? View.VISIBLE : View.GONE);
        findViewById(R.id.cl_time2).setVisibility(checkedId == R.id.rb_cron_time2 ? View.VISIBLE : View.GONE);
        refreshViews();
    }

    /**
     * Writes into the start time, the same object applyStartTime uses, so a single time and the
     * start of a range share one value when switching between types 1 and 2. A missing CronTime is
     * created first.
     */
    private void applyCronTime(int month, int day, int hour, int minute) {
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime time = trigger.getStartTime();
        time.setMonth(month);
        time.setDay(day);
        time.setHour(hour);
        time.setMinute(minute);
        refreshViews();
    }

    /**
     * Works like pickCronTime, but the result goes to applyStartTime.
     */
    private void pickStartTime(View view) {
        AutomationBean.CronTime time = trigger.getStartTime();
        CronTimePickerDialog picker = new CronTimePickerDialog(activity);
        if (time != null) {
            picker.setTime(time.getMonth(), time.getDay(), time.getHour(), time.getMinute());
        }
        picker.setOnTimeChosenListener(this::applyStartTime)
                .show();
    }

    private void applyStartTime(int month, int day, int hour, int minute) {
        if (trigger.getStartTime() == null) {
            trigger.setStartTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime time = trigger.getStartTime();
        time.setMonth(month);
        time.setDay(day);
        time.setHour(hour);
        time.setMinute(minute);
        refreshViews();
    }

    /**
     * Seeds the picker from the end time, which is kept separate from the start time.
     */
    private void pickEndTime(View view) {
        AutomationBean.CronTime time = trigger.getEndTime();
        CronTimePickerDialog picker = new CronTimePickerDialog(activity);
        if (time != null) {
            picker.setTime(time.getMonth(), time.getDay(), time.getHour(), time.getMinute());
        }
        picker.setOnTimeChosenListener(this::applyEndTime)
                .show();
    }

    /**
     * Creates the end time on first use, then overwrites all four fields.
     */
    private void applyEndTime(int month, int day, int hour, int minute) {
        if (trigger.getEndTime() == null) {
            trigger.setEndTime(new AutomationBean.CronTime());
        }
        AutomationBean.CronTime time = trigger.getEndTime();
        time.setMonth(month);
        time.setDay(day);
        time.setHour(hour);
        time.setMinute(minute);
        refreshViews();
    }

    public final void refreshViews() {
        // The constructor always assigns a trigger, so this returns early only if the public field
        // is later set to null.
        if (trigger == null) {
            return;
        }
        // Only the panel for the current type is written; hidden panels keep their last text.
        if (trigger.getType() == 1) {
            timeText.setText(formatCronTime(trigger.getStartTime()));
        } else if (trigger.getType() == 2) {
            startTimeText.setText(formatCronTime(trigger.getStartTime()));
            endTimeText.setText(formatCronTime(trigger.getEndTime()));
        } else {
            // Type 3 shows the chosen device with its room. Any type other than 1, 2 or 3, such as
            // group type 4, shows names built from the trigger's room id, device type and subtype.
            if (trigger.getType() == 3) {
                // device selected
                DeviceBean device = DeviceBean.findBySerial(devices, trigger.getDeviceId());
                // A lookup that finds no device in the copied list leaves the label blank.
                if (device == null) {
                    deviceText.setText("");
                } else {
                    RoomBean room = placeSettings.findRoom(device.getRoom());
                    deviceText.setText(DeviceBean.buildLabel(room, device));
                }
            } else {
                String room = placeSettings.getRoomName(trigger.getRoomId());
                String type = placeSettings.getGroupName(trigger.getDeviceType(), trigger.getDeviceSubType());
                deviceText.setText(DeviceBean.joinLabel(room, type));
            }
            // attr selected
            if (trigger.isAttrValid(devices)) {
                attrText.setText(AutomationBean.Trigger.getAttrName(getContext(), trigger.getAttr()));
                // op selected
                if (trigger.isOpValid(devices)) {
                    opText.setText(AutomationBean.Trigger.getOpName(getContext(), trigger.getOp()));
                } else {
                    opText.setText("");
                }
            } else {
                attrText.setText("");
                opText.setText("");
            }
            // Threshold text is always rewritten from the trigger, whether or not the attribute is
            // valid.
            thresholdText.setText(trigger.getThresholdText(getContext()));
        }
    }

    /**
     * In advanced mode the selector is narrowed with setRoomIds. The copied device list is passed
     * as the current selection, and single selection is forced.
     */
    private void pickDevice(View view) {
        DeviceSelectDialog selector = new DeviceSelectDialog(activity);
        if (advancedMode) {
            selector.setRoomIds(7, 2, 16);
        }
        selector.setPlaceSettings(placeSettings)
                .setSelectedDevices(devices)
                .setSingleSelect(true)
                .setMode(0)
                .setConfirmListener(this::onDeviceChosen)
                .show();
    }

    /**
     * get(0) throws on an empty list. A device with an empty serial number stands for a group: the
     * type becomes 4 and the device id is cleared; otherwise the type is 3 with the serial. Room,
     * type and subgroup are copied in both cases.
     */
    private void onDeviceChosen(List<DeviceBean> deviceChoices) {
        DeviceBean device = deviceChoices.get(0);
        if (device.isSnEmpty()) {
            trigger.setType(4);
            trigger.setDeviceId(null);
        } else {
            trigger.setType(3);
            trigger.setDeviceId(device.getSerialNumber());
        }
        trigger.setDeviceType(device.getDevType());
        trigger.setRoomId(device.getRoom());
        trigger.setDeviceSubType(device.getSubgroup());
        // Attributes are worked out from the chosen devices. If exactly one is supported it is
        // set, and getSupportedOps is called after setAttr; a single operator is then set the same
        // way. Otherwise the earlier values stay, and refreshViews blanks any that no longer
        // validate.
        int[] deviceAttr = trigger.getSupportedAttrs(deviceChoices);
        if (deviceAttr.length == 1) {
            trigger.setAttr(deviceAttr[0]);
            int[] deviceOp = trigger.getSupportedOps();
            if (deviceOp.length == 1) {
                trigger.setOp(deviceOp[0]);
            }
        }
        refreshViews();
    }

    private void pickAttr(View view) {
        // Unlike onDeviceChosen, this asks with the dialog's full device list. When nothing is
        // supported, a toast is shown and no chooser opens.
        int[] deviceAttr = trigger.getSupportedAttrs(devices);
        if (deviceAttr.length == 0) {
            activity.showToast(R.string.trigger_choice_dev_null);
            return;
        }
        List<ChoiceItem> choices = new ArrayList<>();

        for (int attr : deviceAttr) {
            ChoiceItem item = new ChoiceItem(attr, AutomationBean.Trigger.getAttrName(activity, attr));
            choices.add(item);
        }
        new ChoiceDialog(activity)
                .setTitleText(activity.getString(R.string.trigger_choice_attr))
                .setItems(choices)
                .setOnConfirmListener(this::onAttrChosen)
                .show();
    }

    private boolean onAttrChosen(List<ChoiceItem> choices) {
        // The first chosen item's value is the attribute code. The operator is replaced only when
        // exactly one is supported; otherwise the previous operator stays, and refreshViews clears
        // its label if it no longer validates.
        trigger.setAttr((int) choices.get(0).getValue());
        int[] deviceOp = trigger.getSupportedOps();
        if (deviceOp.length == 1) {
            trigger.setOp(deviceOp[0]);
        }

        refreshViews();
        return true;
    }

    private void pickOp(View view) {
        // With no supported operators, a toast is shown and the chooser is skipped.
        int[] deviceOp = trigger.getSupportedOps();
        if (deviceOp.length == 0) {
            activity.showToast(R.string.trigger_choice_attr_null);
            return;
        }
        List<ChoiceItem> choices = new ArrayList<>();
        for (int op : deviceOp) {
            ChoiceItem item = new ChoiceItem(op, AutomationBean.Trigger.getOpName(activity, op));
            choices.add(item);
        }
        new ChoiceDialog(activity)
                .setTitleText(activity.getString(R.string.trigger_choice_op))
                .setItems(choices)
                .setOnConfirmListener(this::onOpChosen)
                .show();
    }

    private boolean onOpChosen(List<ChoiceItem> choices) {
        trigger.setOp((int) choices.get(0).getValue());
        refreshViews();
        return true;
    }

    /**
     * Picks the input by attribute code. Codes 10 and 15 offer a two-item choice stored as 1 or 0,
     * code 11 opens a number input, and codes 100 to 107 offer another 1-or-0 choice. For any
     * other attribute, including none picked yet, tapping does nothing.
     */
    private void showValueChoice(View view) {
        int attr = trigger.getAttr();
        if (attr == 10) {
            List<ChoiceItem> choices = new ArrayList<>();
            choices.add(new ChoiceItem(1, activity.getString(R.string.light_on)));
            choices.add(new ChoiceItem(0, activity.getString(R.string.light_off)));
            new ChoiceDialog(activity)
                    .setTitleText(activity.getString(R.string.attr_on))
                    .setItems(choices)
                    .setOnConfirmListener(this::onPowerChosen)
                    .show();
        } else if (attr == 15) {
            List<ChoiceItem> choices = new ArrayList<>();
            choices.add(new ChoiceItem(1, activity.getString(R.string.automation_add_occupy_true)));
            choices.add(new ChoiceItem(0, activity.getString(R.string.automation_add_occupy_false)));
            new ChoiceDialog(activity)
                    .setTitleText(activity.getString(R.string.attr_occupy))
                    .setItems(choices)
                    .setOnConfirmListener(this::onOccupyChosen)
                    .show();
        } else if (attr == 11) {
            // Accepts up to 6 characters, with 6 and 65535 passed to setRange; onThresholdInput
            // then stores the number divided by 100.
            new InputDialog<>(activity)
                    .setTitleText(activity.getString(R.string.ILight_level))
                    .setHint(R.string.level_percent_range)
                    .setMaxLength(6)
                    .setNumberInput()
                    .setEmptyError(R.string.level_percent_range)
                    .setRange(R.string.level_percent_range, 6, 65535)
                    .setOnConfirmListener(this::onThresholdInput)
                    .show();
        } else if (attr == 100
                || attr == 101
                || attr == 102
                || attr == 103
                || attr == 104
                || attr == 105
                || attr == 106
                || attr == 107
        ) {
            // This branch registers onThresholdChosen through setOnChoiceListener rather than
            // setOnConfirmListener, unlike the other choosers.
            List<ChoiceItem> choices = new ArrayList<>();
            choices.add(new ChoiceItem(1, activity.getString(R.string.attr_a100_true)));
            choices.add(new ChoiceItem(0, activity.getString(R.string.attr_a100_false)));
            new ChoiceDialog(activity)
                    .setTitleText(activity.getString(R.string.attr_a100))
                    .setItems(choices)
                    .setOnChoiceListener(this::onThresholdChosen)
                    .show();
        }
    }

    private boolean onPowerChosen(List<ChoiceItem> choices) {
        // The item value is cast to int and then widened, so choosing the item with value 1 stores
        // a threshold of 1.0.
        double value = (int) choices.get(0).getValue();
        trigger.setThreshold(value);
        refreshViews();
        return true;
    }

    private boolean onOccupyChosen(List<ChoiceItem> choices) {
        // Stored the same way as in onPowerChosen: 1.0 or 0.0.
        double value = (int) choices.get(0).getValue();
        trigger.setThreshold(value);
        refreshViews();
        return true;
    }

    private void onBackClick(View view) {
        notifyCancel();
    }

    private void onConfirmClick(View view) {
        confirm();
    }

    private boolean onThresholdInput(String input) {
        // The input is read as a percentage: "50" becomes 0.5 and "250" becomes 2.5. parseDouble
        // throws NumberFormatException on text it cannot parse.
        double percent = Double.parseDouble(input) / 100;
        trigger.setThreshold(percent);
        refreshViews();
        return true;
    }

    private void onThresholdChosen(ChoiceItem choice) {
        // Stores the item value as 1.0 or 0.0 and redraws; unlike the confirm handlers, it returns
        // nothing.
        double value = (int) choice.getValue();
        trigger.setThreshold(value);
        refreshViews();
    }

    /**
     * With a cancel listener, the dialog stays open until the listener closes it; without one, it
     * dismisses itself. The result listener is never called on this path.
     */
    public final void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    /**
     * Time triggers (types 1 and 2) pass with no checks, even when no time is set. Type 4 skips
     * the device id check because a group trigger carries no id, but it still needs an attribute,
     * an operator and a threshold.
     */
    public final void confirm() {
        // device triggers need a device, attribute, operator and threshold
        if (trigger.getType() == 3 || trigger.getType() == 4) {
            if (trigger.getType() == 3) {
                if (TextUtils.isEmpty(trigger.getDeviceId())) {
                    activity.showToast(R.string.trigger_choice_dev_null);
                    return;
                }
            }
            if (!trigger.isAttrValid(devices)) {
                activity.showToast(R.string.trigger_choice_attr_null);
                return;
            }
            if (!trigger.isOpValid(devices)) {
                activity.showToast(R.string.trigger_choice_op_null);
                return;
            }

            // The threshold counts as set when its display text is non-empty, so this check
            // follows whatever getThresholdText returns.
            if (TextUtils.isEmpty(trigger.getThresholdText(getContext()))) {
                activity.showToast(R.string.trigger_choice_threshold_null);
                return;
            }
        }

        // Hands over the working copy itself, then dismisses whether or not a listener is set.
        if (resultListener != null) {
            resultListener.onTriggerChosen(trigger);
        }
        dismiss();
    }

    /**
     * Receives the edited copy from confirm.
     */
    public interface OnTriggerChosenListener {
        void onTriggerChosen(AutomationBean.Trigger trigger);
    }

    /**
     * Called by notifyCancel in place of dismiss.
     */
    public interface OnCancelListener {
        void onCancel();
    }
}
