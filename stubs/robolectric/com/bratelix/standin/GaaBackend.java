/*
 * Stand-in for gaa-backend, the app's native library that drives the Go Direct devices over
 * Bluetooth, and for the devices themselves: neither can be had here. Under Robolectric the
 * project's native methods reach it through the shadows below, registered in
 * robolectric.properties. A run gives it its devices; it answers every JSON-RPC message from a
 * thread of its own, as the native side does, and sends readings on the project's own JNITimer.
 */
package com.bratelix.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.bratelix.android.backend.AndroidModuleInterface;
import com.bratelix.android.sciencejournal.SensorConnManager;
import com.bratelix.android.sciencejournal.SensorSource;
import com.bratelix.android.util.JNITimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothManager;

public class GaaBackend {

    /** One device: its name, its Bluetooth address and, per channel, the readings it will send. */
    public static class Device {
        final String name;
        final String address;
        final boolean refuses;
        final Map<Integer, List<Double>> readings = new ConcurrentHashMap<>();
        final Map<Integer, Integer> sent = new ConcurrentHashMap<>();
        final Set<Integer> enabled = ConcurrentHashMap.newKeySet();
        volatile boolean connected;
        JNITimer timer;

        Device(String name, String address, boolean refuses) {
            this.name = name;
            this.address = address;
            this.refuses = refuses;
        }

        /** The device's entry in the backend's list: the address at index 3, the name at 4. */
        String entry() {
            return "BLE;GoDirect;" + sDevices.indexOf(this) + ";" + address + ";" + name;
        }
    }

    private static final List<Device> sDevices = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> sMessages = new CopyOnWriteArrayList<>();
    private static final ExecutorService sThread = Executors.newSingleThreadExecutor();
    private static volatile boolean sInRange;
    private static volatile SensorConnManager sConnMgr;

    /**
     * Takes the devices of a run, one a line: "name;address;channel=reading,reading,...", with
     * more channels as further fields, and a last field "refuses" for a device that never connects.
     * Blank lines and lines starting with '#' are skipped.
     */
    public static void load(List<String> lines) {
        sDevices.clear();
        sMessages.clear();
        sInRange = false;
        ShadowBluetoothManager.reset();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";");
            Device device = new Device(fields[0].trim(), fields[1].trim(),
                    fields[fields.length - 1].trim().equals("refuses"));
            for (int i = 2; i < fields.length; i++) {
                String[] channel = fields[i].split("=");
                if (channel.length == 2) {
                    List<Double> values = new ArrayList<>();
                    for (String value : channel[1].split(",")) {
                        values.add(Double.valueOf(value.trim()));
                    }
                    device.readings.put(Integer.valueOf(channel[0].trim()), values);
                }
            }
            sDevices.add(device);
        }
    }

    /** Every message that the project sent, in order. */
    public static List<JSONObject> messages() {
        return sMessages;
    }

    /** The device reports an error, as the native library does through onSensorError. */
    public static void reportSensorError(String address) {
        sConnMgr.onSensorError(byAddress(address).entry());
    }

    /** A connection attempt failed, as the native library reports it. */
    public static void reportConnectionFailure(String address) {
        sConnMgr.onSensorConnectionFailure(address);
    }

    static void onMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            sMessages.add(message);
            int id = message.getInt("id");
            sThread.execute(() -> {
                try {
                    handle(message.getString("method"), message.opt("params"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sConnMgr.sjNotifyResponseId(id);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void handle(String method, Object params) throws JSONException {
        JSONObject args = params instanceof JSONObject ? (JSONObject) params : null;
        Device device;
        switch (method) {
            case "start-bluetooth-discovery":
                sInRange = true;
                break;
            case "connect-bluetooth-device":
                device = byEntry((String) params);
                if (device != null && !device.refuses) {
                    setConnected(device, true);
                }
                break;
            case "disconnect-bluetooth-device":
                device = byEntry((String) params);
                if (device != null && device.connected) {
                    setConnected(device, false);
                    sConnMgr.disconnectionComplete(device.entry());
                }
                break;
            case "enable-device-channel":
                device = byEntry(args.getString("deviceId"));
                if (args.getBoolean("enable")) {
                    device.enabled.add(args.getInt("channelId"));
                } else {
                    device.enabled.remove(args.getInt("channelId"));
                }
                break;
            case "set-live-readout-refresh-rate":
                device = byEntry(args.getString("deviceAddress"));
                if (device.timer == null) {
                    device.timer = new JNITimer();
                    device.timer.start(device.address, args.getInt("refreshRate"));
                }
                break;
            default:
                break;
        }
    }

    /** The device's connection as the system lists it, then the report to the project. */
    private static void setConnected(Device device, boolean connected) {
        device.connected = connected;
        if (!connected && device.timer != null) {
            device.timer.stop();
            device.timer = null;
        }
        ShadowBluetoothManager.reset();
        BluetoothManager manager = sConnMgr.getContext().getSystemService(BluetoothManager.class);
        ShadowBluetoothManager shadow = Shadow.extract(manager);
        for (Device d : sDevices) {
            if (d.connected) {
                shadow.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address));
            }
        }
        sConnMgr.connection(connected, device.entry());
    }

    /** One tick of a device's timer: the next reading of each enabled channel. */
    static void onTimer(String address) {
        Device device = byAddress(address);
        for (int channel : device.enabled) {
            List<Double> values = device.readings.get(channel);
            int next = device.sent.getOrDefault(channel, 0);
            if (values != null && next < values.size()) {
                device.sent.put(channel, next + 1);
                sConnMgr.newSensorData(column(device, channel), values.get(next));
            }
        }
    }

    private static int column(Device device, int channel) {
        return sDevices.indexOf(device) * 100 + channel;
    }

    private static Device byEntry(String entry) {
        for (Device d : sDevices) {
            if (d.entry().equals(entry)) {
                return d;
            }
        }
        return null;
    }

    private static Device byAddress(String address) {
        for (Device d : sDevices) {
            if (d.address.equals(address)) {
                return d;
            }
        }
        return null;
    }

    @Implements(AndroidModuleInterface.class)
    public static class ShadowAndroidModuleInterface {
        @Implementation
        protected static void sendMessage(String message) {
            onMessage(message);
        }
    }

    @Implements(SensorConnManager.class)
    public static class ShadowSensorConnManager {
        @Implementation
        protected void SetNativeConnMgr(SensorConnManager connMgr) {
            sConnMgr = connMgr;
        }

        @Implementation
        protected boolean isDevicePresent(String address) {
            return sInRange && byAddress(address) != null;
        }
    }

    @Implements(className = "com.bratelix.android.sciencejournal.DeviceScanner")
    public static class ShadowDeviceScanner {
        @Implementation
        protected int NativeDeviceCount() {
            return sInRange ? sDevices.size() : 0;
        }

        @Implementation
        protected String NativeGetNthDeviceAddress(int n) {
            return sDevices.get(n).entry();
        }
    }

    @Implements(SensorSource.class)
    public static class ShadowSensorSource {
        @Implementation
        protected int getVstSensorId(String entry, int channel) {
            Device device = byEntry(entry);
            return device != null && device.connected && device.enabled.contains(channel)
                    ? column(device, channel) : -1;
        }
    }

    @Implements(JNITimer.class)
    public static class ShadowJNITimer {
        @Implementation
        protected void CallJNITimerFunction(String timerId) {
            onTimer(timerId);
        }
    }
}
