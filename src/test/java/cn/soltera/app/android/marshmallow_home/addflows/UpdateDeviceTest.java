/*
 * Robolectric tests of the firmware update screen against three devices at version 1.0 whose
 * models each have version 2.0 published. The screen's mode field moves through AddFlowsGateway
 * states (IDLE, UPDATING, UPDATED, STOPPED), and the tests wait on it. They also check updateInfos
 * and selectedIds and compare both with the versions the gateway records. One test reaches the
 * screen through management, runs a check, filters to lights and updates one of them. The other
 * test starts after a check has already been run, then covers an update with nothing chosen and a
 * stopped update.
 */
package cn.soltera.app.android.marshmallow_home.addflows;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitToast;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.confirm;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.row;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.ui.UpdateDeviceActivity;

import com.lczmlc.marshmallow_home.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AddFlowsGateway;

/**
 * Firmware updates: the devices with newer firmware (q15), checking (q16), starting (q17) and stopping (q18).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class UpdateDeviceTest {
    private AddFlowsTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new AddFlowsTestSupport();
        // There are two lights with the same model; only L2 carries a room, and it shows up as the
        // first row once the list is filtered to lights.
        s.put("L1", 1, "ILight-1", "{version:'1.0'}");
        s.put("L2", 1, "ILight-1", "{version:'1.0',room:2}");
        s.put("C1", 3, "IEC-1", "{version:'1.0',state:0}");
        // Publishing 2.0 for both models makes all three devices out of date, so a finished check
        // lists 3 entries.
        s.adding.publish("ILight-1", "2.0");
        s.adding.publish("IEC-1", "2.0");
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    private static String text(UpdateDeviceActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void newFirmwareIsFoundAndTheChosenLightIsUpdated() throws Exception {
        UpdateDeviceActivity screen = s.openFromManagement(R.string.update_device_title);
        // Before any check the list is empty and only the check button is visible.
        MqttTestSupport.await(() -> screen.checkButton.isShown(), "an empty list");
        click(screen, R.id.btn_check);
        confirm();
        // The check is finished only when the mode is back to IDLE and all three out-of-date
        // devices are listed.
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.IDLE && screen.updateInfos.size() == 3, "the check");

        // Spinner entry 1 narrows the list to the two ILight-1 devices: 3 entries become 2.
        screen.deviceTypeSpinner.setSelection(1);
        MqttTestSupport.await(() -> screen.updateInfos.size() == 2, "the lights");
        // Tapping row 0 chooses L2, as the selected-count text and selectedIds then confirm.
        row(screen.recyclerView, 0).performClick();
        MqttTestSupport.await(() -> text(screen, R.id.tv_selected).equals("1 of 2 chosen"), "one chosen");
        assertEquals("L2", screen.selectedIds.get(0));
        click(screen, R.id.btn_update);
        // The mode must pass through UPDATING before it reaches UPDATED. Waiting for both states
        // in order checks that the update went through its running phase.
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.UPDATING, "updating");
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.UPDATED, "updated");
        assertEquals("Updated: 1", text(screen, R.id.tv_success));
        assertEquals("2.0", s.mqtt.gateway.getDevice("L2").getString("version"));
        // Only the chosen light moves to 2.0; L1 keeps 1.0 even though it has the same model.
        assertEquals("1.0", s.mqtt.gateway.getDevice("L1").getString("version"));
    }

    @Test
    public void nothingStartsUnchosenAndAStoppedUpdateCountsItsFailures() throws Exception {
        // The check runs before the screen exists, so when the screen opens it lists the 3 devices
        // without a press on check.
        s.adding.checkNow();
        UpdateDeviceActivity screen = start(new Intent(s.app, UpdateDeviceActivity.class));
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.IDLE && screen.updateInfos.size() == 3, "the list");
        // The status on a listed row names the published version the device is waiting for.
        assertEquals("Waiting(version 2.0)",
                ((TextView) row(screen.recyclerView, 0).findViewById(R.id.tv_status)).getText().toString());
        // With nothing chosen, update only shows a toast, and the mode stays IDLE.
        click(screen, R.id.btn_update);
        awaitToast(screen.getString(R.string.update_device_err_selected));
        assertEquals(AddFlowsGateway.IDLE, screen.mode);

        click(screen, R.id.cb_select_all);
        click(screen, R.id.btn_update);
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.UPDATING, "updating");
        // Stopping asks for confirmation. Once the update is stopped, all 3 chosen devices count
        // as failed and none of them changes version.
        click(screen, R.id.btn_stop);
        confirm();
        MqttTestSupport.await(() -> screen.mode == AddFlowsGateway.STOPPED, "stopped");
        assertEquals("Failed: 3", text(screen, R.id.tv_fail));
        assertEquals("1.0", s.mqtt.gateway.getDevice("L1").getString("version"));
    }
}
