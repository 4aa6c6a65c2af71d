/*
 * A Robolectric test that starts from login and reaches the backup and HassBox screens from the
 * management tab. It resets the EventBus default instance and registers only this test's
 * application. It then seeds the API server with an account and a place, logs in, and switches to
 * the management tab. The open helper taps a titled row and returns the intent that was launched.
 * The Backup intent is started to check the place/key text and the copy of the key. The HassBox
 * intent is only checked for its target screen.
 */
package cn.soltera.app.android.marshmallow_home.backup;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.BackupActivity;
import cn.soltera.app.android.marshmallow_home.ui.HassBoxMgmtActivity;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

/** From the program's start: log in, the management tab, then Backup (the place and its key) or HassBox. */
@RunWith(RobolectricTestRunner.class)
public class BackupEntryTest {
    /**
     * Created inside the test, after the bus reset, and stopped through its api in tearDown.
     */
    private AccountTestSupport support;

    @After
    public void tearDown() {
        support.api.stop();
    }

    @Test
    public void managementOpensBackupWhichShowsAndCopiesThePlaceKeyAndHassBox() throws Exception {
        // the applications of earlier tests stay subscribed to the shared bus; only this test's one is to act
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The bus is fresh after the reset, so this application has to register before login, when
        // the app starts posting events.
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
        support = new AccountTestSupport();
        support.api.addAccount("alice@example.com", "secret1");
        // The place's key is generated by the API server and read back from the returned Place, so
        // the screen's text and the clipboard are compared with it.
        ApiServer.Place place = support.api.addPlace("alice@example.com", "Home");
        MainActivity main = start(support.logIn("alice@example.com", "secret1"));
        main.findViewById(R.id.navigation_mgmt).performClick();
        // Idling the main looper lets the management tab build its rows in ll_entries before
        // open() searches them.
        shadowOf(Looper.getMainLooper()).idle();

        BackupActivity backup = start(open(main, main.getString(R.string.mgmt_backup), BackupActivity.class));
        // The place line formats the place name "Home" and its key into the backup_place_key
        // string.
        assertEquals(backup.getString(R.string.backup_place_key, "Home", place.key),
                ((TextView) backup.findViewById(R.id.tv_place)).getText().toString());
        // Tapping the place line copies the key alone, not the whole line, to the system
        // clipboard.
        backup.findViewById(R.id.tv_place).performClick();
        awaitToast(backup.getString(R.string.backup_place_key_copy_success));
        ClipboardManager clipboard = (ClipboardManager) backup.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(place.key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The HassBox row only needs to launch HassBoxMgmtActivity, so its intent is checked but
        // not started.
        open(main, main.getString(R.string.hassbox_mgmt_title), HassBoxMgmtActivity.class);
    }

    /** Taps the management row with this title, and returns the intent it starts, which must open the type. */
    private static Intent open(MainActivity main, String title, Class<? extends Activity> type) {
        // Every child of ll_entries is read as a TextView and compared by its exact text. Each row
        // whose text matches is clicked.
        ViewGroup rows = main.findViewById(R.id.ll_entries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) {
                rows.getChildAt(i).performClick();
            }
        }
        // Robolectric records each startActivity call. The next recorded launch is the one the
        // click made, and its component must be the expected screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
