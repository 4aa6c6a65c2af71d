package cn.soltera.app.android.marshmallow_home.scene;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.MyActivity;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import home.ManagementFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's actions on the scene screens: start a screen as the system would, click, type into and confirm dialogs,
 * and wait, idling the main looper, for what the gateway's replies bring.
 */
public class SceneTestSupport {

    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the screen the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The management tab, as the main screen shows it, and the screen its entry with this text starts. */
    public static Intent openFromManagement(int entry) {
        MyActivity host = start(MyActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ManagementFragment()).commitNow();
        LinearLayout entries = host.findViewById(R.id.ll_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView row = (TextView) entries.getChildAt(i);
            if (row.getText().toString().equals(host.getString(entry))) {
                row.performClick();
            }
        }
        return awaitStarted(host);
    }

    /** The text of the message dialog on screen. */
    public static String message() {
        return ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText().toString();
    }

    /** Types into the input dialog on screen and confirms. */
    public static void input(String text) {
        InputDialog<?> dialog = awaitDialog(InputDialog.class);
        ((TextView) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
    }

    /** Picks the item with this text in the choice dialog on screen. */
    public static void choose(String text) {
        RecyclerView list = awaitDialog(ChoiceDialog.class).findViewById(R.id.recycler_view);
        for (int i = 0; ; i++) {
            TextView item = row(list, i).findViewById(R.id.tv_name);
            if (item.getText().toString().equals(text)) {
                item.performClick();
                return;
            }
        }
    }

    /** Ticks the item with this text in the choice dialog on screen, and confirms. */
    public static void tick(String text) {
        choose(text);
        awaitDialog(ChoiceDialog.class).findViewById(R.id.positive).performClick();
    }
}
