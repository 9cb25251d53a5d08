/*
 * Stand-in for Science Journal's scalar-input sensor API (the app that binds VSTSensorService),
 * written from this project's own calls; no registry serves it.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISensorDiscoverer extends IInterface {
    String getName() throws RemoteException;

    void scanDevices(IDeviceConsumer consumer) throws RemoteException;

    void scanSensors(String deviceAddress, ISensorConsumer consumer) throws RemoteException;

    ISensorConnector getConnector() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no asInterface or onTransact: only direct in-process calls
     * reach it.
     */
    abstract class Stub extends Binder implements ISensorDiscoverer {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
