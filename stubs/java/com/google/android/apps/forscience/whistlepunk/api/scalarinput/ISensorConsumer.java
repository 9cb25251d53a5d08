/*
 * Stand-in for Science Journal's scalar-input sensor API (the app that binds VSTSensorService),
 * written from this project's own calls; no registry serves it.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISensorConsumer extends IInterface {
    void onSensorFound(String sensorAddress, String name, SensorBehavior behavior,
            SensorAppearanceResources appearance) throws RemoteException;

    void onScanDone() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no asInterface or onTransact: only direct in-process calls
     * reach it.
     */
    abstract class Stub extends Binder implements ISensorConsumer {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
