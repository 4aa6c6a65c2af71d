/*
 * First step of the IG1 adding flow. The blink check box gates Next, and the reset button shows a
 * one-button tips dialog. The gateway and the place settings arrive as intent extras and are
 * handed to AddIG1Step2Activity, the settings carried as JSON, before this screen closes.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

public class AddIG1Step1Activity extends BaseActivity {
    public Button nextButton;
    public Button resetButton;
    public CheckBox blinkCheckBox;

    public String gateway;
    /**
     * Parsed from the placeSettings JSON extra and serialized again with Gson in openStep2, so the
     * settings only pass through this step.
     */
    public PlaceSettingsBean placeSettings;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.cb_blink:
                // A click has already toggled the box when this runs, so Next follows its state
                // both ways.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;
            case R.id.btn_next:
                openStep2();
                break;
            case R.id.btn_reset:
                showResetDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ig1_step1);

        // initData must run first so both extras are loaded, and initViews before bindListeners,
        // which needs the found views.
        initData();
        initViews();
        bindListeners();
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
        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.series_ig1);
        nextButton = findViewById(R.id.btn_next);
        resetButton = findViewById(R.id.btn_reset);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }

    public final void openStep2() {
        Intent intent = new Intent(this, AddIG1Step2Activity.class);
        intent.putExtra("gateway", gateway);
        // Step 2 parses this string back with PlaceSettingsBean.fromJson, so the two steps must
        // agree on the format.
        intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
        startActivity(intent);
        finish();
    }

    /**
     * Single-button dialog that shows the reset message under the tips title.
     */
    public final void showResetDialog() {
        new MessageDialog(AddIG1Step1Activity.this)
                .setSingleButton(true)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.add_IG1_step1_reset_message)
                .show();
    }
}
