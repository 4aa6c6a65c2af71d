/*
 * First step of the IG103 adding flow. Next is enabled only while the blink check box is ticked,
 * and the reset button shows a one-button tips dialog. Next forwards the gateway extra to
 * AddIG103Step2Activity and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

public class AddIG103Step1Activity extends BaseActivity {
    public Button nextButton;
    public Button resetButton;
    public CheckBox blinkCheckBox;

    /**
     * Read from the intent in initData and passed on unchanged; it is null when the extra is
     * absent.
     */
    public String gateway;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.cb_blink:
                // A click has already toggled the box when this runs, so unticking disables Next
                // again.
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
        setContentView(R.layout.activity_add_ig1_03_step1);

        // initData runs before the views, and initViews runs before bindListeners, which needs the
        // buttons it finds.
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void initData() {
        super.initData();
        gateway = getIntent().getStringExtra("gateway");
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
        setTitle(R.string.model_ig1_03);
        nextButton = findViewById(R.id.btn_next);
        resetButton = findViewById(R.id.btn_reset);
        blinkCheckBox = findViewById(R.id.cb_blink);
    }

    /**
     * finish drops this step from the back stack, so going back from step 2 skips it.
     */
    public final void openStep2() {
        Intent intent = new Intent(this, AddIG103Step2Activity.class);
        intent.putExtra("gateway", gateway);
        startActivity(intent);
        finish();
    }

    /**
     * Reuses the IG1 reset message in a single-button dialog.
     */
    public final void showResetDialog() {
        new MessageDialog(AddIG103Step1Activity.this)
                .setSingleButton(true)
                .setTitleText(getString(R.string.tips))
                .setMessage(R.string.add_IG1_step1_reset_message)
                .show();
    }
}
