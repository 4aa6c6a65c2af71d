/*
 * Robolectric tests that drive the add-device screens against the gateway "GW1", which a fresh
 * AddFlowsTestSupport registers before each test. Every screen is opened with an intent that
 * carries that gateway id. Each test clicks through the steps, waits for the outcome on screen,
 * then reads back the device record the gateway holds. The tests cover three timings: pairing
 * arranged before the screen opens, pairing arranged in the middle of a countdown's polling, and
 * cancelling the countdown before pairing is ever arranged.
 */
package cn.soltera.app.android.marshmallow_home.addflows;

import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitDialog;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.awaitStarted;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.click;
import static cn.soltera.app.android.marshmallow_home.ui.AccountTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.RealTimeSystemClock;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.ui.AddIEC1Step1Activity;
import cn.soltera.app.android.marshmallow_home.ui.AddIK3Step2Activity;
import cn.soltera.app.android.marshmallow_home.ui.AddIMusic1Step1Activity;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pairing one device on a gateway (IEC1 q12/q13, IK3 q8/q9, iMusic1 q53/q54, cancel q52), its screens opened with
 * the gateway as their caller gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSystemClock.class)
public class PairingTest {
    /**
     * Built anew in setUp and stopped in tearDown, so no gateway or device state carries over from
     * one test to the next.
     */
    private AddFlowsTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new AddFlowsTestSupport();
        // GW1 must exist before any screen opens, because open() names it as the "gateway" extra
        // that each screen starts from.
        s.put("GW1", 4, "IG1-02", "{placeManager:1}");
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    /**
     * Gives the screen the gateway the way a caller would, through the "gateway" extra, and
     * returns the started activity already cast to the screen's type.
     */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        return start(new Intent(s.app, screen).putExtra("gateway", "GW1"));
    }

    @Test
    public void aCurtainMotorIsPairedAndTheResultShows() throws Exception {
        // The curtain motor is made ready to pair before step one opens, so step two can report it
        // without any waiting on the test's side.
        s.pairing("IEC1", "C1", 3, "IEC-1");
        Activity step1 = open(AddIEC1Step1Activity.class);
        click(step1, R.id.cb_blink);
        click(step1, R.id.btn_next);
        // awaitStarted gives the intent that step one launched on Next, and starting that intent
        // produces the second step.
        Activity step2 = start(awaitStarted(step1));
        TextView result = step2.findViewById(R.id.tv_result);
        // The result text is filled in asynchronously, so comparing it before it is non-empty
        // would fail on timing alone.
        MqttTestSupport.await(() -> result.getText().length() > 0, "the result");
        assertEquals(step2.getString(R.string.add_devices_success), result.getText().toString());
        // Success on screen is not enough: the gateway's record for C1 must also name GW1 as its
        // "gw".
        assertEquals("GW1", s.mqtt.gateway.getDevice("C1").getString("gw"));
    }

    @Test
    public void aMusicPlayerIsPairedWhileTheCountdownPolls() throws Exception {
        AddIMusic1Step1Activity add = open(AddIMusic1Step1Activity.class);
        click(add, R.id.cb_blink);
        click(add, R.id.btn_submit);
        CountDownDialog countdown = awaitDialog(CountDownDialog.class);
        // the player joins after the first poll found none
        s.mqtt.await(MqttMessageEvent.class, e -> e.getTopic().endsWith("/p54") && e.getInt("completed", 1) == 0);
        // The player is made ready only after a p54 poll has reported completed 0, so the success
        // below must come from a later poll. A p54 message without "completed" reads as 1 and does
        // not match.
        s.pairing("iMusic1", "M1", 5, "iMusic-1");
        MessageDialog done = awaitDialog(MessageDialog.class);
        assertEquals(add.getString(R.string.add_devices_success),
                ((TextView) done.findViewById(R.id.message)).getText().toString());
        // The countdown must already be dismissed when the success message appears.
        assertTrue(!countdown.isShowing());
        assertEquals("GW1", s.mqtt.gateway.getDevice("M1").getString("gw"));
    }

    @Test
    public void aCountdownThatRunsOutIsNotAddedAndCancelStopsPairing() throws Exception {
        AddIK3Step2Activity ik3 = open(AddIK3Step2Activity.class);
        // Advances the main looper by 61 seconds with nothing arranged to pair, which runs the IK3
        // countdown out and leaves the add error as the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ik3.getString(R.string.err_add_device), ((TextView) ik3.findViewById(R.id.tv_result)).getText().toString());

        AddIMusic1Step1Activity music = open(AddIMusic1Step1Activity.class);
        click(music, R.id.cb_blink);
        click(music, R.id.btn_submit);
        CountDownDialog countdown = awaitDialog(CountDownDialog.class);
        // The cancel button starts out disabled, and a click on a disabled view does nothing, so
        // the test waits until it is enabled.
        MqttTestSupport.await(() -> countdown.findViewById(R.id.negative).isEnabled(), "the cancel button");
        countdown.findViewById(R.id.negative).performClick();
        // Waiting for the p52 message ensures the cancel has reached the broker before the player
        // is made ready to pair.
        s.mqtt.await(MqttMessageEvent.class, e -> e.getTopic().endsWith("/p52"));
        s.pairing("iMusic1", "M1", 5, "iMusic-1");
        // Because pairing was already stopped, the player that becomes ready afterwards is never
        // recorded.
        assertNull(s.mqtt.gateway.getDevice("M1"));
    }
}
