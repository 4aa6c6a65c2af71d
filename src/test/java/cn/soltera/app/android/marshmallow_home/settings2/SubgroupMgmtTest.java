/*
 * Drives the light group and curtain group screens through a user's actions. After each step it
 * checks the toast shown and the group array in the gateway's settings held by screens.mqtt. Each
 * test builds a DeviceScreens in setUp and stops its MQTT side in tearDown. manageGroups runs one
 * add, rename and delete cycle on a list that starts with one group, and save fills and confirms
 * the name dialog. The last test covers refusals: an empty name only toasts, and a name the
 * gateway refuses brings a message dialog while the group count stays at one.
 */
package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.scene.SceneTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.LightSubgroupMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The light groups (q37 add, q39 modify, q38 delete) and curtain groups (q40, q42, q41) of the place (q33), from the
 * management tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SubgroupMgmtTest {
    /**
     * Built anew for each test, so each test's group lists start from the same one-group state.
     */
    private DeviceScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the MQTT side so no connection carries over into the next test.
        screens.mqtt.stop();
    }

    /** Names the group in its dialog and confirms it. */
    private static void save(CustomLayoutDialog dialog, String name) {
        // Tapping the name field opens the input dialog that input() fills and confirms; the
        // dialog's own OK button then sends the group.
        dialog.findViewById(R.id.tv_name).performClick();
        input(name);
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    /**
     * Opens the screen from its management entry, and lists, adds, renames and deletes a group on it, whose groups
     * the gateway keeps under key.
     */
    private void manageGroups(int entry, String key, int added, int modified, int deleted) throws Exception {
        // entry is the title string of a management row; openFromManagement turns it into the
        // intent that start launches as the system would.
        Activity screen = start(SceneTestSupport.openFromManagement(entry));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Read once before any change; the asserts after each step below read the group array's
        // state through this reference.
        JSONArray groups = screens.mqtt.gateway.settings().getJSONArray(key);
        // Waits for the adapter to be set and to hold the one starting group, whose row 0 then
        // shows sequence number 1.
        MqttTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, "the groups");
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.tv_seq)).getText().toString());

        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        // The new group's id is offered as 2, the one after the single existing group.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_id)).getText().toString());
        save(dialog, "Hall");
        awaitToast(screen.getString(added));
        // The added group sits at index 1, after the starting one.
        assertEquals("Hall", groups.getJSONObject(1).getString("name"));

        // Waits for the list to show both rows before tapping row 1.
        MqttTestSupport.await(() -> list.getAdapter().getItemCount() == 2, "the group listed");
        row(list, 1).findViewById(R.id.btn_modify).performClick();
        save(awaitDialog(CustomLayoutDialog.class), "Stairs");
        awaitToast(screen.getString(modified));
        assertEquals("Stairs", groups.getJSONObject(1).getString("name"));

        // The count is the same as before the rename; the wait is for the list to show two rows
        // again before row 1 is tapped.
        MqttTestSupport.await(() -> list.getAdapter().getItemCount() == 2, "the groups reloaded");
        row(list, 1).findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation in a message dialog first.
        confirm();
        awaitToast(screen.getString(deleted));
        // Back to the one starting group.
        assertEquals(1, groups.length());
    }

    @Test
    public void lightGroupsAreListedAddedModifiedAndDeleted() throws Exception {
        // Light groups are kept under the "subgroups" key of the gateway's settings.
        manageGroups(R.string.light_subgroup_mgmt_title, "subgroups", R.string.light_subgroup_mgmt_add_message_success,
                R.string.light_subgroup_mgmt_modify_success, R.string.light_subgroup_mgmt_del_success);
    }

    @Test
    public void curtainGroupsAreListedAddedModifiedAndDeleted() throws Exception {
        // Curtain groups are kept under "curtainSubgroups", with the curtain screen's own
        // messages.
        manageGroups(R.string.curtain_subgroup_mgmt_title, "curtainSubgroups", R.string.curtain_subgroup_mgmt_add_message_success,
                R.string.curtain_subgroup_mgmt_modify_success, R.string.curtain_subgroup_mgmt_del_success);
    }

    @Test
    public void aTakenNameGetsItsMessageAndANamelessGroupIsNotSent() throws Exception {
        LightSubgroupMgmtActivity screen = start(LightSubgroupMgmtActivity.class);
        // Waits on the screen's own subgroupList field rather than on the adapter.
        MqttTestSupport.await(() -> screen.subgroupList.size() == 1, "the groups");
        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        // OK with no name only toasts, and the dialog stays open, so save can name it afterwards.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(screen.getString(R.string.light_subgroup_mgmt_name_null), ShadowToast.getTextOfLatestToast());
        save(dialog, "Ceiling");
        // The refused name gives its reason in a message dialog, not a toast.
        TextView message = awaitDialog(MessageDialog.class).findViewById(R.id.message);
        assertEquals(screen.getString(R.string.light_subgroup_mgmt_add_message_102), message.getText().toString());
        // The gateway still holds only the starting group.
        assertEquals(1, screens.mqtt.gateway.settings().getJSONArray("subgroups").length());
    }
}
