/*
 * Exercises the home tab of MainActivity under Robolectric against the test MQTT gateway set up by
 * HomeTestSupport, covering the sync, the favourite cards, the per-device dialogs, scenes, weather
 * and network diagnosis. Each test starts the activity, takes HomeFragment as its current fragment
 * and waits for its sync before touching it. The fragment's fields (roomTabs, displayedCards,
 * favoriteCards, canRefresh, cardList) are read directly. Favourites are checked through
 * StorageUtil too, which keeps them across launches. Commands are checked by polling the gateway's
 * device JSON, since replies arrive asynchronously. A new HomeTestSupport is made for each test
 * and stopped after it.
 */
package cn.soltera.app.android.marshmallow_home.home;

import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.awaitSynced;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.launch;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.slide;
import static cn.soltera.app.android.marshmallow_home.home.HomeTestSupport.start;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CardSelectDialog;
import app.dialog.LocationPickerDialog;
import app.dialog.MusicPlayDialog;
import app.dialog.NetworkDiagnosisDialog;
import app.dialog.PlayListDialog;
import app.dialog.VolumeDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.HomeCard;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.ui.MainActivity;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.WeatherUtils;
import cn.soltera.app.android.marshmallow_home.wiget.AcControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CurtainDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceBindDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceRenameDialog;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SwitchControlDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import home.HomeFragment;
import stubs.DevicesGateway;
import stubs.ScenesGateway;

/**
 * The home tab: the sync with the gateway, the cards and their controls, scenes, weather and diagnosis.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class HomeFragmentTest {
    private HomeTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new HomeTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the MQTT service this test's support object started.
        support.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The tab titles in order; Favourites comes first and the place's rooms follow.
     */
    private static List<String> tabs(HomeFragment home) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < home.roomTabs.getTabCount(); i++) {
            names.add(String.valueOf(home.roomTabs.getTabAt(i).getText()));
        }
        return names;
    }

    /**
     * A null entry stands for the add card and is listed as +, so a page with no favourites reads
     * [+].
     */
    private static List<String> cards(HomeFragment home) {
        List<String> names = new ArrayList<>();
        for (HomeCard card : home.displayedCards) {
            names.add(card == null ? "+" : card.getName());
        }
        return names;
    }

    private static int shown(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void theSyncFillsRoomsFiltersAndCardsAndTheCacheShowsAtOnce() throws Exception {
        ActivityController<MainActivity> first = start();
        HomeFragment home = (HomeFragment) first.get().currentFragment;
        View page = home.getView();
        assertEquals("Home", text(page, R.id.tv_place));
        String weather = home.getString(R.string.home_weather_format, "Shanghai", "Sunny", "21");
        // The weather arrives after the page shows, so it is polled.
        MqttTestSupport.await(() -> text(page, R.id.tv_weather).equals(weather), "the weather");
        awaitSynced(home);
        // The rooms arrive by the sync; with no favourites stored, the Favourites tab holds only
        // the add card.
        assertEquals(List.of("Favourites", "Living", "Kitchen"), tabs(home));
        assertEquals(List.of("+"), cards(home));

        // Tab 1 is Living, and with it selected eight filters are expected visible and the sensor
        // filter gone.
        home.roomTabs.getTabAt(1).select();
        for (int id : new int[]{R.id.btn_light, R.id.btn_curtain, R.id.btn_switch, R.id.btn_music, R.id.btn_gacia,
                R.id.btn_scene, R.id.btn_ac, R.id.btn_tc}) {
            assertEquals(View.VISIBLE, shown(page, id));
        }
        assertEquals(View.GONE, shown(page, R.id.btn_sensor));
        // Each filter replaces the shown cards with Living's cards of that type: the subgroup
        // Ceiling for lights, the scene Evening, the switch S1.
        page.findViewById(R.id.btn_light).performClick();
        assertEquals(List.of("Ceiling"), cards(home));
        page.findViewById(R.id.btn_scene).performClick();
        assertEquals(List.of("Evening"), cards(home));
        page.findViewById(R.id.btn_switch).performClick();
        assertEquals(List.of("S1"), cards(home));

        // a change on the gateway syncs again, without a second message
        support.mqtt.gateway.pushDeviceState("S1", new JSONObject().put("relays", new JSONArray("[1,0]")));
        // The card reads on only after the pushed relays reach the app, so it is polled.
        MqttTestSupport.await(() -> home.displayedCards.get(0).isOn(), "the switch on");
        // canRefresh turns true once the sync has ended, and no toast was shown along the way.
        MqttTestSupport.await(() -> home.canRefresh, "the sync ended");
        assertEquals(0, ShadowToast.shownToastCount());
        // The first activity is torn down fully, so the second launch starts from what was stored.
        first.pause().stop().destroy();

        // next time the stored page shows at once, as the tab starts (its sync is asked for when it resumes, and may
        // answer while the screen is still being set up), and the sync brings what changed meanwhile
        support.mqtt.gateway.removeDevice("S1");
        // Created and started but not resumed, so the sync has not been asked for and what shows
        // comes from storage.
        ActivityController<MainActivity> second = launch().create().start();
        HomeFragment again = (HomeFragment) second.get().currentFragment;
        assertEquals(List.of("Favourites", "Living", "Kitchen"), tabs(again));
        // The selected tab and filter were kept too: Living is selected and the switch filter
        // still shows S1.
        assertEquals(1, again.roomTabs.getSelectedTabPosition());
        assertEquals(List.of("S1"), cards(again));
        // Resuming asks for the sync, which removes S1 because the gateway no longer has it.
        second.postCreate(null).resume().visible().topActivityResumed(true);
        awaitSynced(again);
        assertTrue(!cards(again).contains("S1"));
    }

    /** Ticks the rows of the card picker with these names. */
    private static void tick(CardSelectDialog picker, String... names) {
        // The inner loop ends only on a match, so every name passed must be a row in the picker's
        // list.
        for (String name : names) {
            for (int i = 0; ; i++) {
                View row = row(picker.cardList, i);
                if (text(row, R.id.tv_name).equals(name)) {
                    row.performClick();
                    break;
                }
            }
        }
    }

    /** Long-presses the card at position and picks the option with this text. */
    private static void option(HomeFragment home, int position, int text) {
        // A long press opens the card's options list, and choose picks the one with the given
        // string.
        row(home.cardList, position).performLongClick();
        choose(home.getString(text));
    }

    @Test
    public void cardsAreAddedResizedMovedSortedAndRemoved() throws Exception {
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        row(home.cardList, 0).performClick();
        CardSelectDialog picker = awaitDialog(CardSelectDialog.class);
        // The picker opens on the first room, Living.
        assertEquals("Living", picker.roomSpinner.getSelectedItem().toString());
        // The main looper is idled so the spinner's selection listener runs and refilters; Kitchen
        // holds only K1.
        picker.roomSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("K1"), picker.visibleCards.stream().map(HomeCard::getName).collect(Collectors.toList()));
        picker.roomSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The item with type 2 is found by value, so the test does not rely on the spinner's
        // order; in Living only S1 has it.
        for (int i = 0; i < picker.devTypeItems.size(); i++) {
            if (picker.devTypeItems.get(i).getType() == 2) {
                picker.devTypeSpinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("S1"), picker.visibleCards.stream().map(HomeCard::getName).collect(Collectors.toList()));
        tick(picker, "S1");
        picker.findViewById(R.id.btn_ok).performClick();
        // The picked card goes before the add card, which stays last.
        assertEquals(List.of("S1", "+"), cards(home));

        // The add card is now at position 1; ticking two more gives three cards plus the add card.
        row(home.cardList, 1).performClick();
        tick(awaitDialog(CardSelectDialog.class), "Ceiling", "Evening");
        awaitDialog(CardSelectDialog.class).findViewById(R.id.btn_ok).performClick();
        assertEquals(4, cards(home).size());
        MqttTestSupport.await(() -> home.canRefresh, "the sync ended");

        // The small option marks the first favourite small, and its row shows the small layout.
        option(home, 0, R.string.home_card_small);
        assertTrue(home.favoriteCards.get(0).isSmall());
        assertEquals(View.VISIBLE, row(home.cardList, 0).findViewById(R.id.layout_small).getVisibility());
        // Sort top moves the third card to the front, and the stored list, which never holds the
        // add card, matches the first three shown.
        String third = cards(home).get(2);
        option(home, 2, R.string.home_card_sort_top);
        assertEquals(third, cards(home).get(0));
        assertEquals(cards(home).subList(0, 3), stored());

        // a manual sort drags the first card behind the second
        option(home, 0, R.string.home_card_sort_manual);
        assertEquals(home.getString(R.string.home_tips_sort), text(home.getView(), R.id.tv_tips));
        List<String> before = cards(home);
        // The drag is played through the ItemTouchHelper callback: select the first holder, move
        // it onto the second, report the move from position 0 to 1, then clearView. The stored
        // order must then have the first two swapped.
        ItemTouchHelper.Callback drag = home.cardAdapter.getDraggableModule().getItemTouchHelperCallback();
        RecyclerView.ViewHolder first = home.cardList.getChildViewHolder(row(home.cardList, 0));
        RecyclerView.ViewHolder second = home.cardList.getChildViewHolder(row(home.cardList, 1));
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(drag.onMove(home.cardList, first, second));
        drag.onMoved(home.cardList, first, 0, second, 1, 0, 0);
        drag.clearView(home.cardList, first);
        assertEquals(List.of(before.get(1), before.get(0), before.get(2)), stored());
        // Tapping the tip button leaves all three cards and the add card shown.
        home.getView().findViewById(R.id.btn_tips).performClick();
        assertEquals(4, cards(home).size());

        // Auto sort is expected to give Evening, Ceiling, S1, with the add card last.
        option(home, 0, R.string.home_card_sort_auto);
        assertEquals(List.of("Evening", "Ceiling", "S1", "+"), cards(home));
        // Position 1 holds Ceiling after the auto sort, so two cards stay stored.
        option(home, 1, R.string.home_card_del);
        assertEquals(List.of("Evening", "S1"), stored());
        // Clearing leaves only the add card shown and nothing stored.
        option(home, 0, R.string.home_card_clear);
        assertEquals(List.of("+"), cards(home));
        assertEquals(List.of(), stored());
    }

    private static List<String> stored() {
        // Reads the favourites as StorageUtil saved them, as names only.
        return StorageUtil.getHomeCards(new ArrayList<>()).stream().map(HomeCard::getName).collect(Collectors.toList());
    }

    /** Shows the living room's cards of one type, and returns the first card's view. */
    private static View card(HomeFragment home, int filter) {
        // After a filter click only that type's cards show in Living, so row 0 is the first of
        // them.
        home.roomTabs.getTabAt(1).select();
        home.getView().findViewById(filter).performClick();
        return row(home.cardList, 0);
    }

    @Test
    public void theCardButtonsSwitchTheDevices() throws Exception {
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        // Parallel arrays: the filter, the device its first card reaches, the key the gateway
        // reports for that device, and the value string expected once it is on.
        int[] filters = {R.id.btn_light, R.id.btn_curtain, R.id.btn_switch, R.id.btn_ac, R.id.btn_tc, R.id.btn_music};
        String[] sns = {"L2", "C1", "S1", "A1", "T1", "M1"};
        String[] keys = {"on", "travel", "relays", "a64", "a64", "playState"};
        // as the gateway reports them (a whole number in JSON has no fraction)
        String[] on = {"1", "1", "[1,1]", "1", "1", "1"};
        for (int i = 0; i < filters.length; i++) {
            // Each round waits for the report and the sync it starts, so the next tap is not lost
            // to a sync still running.
            card(home, filters[i]).findViewById(R.id.tv_enable).performClick();
            awaitReported(home, sns[i], keys[i], on[i]);
            assertTrue(sns[i], home.displayedCards.get(0).isOn());
            assertTrue(((CheckedTextView) card(home, filters[i]).findViewById(R.id.tv_enable)).isChecked());
        }
        // The first light card is the subgroup Ceiling; L2's report was awaited, and L1 is checked
        // in the gateway as turned on by the same tap.
        assertEquals(1, support.mqtt.gateway.getDevice("L1").getInt("on"));
    }

    /**
     * Waits until the app has had the gateway's report that the device holds value under key, and the sync that report
     * starts has ended. A report that comes during a sync is dropped, so the next change is made only after this one's.
     */
    private void awaitReported(HomeFragment home, String sn, String key, String value) {
        // Values are compared as strings, so the expected [1,1] matches a JSON array of two ones.
        support.mqtt.await(MqttMessageEvent.class, e -> MqttRequests.isStateEvent(e.getTopic()) && e.getData() != null
                && sn.equals(e.getData().optString("sn")) && value.equals(String.valueOf(e.getData().opt(key))));
        MqttTestSupport.await(() -> home.canRefresh, "the sync ended");
    }

    /** Waits until the gateway's device holds value under key. */
    private void awaitValue(String sn, String key, Object value) {
        // The read happens under the gateway object's own lock, so it does not overlap the gateway
        // changing the device.
        MqttTestSupport.await(() -> {
            synchronized (support.mqtt.gateway) {
                // String comparison makes 1 and 1.0 differ: awaitValue with travel 1.0 needs the
                // stored value to print as 1.0, not 1.
                return String.valueOf(value).equals(String.valueOf(support.mqtt.gateway.getDevice(sn).opt(key)));
            }
        }, sn + " " + key + " " + value);
    }

    @Test
    public void eachCardOpensItsDialogWhoseControlsReachTheGateway() throws Exception {
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);

        card(home, R.id.btn_light).performClick();
        LightControlDialog light = awaitDialog(LightControlDialog.class);
        // The subgroup's switch turns on both lamps, L1 and L2.
        light.findViewById(R.id.sw_enable).performClick();
        awaitValue("L1", "on", 1);
        awaitValue("L2", "on", 1);
        light.findViewById(R.id.tv_level).performClick();
        // The level is typed as a percentage and stored as a fraction: 80 becomes 0.8 on L2.
        input("80");
        awaitValue("L2", "level", 0.8);
        light.findViewById(R.id.tv_kelvin).performClick();
        input("4000");
        awaitValue("L1", "kelvin", 4000);
        light.findViewById(R.id.tv_color).performClick();
        input("00FF00");
        // The colour is typed as hex text and stored as a number: 00FF00 is 0x00FF00, that is
        // 65280, on L1.
        awaitValue("L1", "rgb", 0x00FF00);
        assertEquals("4000K", text(light.getWindow().getDecorView(), R.id.tv_kelvin));
        assertEquals("#00FF00", text(light.getWindow().getDecorView(), R.id.tv_color));
        light.cancel();

        card(home, R.id.btn_curtain).performClick();
        CurtainDialog curtain = awaitDialog(CurtainDialog.class);
        // Open and close store travel 1.0 and 0.0; sliding to 40 stores 0.4 and shows 40%.
        curtain.findViewById(R.id.btn_curtain_open).performClick();
        awaitValue("C1", "travel", 1.0);
        curtain.findViewById(R.id.btn_curtain_close).performClick();
        awaitValue("C1", "travel", 0.0);
        slide(curtain.curtainSeekBar, 40);
        awaitValue("C1", "travel", 0.4);
        assertEquals("40%", curtain.travelText.getText().toString());
        curtain.findViewById(R.id.btn_curtain_stop).performClick();
        // Stop sends a control with action 0 rather than a travel value, so the gateway's recorded
        // controls are searched for it.
        MqttTestSupport.await(() -> {
            synchronized (support.mqtt.gateway) {
                return DevicesGateway.of(support.mqtt.gateway).controls.stream().anyMatch(c -> c.optInt("action", -1) == 0);
            }
        }, "the curtain stopped");
        curtain.cancel();

        card(home, R.id.btn_switch).performClick();
        DeviceBindDialog panel = awaitDialog(DeviceBindDialog.class);
        panel.findViewById(R.id.ll_relay2).performClick();
        // Tapping relay 2 stores [0,1]: relay 1 off and relay 2 on.
        awaitValue("S1", "relays", "[0,1]");
        assertTrue(((CheckedTextView) panel.findViewById(R.id.tv_relay2_state)).isChecked());
        panel.cancel();

        card(home, R.id.btn_ac).performClick();
        DeviceRenameDialog ac = awaitDialog(DeviceRenameDialog.class);
        ac.findViewById(R.id.sw_enable).performClick();
        awaitValue("A1", "a64", 1);
        // The mode and speed buttons store codes: heat as a66 2 and high speed as a67 5.
        ac.findViewById(R.id.rb_mode_hot).performClick();
        awaitValue("A1", "a66", 2);
        ac.findViewById(R.id.rb_speed_h).performClick();
        awaitValue("A1", "a67", 5);
        ac.cancel();

        card(home, R.id.btn_tc).performClick();
        AcControlDialog tc = awaitDialog(AcControlDialog.class);
        // the state it queries on opening comes first, as it does before a person can tap
        support.mqtt.await(MqttMessageEvent.class, e -> e.getRequestId() == tc.mQueryRequestId);
        // Idling the main looper lets the queried state reach the dialog before the taps.
        shadowOf(Looper.getMainLooper()).idle();
        tc.findViewById(R.id.sw_enable).performClick();
        awaitValue("T1", "a64", 1);
        tc.findViewById(R.id.rb_mode_wind).performClick();
        awaitValue("T1", "a66", 3);
        assertTrue(((RadioButton) tc.findViewById(R.id.rb_mode_wind)).isChecked());
        tc.cancel();
        // opened again, it starts from the device its command cached
        card(home, R.id.btn_tc).performClick();
        AcControlDialog again = awaitDialog(AcControlDialog.class);
        // The wind mode is shown again without any tap.
        assertTrue(((RadioButton) again.findViewById(R.id.rb_mode_wind)).isChecked());
        again.cancel();

        card(home, R.id.btn_music).performClick();
        MusicPlayDialog music = awaitDialog(MusicPlayDialog.class);
        music.findViewById(R.id.btn_play).performClick();
        awaitValue("M1", "playState", 1);
        // Next moves playingId to 1, and the title shown follows once the app has the new state.
        music.findViewById(R.id.btn_next).performClick();
        awaitValue("M1", "playingId", 1);
        MqttTestSupport.await(() -> music.playingText.getText().toString().equals("Song B"), "the song shown");
        music.findViewById(R.id.btn_play_list).performClick();
        PlayListDialog list = awaitDialog(PlayListDialog.class);
        // Row 2 of the play list plays id 2, and Song C is awaited in the player once the volume
        // dialog closes.
        row(list.recyclerView, 2).performClick();
        awaitValue("M1", "playingId", 2);
        list.cancel();
        music.findViewById(R.id.btn_volume).performClick();
        VolumeDialog volume = awaitDialog(VolumeDialog.class);
        slide(volume.volumeSeekBar, 80);
        // The slide lands within 5 of 80, so the stored volume is checked against the bar's actual
        // progress over 100.
        assertEquals(80, volume.volumeSeekBar.getProgress(), 5);
        awaitValue("M1", "volume", volume.volumeSeekBar.getProgress() / 100.0);
        volume.cancel();
        MqttTestSupport.await(() -> music.playingText.getText().toString().equals("Song C"), "the song picked");
        music.cancel();

        card(home, R.id.btn_gacia).performClick();
        SwitchControlDialog breaker = awaitDialog(SwitchControlDialog.class);
        Switch power = breaker.findViewById(R.id.sw_enable);
        // The breaker opens on; switching it off asks for a confirmation before the command is
        // sent.
        assertTrue(power.isChecked());
        power.performClick();
        confirm();
        awaitValue("G1", "on", 0);
        MqttTestSupport.await(() -> !power.isChecked(), "the breaker shown off");
        breaker.cancel();
    }

    @Test
    public void aSceneRunsFromItsCardAndTheWeatherPlaceIsPicked() throws Exception {
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        card(home, R.id.btn_scene).performClick();
        // The scene card opens a popup window rather than a dialog, and clicking its content runs
        // the scene, which turns L1 on.
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(confirm.isShowing());
        confirm.getContentView().performClick();
        awaitToast(home.getString(R.string.home_scene_exec_success));
        awaitValue("L1", "on", 1);

        home.getView().findViewById(R.id.tv_weather).performClick();
        LocationPickerDialog picker = awaitDialog(LocationPickerDialog.class);
        List<String> provinces = WeatherUtils.getProvinces().stream().map(WeatherUtils.Province::getName)
                .collect(Collectors.toList());
        // Setting the value does not call the listener, so the shadow's listener is called by hand
        // to load Guangdong's cities.
        picker.provincePicker.setValue(provinces.indexOf("Guangdong"));
        shadowOf(picker.provincePicker).getOnValueChangeListener().onValueChange(picker.provincePicker, 0,
                provinces.indexOf("Guangdong"));
        picker.findViewById(R.id.btn_ok).performClick();
        // The weather is then expected for Guangzhou, and that city is saved through StorageUtil.
        String weather = home.getString(R.string.home_weather_format, "Guangzhou", "Cloudy", "25");
        MqttTestSupport.await(() -> text(home.getView(), R.id.tv_weather).equals(weather), "the weather there");
        assertEquals("Guangzhou", StorageUtil.getLocation().getCity());
    }

    @Test
    public void theDiagnosisReportsTheNetworkTheGatewayAndTheCloud() throws Exception {
        // With the network off from the start, the tips line shows the network hint; it is back on
        // before the diagnosis.
        support.mqtt.network(false);
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        View page = home.getView();
        assertEquals(home.getString(R.string.home_tips_network), text(page, R.id.tv_tips));
        support.mqtt.network(true);
        page.findViewById(R.id.btn_network).performClick();
        NetworkDiagnosisDialog diagnosis = awaitDialog(NetworkDiagnosisDialog.class);
        // The button is disabled while the checks run and enabled again at their end, and no ping
        // row may still read detecting.
        MqttTestSupport.await(() -> !diagnosis.diagnosisButton.isEnabled(), "the checks started");
        String detecting = home.getString(R.string.diagnosis_detecting);
        MqttTestSupport.await(() -> diagnosis.diagnosisButton.isEnabled() && Stream.of(diagnosis.routerPingText,
                diagnosis.gwPingText, diagnosis.cloudPingText).noneMatch(row -> row.getText().toString().equals(detecting)),
                "the checks");
        assertEquals(home.getString(R.string.diagnosis_excellent), diagnosis.wifiRssiText.getText().toString());
        assertEquals(View.GONE, diagnosis.mobileText.getVisibility());
        for (TextView row : new TextView[]{diagnosis.mqttGwText, diagnosis.mqttCloudText}) {
            // The MQTT rows must show a time in milliseconds followed by a note.
            assertTrue(row.getText().toString(), row.getText().toString().matches("\\d+ ms, .*"));
        }
        for (TextView row : new TextView[]{diagnosis.routerPingText, diagnosis.gwPingText, diagnosis.cloudPingText}) {
            assertTrue(row.getText().toString().matches("\\d+ ms, .*"));
        }
    }

    @Test
    public void aCardWhoseDeviceIsGoneAndAnEmptyPickAreRefused() throws Exception {
        // A stored favourite for S1 whose device is gone from the gateway.
        StorageUtil.putHomeCards(List.of(new HomeCard(1, 2, "S1", "", "Living", "S1")));
        support.mqtt.gateway.removeDevice("S1");
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        // Both a tap on the card and one on its switch give the invalid toast; the reset makes
        // sure the second toast is a new one.
        row(home.cardList, 0).performClick();
        assertEquals(home.getString(R.string.home_card_invalid), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row(home.cardList, 0).findViewById(R.id.tv_enable).performClick();
        assertEquals(home.getString(R.string.home_card_invalid), ShadowToast.getTextOfLatestToast());

        // OK with nothing ticked is refused with a toast, the picker stays open and the stored
        // favourites stay as they were.
        row(home.cardList, 1).performClick();
        CardSelectDialog picker = awaitDialog(CardSelectDialog.class);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(home.getString(R.string.err_choice_null), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        assertEquals(List.of("S1"), stored());
    }

    @Test
    public void aSceneCardShowsItsScenesIcon() throws Exception {
        // a snapshot scene (format 1) with the third icon: its card shows that icon, not a light's
        ScenesGateway.of(support.mqtt.gateway).putScene(new JSONObject("{name:'Night',roomId:1,format:1,icon:2}"));
        HomeFragment home = (HomeFragment) start().get().currentFragment;
        awaitSynced(home);
        // Living's scene filter lists Evening and Night, and the first row is Evening.
        View evening = card(home, R.id.btn_scene);
        assertEquals(List.of("Evening", "Night"), cards(home));
        // Evening, put without an icon key, shows scene_icon_0; Night shows scene_icon_2, and its
        // value text is empty.
        assertEquals(R.drawable.scene_icon_0, shadowOf(evening.findViewById(R.id.tv_icon).getBackground()).getCreatedFromResId());
        View night = row(home.cardList, 1);
        assertEquals(R.drawable.scene_icon_2, shadowOf(night.findViewById(R.id.tv_icon).getBackground()).getCreatedFromResId());
        assertEquals("", text(night, R.id.tv_value));
    }
}
