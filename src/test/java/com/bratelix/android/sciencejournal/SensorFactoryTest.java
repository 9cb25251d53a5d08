/*
 * Parses a two-device sensor map with SensorFactory, then sets up each test device with
 * SensorFactory.SetupDevice and reads back the code, unit symbol and typical delta of every
 * channel it gets. Both maps define a unit with ID 1, but with different symbols. The expected
 * strings therefore show that a channel's unit is looked up within its own device's map.
 */
package com.bratelix.android.sciencejournal;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorFactoryTest {
    /**
     * The test names its devices "TEST-A 0001" and "TEST-B 0002". The expected results show each
     * device getting the map whose ID starts its name.
     */
    private static final String MAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?><GDXMaps>"
            + "<GDXMap ID=\"TEST-A\"><Device ID=\"TEST-A\"><DataCollection><Delta Typical=\"0.25\"/></DataCollection></Device>"
            + "<Channels><Sensor Channel=\"1\" ID=\"a1\"><_Name>Force</_Name><BaseUnit>1</BaseUnit></Sensor>"
            + "<Sensor Channel=\"2\" ID=\"a2\"><_Name>Position</_Name><BaseUnit>2</BaseUnit></Sensor></Channels>"
            + "<Units><Unit ID=\"1\"><_Symbol>N</_Symbol></Unit><Unit ID=\"2\"><_Symbol>m</_Symbol></Unit></Units></GDXMap>"
            + "<GDXMap ID=\"TEST-B\"><Device ID=\"TEST-B\"><DataCollection><Delta Typical=\"2\"/></DataCollection></Device>"
            + "<Channels><Sensor Channel=\"1\" ID=\"b1\"><_Name>Temperature</_Name><BaseUnit>1</BaseUnit></Sensor></Channels>"
            + "<Units><Unit ID=\"1\"><_Symbol>°C</_Symbol></Unit></Units></GDXMap></GDXMaps>";

    private static List<String> channelsOf(String name, String address) {
        DiscoverableDevice device = new DiscoverableDevice();
        device.setName(name);
        device.setAddress(address);
        // The device also carries a BluetoothDevice, taken here from Robolectric's default adapter
        // for the same address.
        device.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        SensorFactory.SetupDevice(device, null);
        List<String> channels = new ArrayList<>();
        for (InterfaceChannel c : device.getChannels()) {
            SensorMapRecord r = device.getSensor(c);
            // Each entry reads as "code units delta". For example, "Force;00:11:22:33:44:01;1 N
            // 0.25" is the name, address and channel number, then the symbol N of unit 1, then the
            // Typical delta of 0.25.
            channels.add(r.makeCode() + " " + r.mUnits + " " + r.mTypicalDelta);
        }
        return channels;
    }

    @Test
    public void unitsMatchEachDeviceAndTypicalDeltaReachesItsChannels() {
        // Calling doInBackground directly parses the map on the test thread, so it is fully loaded
        // before channelsOf runs.
        new SensorFactory().doInBackground(new ByteArrayInputStream(MAP.getBytes(StandardCharsets.UTF_8)));

        assertEquals(List.of("Force;00:11:22:33:44:01;1 N 0.25", "Position;00:11:22:33:44:01;2 m 0.25"),
                channelsOf("TEST-A 0001", "00:11:22:33:44:01"));
        // Delta Typical="2" prints as 2.0 because it is held as a floating-point value. Unit ID 1
        // gives °C here, not the N that unit 1 means for TEST-A.
        assertEquals(List.of("Temperature;00:11:22:33:44:02;1 °C 2.0"),
                channelsOf("TEST-B 0002", "00:11:22:33:44:02"));
    }
}
