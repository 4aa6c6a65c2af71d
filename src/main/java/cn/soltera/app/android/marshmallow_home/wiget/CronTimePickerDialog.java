/*
 * A dialog with four NumberPickers that convert between the stored month and day codes and picker
 * positions. initViews() fills the month picker with 14 labels and positions it at month + 2. It
 * then builds the day picker to match the chosen month, and any later month change rebuilds it
 * from the first entry. onClick() maps the positions back: a month of -2 makes the day picker's
 * value the weekday, and day position 0 otherwise means every day (-1).
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import app.dialog.BaseDialog;

import com.lczmlc.marshmallow_home.R;

/**
 * Picks a repeating time as an automation keeps it: month 0..11 (shown from 1), -1 every month
 * or -2 weekly; day 1..31 or -1 every day, or the weekday 0..6 when weekly; hour and minute.
 */
public class CronTimePickerDialog extends BaseDialog {
    /**
     * -1 means every month, so a dialog opened without setTime() starts at every month, every day,
     * 00:00.
     */
    private int month = -1;
    private int day = -1;
    private int hour;
    private int minute;
    private OnTimeChosenListener listener;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    public CronTimePickerDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public CronTimePickerDialog setTime(int month, int day, int hour, int minute) {
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        return this;
    }

    public CronTimePickerDialog setOnTimeChosenListener(OnTimeChosenListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cron_time);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        monthPicker = findViewById(R.id.np_month);
        dayPicker = findViewById(R.id.np_day);
        hourPicker = findViewById(R.id.np_hour);
        minutePicker = findViewById(R.id.np_minute);
        // The month picker's values 0..13 stand for the months -2..11.
        String[] months = new String[14];
        months[0] = getContext().getString(R.string.automation_add_per_week);
        // Position 1 is the every-month entry, month -1. Positions 2..13 are the twelve months,
        // labelled 1..12.
        months[1] = getContext().getString(R.string.automation_add_per_month);
        for (int m = 0; m < 12; m++) {
            months[m + 2] = getContext().getString(R.string.automation_add_month, m + 1);
        }
        setValues(monthPicker, months);
        monthPicker.setValue(month + 2);
        // Switching month rebuilds the day list and resets it to its first entry, because a
        // weekday index and a day of the month do not mean the same thing.
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> showDays(0));
        // Weekly passes the weekday through unchanged. Otherwise every day (-1) maps to position 0
        // and a day of the month keeps its own number, for example day 15 becomes position 15.
        showDays(month == -2 ? day : day < 0 ? 0 : day);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);
        findViewById(R.id.negative).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
    }

    /** Weekly: the weekday names (value = weekday); otherwise every day (value 0) and 1..31. */
    private void showDays(int value) {
        String[] days;
        if (monthPicker.getValue() == 0) {
            // Weekly mode is month picker position 0. Its day positions are indexes into the
            // weekday label array.
            days = getContext().getResources().getStringArray(R.array.weekday);
        } else {
            days = new String[32];
            days[0] = getContext().getString(R.string.automation_add_per_day);
            for (int d = 1; d <= 31; d++) {
                days[d] = getContext().getString(R.string.automation_add_day, d);
            }
        }
        setValues(dayPicker, days);
        // Clamps the requested position into the new list, so a value too large for the weekday
        // list lands on its last entry.
        dayPicker.setValue(Math.min(Math.max(value, 0), days.length - 1));
    }

    private static void setValues(NumberPicker picker, String[] labels) {
        // Clears the old labels before changing the range, so the range can change between the
        // weekday list and the 32-entry day list without the old array being held against the new
        // bounds.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.positive) {
            int m = monthPicker.getValue();
            int d = dayPicker.getValue();
            int chosenMonth = m - 2;
            // For example, month position 0 with day position 3 gives (-2, 3), month position 5
            // with day 0 gives (3, -1), and month position 1 with day 12 gives (-1, 12).
            int chosenDay = chosenMonth == -2 ? d : d == 0 ? -1 : d;
            listener.onTimeChosen(chosenMonth, chosenDay, hourPicker.getValue(), minutePicker.getValue());
        }
        // Both buttons close the dialog. Only OK reports a time.
        dismiss();
    }

    public interface OnTimeChosenListener {
        void onTimeChosen(int month, int day, int hour, int minute);
    }
}
