/*
 * Identifies a remote sensor by name, device address and channel number, and can pass between
 * processes as a Parcelable. Its text form is three ';'-separated fields, read by the String
 * constructor and written by makeCode. So "n;a;2" becomes name n, address a and channel 2, and
 * makeCode gives the same text back. A missing channel number is stored as -1.
 */
package com.bratelix.android.sciencejournal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RemoteSensorId implements Parcelable {

    protected RemoteSensorId(Parcel in) {
        // Reads fields in the order writeToParcel writes them, so the two must change together.
        mName = in.readString();
        mAddress = in.readString();
        mChannelNum = in.readInt();
    }

    public static final Creator<RemoteSensorId> CREATOR = new Creator<RemoteSensorId>() {
        @Override
        public RemoteSensorId createFromParcel(Parcel in) {
            return new RemoteSensorId(in);
        }

        @Override
        public RemoteSensorId[] newArray(int size) {
            return new RemoteSensorId[size];
        }
    };

    public RemoteSensorId(String sensorId) {
        // Fewer than three fields throws an index exception, and a non-numeric third field throws
        // NumberFormatException.
        String parts[] = TextUtils.split( sensorId, ";");
        mName = parts[0];
        mAddress = parts[1];
        mChannelNum = Integer.valueOf(parts[2]);
    }

    public RemoteSensorId( String name, String address, Integer channelNum ) {
        mName = name;
        mAddress = address;
        mChannelNum = channelNum;

        if( channelNum == null ) {
            mChannelNum = -1;
        }

    }

    public String mName;
    public String mAddress;
    public Integer mChannelNum = -1;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteSensorId that = (RemoteSensorId) o;

        if (mAddress != null ? !mAddress.equals(that.mAddress) : that.mAddress != null)
            return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        return mChannelNum != null ? mChannelNum.equals(that.mChannelNum) : that.mChannelNum == null;
    }

    @Override
    public int hashCode() {
        // The name is left out of the hash but used in equals, which still gives equal ids equal
        // hashes.
        int result = mAddress != null ? mAddress.hashCode() : 0;
        result = 31 * result + (mChannelNum != null ? mChannelNum.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        return "RemoteSensorId{" +
                "mAddress='" + mAddress + '\'' +
                ", mChannelNum=" + mChannelNum +
                '}';
    }

    public String makeCode() {
        return TextUtils.join( ";", new String[] {mName,
                mAddress,
                mChannelNum == null ? "-1" : mChannelNum.toString()} );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeInt(mChannelNum);
    }
}
