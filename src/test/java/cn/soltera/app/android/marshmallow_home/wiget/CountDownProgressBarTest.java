/*
 * Runs two 3-second countdowns on the Robolectric clock of the main looper, stops one after a
 * second, then runs the clock well past the end. The running bar must call onFinish exactly once
 * and give a falling series of ticks. The stopped bar must never call onFinish.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The adding screens poll on the ticks and take the result on onFinish: the count must tick down
 * and finish once, and stop() must end it without onFinish.
 */
@RunWith(RobolectricTestRunner.class)
public class CountDownProgressBarTest {

    @Test
    public void ticksDownAndFinishesOnceUnlessStopped() {
        List<Long> ticks = new ArrayList<>();
        // Slot 0 counts the finishes of bar and slot 1 those of stopped. An array lets the
        // anonymous listeners update the counts.
        int[] finished = new int[2];
        CountDownProgressBar bar = new CountDownProgressBar(RuntimeEnvironment.getApplication());
        bar.start(3000, new CountDownProgressBar.CountDownListener() {
            @Override public void onTick(long millisUntilFinished) { ticks.add(millisUntilFinished); }
            @Override public void onFinish() { finished[0]++; }
        });
        CountDownProgressBar stopped = new CountDownProgressBar(RuntimeEnvironment.getApplication());
        stopped.start(3000, new CountDownProgressBar.CountDownListener() {
            @Override public void onTick(long millisUntilFinished) { }
            @Override public void onFinish() { finished[1]++; }
        });

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        stopped.stop("done");
        // 5000 ms more takes the clock to 6000 ms, twice the 3000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        assertEquals(1, finished[0]);
        assertEquals(0, finished[1]);
        // More than 10 ticks in 3000 ms means a tick comes more often than every 300 ms.
        assertTrue(ticks.size() > 10);
        assertTrue(ticks.get(0) > ticks.get(ticks.size() - 1));
    }
}
