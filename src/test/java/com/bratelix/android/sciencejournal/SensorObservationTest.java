/*
 * Drives a ScienceJournal client against devices loaded into GaaBackend and checks the status
 * events and readings it records while observing one Force channel. Each run loads its devices,
 * scans for devices and for the sensors at ADDRESS, then starts observing CODE. Readings arrive on
 * the backend's timer, so tests advance time with runClock until a count of readings is reached or
 * a limit runs out. statuses keeps only connection and error events, so each test can compare that
 * sequence apart from the readings.
 */
package com.bratelix.android.sciencejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratelix.example.ScienceJournal;
import com.bratelix.graphicalanalysis.R;
import com.bratelix.standin.GaaBackend;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Science Journal observes a sensor through the bound service: connect, readings, stop, faults. */
@RunWith(RobolectricTestRunner.class)
public class SensorObservationTest {
    private static final String ADDRESS = "F4:60:77:10:2A:01";
    /**
     * The sensor code has the form name;address;channel, the same form SensorFactoryTest expects
     * from makeCode.
     */
    private static final String CODE = "Force;" + ADDRESS + ";1";
    private ScienceJournal sj;

    /**
     * Both scans must come before startObserving. Without them the sensor is unknown and observing
     * fails at once, as aSensorThatNoScanFoundGivesAnError checks.
     */
    private void observe(String device) throws Exception {
        GaaBackend.load(List.of(device));
        sj = new ScienceJournal(false);
        sj.scanDevices();
        sj.scanSensors(ADDRESS);
        sj.startObserving(CODE);
    }

    /**
     * Reads the message from the application's resources, so expected errors follow the app's own
     * strings.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private List<String> statuses() {
        // Drops data events and the found and done events of the scans, leaving the connecting,
        // connected, disconnected and error events.
        return sj.events.stream().filter(e -> !e.startsWith("data") && !e.contains("found") && !e.contains("done"))
                .collect(Collectors.toList());
    }

    @Test
    public void observingConnectsThenGivesTheReadingsInOrder() throws Exception {
        // Channel 1 of the device sends 1.5, 2.5 and 3.5, one per timer tick.
        observe("GDX-FOR 072001P5;" + ADDRESS + ";1=1.5,2.5,3.5");
        sj.runClock(() -> sj.readings.size() == 3, 10000);
        assertEquals(List.of("connecting", "connected"), statuses());
        assertEquals(List.of(1.5, 2.5, 3.5), sj.readings);
        sj.settle();
    }

    @Test
    public void observingWorksAgainWhenTheServiceIsBoundAfterItWasDestroyed() throws Exception {
        // load clears the devices and messages of the first pass. The second pass therefore starts
        // with a fresh backend and binds the service again after unbind.
        observingConnectsThenGivesTheReadingsInOrder();
        sj.stopObserving(CODE);
        sj.unbind();
        observingConnectsThenGivesTheReadingsInOrder();
    }

    @Test
    public void stoppingDisconnectsAndTheReadingsStop() throws Exception {
        observe("GDX-FOR 072001P5;" + ADDRESS + ";1=1,2,3,4,5,6");
        sj.runClock(() -> sj.readings.size() == 2, 10000);
        sj.stopObserving(CODE);
        // A condition that is never true runs the whole limit, so any reading sent after the stop
        // would show up in the list.
        sj.runClock(() -> false, 2000);
        assertEquals(List.of("connecting", "connected", "disconnected"), statuses());
        assertEquals(List.of(1.0, 2.0), sj.readings);
    }

    @Test
    public void aSensorThatNoScanFoundGivesAnError() throws Exception {
        GaaBackend.load(List.of("GDX-FOR 072001P5;" + ADDRESS + ";1=1"));
        sj = new ScienceJournal(false);
        // No scan ran, so the only event is the error; no connecting event comes before it.
        sj.startObserving(CODE);
        assertEquals(List.of("error: " + text(R.string.forget_reselect_device)), sj.events);
        sj.settle();
    }

    @Test
    public void aRefusingDeviceGivesAnErrorAndNoReadings() throws Exception {
        // The last field "refuses" makes GaaBackend ignore the connect request. The status
        // therefore never reaches connected.
        observe("GDX-FOR 072001P5;" + ADDRESS + ";1=1,2;refuses");
        sj.runClock(() -> false, 2000);
        assertEquals(List.of("connecting", "error: " + text(R.string.forget_reselect_device)), statuses());
        assertTrue(sj.readings.isEmpty());
        sj.settle();
    }

    @Test
    public void backendSensorErrorGivesDeviceErrorAndDropsTheSource() throws Exception {
        reportFault(() -> GaaBackend.reportSensorError(ADDRESS), R.string.device_error);
    }

    @Test
    public void backendConnectionFailureGivesFailedToConnectAndDropsTheSource() throws Exception {
        reportFault(() -> GaaBackend.reportConnectionFailure(ADDRESS), R.string.failed_to_connect);
    }

    private void reportFault(Runnable report, int message) throws Exception {
        observe("GDX-FOR 072001P5;" + ADDRESS + ";1=1,2,3,4");
        // One reading shows the device is connected and sending before the fault is reported.
        sj.runClock(() -> sj.readings.size() == 1, 10000);
        report.run();
        // The backend disconnects the device, then the service looks for it again; wait for both.
        for (int i = 0; i < 2000 && !GaaBackend.messages().stream().map(m -> m.optString("method"))
                .collect(Collectors.joining(" ")).matches(".*disconnect-bluetooth-device .*stop-bluetooth-discovery.*"); i++) {
            Thread.sleep(10);
        }
        // The device is back in range, so the first poll for it ends the replacement.
        assertTrue(GaaBackend.messages().stream().map(m -> m.optString("method")).collect(Collectors.joining(" "))
                .endsWith("disconnect-bluetooth-device start-bluetooth-discovery -poll-devices stop-bluetooth-discovery"));
        sj.settle();
        // The backend's disconnect stopped the device's timer, so running time here adds no
        // readings after the first.
        sj.runClock(() -> false, 1000);
        sj.stopObserving(CODE);
        assertEquals(List.of("connecting", "connected", "error: " + text(message)), statuses());
        assertEquals(List.of(1.0), sj.readings);
    }
}
