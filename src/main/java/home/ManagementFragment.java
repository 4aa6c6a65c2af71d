/*
 * Keeps an ordered map from a title string resource to the activity class it opens, filled in the
 * constructor. onCreateView turns each entry into a row that shows the title, carries the class as
 * its tag and reports clicks to the fragment. onClick then starts the activity named by that tag.
 * The LinkedHashMap keeps insertion order, so rows appear in the order of the put calls.
 */
package home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.AddDevicesActivity;
import cn.soltera.app.android.marshmallow_home.ui.AutomationMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.BackupActivity;
import cn.soltera.app.android.marshmallow_home.ui.CurtainSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.DeviceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.HassBoxMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.LightSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.PlaceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.RoomMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmt2Activity;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.UpdateDeviceActivity;

import com.lczmlc.marshmallow_home.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The management tab: one row for each management screen, in the order they are put here. A row
 * shows the screen's title and opens the screen.
 */
public class ManagementFragment extends BaseFragment {
    /**
     * Public and mutable, so entries added or removed before onCreateView change the rows built. A
     * repeated key keeps its first position but takes the later class.
     */
    public final Map<Integer, Class<?>> entries = new LinkedHashMap<>();

    public ManagementFragment() {
        entries.put(R.string.device_mgmt_title, DeviceMgmtActivity.class);
        entries.put(R.string.room_mgmt_title, RoomMgmtActivity.class);
        entries.put(R.string.light_subgroup_mgmt_title, LightSubgroupMgmtActivity.class);
        entries.put(R.string.curtain_subgroup_mgmt_title, CurtainSubgroupMgmtActivity.class);
        entries.put(R.string.place_mgmt_title, PlaceMgmtActivity.class);
        entries.put(R.string.scene_mgmt_title, SceneMgmtActivity.class);
        entries.put(R.string.mgmt_scene_v2, SceneMgmt2Activity.class);
        entries.put(R.string.automation_mgmt_title, AutomationMgmtActivity.class);
        entries.put(R.string.mgmt_backup, BackupActivity.class);
        entries.put(R.string.hassbox_mgmt_title, HassBoxMgmtActivity.class);
        entries.put(R.string.add_devices, AddDevicesActivity.class);
        entries.put(R.string.update_device_title, UpdateDeviceActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_management, container, false);
        LinearLayout list = rootView.findViewById(R.id.ll_entries);
        for (Map.Entry<Integer, Class<?>> entry : entries.entrySet()) {
            // Inflated against list so its layout parameters apply, then added by hand below.
            TextView row = (TextView) inflater.inflate(R.layout.item_main_entry, list, false);
            row.setText(entry.getKey());
            row.setTag(entry.getValue());
            row.setOnClickListener(this);
            // Called before addView, so the child count is this row's 0-based index. With the
            // twelve entries from the constructor, the first row passes 0 of 12.
            activity.setItemBackground(row, list.getChildCount(), entries.size());
            list.addView(row);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Every row's tag is an activity class, and in this code only the rows use this fragment
        // as their click listener, so the cast holds.
        startActivity(new Intent(requireContext(), (Class<?>) view.getTag()));
    }
}
