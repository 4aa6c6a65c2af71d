/*
 * Checks that confirming a colour in the debug screen's picker dialog fills in both the hex label
 * and the background of the swatch. The test opens the picker by tapping the swatch, touches its
 * wheel, and then confirms with the positive button.
 */
package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.ui.DebugColorActivity;
import cn.soltera.app.android.marshmallow_home.wiget.ColorPickerDialog;

import com.lczmlc.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug colour screen: a colour picked on the wheel shows as hex and as the background. */
@RunWith(RobolectricTestRunner.class)
public class DebugColorActivityTest {

    @Test
    public void aPickedColourShowsItsHexAndBackground() {
        DebugColorActivity screen = start(DebugColorActivity.class);
        click(screen, R.id.pickedColor);
        ColorPickerDialog picker = awaitDialog(ColorPickerDialog.class);
        // Both the down time and the event time of the event are set to this one instant, so the
        // touch is a single point in time.
        long now = SystemClock.uptimeMillis();
        // straight right of the wheel's centre: hue 0 at full saturation, red
        picker.findViewById(R.id.colorPickerView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 0, 0));
        // The screen's swatch and hex label are only read after this confirmation, so the colour
        // is asserted as passed back from the dialog.
        picker.findViewById(R.id.positive).performClick();
        // The hex label holds six upper-case digits with no alpha byte, so red reads FF0000 rather
        // than FFFF0000.
        assertEquals("FF0000", ((TextView) screen.findViewById(R.id.colorHex)).getText().toString());
        // The background is a ColorDrawable whose colour does include full alpha, which is why it
        // is compared with Color.RED.
        assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.pickedColor).getBackground()).getColor());
    }
}
