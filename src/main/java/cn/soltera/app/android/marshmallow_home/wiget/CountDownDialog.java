/*
 * The dialog drives its logic from the CountDownProgressBar's ticks, which arrive about every 100
 * ms. Each tick passes through onTimeLeft(), which turns the time left into time elapsed. From
 * that it enables cancel, shows the hint, and decides when the listener's onTick is due. The bar's
 * finish closes the dialog and reports onFinish, and the cancel button only reports onCancel.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.BaseDialog;

import com.lczmlc.marshmallow_home.R;

/**
 * A countdown that polls while the user waits (all times in ms): after the start delay the
 * listener's onTick runs every interval until it returns true, and cancel becomes possible; after
 * the hint time a hint shows; when the duration is up the dialog closes and onFinish runs.
 */
public class CountDownDialog extends BaseDialog {
    private long duration;
    private long startDelay;
    private long hintAfter = -1;
    private long interval = 1000;
    private long nextTick;
    private boolean ticking = true;
    private CountDownListener listener;
    private View cancelButton;
    private TextView hintView;

    public CountDownDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
        // Back presses and taps outside do not close the dialog.
        setCancelable(false);
    }

    public CountDownDialog setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public CountDownDialog setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public CountDownDialog setHintAfter(long hintAfter) {
        this.hintAfter = hintAfter;
        return this;
    }

    public CountDownDialog setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public CountDownDialog setListener(CountDownListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_countdown);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        cancelButton = findViewById(R.id.negative);
        cancelButton.setOnClickListener(this);
        // With no start delay, cancel is available from the first frame instead of waiting for the
        // first bar tick.
        cancelButton.setEnabled(startDelay <= 0);
        hintView = findViewById(R.id.message);
        hintView.setVisibility(View.INVISIBLE);
        // The first listener tick is due once the start delay has elapsed.
        nextTick = startDelay;
        CountDownProgressBar bar = findViewById(R.id.cpb_countdown);
        bar.start(duration, new CountDownProgressBar.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                onTimeLeft(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                dismiss();
                listener.onFinish();
            }
        });
    }

    private void onTimeLeft(long left) {
        // The bar reports time left, so elapsed time is derived from it. With a duration of 60000
        // and 57000 left, elapsed is 3000.
        long elapsed = duration - left;
        if (elapsed >= startDelay) {
            cancelButton.setEnabled(true);
        }
        if (hintAfter >= 0 && elapsed >= hintAfter) {
            hintView.setVisibility(View.VISIBLE);
        }
        if (ticking && elapsed >= nextTick) {
            // With a start delay of 3000 and an interval of 1000, ticks fall due at 3000, 4000,
            // 5000 and so on elapsed. Since the bar ticks about every 100 ms, each is sent on the
            // first bar tick at or after its due time.
            nextTick += interval;
            ticking = !listener.onTick(left);
        }
    }

    @Override
    public void onClick(View view) {
        // Only reports the cancel to the listener. The dialog is not dismissed here, and the
        // countdown keeps running.
        if (view.getId() == R.id.negative) {
            listener.onCancel();
        }
    }

    public interface CountDownListener {
        void onFinish();

        /** Returns true to stop the ticks; the countdown goes on. */
        boolean onTick(long remainMs);

        void onCancel();
    }
}
