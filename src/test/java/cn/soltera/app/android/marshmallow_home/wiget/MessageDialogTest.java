/*
 * Opens MessageDialog three times over one screen: with both buttons, with only a negative
 * listener, and in single-button mode. The listeners record their clicks in one list, which at the
 * end shows which listeners ran and in what order.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import com.lczmlc.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A message asks the user; each button runs its own listener and closes the dialog, unless the
 * listener says to keep it; a single-button message has no cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    @Test
    public void buttonsRunTheirListeners() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        // List.add returns true, so these listeners return true, and the positive click closes the
        // dialog.
        MessageDialog dialog = new MessageDialog(activity).setTitleText("Delete").setMessage(R.string.retry)
                .setPositiveText("Yes").setOnPositiveListener(() -> clicks.add("positive"))
                .setOnNegativeListener(() -> clicks.add("negative"));
        dialog.show();
        assertEquals("Yes", ((TextView) dialog.findViewById(R.id.positive)).getText().toString());
        assertEquals(activity.getString(R.string.retry), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive).performClick();
        assertFalse(dialog.isShowing());

        // This listener returns false, so the dialog must stay open after the click.
        MessageDialog kept = new MessageDialog(activity).setOnNegativeListener(() -> {
            clicks.add("kept");
            return false;
        });
        kept.show();
        kept.findViewById(R.id.negative).performClick();
        assertTrue(kept.isShowing());
        // "negative" is absent because the first dialog's negative button was never clicked.
        assertEquals(List.of("positive", "kept"), clicks);

        MessageDialog single = new MessageDialog(activity).setSingleButton(true);
        single.show();
        // In single-button mode the negative button is GONE, not just invisible.
        assertEquals(View.GONE, single.findViewById(R.id.negative).getVisibility());
        single.findViewById(R.id.positive).performClick();
        assertFalse(single.isShowing());
    }
}
