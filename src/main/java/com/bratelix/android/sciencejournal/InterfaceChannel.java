/*
 * Serves as a map key naming one channel on one device by device address and channel number.
 * Equality and hash both use the two fields and tolerate nulls. So two keys built separately, such
 * as ("AA", 2) and one made by fromRsi from an id with address "AA" and channel 2, find the same
 * entry.
 */
package com.bratelix.android.sciencejournal;

import java.util.Objects;

class InterfaceChannel {
    public final Integer mChannelNum;
    private final String  mDeviceAddress;

    public InterfaceChannel(String deviceAddress, Integer channelNum) {
        this.mDeviceAddress = deviceAddress;
        this.mChannelNum = channelNum;
    }

    public static InterfaceChannel fromRsi(RemoteSensorId rsi) {
        return new InterfaceChannel(rsi.mAddress, rsi.mChannelNum);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterfaceChannel that = (InterfaceChannel) o;
        return Objects.equals(mDeviceAddress, that.mDeviceAddress) &&
                Objects.equals(mChannelNum, that.mChannelNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDeviceAddress, mChannelNum);
    }

    @Override
    public String toString() {
        return "InterfaceChannel{" +
                "mDeviceAddress='" + mDeviceAddress + '\'' +
                ", mChannelNum=" + mChannelNum +
                '}';
    }
}
