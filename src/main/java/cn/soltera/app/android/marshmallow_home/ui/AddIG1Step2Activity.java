/*
 * Wi-Fi step of the IG1 adding flow. One button opens the system Wi-Fi settings, and a confirm
 * check box gates Next. The box is ticked automatically when the MQTT service is connected with an
 * empty place; this is rechecked on every resume and on each connected event. Next forwards the
 * gateway and the place settings JSON to step 3 and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import com.blankj.utilcode.util.ActivityUtils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddIG1Step2Activity extends BaseActivity {
    public Button connectWifiButton;
    public Button nextButton;
    public CheckBox confirmCheckBox;

    public String gateway;
    /**
     * Parsed from the JSON extra in initData and serialized again in openStep3.
     */
    public PlaceSettingsBean placeSettings;

    public final int requestCode = 1044;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_connect_wifi:
                openWifiSettings();
                break;
            case R.id.btn_next:
                openStep3();
                break;
            case R.id.cb_confirm:
                nextButton.setEnabled(confirmCheckBox.isChecked());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step2);

        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so connection events that arrive when the screen is
        // stopped are ignored.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttConnectionEvent(MqttConnectionEvent event) {
        // Only connected events trigger a recheck; a disconnect leaves the check box as it is.
        if (event.isConnected()) {
            refreshConnectionState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the connection each time the screen returns, for example from the system Wi-Fi
        // settings.
        refreshConnectionState();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        connectWifiButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        confirmCheckBox.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.add_IG1_step2_title);
        connectWifiButton = findViewById(R.id.btn_connect_wifi);
        nextButton = findViewById(R.id.btn_next);
        confirmCheckBox = findViewById(R.id.cb_confirm);
        TextView textView = findViewById(R.id.tv_tips);
        // The tips string is formatted with the literal IoT_xxxx as its argument.
        textView.setText(String.format(getString(R.string.add_IG1_step2_tips), "IoT_xxxx"));
    }

    /**
     * Can tick the box but never clears it, so a box the user or an earlier check ticked stays
     * ticked; Next then mirrors the box.
     */
    public final void refreshConnectionState() {
        // connected to the local broker without a place: the phone is on the gateway's own Wi-Fi
        if (MyMqttService.isConnected() && TextUtils.isEmpty(MyMqttService.getPlace())) {
            confirmCheckBox.setChecked(true);
        }
        nextButton.setEnabled(confirmCheckBox.isChecked());
    }

    public final void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // ActivityUtils.startActivity reports with false when the intent could not be started, and
        // a toast is shown then.
        if (!ActivityUtils.startActivity(intent)) {
            showToast(R.string.err_start_activity);
        }
    }

    /**
     * Passes both extras on as received and closes this step so going back skips it.
     */
    public final void openStep3() {
        Intent intent = new Intent(this, AddIG1Step3Activity.class);
        intent.putExtra("gateway", gateway);
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

}
