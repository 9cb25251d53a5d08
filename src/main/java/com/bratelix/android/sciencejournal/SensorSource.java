/*
 * Links one sensor channel of a device to a Science Journal observer and status listener, and
 * drives the steps that start and stop its data. startObserving sends RPC messages through SJRpc,
 * checks the GATT link with BluetoothManager, connects when needed, enables the channel, sets
 * rates, then looks up the native sensor id and registers this source in the connection manager's
 * column map. Each asynchronous step is bridged by a lock wait of up to 10 s: onConnection wakes
 * connectDevice, and verifyConnection and completeConnectionSequence post runnables to SJRpc and
 * wait for them. stopObserving runs under mStopLock, and a startObserving that arrives meanwhile
 * waits for it to finish.
 */
package com.bratelix.android.sciencejournal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorStatusListener;
import com.bratelix.graphicalanalysis.R;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorSource {
    /**
     * Result of the last onConnection callback, written and read under mBleConnLock.
     */
    private boolean mBleConn;
    /**
     * True means the native sensor id lookup in completeConnectionSequence failed or had not run
     * when its wait ended.
     */
    private boolean mConnectionCompletionError;
    /**
     * Holds the result of verifyConnection, which overwrites it, so a value set elsewhere lasts
     * only until the next check.
     */
    public Boolean mObserving = false;
    /**
     * True only while stopObserving holds mStopLock; startObserving reads it first without the
     * lock and then checks it again inside the lock.
     */
    private boolean mStopping = false;
    private Object mStopLock = new Object();
    private final String EXTRA_ID = "id";


    /**
     * A new source counts as collecting; stopObserving is the only shown code that clears
     * mCollecting.
     */
    public SensorSource(ISensorObserver observer, ISensorStatusListener listener, DiscoverableDevice device, SensorMapRecord record, SensorConnManager connMgr) {
        this.iSensorObserver = observer;
        this.iSensorStatusListener = listener;
        this.mDevice = device;
        this.mSensorMapRecord = record;
        mConnMgr = connMgr;
        mCollecting = true;
    }

    public ISensorObserver iSensorObserver;
    public ISensorStatusListener iSensorStatusListener;
    public DiscoverableDevice mDevice;
    public SensorMapRecord mSensorMapRecord;
    public SensorConnManager mConnMgr;
    boolean mCollecting;


    /**
     * Two sources are equal when their records give the same code, whatever observer or listener
     * they hold; hashCode uses the same code, so the two stay consistent in hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SensorSource that = (SensorSource) o;
        return TextUtils.equals(this.mSensorMapRecord.makeCode(), that.mSensorMapRecord.makeCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSensorMapRecord.makeCode());
    }

    /**
     * Sends one "enable-device-channel" message naming the device, the record's channel and the on
     * or off flag.
     */
    private void enableChannel(boolean enable) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceId", mDevice.getD2PIOId());
        jsonObject.put("enable", enable);
        jsonObject.put("channelId", mSensorMapRecord.mChannel);
        SJRpc.Instance().sendMessage("enable-device-channel", jsonObject, true);
    }


    /**
     * Three paths: no connections on the device and no GATT link, so connect and then configure;
     * no connections but a live link, so configure directly; existing connections, so only enable
     * the channel and resolve the sensor id. Every path that gets through the JSON steps ends in
     * one connectionSequenceComplete call or one onSensorError call.
     */
    public void startObserving() {
        if (mStopping){
            try {
                synchronized (mStopLock) {
                    if (mStopping) {
                        // Waits up to 10 s for stopObserving to notify, then sleeps a further 500
                        // ms; an interrupt is only printed and the start goes on.
                        mStopLock.wait(10000);
                    }
                }
                Thread.sleep(500);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            SJRpc.Instance().sendMessage("-poll-devices", mDevice.getAddress(), true);
            if (!mDevice.hasConnections()) {
                mConnMgr.ReconfigureAutoConnect();
                if (!verifyConnection()) {// checks for an active connection
                    // connectDevice waits for onConnection, but the link is checked again through
                    // BluetoothManager before anything is configured.
                    if (connectDevice()) {// OS attempts to establish BLE conenction (async!)if the conn is not active
                        if (verifyConnection()) {
                            enableChannel(true);
                            JSONObject refreshParameter = new JSONObject();
                            // The sensor wait is sent after the channel is enabled and before both
                            // rate messages.
                            waitForSensor();
                            // The refresh rate is mTypicalDelta times 1000, truncated to int; for
                            // example 0.25 gives 250 and 0.0015 gives 1.
                            refreshParameter.put("refreshRate", (int)(mSensorMapRecord.mTypicalDelta * 1000));
                            refreshParameter.put("deviceAddress", mDevice.getD2PIOId());
                            SJRpc.Instance().sendMessage("set-live-readout-refresh-rate", refreshParameter, true);
                            JSONObject parameter = new JSONObject();
                            parameter.put("typicalDelta", mSensorMapRecord.mTypicalDelta);
                            parameter.put("deviceAddress", mDevice.getD2PIOId());
                            SJRpc.Instance().sendMessage("set-live-readout-rate", parameter, true);
                            // completeConnectionSequence returns true on failure, so this branch
                            // drops the BLE link and reports the error.
                            if (completeConnectionSequence()) {
                                SJRpc.Instance().sendMessage("disconnect-bluetooth-device", mDevice.getD2PIOId(),true);
                                mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), false, mConnMgr.mContext.getString(R.string.connectivity_error));
                            } else
                                mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), true, null);
                        } else {
                            onSensorError(mConnMgr.mContext.getString(R.string.forget_reselect_device));
                        }
                    } else {
                        onSensorError(mConnMgr.mContext.getString(R.string.forget_reselect_device));
                    }
                } else {
                    enableChannel(true);
                    JSONObject parameter = new JSONObject();
                    waitForSensor();
                    parameter.put("refreshRate", (int)(mSensorMapRecord.mTypicalDelta * 1000));
                    parameter.put("deviceAddress", mDevice.getD2PIOId());
                    SJRpc.Instance().sendMessage("set-live-readout-refresh-rate", parameter, true);
                    JSONObject parameter2 = new JSONObject();
                    parameter2.put("typicalDelta", mSensorMapRecord.mTypicalDelta);
                    parameter2.put("deviceAddress", mDevice.getD2PIOId());
                    SJRpc.Instance().sendMessage("set-live-readout-rate", parameter2, true);
                    if (completeConnectionSequence()) {
                        SJRpc.Instance().sendMessage("disconnect-bluetooth-device", mDevice.getD2PIOId(),true);
                        mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), false, mConnMgr.mContext.getString(R.string.connectivity_error));

                    } else
                        mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), true, null);
                }
            } else {
                // completeConnectionSequence calls verifyConnection, which resets mObserving, so
                // this true does not last past the check.
                mObserving = true;
                enableChannel(true);
                waitForSensor();
                if (completeConnectionSequence()) {
                    // On failure only this channel is turned off; the BLE link is kept because the
                    // device already has other connections.
                    enableChannel(false);
                    mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), false, mConnMgr.mContext.getString(R.string.connectivity_error));
                    Log.w("VSTSJ","error finding sensor id for " +  mSensorMapRecord + " on channel "  +  mSensorMapRecord.mChannel);
                }
                else
                    mConnMgr.connectionSequenceComplete(mSensorMapRecord.makeCode(), true, null);
            }
        } catch (JSONException e) {
            // A JSONException ends the start without reporting success or failure to the
            // connection manager.
            e.printStackTrace();
        }
    }

    /**
     * Called when a BLE connection attempt ends; it wakes a connectDevice that is waiting.
     */
    public void onConnection(boolean connected) {
        synchronized(mBleConnLock){
            mBleConn = connected;
            mBleConnLock.notifyAll();
        }
    }
    private Object mBleConnLock = new Object();
    /**
     * The lock is held while the connect message is sent, so onConnection cannot notify before the
     * wait begins. After 10 s without a callback, the value mBleConn last held is returned.
     */
    private boolean connectDevice() {
        synchronized(mBleConnLock) {
            SJRpc.Instance().sendMessage("connect-bluetooth-device", mDevice.getD2PIOId(),true); // OS attempts bluetooth conection
            try {
                mBleConnLock.wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            return mBleConn;
        }
    }
    /**
     * Posts a GATT lookup to SJRpc and waits up to 10 s. mObserving is cleared first, so a check
     * that has not run in time reports false.
     */
    private boolean verifyConnection() {
        Object rxLock = new Object();
        mObserving = false;
        Runnable runner = () -> {
            synchronized(rxLock) {
                BluetoothManager manager = (BluetoothManager) mConnMgr.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                List<BluetoothDevice> connectedDevices = manager.getConnectedDevices(BluetoothProfile.GATT);
                boolean connected = false;
                for (BluetoothDevice b : connectedDevices) {
                    // The device counts as connected when any GATT-connected device has the same
                    // address as mDevice.
                    if (b.getAddress().equals(mDevice.getAddress())) {
                        connected = true;
                        break;
                    }
                }
                mObserving = connected;
                rxLock.notifyAll();
            }
        };
        // The lock is held while posting so the result cannot be notified before the wait starts;
        // wait releases it.
        synchronized(rxLock){
            SJRpc.Instance().run(runner);
            try {
                rxLock.wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mObserving;
    }
    /**
     * Sends "wait-for-sensor" for this device address and channel number.
     */
    private void waitForSensor() throws JSONException {
        JSONObject jsonSensVal = new JSONObject();
        jsonSensVal.put("deviceAddress", mDevice.getD2PIOId());
        jsonSensVal.put("channelNum",mSensorMapRecord.mChannel);
        SJRpc.Instance().sendMessage("wait-for-sensor", jsonSensVal, true);
    }
    private void stall(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns true on failure: either the sensor id lookup failed or timed out, or the GATT link
     * is no longer there.
     */
    private boolean completeConnectionSequence() throws JSONException {
        Object rxLock = new Object();
        Runnable runner = () -> {
                synchronized (rxLock) {
                    mConnectionCompletionError = false;
                    // getVstSensorId returns -1 when no sensor is found. On success the id is
                    // stored in the record, and the source is mapped under that id so the manager
                    // can find it by id.
                    if (getVstSensorId(mDevice.getD2PIOId(), mSensorMapRecord.mChannel) != -1) {
                        mSensorMapRecord.mVstUdmSensorId = getVstSensorId(mDevice.getD2PIOId(), mSensorMapRecord.mChannel);
                        mConnMgr.mColumnMap.put(mSensorMapRecord.mVstUdmSensorId, this);
                    } else {
                        mConnectionCompletionError = true;
                    }
                rxLock.notifyAll();
            }
        };
        // Set here so that a lookup that has not run within the wait counts as a failure.
        mConnectionCompletionError = true;
        synchronized (rxLock) {
            SJRpc.Instance().run(runner);
            try {
                rxLock.wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mConnectionCompletionError || !verifyConnection();
    }
    /**
     * The listener is told first; if it throws RemoteException, the record is not marked
     * connected.
     */
    public void onSensorConnection() {
        try {
            this.iSensorStatusListener.onSensorConnected();
            mSensorMapRecord.setConnected(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The record is marked disconnected before the listener is called. The source is removed from
     * the manager only when the device reports no remaining connections.
     */
    public void onSensorDisconnection() {
        try {
            mSensorMapRecord.setConnected(false);
            this.iSensorStatusListener.onSensorDisconnected();
            if (!mDevice.hasConnections())
                mConnMgr.removeSource(mSensorMapRecord.makeCode(),false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The whole stop runs while holding mStopLock, so a startObserving that checks mStopping
     * inside the lock waits until the channel is off and the disconnection has been reported.
     */
    public void stopObserving() {
        try {
            synchronized(mStopLock) {
                mStopping = true;
                mCollecting = false;
                enableChannel(false);
                onSensorDisconnection();
                mStopping = false;
                mStopLock.notifyAll();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each value is stamped with the wall clock time when it is delivered; the id argument is not
     * passed on.
     */
    public void newData(int id, double val)  {
        try {
            iSensorObserver.onNewData(System.currentTimeMillis(),val);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }
    /**
     * Forwards the message to the listener; a RemoteException is only printed.
     */
    public void onSensorError(String s) {
        try {
            iSensorStatusListener.onSensorError(s);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }
    public void setObserving(boolean b) {
        mObserving = b;
    }
    /**
     * Asks for the BLE link to be dropped, using the device id rather than its address.
     */
    public void disconnect() {
        SJRpc.Instance().sendMessage("disconnect-bluetooth-device", mDevice.getD2PIOId(), true);
    }
    /**
     * Native lookup of the sensor id for a device and channel; -1 means none was found.
     */
    public native int getVstSensorId(String address, int channel);
}
