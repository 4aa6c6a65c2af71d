/*
 * Second IEC1 step, which sends the add-device request and watches for completion. startAdd runs
 * from onCreate and sends a random token with the gateway; a successful publish starts a 60 s
 * countdown whose ticks poll the add status with the same token. A poll reply marked completed, or
 * the end of the countdown, calls onAddResult to show success or failure. Cancel sends a cancel
 * request, stops the countdown and closes the screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import com.lczmlc.marshmallow_home.R;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddIEC1Step2Activity extends BaseActivity {
    public int addRequestId = -1;
    /**
     * Overwritten by every status poll, so only a reply to the latest poll is matched.
     */
    public int pollRequestId = -1;
    public int deviceToken = -1;
    /**
     * Stays false unless a completed poll reply carries result code 0, so a countdown that runs
     * out reports failure.
     */
    public boolean succeeded = false;
    public String gateway = "";

    public TextView cancelText;
    public TextView resultText;
    public CountDownProgressBar countDownBar;

    public final void startCountdownPolling() {
        countDownBar.start(60 * 1000, new CountDownProgressBar.CountDownListener() {
            // lastPollTime limits polls to one a second, and finishTime holds the earliest time
            // the next poll may go out, starting 3000 ms after the countdown. Example: started at
            // t=0, a tick at 3100 polls and sets lastPollTime to 3100 and finishTime to 8100. If
            // that publish returned -1, finishTime is left alone and the poll is tried again about
            // a second later.
            public long lastPollTime = 0;
            public long finishTime = System.currentTimeMillis() + 3000;

            @Override
            public void onTick(long millisUntilFinished) {
                long now = System.currentTimeMillis();
                // poll the add status at most once a second; wait 5 s after a request went out
                if (now > finishTime) {
                    if (now > lastPollTime + 1000) {
                        pollRequestId = MqttRequests.requestAddStatus(deviceToken);
                        lastPollTime = now;
                    }
                    if (pollRequestId != -1) {
                        finishTime = now + 5000;
                    }
                }
            }

            @Override
            public void onFinish() {
                onAddResult();
            }
        });
    }

    /**
     * Reached from a completed poll reply or from the countdown's end; stops the countdown with
     * the complete label and writes the result text.
     */
    public final void onAddResult() {
        if (!succeeded) {
            showToast(ErrorMessages.getStatusMessage(AddIEC1Step2Activity.this,
                    R.string.err_add_device));
        }
        countDownBar.stop(getString(R.string.complete));
        resultText.setText(succeeded ? R.string.add_devices_success : R.string.err_add_device);
    }

    /**
     * A poll's reply with completed 1 ends the countdown early; its ret 0 means the device was
     * added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        if (event.getRequestId() == pollRequestId && event.getInt("completed", 0) == 1) {
            succeeded = event.getResultCode() == 0;
            onAddResult();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so poll replies that arrive when the screen is stopped
        // are not delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void startAdd() {
        Random random = new Random();
        // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so the token lies in 1 to
        // MAX_VALUE - 1 and never equals 0 or the -1 default.
        deviceToken = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        addRequestId = MqttRequests.requestAddDevice(deviceToken, gateway);
        // When publishing fails, only a toast is shown and no countdown or polling starts.
        if (addRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(AddIEC1Step2Activity.this,
                    R.string.err_add_device));
        } else {
            startCountdownPolling();
        }
    }

    public final void cancelAdd() {
        MqttRequests.cancelAddDevice();
        // The countdown is stopped with null text before the screen closes.
        countDownBar.stop(null);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                cancelAdd();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step2);

        initData();
        initViews();
        bindListeners();
        startAdd();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        cancelText.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        countDownBar = findViewById(R.id.cpb_countdown);
        cancelText = findViewById(R.id.tv_cancel);
        resultText = findViewById(R.id.tv_result);
    }
}
