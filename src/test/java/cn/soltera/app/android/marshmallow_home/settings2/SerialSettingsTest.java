package cn.soltera.app.android.marshmallow_home.settings2;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.choose;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.input;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CustomLayoutDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.ISerialSettings1Activity;
import cn.soltera.app.android.marshmallow_home.ui.ISerialSettings2Activity;
import cn.soltera.app.android.marshmallow_home.ui.ISerialSettings3Activity;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lczmlc.marshmallow_home.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStandIn;

/**
 * The serial gateway: command texts built and copied, its extension configs (q64 to q67) and its serial port
 * settings (q6).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class SerialSettingsTest {
    private DeviceScreens screens;
    private ISerialSettings1Activity screen;

    @Before
    public void setUp() throws Exception {
        screens = new DeviceScreens();
        // The starting port values (B 9600, D 8, P 0, S 1, F 0, DA 1, forward 0) all differ from
        // the ones the port test enters, and the refusal test expects DA to stay at 1.
        screens.put("SG", 6, "ISerial1", "{forward:0,serial:{B:9600,D:8,P:0,S:1,F:0,DA:1}}");
        screens.put("L1", 1, "ILight1", "{}");
        // L1 is passed in the devices extra along with SG; the light picker's first row is the
        // device that shows up in the light command.
        screen = screens.open(ISerialSettings1Activity.class, "SG", "L1");
        DeviceScreens.awaitLoaded();
    }

    @After
    public void tearDown() throws Exception {
        screens.mqtt.stop();
    }

    /**
     * Reads the text of the first item of the primary clip, which is where copying and the copy
     * menu put their text.
     */
    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Confirms the command on screen with copy, and returns it. */
    private static String copyCommand() {
        // The dialog's positive button copies the command, so the clipboard and the copy toast can
        // be checked after this returns.
        MessageDialog result = awaitDialog(MessageDialog.class);
        String command = ((TextView) result.findViewById(R.id.message)).getText().toString();
        result.findViewById(R.id.positive).performClick();
        return command;
    }

    @Test
    public void sceneAndLightCommandsAreBuiltAndCopied() {
        click(screen, R.id.tv_scene);
        DeviceScreens.pickScene();
        // The scene command ends with the scene's id as two upper-case hex digits, which is why it
        // is formatted the same way here.
        assertEquals(String.format("00 01 04 00 %02X", screens.sceneId), copyCommand());
        assertEquals(String.format("00 01 04 00 %02X", screens.sceneId), clipboard());
        assertEquals(screen.getString(R.string.ISerial_Settings1_copy_success), ShadowToast.getTextOfLatestToast());

        click(screen, R.id.tv_light);
        DeviceSelectDialog lights = awaitDialog(DeviceSelectDialog.class);
        row(lights.findViewById(R.id.recycler_view), 0).performClick();
        DeviceScreens.check("On");
        // The light's serial number L1 appears in the command as its ASCII bytes 4C 31.
        assertEquals("00 01 01 00 02 4C 31 01", copyCommand());
    }

    @Test
    public void aPickerOfGroupsWithoutAPresetListLoadsThemFromTheGateway() throws Exception {
        screens.put("L2", 1, "ILight1", "{subgroup:1}");
        // Mode 2 with no preset list makes the dialog load its items from the gateway, so the test
        // waits for the loading dialog to close before counting rows.
        DeviceSelectDialog groups = new DeviceSelectDialog(screen).setMode(2);
        groups.show();
        DeviceScreens.awaitLoaded();
        RecyclerView list = groups.findViewById(R.id.recycler_view);
        row(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void extensionConfigsAreAddedModifiedCopiedDeletedAndPasted() throws Exception {
        click(screen, R.id.tv_custom);
        // The main screen only fires the intent; start then brings up the config screen from it,
        // and the wait lets the first list arrive.
        ISerialSettings2Activity configs = start(awaitStarted(screen));
        DeviceScreens.awaitLoaded();
        click(configs, R.id.btn_title_bar_action2);
        CustomLayoutDialog dialog = awaitDialog(CustomLayoutDialog.class);
        dialog.findViewById(R.id.tv_id).performClick();
        input("5");
        dialog.findViewById(R.id.tv_name).performClick();
        input("Hall");
        dialog.findViewById(R.id.tv_wireless_label).performClick();
        input("01 02");
        dialog.findViewById(R.id.tv_serial).performClick();
        input("AA BB");
        dialog.findViewById(R.id.tv_ok).performClick();
        awaitToast(configs.getString(R.string.ISerial_Settings2_add_success));
        JSONArray kept = screens.saved("SG").getJSONArray("extConfigs");
        // The d field has the same layout as ConfigCodec builds: field 01 of length 02 carrying 01
        // 02 from the wireless label, then field 02 of length 02 carrying AA BB from the serial
        // input.
        assertEquals("{\"id\":5,\"n\":\"Hall\",\"d\":\"010201020202AABB\",\"s\":1}", kept.get(0).toString());

        RecyclerView list = configs.findViewById(R.id.recycler_view);
        // The list is filled from a later reply, so the test waits for one config before tapping
        // that row's modify button.
        MqttTestSupport.await(() -> configs.configs.size() == 1, "the config listed");
        row(list, 0).findViewById(R.id.btn_modify).performClick();
        dialog = awaitDialog(CustomLayoutDialog.class);
        dialog.findViewById(R.id.tv_name).performClick();
        input("Hall 2");
        dialog.findViewById(R.id.tv_ok).performClick();
        awaitToast(configs.getString(R.string.ISerial_Settings2_modify_success));
        assertEquals("Hall 2", screens.saved("SG").getJSONArray("extConfigs").getJSONObject(0).getString("n"));

        click(configs, R.id.btn_title_bar_action1);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first entry of the title bar menu copies every config to the clipboard as a JSON
        // array; the second entry pastes them back.
        row((RecyclerView) menu.getContentView(), 0).performClick();
        JSONObject copied = new JSONArray(clipboard()).getJSONObject(0);
        assertEquals("Hall 2", copied.getString("n"));

        // After a change the list reloads, so the test waits for the row again before using the
        // delete button.
        MqttTestSupport.await(() -> configs.configs.size() == 1, "the configs reloaded");
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        awaitToast(configs.getString(R.string.ISerial_Settings2_del_success));
        assertEquals(0, screens.saved("SG").getJSONArray("extConfigs").length());

        click(configs, R.id.btn_title_bar_action1);
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Paste asks for confirmation and then sends the copied array, so Hall 2 comes back even
        // though the stored list was empty.
        row((RecyclerView) menu.getContentView(), 1).performClick();
        confirm();
        awaitToast(configs.getString(R.string.ISerial_Settings2_paste_success));
        assertEquals("Hall 2", screens.saved("SG").getJSONArray("extConfigs").getJSONObject(0).getString("n"));
    }

    @Test
    public void theSerialPortAddressAndForwardingAreSaved() throws Exception {
        click(screen, R.id.tv_config);
        ISerialSettings3Activity port = start(awaitStarted(screen));
        click(port, R.id.tv_room);
        choose("Kitchen");
        click(port, R.id.tv_rate);
        choose("19200");
        click(port, R.id.tv_data);
        choose(port.getString(R.string.ISerial_Settings3_data_format, 7));
        click(port, R.id.tv_parity);
        choose(port.getString(R.string.ISerial_Settings3_parity_even));
        click(port, R.id.tv_stop);
        choose("2");
        click(port, R.id.tv_flow);
        choose(port.getString(R.string.ISerial_Settings3_flow_hard));
        click(port, R.id.tv_addr);
        input("12");
        click(port, R.id.tv_forward);
        choose(port.getString(R.string.ISerial_Settings3_forward_enable));
        click(port, R.id.btn_submit);
        awaitToast(port.getString(R.string.save_success));
        JSONObject saved = screens.saved("SG");
        assertEquals(2, saved.getInt("room"));
        assertEquals(1, saved.getInt("forward"));
        // Each choice is stored in the serial object: 19200 baud, 7 data bits, even parity as P 1,
        // 2 stop bits, hardware flow as F 2, and address 12 as DA.
        assertEquals("{\"B\":19200,\"D\":7,\"P\":1,\"S\":2,\"F\":2,\"DA\":12}", saved.getJSONObject("serial").toString());
    }

    @Test
    public void aTakenNumberABadAddressAndAnEmptyClipboardAreRefused() throws Exception {
        screens.mqtt.gateway.getDevice("SG").put("extConfigs", new JSONArray("[{id:5,n:'Hall',d:'0101FF',s:1}]"));
        click(screen, R.id.tv_custom);
        ISerialSettings2Activity configs = start(awaitStarted(screen));
        MqttTestSupport.await(() -> configs.configs.size() == 1, "the config listed");
        click(configs, R.id.btn_title_bar_action2);
        awaitDialog(CustomLayoutDialog.class).findViewById(R.id.tv_id).performClick();
        input("5");
        // The taken id is refused as soon as it is typed, without anything being sent.
        assertEquals(configs.getString(R.string.ISerial_Settings2_id_exists), ShadowToast.getTextOfLatestToast());

        ((ClipboardManager) configs.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "no configs"));
        click(configs, R.id.btn_title_bar_action1);
        row((RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), 1).performClick();
        TextView message = awaitDialog(MessageDialog.class).findViewById(R.id.message);
        assertEquals(configs.getString(R.string.ISerial_Settings2_paste_fail_message_1), message.getText().toString());
        // The negative button closes the error dialog, so that the next MessageDialog awaited
        // belongs to the failed reload.
        message.getRootView().findViewById(R.id.negative).performClick();

        // a reload that fails leaves no row of the old list to tap
        screens.mqtt.gateway.on(GatewayStandIn.CENTER, 67, (request, data) -> {
            throw new GatewayStandIn.Failure(1);
        });
        configs.onRefresh();
        awaitDialog(MessageDialog.class);
        RecyclerView list = configs.findViewById(R.id.recycler_view);
        // The failed reload clears the list, leaving only the adapter's empty view in position 0.
        MqttTestSupport.await(() -> {
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            return first != null && first.getItemViewType() == BaseQuickAdapter.EMPTY_VIEW;
        }, "the old rows gone");

        click(screen, R.id.tv_config);
        ISerialSettings3Activity port = start(awaitStarted(screen));
        click(port, R.id.tv_addr);
        // An address of 70000 is refused with the range message, and the assertions below show
        // that neither the extension configs nor DA changed.
        input("70000");
        assertEquals(port.getString(R.string.ISerial_Settings3_addr_range), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screens.saved("SG").getJSONArray("extConfigs").length());
        assertEquals(1, screens.saved("SG").getJSONObject("serial").getInt("DA"));
    }
}
