/*
 * Tracks remote sensor sources by their sensor code and routes connection events, errors and data
 * samples to them. startObserving registers a SensorSource in mSrcMap. Callbacks that carry a port
 * ref, a device name or a code then find their sources through that map, and newSensorData finds
 * them through mColumnMap by column. A failed connection disconnects its source at once, while
 * removeSource can instead delay the disconnect by three minutes on a HandlerThread of its own; a
 * later startObserving for an equal source cancels that delay. After a disconnection completes,
 * the port's sources are dropped and a background thread polls until native code reports the
 * device present again.
 */
package com.bratelix.android.sciencejournal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorStatusListener;
import com.bratelix.android.backend.VstBroadcastManager;
import com.bratelix.graphicalanalysis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SensorConnManager {
    private static final String TAG = "VST_SCM";

    // Device replaced lock
    private boolean mDeviceReplaced = false;
    /**
     * Monitor for mDeviceReplaced. replaceDeviceInD2PIO waits on it, and the posted presence check
     * sets the flag and notifies under it.
     */
    private Object mDeviceReplacedLock = new Object();

    // Pending disconnections and their handlerthreads. When ready to remove this source, disconnect
    // it *again* to make absolutely sure it's disconnected - it's still honking away maybe.
    private HashMap<SensorSource, HandlerThread> mPendingDisconnections = new LinkedHashMap<>();
    public Context mContext;
    /**
     * Sources keyed by the string from RemoteSensorId.makeCode(). A later startObserving with the
     * same code replaces the entry.
     */
    Map<String, SensorSource> mSrcMap = new LinkedHashMap<>();
    /**
     * Maps a data column to its source. newSensorData reads it to route samples, and
     * removeColumnForSensor drops entries.
     */
    Map<Integer, SensorSource> mColumnMap = new LinkedHashMap<>();

    public SensorConnManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Implemented in native code through JNI. Of these three methods, only isDevicePresent is
     * called in this class.
     */
    public native void SetNativeConnMgr(SensorConnManager connMgr);

    public native void ReconfigureAutoConnect();

    public native boolean isDevicePresent(String addr);


    public synchronized void startObserving(RemoteSensorId sensorId, Context ctx,
                                            DiscoverableDevice device,
                                            ISensorObserver observer,
                                            ISensorStatusListener listener) throws RemoteException {
        SensorMapRecord sensor = device.getSensor(sensorId);
        String code = sensorId.makeCode();

        listener.onSensorConnecting();

        final SensorSource src = new SensorSource(observer, listener, device, sensor, this);

        // The lookup relies on SensorSource equality. If an equal source is still waiting for its
        // delayed disconnect, quitting that thread's looper discards the pending runnable, so the
        // sensor being observed again is not torn down three minutes later.
        synchronized (mPendingDisconnections) {
            if (mPendingDisconnections.containsKey(src)) {
                HandlerThread thread = mPendingDisconnections.get(src);
                thread.quit();
                mPendingDisconnections.remove(src);
            }
        }

        // Replaces any earlier source registered under the same code.
        mSrcMap.put(code, src);

        src.startObserving();
    }

    public synchronized void stopObserving(RemoteSensorId sensorId) {
        String code = sensorId.makeCode();
        // Codes that were never registered, or were already removed, are ignored.
        if (mSrcMap.containsKey(code)) {
            mSrcMap.get(code).stopObserving();
        }
    }

    /**
     * Passes a connection change on to every sensor of the given port.
     *
     * @param connected whether the device is now connected
     * @param portRef   the port ref of the device
     */
    public void connection(boolean connected, String portRef) {
        List<SensorSource> sources = sensorsFromPortRef(portRef);
        for (SensorSource s : sources) {
            s.onConnection(connected);
        }
    }

    /**
     * sensorId is a code in the form mSrcMap uses. Success only notifies the source. Failure
     * reports failureReason, or the generic connectivity_error string when it is null, and then
     * disconnects at once. A code with no registered source is ignored in both cases.
     */
    public synchronized void connectionSequenceComplete(String sensorId,
                                                        boolean success,
                                                        String failureReason) {
        SensorSource src = mSrcMap.get(sensorId);

        if (success && src != null) {
            src.onSensorConnection();
            return;
        }

        if (src == null) {
            return;
        }

        if (failureReason == null) {
            src.onSensorError(mContext.getString(R.string.connectivity_error));
        } else {
            src.onSensorError(failureReason);
        }

        // The entry stays in mSrcMap. Only disconnectionComplete removes entries from that map.
        removeSource(src, true /* immediate */);
    }

    public void removeSource(String sourceId, boolean immediate) {
        SensorSource source = mSrcMap.get(sourceId);
        if (source != null) {
            removeSource(source, immediate);
        }
    }

    /**
     * With immediate set, the source disconnects now. Otherwise a HandlerThread named after the
     * code runs removeSource(source, true) after 180000 ms (3 minutes), then quits itself and
     * drops its entry from mPendingDisconnections.
     */
    private void removeSource(SensorSource source, boolean immediate) {
        source.setObserving(false);

        if (immediate) {
            source.disconnect();
        } else {
            HandlerThread handlerThread = new HandlerThread(source.mSensorMapRecord.makeCode() + " disconnector");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.postDelayed(() -> {
                removeSource(source, true);
                synchronized (mPendingDisconnections) {
                    HandlerThread t = mPendingDisconnections.get(source);
                    if (t != null) {
                        t.quitSafely();
                        mPendingDisconnections.remove(source);
                    }
                }
            }, 180000);
            mPendingDisconnections.put(source, handlerThread);
        }
    }

    /**
     * Makes up to 10 attempts, each waiting at most 10 s for the presence check, so the waits
     * alone can block this thread for about 100 s before discovery is stopped. addr is null when
     * the port ref has fewer than four fields.
     */
    private void replaceDeviceInD2PIO(String addr) {
        SJRpc.Instance().sendMessage("start-bluetooth-discovery", (String) null, false);
        // A result from an earlier replacement must not end this one.
        mDeviceReplaced = false;

        for (int i = 0; i < 10; i++) {

            SJRpc.Instance().sendMessage("-poll-devices", (String) null, true);
            // wait() can return when the timeout runs out, and then the last value set during this
            // replacement is read. The lock is held while posting so the result cannot be
            // notified before the wait starts.
            synchronized (mDeviceReplacedLock) {
                // The check sleeps 500 ms while holding the lock, then stores whether native code
                // reports addr as present and wakes the waiter.
                SJRpc.Instance().run(() -> {
                    synchronized (mDeviceReplacedLock) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mDeviceReplaced = isDevicePresent(addr);
                        mDeviceReplacedLock.notifyAll();
                    }
                });
                try {
                    mDeviceReplacedLock.wait(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Stops as soon as a check finds the device; otherwise the next attempt polls again.
            if (mDeviceReplaced) {
                break;
            }
        }

        SJRpc.Instance().sendMessage("stop-bluetooth-discovery", (String) null, false);
    }

    /**
     * Returns the fourth ';'-separated field, so "p0;p1;p2;X" gives "X". Returns null when there
     * are fewer than four fields.
     */
    private String addressFromPortRef(String portRef) {
        String[] s = TextUtils.split(portRef, ";");
        if (s.length >= 4) {
            return s[3];
        }
        return null;
    }

    /**
     * sensorsFromPortRef returns a separate list, so removing entries from mSrcMap inside this
     * loop does not disturb iteration over the map.
     */
    public synchronized void disconnectionComplete(String portRef) {
        List<SensorSource> sources = sensorsFromPortRef(portRef);
        for (SensorSource s : sources) {
            removeColumnForSensor(s);
            mSrcMap.remove(s.mSensorMapRecord.makeCode());
        }

        // Runs on a new thread because replaceDeviceInD2PIO blocks in waits, and this method holds
        // the manager's lock for as long as it runs.
        new Thread(() -> {
            replaceDeviceInD2PIO(addressFromPortRef(portRef));
        }).start();
    }

    /**
     * Sends the response id through VstBroadcastManager, then a bare notifyResponse intent.
     * sendBroadcastSync delivers that intent to local receivers before it returns.
     */
    public void sjNotifyResponseId(int responseId) {
        Intent intent = new Intent();
        intent.setAction("SJ_VST_RPC_RESP");
        intent.putExtra("EXTRA_ID", responseId);
        VstBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent("notifyResponse"));

    }

    public Context getContext() {
        return mContext;
    }

    public void newSensorData(int column, double data) {
        // Samples for a column that has no mapped source are dropped.
        if (mColumnMap.containsKey(column)) {
            SensorSource src = mColumnMap.get(column);
            src.newData(column, data);
        }
    }

    /**
     * Compares the fourth field of portRef with the second ';'-separated field of each registered
     * code. portRef needs at least four fields and every code at least two, or the array indexing
     * throws. For example, port ref "a;b;c;X" selects a source whose code is "n;X;1".
     */
    private List<SensorSource> sensorsFromPortRef(String portRef) {
        Set<String> allSensors = mSrcMap.keySet();
        List<SensorSource> sources = new ArrayList<>();

        String[] splits = TextUtils.split(portRef,";");

        for (String src : allSensors) {
            String[] strings = TextUtils.split(src, ";");
            if (TextUtils.equals(splits[3], strings[1])) {
                sources.add(mSrcMap.get(src));
            }
        }
        return sources;
    }

    public void onSensorError(String portRef) {
        // Fails every source on the port with the device_error string. Through
        // connectionSequenceComplete, this also disconnects each source at once.
        List<SensorSource> sources = sensorsFromPortRef(portRef);
        if (!sources.isEmpty()) {
            for (SensorSource s : sources) {
                connectionSequenceComplete(s.mSensorMapRecord.makeCode(), false, mContext.getString(R.string.device_error));
            }
        }
    }

    private void removeColumnForSensor(String id) {
        removeColumnForSensor(mSrcMap.get(id));
    }

    /**
     * Removes only the first column found whose source has the same code; the search stops at that
     * match.
     */
    private void removeColumnForSensor(SensorSource s) {
        String code = s.mSensorMapRecord.makeCode();

        Integer foundColumn = null;
        for (Integer col : mColumnMap.keySet()) {
            SensorSource src = mColumnMap.get(col);
            if (TextUtils.equals(src.mSensorMapRecord.makeCode(), code)) {
                foundColumn = col;
                break;
            }
        }
        if (foundColumn != null) {
            mColumnMap.remove(foundColumn);
        }
    }

    public void onSensorConnectionFailure(String deviceName) {
        Log.w("VST","SENSOR CONN FAIL with" + deviceName);
        // deviceName is compared with the address part of each code, which is parsed back through
        // RemoteSensorId.
        List<SensorSource> sources = sensorsFromDeviceName(deviceName);
        if (!sources.isEmpty()) {
            for (SensorSource s : sources) {
                connectionSequenceComplete(s.mSensorMapRecord.makeCode(), false, mContext.getString(R.string.failed_to_connect));
            }
        }
    }

    private List<SensorSource> sensorsFromDeviceName(String deviceName) {
        List<SensorSource> foundSources = new ArrayList<>();
        for (String sensorId : mSrcMap.keySet()) {
            RemoteSensorId id = new RemoteSensorId(sensorId);
            if (TextUtils.equals(id.mAddress, deviceName)) {
                foundSources.add(mSrcMap.get(sensorId));
            }
        }
        return foundSources;
    }
}
