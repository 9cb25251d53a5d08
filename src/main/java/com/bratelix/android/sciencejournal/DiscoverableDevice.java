/*
 * Holds what the scanner knows about one discovered device: its BluetoothDevice, name, address and
 * raw id string, plus a map from InterfaceChannel keys to SensorMapRecord entries. Channel keys
 * take the BluetoothDevice's address, so setDevice must run before addChannel, and lookups by
 * RemoteSensorId match on address and channel alone.
 */
package com.bratelix.android.sciencejournal;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DiscoverableDevice {
    private BluetoothDevice mBleDevice     = null;
    /**
     * Insertion order is kept, so getChannels and enumerateSensors list channels in the order they
     * were added.
     */
    private Map<InterfaceChannel, SensorMapRecord>      mChannels   = new LinkedHashMap<>();
    private String                             mName;
    private String                             mAddress;
    private String                             d2PIOId;

    public DiscoverableDevice() {

    }

    public void setDevice( BluetoothDevice d ) {
        mBleDevice = d;
    }

    public BluetoothDevice getDevice() {
        return mBleDevice;
    }

    public void setName( String name ) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setAddress( String address ) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public List<InterfaceChannel> getChannels() {
        // A copy, so changes to the returned list do not touch the map.
        return new ArrayList<>(mChannels.keySet());
    }

    public SensorMapRecord getSensor(InterfaceChannel channel) {
        return mChannels.get(channel);
    }

    public SensorMapRecord getSensor(RemoteSensorId rsi) {
        InterfaceChannel channel = InterfaceChannel.fromRsi(rsi);
        return mChannels.get( channel );
    }

    public void addChannel(int channel, SensorMapRecord sensor) {
        // Adding the same channel number again replaces its record.
        mChannels.put( new InterfaceChannel( mBleDevice.getAddress(), channel ), sensor );
    }

    public void setD2PIOId(String d2PIOId) {
        this.d2PIOId = d2PIOId;
    }

    public boolean hasConnections() {
        // With no channels, or none connected, the answer is false.
        for( SensorMapRecord sensor : mChannels.values() ) {
            if( sensor.getConnected() ) {
                return true;
            }
        }
        return false;
    }

    public String getD2PIOId() {
        return d2PIOId;
    }

    public void enumerateSensors() {
        StringBuffer sb = new StringBuffer();
        sb.append("Device ");
        sb.append( getName() );

        for( InterfaceChannel channel : mChannels.keySet() ) {
            SensorMapRecord sensorInfo = mChannels.get( channel );
            sb.append( channel );
            sb.append( sensorInfo );
            sb.append("\n");
        }

        // Logged at debug level under the tag "1ST-CHANNEL"; nothing is returned or stored.
        Log.d("1ST-CHANNEL",sb.toString() + "\n==================================");
    }
}
