/*
 * First step of adding an IEC1 device. Next stays disabled until the blink check box is ticked,
 * and the other link shows a one-button factory-reset message. Next passes the gateway extra on to
 * step 2 and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

public class AddIEC1Step1Activity extends BaseActivity {
    public Button nextButton;
    public CheckBox blinkCheckBox;
    public TextView otherTextView;

    /**
     * Overwritten in initData with the intent's gateway extra, which Android returns as null when
     * the extra is absent.
     */
    public String gateway = "";

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cb_blink:
                // A click has already toggled the box when this runs, so Next follows its current
                // state in both directions.
                nextButton.setEnabled(blinkCheckBox.isChecked());
                break;
            case R.id.tv_other:
                showResetDialog();
                break;
            case R.id.btn_next:
                openStep2();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iec1_step1);

        // initData runs first so gateway is set early, and initViews runs before bindListeners
        // because the listeners attach to the views it finds.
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
        otherTextView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.add_IEC1_step1_title);
        nextButton = findViewById(R.id.btn_next);
        blinkCheckBox = findViewById(R.id.cb_blink);
        otherTextView = findViewById(R.id.tv_other);
    }

    /**
     * finish drops this step from the back stack, so going back from step 2 does not return here.
     */
    public final void openStep2() {
        Intent intent = new Intent(this, AddIEC1Step2Activity.class);
        intent.putExtra("gateway", gateway);
        startActivity(intent);
        finish();
    }

    public final void showResetDialog() {
        new MessageDialog(AddIEC1Step1Activity.this)
                .setMessage(getString(R.string.add_IEC1_step1_reset_message))
                .setTitleText(getString(R.string.reset_factory))
                .setSingleButton(true)
                .show();
    }

}
