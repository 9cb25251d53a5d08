/*
 * Checks JNITimer on Robolectric's main looper, advancing virtual time with idleFor and recording
 * the uptime of each tick. The first tick comes one interval after start, ticks repeat until stop,
 * and a new start replaces the running repetition.
 */
package com.bratelix.android.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNITimerTest {
    private final List<Long> ticks = new ArrayList<>();

    @Test
    public void repeatsOnTheMainLooperUntilStoppedFromItsCallback() throws InterruptedException {
        JNITimer timer = new JNITimer();
        timer.setOnTimerEvent(() -> {
            assertSame(getMainLooper(), Looper.myLooper());
            ticks.add(SystemClock.uptimeMillis());
            if (ticks.size() == 3) {
                timer.stop();
            }
        });
        long start = SystemClock.uptimeMillis();
        // Starting from another thread still delivers ticks on the main looper, which the callback
        // asserts. join makes sure start has run before the looper is idled.
        Thread starter = new Thread(() -> timer.start("t", 250));
        starter.start();
        starter.join();

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopping in the third callback prevents a fourth tick, although five seconds pass.
        assertEquals(List.of(start + 250, start + 500, start + 750), ticks);
    }

    @Test
    public void stopBetweenTicksEndsTheRepetition() {
        JNITimer timer = new JNITimer(() -> ticks.add(SystemClock.uptimeMillis()));
        timer.start("t", 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        timer.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ticks at 100 and 200 fall within the 250 ms, and none follow the stop.
        assertEquals(2, ticks.size());
    }

    @Test
    public void startingAgainRunsOneRepetitionFromThen() {
        JNITimer timer = new JNITimer(() -> ticks.add(SystemClock.uptimeMillis()));
        long start = SystemClock.uptimeMillis();
        timer.start("t", 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        timer.stop();
        timer.start("t", 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        timer.start("t", 200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(450));
        // Trace: a tick at 100; stop and restart at 150 give 250 and 350. Starting with 200 at
        // 400, without a stop, gives 600 and 800 and no tick at 450, so the old 100 ms repetition
        // ended.
        assertEquals(List.of(start + 100, start + 250, start + 350, start + 600, start + 800), ticks);
    }
}
