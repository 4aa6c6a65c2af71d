/*
 * Exercises the scene-backup screen against a simulated gateway and file API. setUp seeds two
 * scenes, and open() waits until the backup list has its adapter. The first test takes one backup
 * through creation, sharing, restore and deletion in that order, each step acting on the backup
 * the previous step left. The second test checks how a share key is validated. Assertions read
 * both the screen's backupList and the files the API holds for each place key; entries() unzips
 * uploaded bytes so that their entry names can be compared.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.BackupSceneActivity;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.BackupApi;
import stubs.ScenesGateway;

/**
 * Scene backups: all scenes fetched from the gateway (q28, q29), zipped and uploaded; shared to another place's key;
 * restored (downloaded, unzipped, each scene saved with q24 and its task polled with q32); deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SceneBackupTest {
    private BackupTestSupport support;
    private ScenesGateway scenes;
    /**
     * Backup files the API stores per place key, read to check what was uploaded, shared and
     * deleted.
     */
    private BackupApi files;

    @Before
    public void setUp() throws Exception {
        support = new BackupTestSupport();
        scenes = ScenesGateway.of(support.mqtt.gateway);
        // Two scenes are seeded, so the uploaded zip is expected to hold two entries.
        scenes.putScene(new JSONObject("{name:'Evening',room:0}"));
        scenes.putScene(new JSONObject("{name:'Morning',room:0}"));
        files = BackupApi.of(support.api);
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    private BackupSceneActivity open() {
        BackupSceneActivity screen = start(BackupSceneActivity.class);
        MqttTestSupport.await(() -> screen.recyclerView.getAdapter() != null, "the backups");
        return screen;
    }

    @Test
    public void scenesAreBackedUpSharedRestoredAndDeleted() throws Exception {
        BackupSceneActivity screen = open();
        click(screen, R.id.btn_backup);
        confirm();
        MqttTestSupport.await(() -> screen.backupList.size() == 1, "the backup listed");
        // The first file stored for this place is unzipped; entries() sorts its entry names, so
        // the comparison with "1" and "2" doesn't depend on the order they were written in.
        assertEquals(List.of("1", "2"), entries(files.files(support.place.key).get(0).bytes));

        // Tapping the row selects the backup; the restore button is enabled once a backup is
        // selected.
        row(screen.recyclerView, 0).performClick();
        assertTrue(screen.findViewById(R.id.btn_restore).isEnabled());
        // A second account and place give a key other than the own place's to share the backup to.
        support.api.addAccount("bob@example.com", "secret2");
        ApiServer.Place cottage = support.api.addPlace("bob@example.com", "Cottage");
        click(screen, R.id.btn_share);
        input(cottage.key);
        MqttTestSupport.await(() -> files.files(cottage.key).size() == 1, "the backup shared");
        // The copy stored under the other place's key records the sending place's key in from.
        assertEquals(support.place.key, files.files(cottage.key).get(0).from.key);

        // Scene 1 is renamed 'Late' before the restore, so finding 'Evening' there afterwards
        // shows that the restore wrote the backed-up scene over it.
        scenes.putScene(new JSONObject("{id:1,name:'Late',room:0}"));
        click(screen, R.id.btn_restore);
        confirm();
        String done = screen.getString(R.string.backup_scene_restore_success);
        // The result is read from the message dialog, and the confirm after the check closes that
        // dialog.
        MqttTestSupport.await(() -> done.equals(message()), "the scenes restored");
        assertEquals("Evening", scenes.getScene(1).getString("name"));
        confirm();

        click(screen, R.id.btn_del);
        confirm();
        MqttTestSupport.await(() -> screen.backupList.isEmpty(), "the backup deleted");
        assertTrue(files.files(support.place.key).isEmpty());
    }

    @Test
    public void anEmptyShareKeyAndAnUnknownOneAreRefused() throws Exception {
        BackupSceneActivity screen = open();
        click(screen, R.id.btn_backup);
        confirm();
        MqttTestSupport.await(() -> screen.backupList.size() == 1, "the backup listed");
        row(screen.recyclerView, 0).performClick();

        click(screen, R.id.btn_share);
        // An empty key shows the backup_scene_share_err toast and leaves the input dialog open, so
        // the next key is typed into the same dialog.
        input("");
        assertEquals(screen.getString(R.string.backup_scene_share_err), ShadowToast.getTextOfLatestToast());
        assertTrue(awaitDialog(cn.soltera.app.android.marshmallow_home.wiget.InputDialog.class).isShowing());
        input("no-such-key");
        awaitToast("no place has this key");
        // Neither refused key stored anything; the place still holds only its own backup.
        assertEquals(1, files.files(support.place.key).size());
    }

    private static String message() {
        return ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText().toString();
    }

    /**
     * Reads each entry name from the zip bytes in stream order, then sorts the names in natural
     * string order; an archive with no entries gives an empty list.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // getNextEntry returns null at the end of the archive, which ends the loop.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
