/*
 * Robolectric tests drive the place screen against a stub API server while checking both the
 * screen's list and the server's place records. setUp makes a fresh support object and one account
 * with no places, then logs in and starts the screen that login leads to. Each test taps views and
 * answers prompts through the AccountTestSupport helpers. Because loads finish asynchronously, the
 * tests poll with MqttTestSupport.await before reading rows. The handover tests go on into
 * PlaceHandoverActivity, which they start from the intent the place screen recorded.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/**
 * The places of the account, reached by logging in to an account that has none; and the handover
 * of a place to another account.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceMgmtActivityTest {
    /**
     * Serves both as the login name and as the key for reading this account's places back from the
     * stub server.
     */
    private static final String PHONE = "13800138000";
    private AccountTestSupport support;
    private PlaceMgmtActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        support = new AccountTestSupport();
        // The account has to exist on the stub before logIn, and it starts with no places, which
        // is what brings the login to the place screen.
        support.api.addAccount(PHONE, "secret1");
        screen = AccountTestSupport.start(support.logIn(PHONE, "secret1"));
        list = screen.findViewById(R.id.recycler_view);
    }

    @After
    public void tearDown() {
        // Stopped after every test; setUp builds a new support object, so no server state carries
        // over between tests.
        support.api.stop();
    }

    /**
     * Reads the server's records rather than the screen's, so assertions can compare what was
     * stored with what is shown.
     */
    private List<ApiServer.Place> places() {
        return support.api.getPlaces(PHONE);
    }

    /** Waits until the list shows the place. */
    private void awaitListed(String name) {
        // Polls the screen's own place list until an entry has exactly this name; the name is also
        // passed to await as its label.
        MqttTestSupport.await(() -> screen.places.stream().anyMatch(p -> p.getName().equals(name)), name);
        row(list, screen.places.size() - 1);
    }

    @Test
    public void placesAreAddedRenamedAndTheirKeyCopied() {
        // with no place, back is refused
        screen.onBackPressed();
        // With no place yet, back leaves the screen open and shows a message dialog, which is
        // dismissed so it does not cover the later clicks.
        assertFalse(screen.isFinishing());
        awaitDialog(MessageDialog.class).dismiss();

        // The title bar action asks for a name, and confirm() submits it as a new place.
        click(screen, R.id.btn_title_bar_action);
        input("Home");
        confirm();
        awaitListed("Home");
        // The key comes from the server record; as the only place, it also becomes the session's
        // current place.
        String key = places().get(0).key;
        assertEquals(key, AppSession.getCurrentPlaceKey());

        // Tapping the name opens a menu of actions; choose picks one by its displayed text.
        row(list, 0).findViewById(R.id.tv_name).performClick();
        choose(screen.getString(R.string.rename));
        input("Cottage");
        awaitListed("Cottage");
        assertEquals("Cottage", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        // The copy action puts the same key the server holds onto the clipboard.
        row(list, 0).findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anotherPlaceIsMadeCurrentAndDeleted() {
        // Places are added straight on the server, so onRefresh is needed before the screen lists
        // them.
        String home = support.api.addPlace(PHONE, "Home").key;
        String office = support.api.addPlace(PHONE, "Office").key;
        screen.onRefresh();
        awaitListed("Office");
        // After the reload Home, the first place added, is current.
        assertEquals(home, AppSession.getCurrentPlaceKey());

        // Row 1 is Office; making it current asks for confirmation first.
        row(list, 1).findViewById(R.id.tv_current).performClick();
        confirm();
        assertEquals(office, AppSession.getCurrentPlaceKey());

        // Office is current at this point, so deleting it tests that the session falls back to
        // Home, the only place left.
        row(list, 1).findViewById(R.id.tv_name).performClick();
        choose(screen.getString(R.string.del));
        confirm();
        // Waits for both the server and the adapter, since the deletion reaches them at different
        // times.
        MqttTestSupport.await(() -> places().size() == 1 && list.getAdapter().getItemCount() == 1, "the place deleted");
        assertEquals(home, places().get(0).key);
        assertEquals(home, AppSession.getCurrentPlaceKey());
    }

    @Test
    public void aPlaceIsHandedOverWithACodeSentToTheOtherAccount() throws Exception {
        // The receiving account must exist on the stub for the code to be sent to it.
        support.api.addAccount("bob@example.com", "secret2");
        support.api.addPlace(PHONE, "Home");
        screen.onRefresh();
        awaitListed("Home");
        row(list, 0).findViewById(R.id.tv_name).performClick();
        choose(screen.getString(R.string.handover));
        // Handover opens in its own activity, started here from the intent the place screen
        // recorded.
        PlaceHandoverActivity handover = start(shadowOf(screen).getNextStartedActivity());

        type(handover, R.id.et_account, "bob@example.com");
        click(handover, R.id.btn_code);
        // Sending the code goes through a human check, which passHumanCheck completes.
        support.passHumanCheck();
        awaitToast(handover.getString(R.string.place_handover_send_code_success));
        // The code button stays disabled once a code has been sent.
        assertFalse(((Button) handover.findViewById(R.id.btn_code)).isEnabled());
        // The code is read back from the stub as the last one sent to the receiving account.
        type(handover, R.id.et_code, support.api.getLastCode("bob@example.com"));
        click(handover, R.id.btn_submit);
        confirm();

        // The place moved from PHONE to the other account, and with none left the session has no
        // current place.
        assertTrue(handover.isFinishing());
        assertEquals(1, support.api.getPlaces("bob@example.com").size());
        assertTrue(places().isEmpty());
        assertNull(AppSession.getCurrentPlace());
    }

    @Test
    public void handoverRefusesAnEmptyOrInvalidAccountAndAShortCode() throws Exception {
        support.api.addPlace(PHONE, "Home");
        screen.onRefresh();
        awaitListed("Home");
        row(list, 0).findViewById(R.id.tv_name).performClick();
        choose(screen.getString(R.string.handover));
        PlaceHandoverActivity handover = start(shadowOf(screen).getNextStartedActivity());

        // An empty account field is refused before anything is sent, with its own message.
        click(handover, R.id.btn_code);
        awaitToast(handover.getString(R.string.place_handover_account_null));
        // "bob" is neither empty nor accepted, so it gets the invalid-account message.
        type(handover, R.id.et_account, "bob");
        click(handover, R.id.btn_code);
        awaitToast(handover.getString(R.string.place_handover_account_invalid));
        // A two-digit code is refused on submit, and the final assertion shows the place stayed
        // with its owner.
        type(handover, R.id.et_code, "12");
        click(handover, R.id.btn_submit);
        awaitToast(handover.getString(R.string.err_verification_rule));
        assertEquals(1, places().size());
    }
}
