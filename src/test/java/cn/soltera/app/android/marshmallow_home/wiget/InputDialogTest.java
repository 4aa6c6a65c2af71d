/*
 * Drives InputDialog by writing into its input field and clicking its positive button. It then
 * reads the toast, whether the dialog is still showing and what reached the confirm listener. One
 * test limits the text length and sets an error for empty input; the other makes it a number field
 * with a range.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import com.lczmlc.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Entering a name or a number: no more than the maximum length can be typed, empty input and a
 * number out of range are refused with their messages, and only accepted input reaches the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    private static void enter(InputDialog<?> dialog, String text) {
        ((TextView) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
    }

    @Test
    public void refusesEmptyInputAndCutsAtTheMaximumLength() {
        List<String> names = new ArrayList<>();
        // A maximum length of 4 cuts "Kitchen" to "Kitc", even though the text is set by code
        // rather than typed.
        InputDialog<String> dialog = new InputDialog<String>(activity).setTitleText("Rename").setMaxLength(4)
                .setEmptyError(R.string.err_choice_null).setOnConfirmListener(names::add);
        dialog.show();
        enter(dialog, "");
        assertEquals(activity.getString(R.string.err_choice_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enter(dialog, "Kitchen");
        assertEquals(List.of("Kitc"), names);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusesNumbersOutOfRange() {
        List<String> kelvins = new ArrayList<>();
        InputDialog<String> dialog = new InputDialog<String>(activity).setNumberInput()
                .setRange(R.string.kelvin_range, 2700, 6500).setOnConfirmListener(kelvins::add);
        dialog.show();
        enter(dialog, "2000");
        assertEquals(activity.getString(R.string.kelvin_range), ShadowToast.getTextOfLatestToast());
        // No empty error is set here, yet empty input still leaves the dialog open.
        enter(dialog, "");
        assertTrue(dialog.isShowing());
        enter(dialog, "4000");
        // The accepted number reaches the listener as the String "4000".
        assertEquals(List.of("4000"), kelvins);
        assertFalse(dialog.isShowing());
    }
}
