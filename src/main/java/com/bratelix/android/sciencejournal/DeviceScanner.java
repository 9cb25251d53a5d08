/*
 * Finds supported sensor devices during a Bluetooth scan and hands them to a consumer. startScan
 * asks the backend through SJRpc to start discovery, then polls a native device list every 3
 * seconds on its own handler thread. Each entry becomes a DiscoverableDevice, is filtered by name
 * prefix, set up with the connection manager, stored by address and reported. Polling ends by
 * itself after seven rounds, or earlier through stopScan, which also tells the consumer the scan
 * is done.
 */
package com.bratelix.android.sciencejournal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.IDeviceConsumer;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class DeviceScanner {

    private Context mBaseContext;
    private IDeviceConsumer          mDeviceConsumer;
    /**
     * Keyed by Bluetooth address; a device seen on a later poll replaces the stored object under
     * the same key and keeps its place in the order.
     */
    private Map<String, DiscoverableDevice> mDiscoveredDevices = new LinkedHashMap<>();
    private Handler                  mHandler;
    private HandlerThread            mHandlerThread;
    private SensorConnManager        mSensorConnManager;
    private boolean                  mStopped = true;

    public DeviceScanner() {

    }

    /**
     * Given a bluetooth device name (like "GDX-FOR" ), tells if we should
     * attempt to create a sensor object for this device.
     * @param name
     * @return true if the name starts with a whitelisted prefix, false otherwise.
     */
    boolean whiteListed( String name ) {

        if( name == null ) {
            return false;
        }
        // A case-sensitive prefix test: "GDX-FOR 1" passes, while "gdx-for" and " GDX-FOR" do not.
        if (!name.startsWith("GDX-FOR") &&
                !name.startsWith("GDX-TMP") &&
                !name.startsWith("GDX-HD") &&
                !name.startsWith("GDX-CO2") &&
                !name.startsWith("GDX-ACC") &&
                !name.startsWith("GDX-3MG") &&
                !name.startsWith("GDX-GP") &&
                !name.startsWith("GDX-LC") &&
                !name.startsWith("GDX-SND") &&
                !name.startsWith("GDX-PH") &&
                !name.startsWith("GDX-EA") &&
                !name.startsWith("GDX-VOLT") &&
                !name.startsWith("Polar") &&
                !name.startsWith("GDX-O2")) {
            return false;
        }
        return true;
    }

    private void onDeviceFound(DiscoverableDevice device) {
        if( device == null ) {
            return;
        }
        if( !whiteListed(device.getName()) ) {
            return;
        }
        // Setup runs before the device is stored and reported, so getDevice called from the
        // consumer's callback already finds it.
        SensorFactory.SetupDevice(device, mSensorConnManager );

        mDiscoveredDevices.put(device.getDevice().getAddress(),device);

        try {
            if( mDeviceConsumer != null ) {
                // Runs on each poll for each listed device, so the consumer can hear of the same
                // address several times in one scan.
                mDeviceConsumer.onDeviceFound( device.getDevice().getAddress(), device.getName(), null );
            }
        } catch( RemoteException e ) {
            e.printStackTrace();
        }
    }


    public void startScan() {
        Log.d("VST","startScan");
        // This is only queued on SJRpc's request thread, and the method does not wait for a reply;
        // Init must already have run.
        SJRpc.Instance().sendMessage("start-bluetooth-discovery", (String) null, false );
        mHandlerThread = new HandlerThread("DeviceScanner");
        mHandlerThread.start();
        mHandler =  new Handler(mHandlerThread.getLooper());
        mStopped = false;
        mHandler.post(new Runnable()  {
            // Polls 0 through 5 reschedule themselves and poll 6 calls stopScan, so there are
            // seven polls and the last comes about 18 seconds after the first.
            int count = 0;
            @Override
            public void run() {
                if( mStopped ) {
                    return;
                }
                // The map's lock is held across the native calls and every store of one refresh.
                synchronized( mDiscoveredDevices ) {
                    List<DiscoverableDevice> devices = NativeGetDevices();
                    for (DiscoverableDevice d : devices) {
                        if (d != null) {
                            onDeviceFound(d);
                        }
                    }
                }
                if ( count > 5 ) {
                    stopScan();
                } else if( mStopped == false ) {
                    mHandler.postDelayed(this, 3000);
                }
                count++;
            }
        });
    }

    private List<DiscoverableDevice> NativeGetDevices() {
        List<DiscoverableDevice> devices = new LinkedList<>();
        int deviceCount = NativeDeviceCount();
        for(int i = 0; i < deviceCount; i++) {
            DiscoverableDevice d = NativeGetNthDevice( i );
            if( d != null ) {
                devices.add( d );
            }
        }
        return devices;
    }

    private DiscoverableDevice NativeGetNthDevice( int n ) {

        String rsiAdv = NativeGetNthDeviceAddress(n);
        if( rsiAdv != null ) {
            String name;
            String address;
            String[] parts = TextUtils.split( rsiAdv, ";");
            // At least five ';'-separated fields are needed: field 3 gives the address and field 4
            // the name; shorter entries are logged and skipped.
            if( parts.length > 4 ) {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

                DiscoverableDevice d = new DiscoverableDevice();
                // The whole unsplit entry is kept as the device's id string.
                d.setD2PIOId(rsiAdv);
                BluetoothDevice  b = ba.getRemoteDevice(parts[3]);
                if (b != null) {
                    d.setDevice(b);
                }
                name = parts[4];
                if (name != null) {
                    d.setName(name);
                }
                address = parts[3];
                if( address != null ) {
                    d.setAddress(address);
                }
                return d;
            } else {
                Log.d("VST","address field missing from elliott rsi" + rsiAdv );
            }
        }
        return null;
    }

    /**
     * Ends a running scan once: polling stops, the consumer, if any, is told, and the handler
     * thread is quit.
     */
    public void stopScan() {
        // This is sent on every call, even when no scan is running; the rest happens once per
        // scan.
        SJRpc.Instance().sendMessage( "stop-bluetooth-discovery", (String) null, false );
        if (mStopped == false) {
            mStopped = true;
            if( mDeviceConsumer != null ) {
                try {
                    mDeviceConsumer.onScanDone();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // quitSafely drops the pending delayed poll; a poll that is already due still runs,
            // but returns at once because mStopped is set.
            mHandlerThread.quitSafely();
        }
    }

    public DiscoverableDevice getDevice(String address) {
        return mDiscoveredDevices.get( address );
    }

    public void setBaseContext(Context baseContext) {
        mBaseContext = baseContext;
    }

    public void setConsumer(IDeviceConsumer consumer) {
        mDeviceConsumer = consumer;
    }

    public void setConnManager(SensorConnManager cm) {
        mSensorConnManager = cm;
    }

    private native int NativeDeviceCount();
    private native String NativeGetNthDeviceAddress(int N);

}
