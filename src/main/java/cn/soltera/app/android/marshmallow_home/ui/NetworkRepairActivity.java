/*
 * Shows the first network-repair screen, which offers a tip option and a Bluetooth repair option.
 * The tip option is hidden as soon as the views are set up, so only the Bluetooth route is
 * visible. Tapping it opens the Bluetooth repair screen and closes this one. onCreate runs
 * initData, initViews and then bindListeners.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

public class NetworkRepairActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_repair_1);
        initData();
        initViews();
        bindListeners();
    }


    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] ids = {R.id.tv_IG1_02, R.id.tv_IG1_03};
        for (int id : ids) {
            // Both ids get this activity as their click listener, including the one that initViews
            // hides, so showTipDialog is reached only if that view is made visible again.
            findViewById(id).setOnClickListener(this);
        }
    }


    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.network_repair_1_title);
        // GONE removes the view from the layout as well as hiding it, so the option below it moves
        // up into its place.
        findViewById(R.id.tv_IG1_02).setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_IG1_02) {
            showTipDialog();
        } else if (v.getId() == R.id.tv_IG1_03) {
            openBluetoothRepair();
        }
    }

    public final void showTipDialog() {
        new MessageDialog(this)
                .setCancelable(true)
                .setTitleText(getString(R.string.tips))
                .setMessage(getString(R.string.network_repair_1_ig102, "IoT_xxxx"))
                .setPositiveText(R.string.network_repair_1_known)
                .show();
    }

    public final void openBluetoothRepair() {
        startActivity(new Intent(NetworkRepairActivity.this, NetworkRepairBluetoothActivity.class));
        // Finishing here takes this screen off the back stack, so pressing back on the Bluetooth
        // screen does not return to it.
        finish();
    }
}
