/*
 * Maps a value onto the bar's 0-based positions: position = round((value − min) / step) and value
 * = min + position × step. The value is shown as text above the bar and updated on each move. With
 * min 10, max 50 and step 5 the bar has 8 steps, and a starting progress of 23 rounds to position
 * 3, shown as 25.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.BaseDialog;

import com.lczmlc.marshmallow_home.R;

/**
 * A value from min to max in steps of step, picked on a bar and shown above it.
 */
public class SeekBarDialog extends BaseDialog {
    private int min;
    private int max = 100;
    private int step = 1;
    private int progress;
    private TextView progressView;

    public SeekBarDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public SeekBarDialog setMin(int min) {
        this.min = min;
        return this;
    }

    public SeekBarDialog setMax(int max) {
        this.max = max;
        return this;
    }

    public SeekBarDialog setStep(int step) {
        // Steps below 1 become 1, which keeps the divisions in initViews from dividing by zero.
        this.step = Math.max(1, step);
        return this;
    }

    public SeekBarDialog setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_seek_bar);
        // Views can be found only after setContentView, so initViews must follow it.
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        progressView = findViewById(R.id.tv_progress);
        SeekBar bar = findViewById(R.id.seekBar);
        // This is integer division. With min 0, max 10 and step 3 the bar ends at position 3, so
        // the highest value is 9.
        bar.setMax((max - min) / step);
        bar.setProgress(Math.round((progress - min) / (float) step));
        showProgress(bar.getProgress());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                showProgress(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The positive button only dismisses; the last value shown stays in progress.
        findViewById(R.id.positive).setOnClickListener(v -> dismiss());
    }

    private void showProgress(int value) {
        progress = min + value * step;
        progressView.setText(String.valueOf(progress));
    }
}
