/*
 * Tests room management against a simulated gateway reached over MQTT, and also covers the
 * feedback screen. setUp starts the service through MqttTestSupport, waits for the connection and
 * puts one room, id 1 named "Living", on the gateway. The gateway's settings "rooms" array serves
 * as the stored state, and the screen's rooms list as what is shown. The class runs with the
 * RealTimeSystemClock shadow installed through @Config.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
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
 * The rooms of the current place, kept by the gateway (q33 list, q34 add, q36 modify, q35 delete),
 * and the feedback handed to the phone's sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class RoomMgmtActivityTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets a new gateway with only the
     * seeded room.
     */
    private MqttTestSupport mqtt;

    @Before
    public void setUp() {
        mqtt = new MqttTestSupport(false, false).startService().awaitConnected();
        mqtt.gateway.putRoom(1, "Living", 3);
    }

    @After
    public void tearDown() throws Exception {
        mqtt.stop();
    }

    private JSONArray rooms() {
        // optJSONArray gives null when the settings have no "rooms" entry.
        return mqtt.gateway.settings().optJSONArray("rooms");
    }

    /** Opens the room dialog with the button, names the room and confirms it. */
    private static void saveRoom(RoomMgmtActivity screen, int button, String name) {
        // Acts on the last row, which in the test is the room just added.
        row(screen.recyclerView, screen.rooms.size() - 1).findViewById(button).performClick();
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        dialog.findViewById(R.id.tv_name).performClick();
        input(name);
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void roomsAreListedAddedModifiedAndDeleted() throws Exception {
        RoomMgmtActivity screen = start(RoomMgmtActivity.class);
        MqttTestSupport.await(() -> screen.rooms.size() == 1, "the rooms");
        // The header counts the rooms the gateway returned.
        assertEquals("1 rooms", ((TextView) screen.findViewById(R.id.tv_room)).getText().toString());

        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        // The add dialog proposes id 2, the next after the seeded room 1.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_id)).getText().toString());
        dialog.findViewById(R.id.tv_name).performClick();
        input("Kitchen");
        dialog.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.room_mgmt_add_message_success));
        MqttTestSupport.await(() -> screen.rooms.size() == 2, "the room added");
        // Index 1 of the gateway's array is the new room, after Living at index 0.
        assertEquals("Kitchen", rooms().getJSONObject(1).getString("name"));

        saveRoom(screen, R.id.btn_modify, "Kids");
        awaitToast(screen.getString(R.string.room_mgmt_modify_success));
        assertEquals("Kids", rooms().getJSONObject(1).getString("name"));

        // Deleting row 0 removes Living, so the renamed room moves to index 0.
        row(screen.recyclerView, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        awaitToast(screen.getString(R.string.room_mgmt_del_success));
        MqttTestSupport.await(() -> screen.rooms.size() == 1, "the room deleted");
        assertEquals("Kids", rooms().getJSONObject(0).getString("name"));
    }

    @Test
    public void aNamelessRoomIsRefusedAndATakenNameGetsItsMessage() {
        RoomMgmtActivity screen = start(RoomMgmtActivity.class);
        MqttTestSupport.await(() -> screen.rooms.size() == 1, "the rooms");
        click(screen, R.id.btn_title_bar_action);
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        // OK with no name gives a toast and sends nothing.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(screen.getString(R.string.room_mgmt_name_null), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.tv_name).performClick();
        // The gateway refuses a name already taken; its refusal shows as a message dialog with the
        // 102 text, and the gateway keeps one room.
        input("Living");
        dialog.findViewById(R.id.tv_ok).performClick();
        TextView message = awaitDialog(MessageDialog.class).findViewById(R.id.message);
        assertEquals(screen.getString(R.string.room_mgmt_add_message_102), message.getText().toString());
        assertEquals(1, rooms().length());
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() {
        FeedbackActivity screen = start(FeedbackActivity.class);
        // An empty feedback is refused with a toast before anything is shared.
        click(screen, R.id.btn_submit);
        assertEquals(screen.getString(R.string.err_feedback_null), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_feedback, "Works well");
        click(screen, R.id.btn_submit);
        // The text goes out as an ACTION_SEND intent wrapped in a chooser's EXTRA_INTENT, and the
        // screen then finishes.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }
}
