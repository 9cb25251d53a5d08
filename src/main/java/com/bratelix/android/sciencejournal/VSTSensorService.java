/*
 * Android bound service whose binder answers Science Journal's discoverer and connector calls for
 * scanned devices. Each binder entry point first calls VSTInit, which on its first run sets up
 * SJRpc, the sensor factory, the connection manager and the native environment. It then sends
 * "init" with the sensor map and feature flags read from the assets. scanDevices starts the shared
 * DeviceScanner, scanSensors reports the channels of a device that scanner has found, and the
 * connector starts or stops observation through SensorConnManager. onDestroy shuts SJRpc down only
 * if initialization ran.
 */
package com.bratelix.android.sciencejournal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.IDeviceConsumer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConnector;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConsumer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorDiscoverer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorStatusListener;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.SensorAppearanceResources;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.SensorBehavior;
import com.bratelix.android.backend.AndroidModuleInterface;
import com.bratelix.android.backend.GdxEnv;
import com.bratelix.android.common.GdxEnvCommon;
import com.bratelix.graphicalanalysis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that exposes Bratelix devices to Science Journal through the scalar-input
 * discoverer and connector interfaces.
 */
public class VSTSensorService extends Service {
    static {
        // Loads the gaa-backend native library once, when the class is loaded and before any
        // instance calls VSTInit.
        System.loadLibrary("gaa-backend");
    }


    private SensorConnManager mSensorConnManager;
    /**
     * Null until the first onBind, then counts binds; nothing shown here ever decreases it.
     */
    private Integer mBindCount = null;

    /**
     * Created in the constructor, so it exists before VSTInit; startObserving and scanSensors can
     * only find devices this scanner has found.
     */
    private DeviceScanner mDeviceScanner;
    private SensorConnector mSensorConnector;
    private String name = "Bratelix Go Direct Sensors";
    /**
     * mInitLock guards mInit, so concurrent binder calls run the body of VSTInit only once.
     */
    Object mInitLock = new Object();
    boolean mInit = false;
    private GdxEnv mGdxEnv;

    public VSTSensorService() {
        mDeviceScanner = new DeviceScanner();
    }

    /**
     * SJRpc.Init comes first because dataCollectionInit sends through SJRpc.Instance. mInit is set
     * only at the end, so if a step throws, the next binder call runs the whole sequence again.
     */
    public void VSTInit(){
        synchronized (mInitLock) {
            if (!mInit) {
                SJRpc.Init(getBaseContext());
                SensorFactory.initialize(getBaseContext());
                if (mSensorConnector == null) {
                    mSensorConnector = new SensorConnector();
                }
                mSensorConnManager = new SensorConnManager(getBaseContext());
                mGdxEnv = GdxEnv.init(getBaseContext());
                GdxEnv.initJavaObjectsForJNI();
                GdxEnvCommon.init(getBaseContext());
                AndroidModuleInterface.init();
                this.mSensorConnManager.SetNativeConnMgr(mSensorConnManager);
                dataCollectionInit();
                mInit = true;
            }
        }
    }
    /**
     * Parses the feature flags asset on the AsyncTask thread pool and waits up to 10 s. It returns
     * null when the asset cannot be opened, the wait is interrupted or times out, or the JSON
     * fails to parse.
     */
    private JSONObject parseFeatureFlags(){
        FeatureFlagTask task = new FeatureFlagTask();
        JSONObject features = null;
        try {
            InputStream inputStream = getBaseContext().getAssets().open("featureFlags.json");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputStream);
            try {
                task.awaitResult();
                features = task.mFeatures;
            } catch(InterruptedException e){
                e.printStackTrace();
            }
        } catch(IOException e){
            e.printStackTrace();
        }
        if (features == null)
            Log.w("VSTSJ","feature flags parsed to null");
        return features;
    }
    /**
     * Same flow as parseFeatureFlags, but for sensormap.json, and it also uses FeatureFlagTask.
     */
    private JSONObject parseSensorMapJSON() {
        FeatureFlagTask task = new FeatureFlagTask();
        JSONObject sensorMap = null;
        try {
            InputStream inputStream = getBaseContext().getAssets().open("sensormap.json");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputStream);
            try {
                task.awaitResult();
                sensorMap = task.mFeatures;
            } catch(InterruptedException e){
                e.printStackTrace();
            }
        } catch(IOException e){
            e.printStackTrace();
        }
        if (sensorMap == null)
            Log.w("VSTSJ","sensormap parsed to null");
        return sensorMap;
    }
    private void dataCollectionInit(){
        JSONObject sensorMapObj = new JSONObject();
        try {
            // A null result from either parse goes into put as null, which with org.json removes
            // the key, so "init" is sent without it.
            sensorMapObj.put("sensorMap", parseSensorMapJSON());
            sensorMapObj.put("featureFlags", parseFeatureFlags());
        } catch(JSONException e){
            e.printStackTrace();
        }
        // Sends "init", then "sw::ignore-added-sensors", then "session-starting" with the fixed
        // data set settings.
        SJRpc.Instance().sendMessage("init", sensorMapObj, false);
        JSONObject dataCollectionInit = new JSONObject();
        try {
            dataCollectionInit.put("empty", false);
            dataCollectionInit.put("datasetName","Data Set 1");
            dataCollectionInit.put("sessionType","DataCollection");
        } catch(JSONException e){
            e.printStackTrace();
        }
        SJRpc.Instance().sendMessage("sw::ignore-added-sensors",false,false);
        SJRpc.Instance().sendMessage("session-starting",dataCollectionInit,false);

    }

    /**
     * Reads the whole stream as UTF-8 on a worker thread, joining lines without their terminators,
     * then parses it as one JSON object. awaitResult blocks the caller until onPostExecute has
     * stored the result.
     */
    class FeatureFlagTask extends AsyncTask<InputStream, Void, JSONObject> {
        public JSONObject mFeatures;
        boolean mDone;
        Object lock = new Object();
        protected JSONObject doInBackground(InputStream... streams) {
            StringBuilder json = new StringBuilder();
            try {
                try {
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(streams[0], "UTF-8"));
                    String iter = null;
                    while ((iter = buffr.readLine()) != null) {
                        json.append(iter);
                    }
                    // On an IOException the text read so far is still parsed; empty or partial
                    // text gives a JSONException, and the result is null.
                    buffr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Waits until onPostExecute has delivered the result, or 10 s in all have passed. The
         * result may come before this wait, and a wakeup may come before the result.
         */
        void awaitResult() throws InterruptedException {
            synchronized (lock) {
                long end = System.currentTimeMillis() + 10000;
                // The loop checks mDone again after each wakeup and waits only for the time left;
                // for example, a wakeup at 3 s without a result waits about 7 s more.
                for (long left = 10000; !mDone && left > 0; left = end - System.currentTimeMillis()) {
                    lock.wait(left);
                }
            }
        }
        protected void onPostExecute(JSONObject obj) {
            super.onPostExecute(obj);
            mFeatures = obj;
            synchronized (lock) {
                // mDone is set inside the lock, so a waiter either sees it before waiting or is
                // woken by notifyAll.
                mDone = true;
                lock.notifyAll();
            }
        }
    }


    /**
     * Reads and parses the same way as FeatureFlagTask, storing the result in mSensorMap and
     * waking anything waiting on lock.
     */
    class SensorMapJSONTask extends AsyncTask<InputStream, Void, JSONObject> {
        public JSONObject mSensorMap;
        Object lock = new Object();
        protected JSONObject doInBackground(InputStream... streams) {
            StringBuilder json = new StringBuilder();
            try {
                try {
                    BufferedReader buffr = new BufferedReader(new InputStreamReader(streams[0], "UTF-8"));
                    String iter = null;
                    while ((iter = buffr.readLine()) != null) {
                        json.append(iter);
                    }
                    buffr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(JSONObject obj) {
            super.onPostExecute(obj);
            mSensorMap = obj;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a service whose binder calls have run VSTInit has an SJRpc to finish.
        if (mInit) {
            SJRpc.Instance().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Returned by every onBind; each method hands off to a service method that runs VSTInit first.
     */
    private final ISensorDiscoverer.Stub mBinder = new ISensorDiscoverer.Stub() {

        @Override
        public void scanDevices(IDeviceConsumer iDeviceConsumer) throws RemoteException {
            VSTSensorService.this.scanDevices(iDeviceConsumer);
        }

        @Override
        public void scanSensors(String device, ISensorConsumer iSensorConsumer) throws RemoteException {
            VSTSensorService.this.scanSensors(VSTSensorService.this.getBaseContext(), device, iSensorConsumer);
        }

        @Override
        public ISensorConnector getConnector() throws RemoteException {
            return VSTSensorService.this.getConnector();
        }

        @Override
        public String getName() {
            return VSTSensorService.this.getName();
        }
    };

    private class SensorConnector {
        public SensorConnector(){ }
        private final ISensorConnector.Stub stub = new ISensorConnector.Stub() {
            public void startObserving(java.lang.String sensorId,
                                       ISensorObserver iSensorObserver,
                                       ISensorStatusListener iSensorStatusListener,
                                       java.lang.String lastBehavior) throws RemoteException {
                // A call without a status listener is dropped with no reply, because errors can
                // only be reported through that listener.
                if (iSensorStatusListener != null)
                    SensorConnector.this.startObserving(sensorId,iSensorObserver, iSensorStatusListener, lastBehavior);
            }
            public void stopObserving(java.lang.String s) throws RemoteException {
                SensorConnector.this.stopObserving(s);
            }
        };
        /**
         * Stops any scan in progress, then finds the device by the address parsed from sensorId.
         * An address the scanner does not know is reported as forget_reselect_device instead of
         * being observed.
         */
        public void startObserving(java.lang.String sensorId, ISensorObserver iSensorObserver, ISensorStatusListener iSensorStatusListener, java.lang.String lastBehavior) throws RemoteException {
            VSTInit();
            RemoteSensorId rsId = new RemoteSensorId(sensorId);
            VSTSensorService.this.mDeviceScanner.stopScan();
            DiscoverableDevice device = VSTSensorService.this.mDeviceScanner.getDevice(rsId.mAddress);
            if (device != null)
                VSTSensorService.this.mSensorConnManager.startObserving(rsId, VSTSensorService.this.getBaseContext(), device, iSensorObserver, iSensorStatusListener);
            else
                iSensorStatusListener.onSensorError(VSTSensorService.this.getString(R.string.forget_reselect_device));
        }

        public void stopObserving(java.lang.String s) throws RemoteException {
            VSTInit();
            RemoteSensorId rsId = new RemoteSensorId(s);
            VSTSensorService.this.mSensorConnManager.stopObserving(rsId);
        }
        public IBinder asBinder() {
            return stub;
        }
    }
    /**
     * Reports each channel of a scanned device as one sensor, keyed by its record's makeCode, and
     * then calls onScanDone once. An unknown device gives only onScanDone.
     */
    private void scanSensors(Context context, String device, ISensorConsumer iSensorConsumer) throws RemoteException {
        VSTInit();
        DiscoverableDevice idevice = mDeviceScanner.getDevice(device);
        // A device not found by an earlier scan has no sensors to report.
        if (idevice == null) {
            iSensorConsumer.onScanDone();
            return;
        }
        for (InterfaceChannel c : idevice.getChannels()) {
            SensorAppearanceResources appearance = new SensorAppearanceResources();
            if (this.getPackageName().equals("com.bratelix.graphicalanalysis"))
                appearance.iconId = this.getResources().getIdentifier("ic_bratelix_sensor_white24dp", "drawable", this.getPackageName());
            appearance.shortDescription = idevice.getSensor(c).mName;
            appearance.units = idevice.getSensor(c).mUnits;
            SensorBehavior behavior = new SensorBehavior();
            // Every sensor gets the same logging id and an expected rate of 2 samples per second.
            behavior.loggingId = "sensor logging id";
            behavior.expectedSamplesPerSecond = 2;
            behavior.shouldShowSettingsOnConnect = false;
            SensorMapRecord sens = idevice.getSensor(c);
            iSensorConsumer.onSensorFound(sens.makeCode(), sens.mName, behavior, appearance);
        }
        iSensorConsumer.onScanDone();
    }
    /**
     * Gives the scanner its context, consumer and connection manager before startScan is called.
     */
    private void scanDevices(IDeviceConsumer iDeviceConsumer) throws RemoteException{
        VSTInit();
        mDeviceScanner.setBaseContext(getBaseContext());
        mDeviceScanner.setConsumer(iDeviceConsumer);
        mDeviceScanner.setConnManager(mSensorConnManager);
        mDeviceScanner.startScan();
    }


    /**
     * Hands out the stub of the connector created in VSTInit.
     */
    private ISensorConnector getConnector() {
        VSTInit();
        return mSensorConnector.stub;
    }
    @Override
    public IBinder onBind(Intent intent) {
        if (mBindCount == null) {
            mBindCount = 1;
        } else {
            mBindCount++;
        }
        return mBinder;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
