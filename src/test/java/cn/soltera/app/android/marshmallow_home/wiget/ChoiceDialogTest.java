/*
 * Drives ChoiceDialog over a BaseActivity by clicking the name view of a row in its RecyclerView.
 * The first test uses a choice listener and expects one tap to deliver that item and close the
 * dialog. The second uses a confirm listener: taps toggle ticks, and only one item stays ticked.
 * Its positive button refuses an empty selection with a toast before handing over the ticked
 * values.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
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
 * Picking one from a list: a tap picks an item and closes the list; with a confirm listener a tap
 * ticks an item in place of the one ticked before, and OK hands it over, but not none.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own started screen.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    private static List<ChoiceItem> items() {
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, "Living"));
        items.add(new ChoiceItem(2, "Kitchen"));
        items.add(new ChoiceItem(3, "Hall"));
        return items;
    }

    /**
     * Idling the main looper lets the RecyclerView lay out its rows.
     * findViewHolderForAdapterPosition finds no holder for a row that has not been laid out.
     */
    private static void tap(ChoiceDialog dialog, int row) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_name).performClick();
    }

    @Test
    public void aTapPicksOneItem() {
        List<ChoiceItem> chosen = new ArrayList<>();
        ChoiceDialog dialog = new ChoiceDialog(activity).setTitleText("Room").setItems(items())
                .setOnChoiceListener(chosen::add);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name);
        // Dark text on the dialog's white background.
        assertTrue(Color.luminance(name.getCurrentTextColor()) < 0.5f);
        tap(dialog, 1);
        assertEquals(1, chosen.size());
        // Row 1 is Kitchen, whose value is 2.
        assertEquals(2, chosen.get(0).getValue());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okHandsOverTheOneTickedItem() {
        List<Object> confirmed = new ArrayList<>();
        List<ChoiceItem> items = items();
        items.get(0).setChecked(true);
        ChoiceDialog dialog = new ChoiceDialog(activity).setItems(items).setOnConfirmListener(checked -> {
            for (ChoiceItem item : checked) {
                confirmed.add(item.getValue());
            }
            return true;
        });
        dialog.show();
        // Row 0 was ticked already, so this tap unticks it and OK finds nothing ticked.
        tap(dialog, 0);
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.err_choice_null), ShadowToast.getTextOfLatestToast());

        tap(dialog, 0);
        // Ticking row 2 unticks row 0, so OK hands over only Hall's value, 3.
        tap(dialog, 2);
        dialog.findViewById(R.id.positive).performClick();
        assertEquals(List.of(3), confirmed);
        assertFalse(dialog.isShowing());
    }
}
