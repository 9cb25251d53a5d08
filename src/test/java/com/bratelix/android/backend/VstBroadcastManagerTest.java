/*
 * Checks VstBroadcastManager end to end: only a matching action is delivered, on the receiver's
 * looper, nothing is delivered after unregistering, and getInstance returns the same object again.
 */
package com.bratelix.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VstBroadcastManagerTest {

    /**
     * Records the action and the current Looper at delivery, so the test can see which thread ran
     * onReceive.
     */
    static class Recorder extends BroadcastReceiver {
        final List<String> actions = new ArrayList<>();
        final List<Looper> loopers = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
            loopers.add(Looper.myLooper());
        }
    }

    @Test
    public void deliversMatchingBroadcastsOnTheReceiversLooperOnly() {
        VstBroadcastManager manager = VstBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        HandlerThread thread = new HandlerThread("receiver");
        thread.start();
        Recorder recorder = new Recorder();
        // The receiver uses a HandlerThread's looper rather than the main one, so a delivery on
        // the wrong thread would show in loopers.
        manager.registerReceiver(recorder, new IntentFilter("SJ_VST_RPC_RESP"), thread.getLooper());

        manager.sendBroadcast(new Intent("SJ_VST_RPC_RESP"));
        manager.sendBroadcast(new Intent("other"));
        // sendBroadcast only posts, so nothing arrives until this looper is idled; "other" fails
        // the filter, leaving one recorded action.
        shadowOf(thread.getLooper()).idle();
        assertEquals(List.of("SJ_VST_RPC_RESP"), recorder.actions);
        assertEquals(thread.getLooper(), recorder.loopers.get(0));

        manager.unregisterReceiver(recorder);
        manager.sendBroadcast(new Intent("SJ_VST_RPC_RESP"));
        shadowOf(thread.getLooper()).idle();
        // Still one action: the broadcast after unregisterReceiver matched no registration, so
        // nothing was posted.
        assertEquals(1, recorder.actions.size());
        // Identity, not equality: a second getInstance must hand back the kept instance.
        assertTrue(VstBroadcastManager.getInstance(RuntimeEnvironment.getApplication()) == manager);
        thread.quit();
    }
}
