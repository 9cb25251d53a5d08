/*
 * Holds one device channel's description: channel number, name, units, typical delta and sensor
 * id. Its code comes from that sensor id.
 */
package com.bratelix.android.sciencejournal;

import android.content.Context;

class SensorMapRecord {
    public int mChannel;

    static int count;
    @Override
    public String toString() {
        return "SensorMapRecord{" +
                "sensorId=" + sensorId +
                ", mTypicalDelta=" + mTypicalDelta +
                ", mUnits='" + mUnits + '\'' +
                '}';
    }

    private boolean mConnected = false;

    public boolean getConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    private final DiscoverableDevice mDevice;
    private final SensorConnManager mConnMgr;
    private RemoteSensorId sensorId;

    public void newData(int channel,double data) {
    }
    public double mTypicalDelta;
    public String mName;
    public String mUnits;

    public int mVstUdmSensorId;

    public SensorMapRecord(DiscoverableDevice dev, SensorConnManager mgr, int n) {
        mDevice = dev;
        mConnMgr = mgr;
        mChannel = n;
        // mName is still null here, so the initial sensor id has no name until setSensorId
        // replaces it.
        sensorId = new RemoteSensorId(mName,mDevice.getAddress(),mChannel);
    }

    public RemoteSensorId getSensorId() {
        return sensorId;
    }

    public void setSensorId(RemoteSensorId remoteSensorId) {
        sensorId = remoteSensorId;
    }

    public String makeCode() {
        return sensorId.makeCode();
    }

    /**
     * Returns the same code as makeCode and ignores both arguments.
     */
    public String getSensorName(Context ctx, DiscoverableDevice dev) {
        return sensorId.makeCode();
    }

}
