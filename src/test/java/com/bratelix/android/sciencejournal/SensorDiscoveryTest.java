/*
 * Loads three devices into GaaBackend and binds VSTSensorService through the ScienceJournal
 * helper, then checks the name the service gives, which devices a scan reports, the callbacks of a
 * sensor scan, and the first messages sent to the backend. Tests that leave the backend work
 * running call settle, so queued messages are answered before the test ends.
 */
package com.bratelix.android.sciencejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratelix.example.ScienceJournal;
import com.bratelix.standin.GaaBackend;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Science Journal binds the service, asks its name and scans devices and sensors. */
@RunWith(RobolectricTestRunner.class)
public class SensorDiscoveryTest {
    private static final String FORCE = "F4:60:77:10:2A:01";
    private static final String TEMPERATURE = "F4:60:77:10:2A:02";

    private ScienceJournal bindWithDevices() {
        // Of the three lines, the middle device is not reported by a device scan, as
        // scanReportsWhitelistedDevicesThenDone asserts.
        GaaBackend.load(List.of(
                "GDX-FOR 072001P5;" + FORCE + ";1=1.0",
                "Thermo Printer;F4:60:77:10:2A:09;1=5",
                "GDX-TMP 0F1002A3;" + TEMPERATURE + ";1=20.0"));
        // echo is false, so callbacks are kept in the helper's lists without printing.
        return new ScienceJournal(false);
    }

    @Test
    public void givesItsName() throws Exception {
        ScienceJournal sj = bindWithDevices();
        // The name call runs on a worker thread while the main Looper runs, as a binder call
        // would.
        assertEquals("Bratelix Go Direct Sensors", sj.call(sj.discoverer::getName));
        // Science Journal may unbind after asking only the name; the service is then destroyed.
        sj.unbind();
    }

    @Test
    public void scanReportsWhitelistedDevicesThenDone() throws Exception {
        ScienceJournal sj = bindWithDevices();
        sj.scanDevices();
        // Map equality ignores order, so this checks only which addresses and names were found,
        // not the order they arrived in.
        assertEquals(Map.of(FORCE, "GDX-FOR 072001P5", TEMPERATURE, "GDX-TMP 0F1002A3"), sj.devices);
        assertEquals("device scan done", sj.events.get(sj.events.size() - 1));
        sj.settle();
    }

    @Test
    public void sensorScanGivesEachChannelWithNameAndUnits() throws Exception {
        ScienceJournal sj = bindWithDevices();
        sj.scanDevices();
        sj.scanSensors(TEMPERATURE);
        // The last two events are the one sensor line, with its name, units in brackets and code,
        // and then the scan's done line.
        assertEquals(List.of("sensor found: Temperature [°C] Temperature;" + TEMPERATURE + ";1",
                "sensor scan done: " + TEMPERATURE), sj.events.subList(sj.events.size() - 2, sj.events.size()));
        sj.settle();
    }

    @Test
    public void backendInitCarriesSensorMapAndFeatureFlags() throws Exception {
        ScienceJournal sj = bindWithDevices();
        sj.scanDevices();
        // settle waits until every queued message is sent and answered, so the messages list is
        // complete before it is read.
        sj.settle();
        List<JSONObject> messages = GaaBackend.messages();
        JSONObject init = messages.get(0);
        assertEquals("init", init.getString("method"));
        // Both sides are parsed and printed by JSONObject, so whitespace and layout in the asset
        // file do not affect the comparison.
        assertEquals(asset("sensormap.json"), init.getJSONObject("params").getJSONObject("sensorMap").toString());
        assertEquals(asset("featureFlags.json"), init.getJSONObject("params").getJSONObject("featureFlags").toString());
        // The order is checked too: init first, then these two methods at indexes 1 and 2.
        assertEquals("sw::ignore-added-sensors", messages.get(1).getString("method"));
        assertEquals("session-starting", messages.get(2).getString("method"));
    }

    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // More than two characters rules out an empty file or a bare "{}", which has length 2.
            assertTrue(json.length() > 2);
            return new JSONObject(json).toString();
        }
    }
}
