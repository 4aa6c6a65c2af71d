/*
 * Robolectric tests that show app dialogs over a BaseActivity and drive them on the main looper.
 * setUp starts a stub ApiServer and stores its URL as the API setting before building the
 * activity, and tearDown stops it. idle runs everything queued without moving the clock, while
 * advance moves the clock in 100 ms slices so posted callbacks fire as they fall due. opens shows
 * a dialog, checks one view of its layout, then dismisses it, so each dialog is checked alone.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.lczmlc.marshmallow_home.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * The app.dialog dialogs shown from a screen, as the screens show them. NetworkDiagnosisDialog is
 * left out: once shown it pings the router and hosts from a shell, which a test must not do.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ApiServer api;
    private BaseActivity activity;

    @Before
    public void setUp() {
        api = new ApiServer().start();
        // The human verification check below asks the server for its image code, so this setting
        // must point at the stub before any dialog is shown.
        StorageUtil.getLocalCache().putString("setting.apiUrl", api.getUrl(), true);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Runs every task already due on the main looper. The clock does not move, so delayed posts
     * stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of time pass, a frame at a time. */
    private static void advance(long ms) {
        // The time rounds up to whole slices: 1600 ms is 16 slices, and 150 ms would be 2 slices,
        // that is 200 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Shows the dialog and checks that a view of its own layout is on screen. */
    private static void opens(Dialog dialog, int viewId) {
        dialog.show();
        idle();
        assertTrue(dialog.isShowing());
        // The dialog's class name is the failure message, so a failing assertion names the dialog.
        assertNotNull(dialog.getClass().getSimpleName(), dialog.findViewById(viewId));
        // Closing and idling here leave no dialog showing when the next one opens.
        dialog.dismiss();
        idle();
    }

    @Test
    public void eachDialogOpensWithItsOwnLayout() throws Exception {
        opens(new AcModeDialog(activity, IconUtil.getAcModes(), "Mode"), R.id.recycler_view);
        opens(new AddDevicesDialog(activity), R.id.cl_ig102);
        opens(new BluetoothScanDialog(activity), R.id.radarView);
        opens(new CardSelectDialog(activity).setPlaceSettings(new PlaceSettingsBean()), R.id.sp_dev_type);
        opens(new CropDialog(activity).setCropSource(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 4, 3),
                R.id.cropView);
        opens(new CustomLayoutDialog(activity, R.layout.item_no_data), R.id.custom);
        opens(new DeviceChoiceDialog(activity).setData(null, new PlaceSettingsBean()), R.id.btn_refresh);
        opens(new DownloadProgressDialog(activity).setTotalBytes(2048).setDoneBytes(512), R.id.tv_progress_percent);
        opens(new LoadingDialog(activity), android.R.id.content);
        opens(new LocationPickerDialog(activity), R.id.city);
        opens(new ModelPickerDialog(activity), R.id.layout_aicb2slp_4p);
        opens(new MultiChoiceDialog(activity).setItems(new ArrayList<>()), R.id.subtitle);
        opens(new MusicPlayDialog(activity).setDevice(new DeviceBean("sn1")), R.id.btn_play_list);
        opens(new PlayListDialog(activity).setDevice(new DeviceBean("sn1")), R.id.tv_play_list);
        opens(new ProgressDialog(activity).setProgressData(10, 1, 3, 4), R.id.tv_fail);
        opens(new RestoreBackupDialog(activity), R.id.btn_submit);
        opens(new SceneIconDialog(activity, IconUtil.getSceneIcons()), R.id.recycler_view);
        opens(new SceneSelectDialog(activity).setPlaceSettings(new PlaceSettingsBean())
                .setScenes(new ArrayList<SceneBean>()), R.id.sp_room);
        opens(new SceneTaskDialog(activity), R.id.et_name);
        opens(new UpdateConfirmDialog(activity).setVersion("2.0").setSize(2048), R.id.tv_version);
        opens(new VolumeDialog(activity).setVolume(0.5), R.id.sb_volume);

        // The popup is shown against an anchor that is the activity's content and has been laid
        // out by idle.
        View anchor = new View(activity);
        activity.setContentView(anchor);
        idle();
        ActionPopupWindow popup = new ActionPopupWindow(R.layout.item_home_scene_exec_confirm, anchor);
        popup.showAnchored();
        assertTrue(popup.isShowing());

        // The human check asks the server, which wants the image code for a registration (2).
        HumanVerificationDialog verification = new HumanVerificationDialog(activity, 2);
        opens(verification, R.id.iv_image_code);
        assertEquals(activity.getString(R.string.dialog_human_verification_title),
                ((TextView) verification.findViewById(R.id.title)).getText().toString());
        // opens has dismissed it, so it is shown again and the test waits until the image code is
        // loaded into the view.
        verification.show();
        ImageView captcha = verification.findViewById(R.id.iv_image_code);
        MqttTestSupport.await(() -> captcha.getDrawable() != null, "the image code");
    }

    @Test
    public void countdownDialogEnablesOkOnlyWhenItsCountdownEnds() {
        // Animation frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        // An array, so the lambda can set a flag that is declared outside it.
        boolean[] confirmed = {false};
        CountdownDialog dialog = new CountdownDialog(activity).setOkDelay(3);
        // The lambda returns nothing, so this is the Runnable overload.
        dialog.setOnPositiveListener(() -> {
            confirmed[0] = true;
        });
        // With a delay of 3 the button starts disabled, and its label carries the remaining count.
        dialog.show();
        idle();
        assertFalse(dialog.okButton.isEnabled());
        assertEquals(activity.getString(R.string.format_ok_delay, 3), dialog.okButton.getText().toString());

        // After 1600 ms the count shows 2 and the button is still disabled; after 3200 ms in all
        // the delay is over.
        advance(1600);
        assertFalse(dialog.okButton.isEnabled());
        assertEquals(activity.getString(R.string.format_ok_delay, 2), dialog.okButton.getText().toString());

        advance(1600);
        // Once the button is enabled, its label is back to the makesure string.
        assertTrue(dialog.okButton.isEnabled());
        assertEquals(activity.getString(R.string.makesure), dialog.okButton.getText().toString());
        // checkedPerformClick fails unless the view can be clicked, so this also shows the button
        // is enabled and shown.
        shadowOf(dialog.okButton).checkedPerformClick();
        assertTrue(confirmed[0]);
        // The Runnable listener closed the dialog after setting the flag.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cardSelectDialogWantsACardBeforeItConfirms() {
        HashSet<HomeCard> chosen = new HashSet<>();
        CardSelectDialog dialog = new CardSelectDialog(activity).setPlaceSettings(new PlaceSettingsBean())
                .setDevices(Collections.singletonList(new DeviceBean("lamp-1")));
        // The listener receives the chosen cards as a collection, and they are added to chosen
        // here.
        dialog.setSelectionListener(chosen::addAll);
        dialog.show();
        idle();
        View ok = dialog.findViewById(R.id.btn_ok);

        // With no card chosen, OK only shows the err_choice_null toast and the dialog stays open.
        shadowOf(ok).checkedPerformClick();
        assertEquals(activity.getString(R.string.err_choice_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        assertEquals("lamp-1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Tapping the first row, the only device, selects it before OK is pressed again.
        shadowOf(list.getChildAt(0)).checkedPerformClick();
        shadowOf(ok).checkedPerformClick();
        // Exactly one card, named after the device, reaches the listener, and the dialog closes.
        assertEquals(1, chosen.size());
        assertEquals("lamp-1", chosen.iterator().next().getName());
        assertFalse(dialog.isShowing());
    }
}
