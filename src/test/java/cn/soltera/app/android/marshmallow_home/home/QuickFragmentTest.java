package cn.soltera.app.android.marshmallow_home.home;

import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.awaitSynced;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.tab;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.slide;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.QuickFragment;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceRenameDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayControlDialog2;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The quick tab: a room's devices over its photo, controlled together and saved as a quick scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class QuickFragmentTest {
    private HomeTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new HomeTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    /** The quick tab, from the program's start, once synced. */
    private static QuickFragment open() {
        MainActivity main = start().get();
        awaitSynced(main.currentFragment);
        QuickFragment quick = (QuickFragment) tab(main, R.id.navigation_quick);
        awaitSynced(quick);
        return quick;
    }

    private static List<String> shown(QuickFragment quick) {
        return quick.deviceList.stream().map(DeviceBean::getName).collect(Collectors.toList());
    }

    @Test
    public void theRoomShowsItsDevicesWhichKeepWhereTheyAreDraggedAndAnotherRoomIsPicked() {
        QuickFragment quick = open();
        assertEquals("Living", ((Button) quick.getView().findViewById(R.id.btn_room)).getText().toString());
        assertEquals(List.of("L1", "L2", "S1", "A1", "C1"), shown(quick));
        View icon = row(quick.recyclerView, 1);
        int x = icon.getLeft();
        int y = icon.getTop();

        // a long press picks the icon up; it is moved 30 right and 40 down and let go
        ItemTouchHelper helper = (ItemTouchHelper) quick.recyclerView.getItemDecorationAt(0);
        float cx = x + icon.getWidth() / 2f;
        float cy = y + icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        helper.startDrag(quick.recyclerView.getChildViewHolder(icon));
        for (int step = 1; step <= 2; step++) {
            quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 15 * step, cy + 20 * step, 0));
        }
        quick.recyclerView.draw(new Canvas(Bitmap.createBitmap(quick.recyclerView.getWidth(),
                quick.recyclerView.getHeight(), Bitmap.Config.ARGB_8888)));
        quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx + 30, cy + 40, 0));
        shadowOf(Looper.getMainLooper()).idle();

        List<QuickDevicePosition> kept = StorageUtil.getQuickDevicePositions(new ArrayList<>(), 1);
        QuickDevicePosition position = QuickDevicePosition.find(kept, "L2");
        assertNotNull(position);
        assertEquals(x + 30, position.getX());
        assertEquals(y + 40, position.getY());
        MqttTestSupport.await(() -> row(quick.recyclerView, 1).getLeft() == x + 30, "the icon laid out there");
        assertEquals(y + 40, row(quick.recyclerView, 1).getTop());

        quick.getView().findViewById(R.id.btn_room).performClick();
        choose("Kitchen");
        assertEquals(List.of("K1"), shown(quick));
        assertEquals("Kitchen", ((Button) quick.getView().findViewById(R.id.btn_room)).getText().toString());
    }

    /** Waits until the gateway's device holds value under key. */
    private void awaitValue(String sn, String key, Object value) {
        JSONObject device = support.mqtt.gateway.getDevice(sn);
        MqttTestSupport.await(() -> String.valueOf(value).equals(String.valueOf(device.opt(key))), sn + " " + key + " " + value);
    }

    /** Taps the icons of these devices. */
    private static void select(QuickFragment quick, String... sns) {
        for (String sn : sns) {
            row(quick.recyclerView, shown(quick).indexOf(sn)).performClick();
        }
    }

    @Test
    public void selectedDevicesAreControlledFromThePanelAndTheirDialogs() throws Exception {
        QuickFragment quick = open();
        View page = quick.getView();
        select(quick, "L1", "L2");
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_light).getVisibility());
        assertEquals(quick.getString(R.string.quick_selected, DeviceTypeNames.getTypeName(1), 2, 2),
                ((Button) page.findViewById(R.id.btn_selected)).getText().toString());
        page.findViewById(R.id.btn_light_on).performClick();
        awaitValue("L1", "on", 1);
        awaitValue("L2", "on", 1);
        slide(quick.levelBar, quick.levelBar.getMax());
        awaitValue("L1", "level", 1.0);
        awaitValue("L2", "level", 1.0);
        page.findViewById(R.id.btn_light_detail).performClick();
        awaitDialog(LightControlDialog.class).findViewById(R.id.tv_kelvin).performClick();
        input("5000");
        awaitValue("L1", "kelvin", 5000);
        awaitValue("L2", "kelvin", 5000);
        awaitDialog(LightControlDialog.class).cancel();

        select(quick, "C1");
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_curtain).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_light).getVisibility());
        page.findViewById(R.id.btn_curtain_open).performClick();
        awaitValue("C1", "travel", 1.0);
        slide(quick.travelBar, 30);
        awaitValue("C1", "travel", 0.3);
        assertEquals("30%", quick.travelText.getText().toString());
        page.findViewById(R.id.btn_curtain_detail).performClick();
        awaitDialog(CurtainDialog.class).findViewById(R.id.btn_curtain_close).performClick();
        awaitValue("C1", "travel", 0.0);
        awaitDialog(CurtainDialog.class).cancel();

        select(quick, "S1");
        page.findViewById(R.id.btn_switch_detail).performClick();
        awaitDialog(RelayControlDialog2.class).findViewById(R.id.ll_relay1).performClick();
        awaitValue("S1", "relays", "[1,0]");
        awaitDialog(RelayControlDialog2.class).cancel();

        select(quick, "A1");
        page.findViewById(R.id.btn_vac_on).performClick();
        awaitValue("A1", "a64", 1);
        slide(quick.temperatureBar, 10);
        awaitValue("A1", "a65", 26);
        assertEquals(NumberFormats.format(26f, 1), quick.temperatureText.getText().toString());
        page.findViewById(R.id.btn_vac_detail).performClick();
        awaitDialog(DeviceRenameDialog.class).findViewById(R.id.rb_speed_l).performClick();
        awaitValue("A1", "a67", 1);
        awaitDialog(DeviceRenameDialog.class).cancel();
        MqttTestSupport.await(() -> quick.dataReady, "the sync ended");
        assertTrue(((CheckedTextView) page.findViewById(R.id.btn_vac_on)).isChecked());
    }
}
