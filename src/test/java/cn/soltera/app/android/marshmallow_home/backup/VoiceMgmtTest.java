/*
 * Tests the voice-command screen of one speaker. setUp seeds a type-10 device SP1, one scene and
 * one command on the gateway, and open() starts VoiceMgmtActivity with the "sn" extra, then waits
 * until one command is listed and the refresh has ended. The tests act through the add form, the
 * row buttons and the more menu, then check the commands stored on the gateway through
 * awaitCommands() and voiceCommands. The first test runs add, modify, switch, delete and reset in
 * that order. The second copies the list, pastes an edited copy, and then tries inputs the screen
 * refuses.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;
import app.dialog.LoadingDialog;
import app.dialog.SceneSelectDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.VoiceMgmtActivity;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackupGateway;
import stubs.ScenesGateway;

/**
 * The voice commands of a speaker, opened by intent with its sn: listed (q44), added (q45), modified and switched
 * (q47), deleted (q46), reset to its defaults (q49), copied and pasted (q48); bad input sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class VoiceMgmtTest {
    private BackupTestSupport support;
    /**
     * The gateway's command store for each speaker, read to check what the screen sent.
     */
    private BackupGateway voices;

    @Before
    public void setUp() throws Exception {
        support = new BackupTestSupport();
        support.mqtt.gateway.putDevice(new JSONObject("{sn:'SP1',devType:10,room:0,name:'Speaker',state:1}"));
        ScenesGateway.of(support.mqtt.gateway).putScene(new JSONObject("{name:'Evening',room:0}"));
        voices = BackupGateway.of(support.mqtt.gateway);
        // A single enabled command with id 1; the counts checked in both tests start from this one
        // entry.
        voices.putVoiceDevice("SP1", List.of(new JSONObject("{enable:1,id:1,text:'Lights on',rspId:1,rspText:'OK',type:0}")));
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    private VoiceMgmtActivity open() throws Exception {
        VoiceMgmtActivity screen = start(new Intent(RuntimeEnvironment.getApplication(), VoiceMgmtActivity.class).putExtra("sn", "SP1"));
        // Waiting for the refresh to end as well makes sure the listed rows are in place before
        // they are clicked.
        MqttTestSupport.await(() -> screen.voices.size() == 1 && !screen.refreshLayout.isRefreshing(), "the commands");
        return screen;
    }

    /** Picks an entry of the more menu. */
    private static void more(VoiceMgmtActivity screen, int entry) {
        screen.moreButton.performClick();
        // The popup's content is a RecyclerView, and entry is a row position; the tests use 0 for
        // reset, 1 for copy and 2 for paste.
        row((RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry).performClick();
    }

    /**
     * Tapping a form field opens an input dialog, and input() fills it in and confirms it.
     */
    private static void field(CustomLayoutDialog form, int id, String text) {
        form.findViewById(id).performClick();
        input(text);
    }

    private void awaitCommands(int count) {
        // Polls the gateway's count for SP1, not the screen's list, so it checks what was actually
        // sent.
        MqttTestSupport.await(() -> voices.voiceCommands("SP1").size() == count, count + " commands");
    }

    @Test
    public void commandsAreAddedModifiedSwitchedDeletedAndReset() throws Exception {
        VoiceMgmtActivity screen = open();
        assertEquals(screen.getString(R.string.voice_mgmt_count, 1), ((TextView) screen.findViewById(R.id.tv_count)).getText().toString());
        screen.addButton.performClick();
        CustomLayoutDialog form = awaitDialog(CustomLayoutDialog.class);
        field(form, R.id.tv_id, "2");
        field(form, R.id.tv_text, "Movie time");
        field(form, R.id.tv_rspId, "2");
        field(form, R.id.tv_rspText, "Enjoy");
        form.findViewById(R.id.tv_type).performClick();
        ChoiceDialog types = awaitDialog(ChoiceDialog.class);
        // the kind held now is ticked: untick it, tick the other
        row((RecyclerView) types.findViewById(R.id.recycler_view), 0).findViewById(R.id.tv_name).performClick();
        row((RecyclerView) types.findViewById(R.id.recycler_view), 1).findViewById(R.id.tv_name).performClick();
        types.findViewById(R.id.positive).performClick();
        // This field opens the scene picker; its first row is the only seeded scene, 'Evening',
        // which ends up stored as sceneId 1.
        form.findViewById(R.id.tv_type_1).performClick();
        SceneSelectDialog scenes = awaitDialog(SceneSelectDialog.class);
        row((RecyclerView) scenes.findViewById(R.id.recycler_view), 0).performClick();
        scenes.findViewById(R.id.btn_ok).performClick();
        form.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.voice_mgmt_add_success));
        awaitCommands(2);
        // The new command comes second on the gateway, after the seeded one.
        assertEquals(1, voices.voiceCommands("SP1").get(1).getInt("sceneId"));

        MqttTestSupport.await(() -> screen.voices.size() == 2, "the new command listed");
        assertEquals("Evening", screen.voices.get(1).getSceneName());
        row(screen.recyclerView, 1).findViewById(R.id.btn_modify).performClick();
        form = awaitDialog(CustomLayoutDialog.class);
        // When a command is modified, its id field is disabled.
        assertTrue(!form.findViewById(R.id.tv_id).isEnabled());
        field(form, R.id.tv_text, "Movie night");
        form.findViewById(R.id.tv_ok).performClick();
        awaitToast(screen.getString(R.string.voice_mgmt_modify_success));
        assertEquals("Movie night", voices.voiceCommands("SP1").get(1).getString("text"));

        // The switch in row 0 disables the seeded command on the gateway (enable 0).
        row(screen.recyclerView, 0).findViewById(R.id.sw_enable).performClick();
        MqttTestSupport.await(() -> voices.voiceCommands("SP1").get(0).optInt("enable") == 0, "the first disabled");

        // Deleting row 1, the added command, leaves one command.
        row(screen.recyclerView, 1).findViewById(R.id.btn_delete).performClick();
        confirm();
        awaitCommands(1);

        more(screen, 0);
        confirm();
        awaitToast(screen.getString(R.string.voice_mgmt_reset_defaults_success));
        // The reset brings back the default command, enabled again.
        MqttTestSupport.await(() -> voices.voiceCommands("SP1").get(0).optInt("enable") == 1, "the defaults back");
    }

    @Test
    public void theListIsCopiedAndPastedAndBadInputSendsNothing() throws Exception {
        VoiceMgmtActivity screen = open();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        more(screen, 1);
        // The copied text is the command list as a JSON array; replacing "]" puts a command with
        // id 7 before the closing bracket, so "[{...id:1...}]" becomes
        // "[{...id:1...},{...id:7...}]", which adds exactly one entry only while the text holds a
        // single "]".
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        String pasted = copied.replace("]", ",{enable:1,id:7,text:'Good night',rspId:7,rspText:'Sleep well',type:0}]");
        clipboard.setPrimaryClip(ClipData.newPlainText("", pasted));
        more(screen, 2);
        confirm();
        awaitToast(screen.getString(R.string.voice_mgmt_paste_success));
        awaitCommands(2);
        assertEquals("Good night", voices.voiceCommands("SP1").get(1).getString("text"));

        // a text longer than 30 characters
        clipboard.setPrimaryClip(ClipData.newPlainText("", copied.replace("Lights on", "Lights on in every room of the house")));
        more(screen, 2);
        TextView message = awaitDialog(MessageDialog.class).findViewById(R.id.message);
        // The paste is refused with paste_fail_message_1, and nothing is sent.
        assertEquals(screen.getString(R.string.voice_mgmt_paste_fail_message_1), message.getText().toString());
        confirm();

        // ids out of 1 to 128, and a form left incomplete
        screen.addButton.performClick();
        CustomLayoutDialog form = awaitDialog(CustomLayoutDialog.class);
        for (String id : new String[] {"0", "129"}) {
            form.findViewById(R.id.tv_id).performClick();
            input(id);
            assertEquals(screen.getString(R.string.voice_mgmt_id_invalid), ShadowToast.getTextOfLatestToast());
            // The input dialog stays open after a refused id, so it is dismissed by hand before
            // the next try.
            awaitDialog(InputDialog.class).dismiss();
        }
        field(form, R.id.tv_id, "3");
        form.findViewById(R.id.tv_ok).performClick();
        // With only the id filled in, tapping OK leaves the form open.
        assertTrue(form.isShowing());
        // an add would show the loading dialog at once, while it waits for the gateway's reply
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        // Still the two commands from the paste: neither the refused paste nor the incomplete form
        // changed the gateway.
        assertEquals(2, voices.voiceCommands("SP1").size());
    }
}
