/*
 * Runs the first step of adding an IK3 device. Checking the cb_blink box enables the next button,
 * and the next button opens AddIK3Step2Activity with the same "gateway" extra, then closes this
 * screen. The tv_other link only shows a factory-reset message dialog.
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

public class AddIK3Step1Activity extends BaseActivity {

    public Button nextButton;
    public CheckBox blinkCheckBox;
    public TextView otherView;
    public String gateway = "";

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.cb_blink) {
            // The next button's enabled state follows the checkbox on each click. Its state before
            // the first click comes from the layout.
            nextButton.setEnabled(blinkCheckBox.isChecked());
        } else if (id == R.id.tv_other) {
            showResetDialog();
        } else if (id == R.id.btn_next) {
            goToStep2();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ik3_step1);
        initData();
        initViews();
        bindListeners();
    }

    @Override
    public void initData() {
        super.initData();
        // If the intent has no gateway extra, getStringExtra returns null, which replaces the ""
        // default and is passed on as null.
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        nextButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherView.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.series_ik3);
        nextButton = (Button) findViewById(R.id.btn_next);
        blinkCheckBox = (CheckBox) findViewById(R.id.cb_blink);
        otherView = (TextView) findViewById(R.id.tv_other);
    }

    /**
     * 显示 恢复出厂设置 对话框
     */
    public final void showResetDialog() {
        new MessageDialog(this)
                .setMessage(getString(R.string.add_IK3_step1_reset_message))
                .setTitleText(getString(R.string.reset_factory))
                .setSingleButton(true)
                .show();
    }

    /**
     * 前往2
     */
    public final void goToStep2() {
        final Intent intent = new Intent(this, AddIK3Step2Activity.class);
        intent.putExtra("gateway", gateway);
        startActivity(intent);
        // Finishing here removes this screen from the back stack, so pressing back in step 2 does
        // not return to it.
        finish();
    }
}
