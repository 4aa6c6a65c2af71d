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

/**
 * Starts the add on creation and shows a 60 s countdown. A poll's reply that says the add is
 * complete ends it with that result; a countdown that runs out ends with the failure text.
 */
public class AddIK3Step2Activity extends BaseActivity {

    public CountDownProgressBar progressBar;
    public TextView cancelView;
    public TextView resultView;
    public int requestId;
    public int addRequestId = -1;
    public int resultRequestId = -1;
    public String gateway = "";

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_cancel) {
            cancelAdd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ik3_step2);

        initData();
        initViews();
        bindListeners();
        // 开始添加
        startAddDevice();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        cancelView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        progressBar = (CountDownProgressBar) findViewById(R.id.cpb_countdown);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        resultView = (TextView) findViewById(R.id.tv_result);
    }

    /**
     * 开始添加
     */
    public final void startAddDevice() {
        // The id falls in 1..Integer.MAX_VALUE-1 and is reused for every requestAddIK3Status call.
        requestId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        addRequestId = MqttRequests.requestAddIK3(requestId, gateway);
        if (addRequestId == -1) {
            showToast(ErrorMessages.getStatusMessage(this, R.string.err_add_device));
        } else {
            startCountDown();
        }
    }

    /**
     * 开始倒计时
     */
    public final void startCountDown() {
        progressBar.start(60000, new CountDownProgressBar.CountDownListener() {

            // No call is made in the first 3 s. After that, requestAddIK3Status is sent at most
            // once per second. A send that succeeds pushes the next one 5 s later, for example at
            // 3 s and then at 8 s.
            public long checkAfter = System.currentTimeMillis() + 3000L;
            public long lastStopTime = 0;

            @Override
            public void onFinish() {
                showResult();
            }

            @Override
            public void onTick(long countDownTime) {
                long now = System.currentTimeMillis();
                if (now > checkAfter) {
                    if (now > lastStopTime + 1000L) {
                        resultRequestId = MqttRequests.requestAddIK3Status(requestId);
                        lastStopTime = now;
                    }
                    if (resultRequestId != -1) {
                        checkAfter = now + 5000L;
                    }
                }
            }
        });
    }

    /**
     * 显示最终结果
     */
    public final void showResult() {
        progressBar.stop(getString(R.string.complete));
        resultView.setText(R.string.err_add_device);
    }

    /**
     * A poll's reply with completed 1 stops the countdown; its ret 0 means the switch was added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        if (event.getRequestId() == resultRequestId && event.getInt("completed", 0) == 1) {
            progressBar.stop(getString(R.string.complete));
            resultView.setText(event.getResultCode() == 0 ? R.string.add_devices_success : R.string.err_add_device);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * 取消添加
     */
    public final void cancelAdd() {
        // Cancel cancels the adding on the gateway and stops the bar with no text before closing.
        MqttRequests.cancelAddDevice();
        progressBar.stop(null);
        finish();
    }
}
