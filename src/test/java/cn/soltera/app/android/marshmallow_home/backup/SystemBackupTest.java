/*
 * Tests the system-backup screen. Before the screen starts, the gateway is made to schedule a
 * backup, so the status first reads "Starts at ..." and later reaches backup_system_status_4;
 * status() and awaitStatus() poll that text. The first test then starts a backup with a comment by
 * hand, stops it, retries it and deletes its record, checking both the screen's list and the API's
 * records for the place. The second test shows that a backup can't be started while another one is
 * scheduled.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.BackupSystemActivity;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.BackupApi;
import stubs.BackupGateway;

/**
 * The gateway's system backup: its state (q75: scheduled, running, done), started with a comment (q76), stopped (q77)
 * and retried; the records it leaves on the server, listed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SystemBackupTest {
    private BackupTestSupport support;

    @Before
    public void setUp() {
        support = new BackupTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void aScheduledBackupRunsAndOneByHandIsStoppedRetriedAndItsRecordDeleted() {
        // The scheduled backup here runs and finishes within the test, while the 60 in the second
        // test keeps it pending for the whole test.
        BackupGateway.of(support.mqtt.gateway).scheduleBackup(6);
        BackupSystemActivity screen = start(BackupSystemActivity.class);
        // The scheduled state is shown as "Starts at ...", and its method as automatic.
        MqttTestSupport.await(() -> status(screen).startsWith("Starts at "), "the scheduled backup");
        assertEquals(screen.getString(R.string.backup_system_method_auto), screen.methodView.getText().toString());
        awaitStatus(screen, R.string.backup_system_status_4);

        screen.addButton.performClick();
        input("before the move");
        // The comment typed into the input dialog starts the backup, and status_2 is the running
        // state.
        awaitStatus(screen, R.string.backup_system_status_2);
        click(screen, R.id.btn_stop);
        confirm();
        // After the stop the status is status_6, and the retry button becomes visible.
        awaitStatus(screen, R.string.backup_system_status_6);
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());

        click(screen, R.id.btn_retry);
        awaitStatus(screen, R.string.backup_system_status_4);
        // Two records: the scheduled backup and the retried manual one, which is row 0 and carries
        // the comment typed earlier.
        MqttTestSupport.await(() -> screen.backupList.size() == 2, "both records");
        assertEquals("before the move", screen.backupList.get(0).getComment());
        assertEquals(screen.getString(R.string.backup_system_method_manual),
                ((TextView) row(screen.recyclerView, 0).findViewById(R.id.tv_method)).getText().toString());

        row(screen.recyclerView, 0).findViewById(R.id.btn_del).performClick();
        confirm();
        awaitToast(screen.getString(R.string.backup_system_del_success));
        MqttTestSupport.await(() -> screen.backupList.size() == 1, "the record deleted");
        // The server also keeps just one record for the place after the delete, not only the
        // screen's list.
        assertEquals(1, BackupApi.of(support.api).records(support.place.key).size());
    }

    @Test
    public void aBackupIsNotStartedWhileOneIsScheduled() {
        BackupGateway.of(support.mqtt.gateway).scheduleBackup(60);
        BackupSystemActivity screen = start(BackupSystemActivity.class);
        MqttTestSupport.await(() -> status(screen).startsWith("Starts at "), "the scheduled backup");
        screen.addButton.performClick();
        input("now");
        awaitToast(screen.getString(R.string.backup_system_start_err));
        // The refused start leaves the scheduled state unchanged.
        assertTrue(status(screen).startsWith("Starts at "));
    }

    private static String status(BackupSystemActivity screen) {
        return screen.statusView.getText().toString();
    }

    /**
     * Compares against the resolved string, which also serves as the wait's description.
     */
    private static void awaitStatus(BackupSystemActivity screen, int text) {
        MqttTestSupport.await(() -> screen.getString(text).equals(status(screen)), screen.getString(text));
    }
}
