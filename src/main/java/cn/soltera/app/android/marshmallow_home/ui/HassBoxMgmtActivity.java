/*
 * Finds hass-box devices on the local network through mDNS service discovery and lists them, each
 * with console and detail buttons. startScan clears the shared hassboxes list, which the adapter
 * displays directly. NsdDiscovery then looks for "_hass-box._tcp" for 5000 ms, adding each
 * resolved device and calling setupAdapter to redraw. If nothing is found, a dialog offers a
 * retry. Coming back from the detail screen, or pressing the title scan button, starts a new scan.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.HassboxBean;
import cn.soltera.app.android.marshmallow_home.util.NsdDiscovery;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class HassBoxMgmtActivity extends BaseActivity {

    public Button scanButton;
    public RecyclerView recyclerView;

    /**
     * The adapter holds this same list object, so clearing or adding to it and then calling
     * notifyDataSetChanged updates the rows without a new adapter.
     */
    public List<HassboxBean> hassboxes = new ArrayList<>();

    /**
     * Handles only the two child buttons registered in setupAdapter; position indexes the
     * adapter's data, which is hassboxes.
     */
    private void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        HassboxBean hassbox = (HassboxBean) adapter.getItem(position);
        if (view.getId() == R.id.btn_console) {
            openConsole(hassbox);
        } else if (view.getId() == R.id.btn_detail) {
            openDetail(hassbox);
        }
    }

    /**
     * Each call clears the list and starts a new discovery with a fresh callback. Loading stays
     * visible until onFinished.
     */
    public final void startScan() {
        showLoading();
        hassboxes.clear();
        setupAdapter();

        new NsdDiscovery(this, new NsdDiscovery.DiscoveryCallback() {

            private void rescan() {
                startScan();
            }

            @Override
            public void onServiceResolved2(NsdServiceInfo serviceInfo) {
                HassboxBean hassbox = HassboxBean.fromService(serviceInfo);
                if (hassbox != null) {
                    hassboxes.add(hassbox);
                }
                setupAdapter();
            }

            @Override
            public void onFinished() {
                // An empty result opens a retry dialog whose positive button runs rescan, which
                // simply calls startScan again.
                if (hassboxes.size() == 0) {
                    new MessageDialog(HassBoxMgmtActivity.this)
                            .setTitleText(getString(R.string.hassbox_mgmt_empty_title))
                            .setMessage(R.string.hassbox_mgmt_empty_message)
                            .setPositiveText(R.string.retry)
                            .setOnPositiveListener(this::rescan)
                            .show();
                }
                hideLoading();
            }

        }).startDiscovery("_hass-box._tcp", 5000L);
    }

    public final void openConsole(HassboxBean hassbox) {
        Uri uri = Uri.parse(hassbox.getConsoleUrl());
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        startActivity(intent);
    }

    public final void openDetail(HassboxBean hassbox) {
        Intent intent = new Intent(this, HassBoxActivity.class);
        intent.putExtra("hassbox", new Gson().toJson(hassbox));
        startActivityForResult(intent, 7878);
    }

    /**
     * The first call, from onCreate, creates the adapter, registers the child click IDs and sets
     * the empty-data view; later calls only notify. recyclerView must already be set by initViews.
     */
    public final void setupAdapter() {
        HassboxAdapter adapter = (HassboxAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new HassboxAdapter(R.layout.item_hassbox_mgmt, hassboxes);
            adapter.addChildClickViewIds(R.id.btn_console, R.id.btn_detail);
            adapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> onItemChildClick(baseQuickAdapter, view, i));
            recyclerView.setAdapter(adapter);
            adapter.setUseEmpty(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rescans for any result code from the detail screen.
        if (requestCode == 7878) {
            startScan();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_title_bar_action) {
            startScan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassbox_mgmt);
        initViews();
        bindListeners();
        // Calling this before startScan attaches the adapter and its empty view before the first
        // device arrives.
        setupAdapter();
        startScan();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        scanButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.hassbox_mgmt_title);
        scanButton = addTitleButton(R.string.scan);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public class HassboxAdapter extends BaseQuickAdapter<HassboxBean, BaseViewHolder> {
        public HassboxAdapter(int layoutResId, List<HassboxBean> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder baseViewHolder, HassboxBean hassboxBean) {
            baseViewHolder.setText(R.id.tv_name, hassboxBean.name);
            baseViewHolder.setText(R.id.tv_ip, getString(R.string.hassbox_mgmt_ip, hassboxBean.host));
            // Passes the row's position and the item count to the activity's setItemBackground for
            // the row's root view.
            HassBoxMgmtActivity.this.setItemBackground(baseViewHolder.findView(R.id.root), getItemPosition(hassboxBean), getItemCount());
        }
    }
}
