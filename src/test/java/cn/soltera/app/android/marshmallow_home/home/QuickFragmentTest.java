package cn.soltera.app.android.marshmallow_home.home;

import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.awaitSynced;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.slide;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.tab;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.QuickDevicePosition;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.ui.QuickActivity;
import cn.soltera.app.android.marshmallow_home.ui.QuickFragment;
import cn.soltera.app.android.marshmallow_home.ui.SceneMgmtActivity;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceRenameDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DialogBuilder;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RelayControlDialog2;

import com.lczmlc.marshmallow_home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.CropDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.LoadingDialog;
import app.dialog.SceneIconDialog;

import stubs.ScenesGateway;

/**
 * The quick tab: a room's devices over its photo, controlled together and saved as a quick scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class QuickFragmentTest {
    /**
     * Rebuilt before every test, so the gateway's devices and scenes start from the same seed each
     * time and no test sees another's changes.
     */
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
        // start() goes through the launcher with the stored login and sets up the main screen it
        // opens.
        MainActivity main = start().get();
        // The first tab shown runs its own sync. Waiting for its toast, which also clears the
        // toasts, keeps it apart from the quick tab's toast below.
        awaitSynced(main.currentFragment);
        QuickFragment quick = (QuickFragment) tab(main, R.id.navigation_quick);
        // Switching tabs starts a second sync, and the tab's device list is only complete once its
        // toast has shown.
        awaitSynced(quick);
        return quick;
    }

    private static String text(Dialog dialog, int id) {
        // Any text view can be read this way, including ones whose text the dialog formats, such
        // as the transition time.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> shown(QuickFragment quick) {
        // Device names are compared because the support set-up names each device after its serial,
        // so the list reads as serials in display order.
        return quick.deviceList.stream().map(DeviceBean::getName).collect(Collectors.toList());
    }

    @Test
    public void theRoomShowsItsDevicesWhichKeepWhereTheyAreDraggedAndAnotherRoomIsPicked() {
        // Room 1, Living, is the one shown first. K1, whose room is 2, is not in it, and neither
        // are the thermostat, player and meter.
        QuickFragment quick = open();
        assertEquals("Living", ((Button) quick.getView().findViewById(R.id.btn_room)).getText().toString());
        assertEquals(List.of("L1", "L2", "S1", "A1", "C1"), shown(quick));
        // Row 1 is L2, the second entry of the list checked just above.
        View icon = row(quick.recyclerView, 1);
        int x = icon.getLeft();
        int y = icon.getTop();

        // a long press picks the icon up; it is moved 30 right and 40 down and let go
        ItemTouchHelper helper = (ItemTouchHelper) quick.recyclerView.getItemDecorationAt(0);
        // The centre of the icon is where the finger goes down; the 30/40 offset is measured from
        // there.
        float cx = x + icon.getWidth() / 2f;
        float cy = y + icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // ItemTouchHelper reads the pointer from the touch stream, so a down event has to come
        // before startDrag. Calling startDrag directly stands in for the long press.
        quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        helper.startDrag(quick.recyclerView.getChildViewHolder(icon));
        for (int step = 1; step <= 2; step++) {
            // Two moves, of 15 and 20 and then 30 and 40 in total, so the helper sees motion past
            // its first step before the finger lifts.
            quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 15 * step, cy + 20 * step, 0));
        }
        // Drawing the list runs its item decorations, and ItemTouchHelper is one of them; that
        // drawing places the dragged view at the finger.
        quick.recyclerView.draw(new Canvas(Bitmap.createBitmap(quick.recyclerView.getWidth(),
                quick.recyclerView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Lifting at the last move's point ends the drag with the icon offset by exactly 30 and
        // 40.
        quick.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx + 30, cy + 40, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Positions are kept per room; room 1 holds L2's new spot, e.g. an icon at (x, y) = (10,
        // 20) is stored as (40, 60).
        List<QuickDevicePosition> kept = StorageUtil.getQuickDevicePositions(new ArrayList<>(), 1);
        QuickDevicePosition position = QuickDevicePosition.find(kept, "L2");
        assertNotNull(position);
        assertEquals(x + 30, position.getX());
        assertEquals(y + 40, position.getY());
        // Layout runs after the save, so the new left edge is waited for. The top is then checked
        // once the left has moved.
        MqttTestSupport.await(() -> row(quick.recyclerView, 1).getLeft() == x + 30, "the icon laid out there");
        assertEquals(y + 40, row(quick.recyclerView, 1).getTop());

        quick.getView().findViewById(R.id.btn_room).performClick();
        // Picking Kitchen reloads the list from room 2, which holds only K1.
        choose("Kitchen");
        assertEquals(List.of("K1"), shown(quick));
        assertEquals("Kitchen", ((Button) quick.getView().findViewById(R.id.btn_room)).getText().toString());
    }

    /** Waits until the gateway's report of the value has reached the panel, before a drag (a late one would undo it). */
    private void awaitReport(String sn, String key, double value) {
        // optDouble returns -1 when the key is missing, so a state event without it never matches
        // the non-negative values awaited here.
        support.mqtt.await(MqttMessageEvent.class, e -> MqttRequests.isStateEvent(e.getTopic()) && e.getData() != null
                && sn.equals(e.getData().optString("sn")) && e.getData().optDouble(key, -1) == value);
        // The event may have been posted to the main thread but not yet handled there; idling
        // delivers it before the caller starts a drag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the gateway's device holds value under key. */
    private void awaitValue(String sn, String key, Object value) {
        // Values are compared by their string forms, so an int 1 matches a stored 1, a JSON array
        // matches "[1,1]", and 1.0 matches only a stored 1.0.
        MqttTestSupport.await(() -> {
            // The gateway's devices are changed from its own thread, so they are read under its
            // lock.
            synchronized (support.mqtt.gateway) {
                return String.valueOf(value).equals(String.valueOf(support.mqtt.gateway.getDevice(sn).opt(key)));
            }
        }, sn + " " + key + " " + value);
    }

    /** Taps the icons of these devices. */
    private static void select(QuickFragment quick, String... sns) {
        for (String sn : sns) {
            // The list is indexed by name, so the tap lands on the device's current row whatever
            // the room holds.
            row(quick.recyclerView, shown(quick).indexOf(sn)).performClick();
        }
    }

    @Test
    public void selectedDevicesAreControlledFromThePanelAndTheirDialogs() throws Exception {
        QuickFragment quick = open();
        View page = quick.getView();
        // Tapping two icons of the same type selects both, and the light panel appears for them.
        select(quick, "L1", "L2");
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_light).getVisibility());
        // The label is formatted with the light type's name and the counts 2 and 2.
        assertEquals(quick.getString(R.string.quick_selected, DeviceTypeNames.getTypeName(1), 2, 2),
                ((Button) page.findViewById(R.id.btn_selected)).getText().toString());
        page.findViewById(R.id.btn_light_on).performClick();
        awaitValue("L1", "on", 1);
        awaitValue("L2", "on", 1);
        // Sliding to the bar's maximum sends full level, which the gateway stores as 1.0 on both
        // lights.
        slide(quick.levelBar, quick.levelBar.getMax());
        awaitValue("L1", "level", 1.0);
        awaitValue("L2", "level", 1.0);
        page.findViewById(R.id.btn_light_detail).performClick();
        // Kelvin is typed into an input dialog opened from the light dialog, and the value goes to
        // both selected lights.
        awaitDialog(LightControlDialog.class).findViewById(R.id.tv_kelvin).performClick();
        input("5000");
        awaitValue("L1", "kelvin", 5000);
        awaitValue("L2", "kelvin", 5000);
        awaitDialog(LightControlDialog.class).cancel();

        // Selecting a curtain swaps the panel: the curtain controls show and the light ones are
        // hidden.
        select(quick, "C1");
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_curtain).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_light).getVisibility());
        page.findViewById(R.id.btn_curtain_open).performClick();
        awaitValue("C1", "travel", 1.0);
        // The gateway's report of the opening must reach the panel before the slide, or it would
        // move the bar back to fully open.
        awaitReport("C1", "travel", 1.0);
        // Progress 30 is sent as travel 0.3, and the label then reads 30%.
        slide(quick.travelBar, 30);
        awaitValue("C1", "travel", 0.3);
        // a report sent before the drag may still show the opening for a moment
        MqttTestSupport.await(() -> "30%".equals(quick.travelText.getText().toString()), "30% shown");
        // a change made elsewhere still shows after the drag
        support.mqtt.gateway.pushDeviceState("S1", new JSONObject().put("relays", new JSONArray("[0,1]")));
        // The relay at index 1 was off in the seed, so it is on only once the pushed state reaches
        // the list.
        MqttTestSupport.await(() -> quick.deviceList.get(shown(quick).indexOf("S1")).isRelayOn(1), "the change shown");
        page.findViewById(R.id.btn_curtain_detail).performClick();
        awaitDialog(CurtainDialog.class).findViewById(R.id.btn_curtain_close).performClick();
        awaitValue("C1", "travel", 0.0);
        awaitDialog(CurtainDialog.class).cancel();

        select(quick, "S1");
        page.findViewById(R.id.btn_switch_detail).performClick();
        // The first relay row switches relay 0, turning the pushed [0,1] into [1,1].
        awaitDialog(RelayControlDialog2.class).findViewById(R.id.ll_relay1).performClick();
        awaitValue("S1", "relays", "[1,1]");
        awaitDialog(RelayControlDialog2.class).cancel();

        select(quick, "A1");
        // reports are not taken while the sync begun by the dialog's closing is out; it would show the power off
        MqttTestSupport.await(() -> quick.dataReady, "the sync ended");
        // The panel is on the air conditioner now. Its power was 0 in the seed, so the button
        // sends a64 = 1.
        page.findViewById(R.id.btn_vac_on).performClick();
        awaitValue("A1", "a64", 1);
        awaitReport("A1", "a64", 1);
        // The temperature bar stays disabled until the power report arrives, and a slide on a
        // disabled bar would send nothing.
        MqttTestSupport.await(() -> quick.temperatureBar.isEnabled(), "the power shown");
        // Progress 10 is sent as a65 = 26, up from the seeded 24.
        slide(quick.temperatureBar, 10);
        awaitValue("A1", "a65", 26);
        MqttTestSupport.await(() -> NumberFormats.format(26f, 1).equals(quick.temperatureText.getText().toString()), "26 shown");
        page.findViewById(R.id.btn_vac_detail).performClick();
        awaitDialog(DeviceRenameDialog.class).findViewById(R.id.rb_speed_l).performClick();
        awaitValue("A1", "a67", 1);
        awaitDialog(DeviceRenameDialog.class).cancel();
        // Closing the dialog starts another sync. The power button's state is read only after it
        // ends, so the check sees the synced state.
        MqttTestSupport.await(() -> quick.dataReady, "the sync ended");
        assertTrue(((CheckedTextView) page.findViewById(R.id.btn_vac_on)).isChecked());
    }

    /** Ticks the rows of the device picker with these names, and confirms. */
    private static void pick(String... names) {
        // Serves both the delete and the add buttons, which open the same picker.
        DeviceSelectDialog picker = awaitDialog(DeviceSelectDialog.class);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        for (String name : names) {
            // Rows are scanned from the first until one's name matches. Each name must be on some
            // row of the picker.
            for (int i = 0; ; i++) {
                View row = row(list, i);
                if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                    row.performClick();
                    break;
                }
            }
        }
        picker.findViewById(R.id.btn_ok).performClick();
    }

    /** Names the scene in the save dialog and confirms it. */
    private static void saveAs(QuickFragment quick, String name) {
        // Tapping save opens the scene dialog. Naming the scene goes through the same input dialog
        // as the other fields.
        quick.getView().findViewById(R.id.tv_save_scene).performClick();
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        dialog.findViewById(R.id.tv_scene_name).performClick();
        input(name);
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void theViewsDevicesAreEditedAndSavedAsAScene() throws Exception {
        QuickFragment quick = open();
        quick.getView().findViewById(R.id.tv_del_device).performClick();
        // Deleting A1 removes it and keeps the order of the others.
        pick("A1");
        assertEquals(List.of("L1", "L2", "S1", "C1"), shown(quick));
        quick.getView().findViewById(R.id.tv_add_device).performClick();
        // K1 belongs to Kitchen but can still be added to this room's view, and it goes to the end
        // of the list.
        pick("K1");
        assertEquals(List.of("L1", "L2", "S1", "C1", "K1"), shown(quick));

        quick.getView().findViewById(R.id.tv_save_scene).performClick();
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        dialog.findViewById(R.id.tv_scene_name).performClick();
        input("Movie");
        dialog.findViewById(R.id.tv_scene_icon).performClick();
        // The icon row at index 2 is saved as icon 2.
        row(awaitDialog(SceneIconDialog.class).findViewById(R.id.recycler_view), 2).performClick();
        dialog.findViewById(R.id.tv_light_trans).performClick();
        input("500");
        assertEquals(quick.getString(R.string.format_millisecond, 500), text(dialog, R.id.tv_light_trans));
        // A quick scene is saved with format 3 and the room the view shows, here 1.
        dialog.findViewById(R.id.tv_ok).performClick();
        awaitToast(quick.getString(R.string.scene_add_save_success));
        JSONObject saved = ScenesGateway.of(support.mqtt.gateway).getScene(quick.scene.getId());
        assertEquals("Movie", saved.getString("name"));
        assertEquals(2, saved.getInt("icon"));
        assertEquals(3, saved.getInt("format"));
        assertEquals(1, saved.getInt("roomId"));
        JSONArray executers = saved.getJSONArray("executers");
        List<String> sns = new ArrayList<>();
        for (int i = 0; i < executers.length(); i++) {
            sns.add(executers.getJSONObject(i).getString("sn"));
        }
        // The saved order is not the view's order. L1, at index 2, carries the transition time as
        // its first instruct.
        assertEquals(List.of("S1", "K1", "L1", "L2", "C1"), sns);
        assertEquals(500, executers.getJSONObject(2).getJSONArray("instructs").getJSONObject(0).getInt("transitionTime"));

        // a name another scene has is refused with its message, which only closes
        saveAs(quick, "Evening");
        // The setup's scene is named Evening, so saving under that name is refused with a message.
        assertEquals(quick.getString(R.string.err_scene_add_exist_name), ((TextView) awaitDialog(MessageDialog.class).findViewById(R.id.message)).getText().toString());
        // Confirming only closes the message: no input or loading dialog may stay open, and the
        // saved scene keeps its name.
        confirm();
        // a retry would send the scene again at once, waiting for the reply behind the loading dialog
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> (d instanceof DialogBuilder.AndroidDialog
                || d instanceof LoadingDialog) && d.isShowing()));
        assertEquals("Movie", ScenesGateway.of(support.mqtt.gateway).getScene(quick.scene.getId()).getString("name"));
    }

    /** A picture of one colour, as a JPEG written to out. */
    private static void picture(OutputStream out, int color) throws Exception {
        // 64 by 48 lets the crop check tell this picture apart by its width.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The stream is closed here, so the content written to the camera's URI or the album file
        // is complete before it is read.
        out.close();
    }

    /** The colour in the middle of the room view's background. */
    private static int background(QuickFragment quick) {
        // Reading the background this way requires the photo to be set as a BitmapDrawable.
        Bitmap photo = ((BitmapDrawable) quick.recyclerView.getBackground()).getBitmap();
        // The centre is sampled because JPEG compression can shift the edges.
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }

    /** Saves the photo the crop dialog on screen shows, and returns that photo. */
    private static Bitmap crop() {
        CropDialog crop = awaitDialog(CropDialog.class);
        // The title bar's action saves the crop to the room's photo file and sets it as the
        // background.
        crop.findViewById(R.id.btn_title_bar_action).performClick();
        return crop.source;
    }

    @Test
    public void theRoomPhotoComesFromTheCameraOrTheAlbumCropped() throws Exception {
        QuickFragment quick = open();
        MainActivity main = (MainActivity) quick.requireActivity();
        // The path for a null argument is the one the photo is saved under; no photo exists before
        // the test.
        File photo = new File(quick.getPhotoPath(null));
        assertTrue(!photo.exists());

        quick.getView().findViewById(R.id.btn_photo).performClick();
        choose(quick.getString(R.string.quick_photo_camera));
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes red to the URI the intent asks the camera to fill, as the camera would,
        // before returning RESULT_OK with no data.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(main.getContentResolver().openOutputStream(output), Color.RED);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // A width of 64 shows that the crop dialog got the whole picture written above.
        assertEquals(64, crop().getWidth());
        assertTrue(photo.exists());
        // JPEG changes colours slightly, so red is checked by thresholds rather than exact values.
        assertTrue(Color.red(background(quick)) > 200 && Color.blue(background(quick)) < 50);
        long camerasPhoto = photo.length();

        File album = new File(main.getCacheDir(), "album.jpg");
        picture(new FileOutputStream(album), Color.BLUE);
        quick.getView().findViewById(R.id.btn_photo).performClick();
        choose(quick.getString(R.string.quick_photo_album));
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The album returns its pick as the result intent's data URI, unlike the camera.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        assertNotNull(crop());
        // A blue JPEG is a different size from the red one, so a changed length shows that the
        // photo file was written again.
        assertTrue(photo.length() != camerasPhoto);
    }

    @Test
    public void aSavedQuickSceneOpensFromTheSceneListAndIsEdited() throws Exception {
        ScenesGateway scenes = ScenesGateway.of(support.mqtt.gateway);
        // The scene is seeded with format 3, as a quick scene, next to the setup's Evening, making
        // two scenes in all.
        int id = scenes.putScene(new JSONObject("{name:'Reading',format:3,roomId:1,icon:1,executers:["
                + "{kind:1,deviceType:1,sn:'L1',roomId:1,instructs:[{action:4,on:1,transitionTime:800}]},"
                + "{kind:1,deviceType:2,sn:'S1',roomId:1,instructs:[{action:3,keyIndex:0,buttonState:1}]},"
                + "{kind:1,deviceType:11,sn:'A1',roomId:1,instructs:[{action:17,acOn:0}]}]}"));
        MainActivity main = start().get();
        awaitSynced(main.currentFragment);
        tab(main, R.id.navigation_mgmt);
        ViewGroup entries = main.findViewById(R.id.ll_entries);
        // Every entry whose text is the scene management title is tapped.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(main.getString(R.string.scene_mgmt_title))) {
                entries.getChildAt(i).performClick();
            }
        }
        SceneMgmtActivity list = AccountTestSupport.start(shadowOf(main).getNextStartedActivity());
        // Both scenes must be listed before the row index of Reading is looked up.
        MqttTestSupport.await(() -> list.filteredScenes.size() == 2, "the scenes");
        row(list.recyclerView, list.filteredScenes.stream().map(SceneBean::getName).collect(Collectors.toList())
                .indexOf("Reading")).performClick();
        QuickActivity editor = AccountTestSupport.start(shadowOf(list).getNextStartedActivity());
        // The editor adds its fragment after start, so it is polled for.
        MqttTestSupport.await(() -> editor.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) != null, "the scene");
        QuickFragment quick = (QuickFragment) editor.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        awaitSynced(quick);
        assertEquals(List.of("L1", "S1", "A1"), shown(quick));
        // The transition comes from L1's instruct, 800 ms.
        assertEquals(800, quick.lightTransition);

        quick.getView().findViewById(R.id.tv_del_device).performClick();
        pick("A1");
        // Saving under its own name updates the scene: it keeps its id, loses A1, and the count
        // stays at two.
        saveAs(quick, "Reading");
        awaitToast(quick.getString(R.string.scene_add_save_success));
        JSONArray executers = scenes.getScene(id).getJSONArray("executers");
        assertEquals(2, executers.length());
        assertEquals(2, scenes.sceneCount());
    }

    @Test
    public void aSceneNeedsARoomAndAName() throws Exception {
        // With no devices the view has no room, so saving and the photo only show a toast.
        List<JSONObject> devices = support.mqtt.gateway.devices();
        for (JSONObject device : devices) {
            support.mqtt.gateway.removeDevice(device.getString("sn"));
        }
        QuickFragment quick = open();
        View page = quick.getView();
        page.findViewById(R.id.tv_save_scene).performClick();
        assertEquals(quick.getString(R.string.quick_room_null), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        page.findViewById(R.id.btn_photo).performClick();
        assertEquals(quick.getString(R.string.quick_room_null), ShadowToast.getTextOfLatestToast());

        // the devices come back; a scene without a name is not sent
        for (JSONObject device : devices) {
            support.mqtt.gateway.putDevice(device);
        }
        // The push makes the app sync again; the room and data-ready flag show that the devices
        // are back.
        support.mqtt.gateway.pushDeviceState("L1", new JSONObject().put("on", 1));
        MqttTestSupport.await(() -> quick.roomId == 1 && quick.dataReady, "the room");
        page.findViewById(R.id.tv_save_scene).performClick();
        awaitDialog(CustomLayoutDialog.class).findViewById(R.id.tv_ok).performClick();
        assertEquals(quick.getString(R.string.err_scene_add_null_name), ShadowToast.getTextOfLatestToast());
        // Only Evening exists, so the unnamed scene was never sent.
        assertEquals(1, ScenesGateway.of(support.mqtt.gateway).sceneCount());
    }
}
