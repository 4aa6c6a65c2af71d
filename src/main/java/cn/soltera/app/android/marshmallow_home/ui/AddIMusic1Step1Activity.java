/*
 * Walks the user through adding an iMusic1 player to a gateway. Ticking the blink checkbox enables
 * the submit button, which sends an add request over MQTT tagged with a random id. A countdown
 * dialog then polls the add status on each tick, and replies arrive as EventBus events while the
 * activity is started. Only the reply to the latest poll with completed 1 ends the flow: either a
 * success dialog that closes the screen, or an error dialog offering retry. The error dialog is
 * also shown when a request cannot be sent or the countdown runs out.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddIMusic1Step1Activity extends BaseActivity {
    public PlaceSettingsBean placeSettings;
    public Button submitButton;
    public CheckBox blinkCheckBox;
    public TextView otherTextView;
    /**
     * Read from the "gateway" intent extra in initData and passed with every add request.
     */
    public String gateway = "";
    /**
     * Id of the latest add request, redrawn on each send and reused by every status poll.
     */
    public int random;
    /**
     * Return value of the latest status poll; an MQTT event is handled only if its request id
     * equals this value.
     */
    public int pollResult = -1;
    public CountDownDialog countDownDialog;
    /**
     * Return value of the last add request, -1 when it could not be sent.
     */
    public int resultCode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_imusic1_step1);
        // bindListeners must follow initViews because it sets listeners on the views that
        // initViews looks up.
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void initData() {
        super.initData();
        Gson p = new Gson();
        placeSettings = p.fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        submitButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherTextView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.add_iMusic1_title);
        submitButton = (Button) findViewById(R.id.btn_submit);
        blinkCheckBox = (CheckBox) findViewById(R.id.cb_blink);
        otherTextView = (TextView) findViewById(R.id.tv_other);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cb_blink:
                // Keeps the submit button enabled only while the blink box is ticked, so no add
                // request can be sent before that.
                submitButton.setEnabled(blinkCheckBox.isChecked());
                break;
            case R.id.tv_other:
                showResetDialog();
                break;
            case R.id.btn_submit:
                sendAddRequest();
                break;
        }
    }

    public final void showCountDownDialog() {
        countDownDialog = new CountDownDialog(this);
        // Times are in milliseconds: a 60 s countdown with 1 s ticks, a 3 s start delay and a hint
        // after 5 s.
        countDownDialog
                .setDuration(60 * 1000)
                .setStartDelay(3 * 1000)
                .setHintAfter(5 * 1000)
                .setInterval(1000)
                .setListener(new CountDownDialog.CountDownListener() {
                    @Override
                    public void onCancel() {
                        // Closes the dialog and calls MqttRequests.cancelAddDevice so the pending
                        // add is abandoned.
                        countDownDialog.dismiss();
                        MqttRequests.cancelAddDevice();
                    }

                    @Override
                    public void onFinish() {
                        // Running out of time goes through the same path as a send failure, which
                        // closes the countdown and offers a retry.
                        showErrorDialog(-1);
                    }

                    @Override
                    public boolean onTick(long count) {
                        // Polls with the id of the latest request. A value of -1 means the poll could
                        // not be sent, which stops the ticks; otherwise the countdown keeps polling.
                        pollResult = MqttRequests.requestAddIMusic1Status(random);
                        return pollResult == -1;
                    }
                })
                .show();
    }

    /**
     * A poll's reply with completed 1 is the result: ret 0 means the player was added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        // pollResult changes on every tick, so replies to older polls are dropped; replies whose
        // completed value is missing (read as 0) or not 1 are dropped too.
        if (event.getRequestId() != pollResult || event.getInt("completed", 0) != 1) {
            return;
        }
        // Any nonzero result code ends the flow with the error dialog, which also closes the
        // countdown.
        if (event.getResultCode() != 0) {
            showErrorDialog(event.getResultCode());
            return;
        }
        countDownDialog.dismiss();
        // On success the countdown closes, and the single button of the message dialog finishes
        // the activity.
        new MessageDialog(this)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.add_devices_success)
                .setSingleButton(true)
                .setOnPositiveListener(this::finish)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so replies arriving while the screen is
        // stopped never reach onMqttMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public final void sendAddRequest() {
        // nextInt(2147483646) yields 0 to 2147483645, so the id is at least 1 and can never equal
        // the -1 that signals a send failure.
        random = new Random().nextInt(Integer.MAX_VALUE - 1) + 1; // 1~Integer.MAX_VALUE-1
        resultCode = MqttRequests.requestAddIMusic1(random, gateway);
        // -1 means the add request could not be sent. The error dialog is shown and no countdown
        // starts.
        if (resultCode == -1) {
            showErrorDialog(-1);
        } else {
            showCountDownDialog();
        }
    }

    public final void showResetDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.add_iMusic1_step1_reset_message))
                .setTitleText(getString(R.string.reset_factory))
                .setCancelable(true)
                .show();
    }

    public final void showErrorDialog(int errorCode) {
        // 关闭之前的提示框
        hideLoading();
        // The countdown may not exist yet when the very first add request fails to send, hence the
        // null check.
        if (countDownDialog != null && countDownDialog.isShowing()) {
            countDownDialog.dismiss();
        }
        // 错误对话框
        MessageDialog errorDialog = new MessageDialog(this);
        errorDialog.setTitleText(getString(R.string.err_add_device));
        errorDialog.setMessage(ErrorMessages.getStatusMessage(this, R.string.err_add_device))
                .setPositiveText(getString(R.string.retry))
                .setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        errorDialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        errorDialog.dismiss();
                        // Retry draws a new random id, and the countdown restarts if the request
                        // is sent.
                        sendAddRequest();
                    }
                });
        errorDialog.show();
    }
}
