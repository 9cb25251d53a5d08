/*
 * Delivers intents within the process only. Receivers register with a filter and a Looper, and
 * sendBroadcast checks each registration's filter and posts every match to that registration's
 * Handler. onReceive therefore runs later, on the receiver's own thread, and gets the application
 * context. There is one instance per process, and every method locks it, so registration and
 * sending can come from different threads.
 */
package com.bratelix.android.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts, never sent to the system: each intent goes to every receiver whose filter
 * matches it, run on the Looper that the receiver registered with.
 */
public class VstBroadcastManager {
    private static VstBroadcastManager sInstance;

    private final Context mAppContext;
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        final Handler handler;

        Registration(BroadcastReceiver receiver, IntentFilter filter, Handler handler) {
            this.receiver = receiver;
            this.filter = filter;
            this.handler = handler;
        }
    }

    private VstBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * One instance per application; the first caller's application context is kept.
     */
    public static synchronized VstBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VstBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, Looper looper) {
        mRegistrations.add(new Registration(receiver, filter, new Handler(looper)));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // Removes every registration of this receiver, compared by identity, so a receiver
        // registered twice is dropped entirely.
        mRegistrations.removeIf(r -> r.receiver == receiver);
    }

    public synchronized void sendBroadcast(final Intent intent) {
        for (final Registration r : mRegistrations) {
            // With resolve false the intent's type is taken as it stands and no resolver is
            // needed; negative results are the no-match codes.
            if (r.filter.match(null, intent, false, "VstBroadcastManager") >= 0) {
                // Posting rather than calling means sendBroadcast returns before any receiver runs
                // and never holds the lock during onReceive; a delivery already posted still runs
                // after unregisterReceiver.
                r.handler.post(() -> r.receiver.onReceive(mAppContext, intent));
            }
        }
    }
}
