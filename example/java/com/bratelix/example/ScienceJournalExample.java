package com.bratelix.example;

import com.bratelix.standin.GaaBackend;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Science Journal binds VSTSensorService, scans for the devices that the devices file gives the
 * backend stand-in, scans each one's sensors, and observes the first sensor of each. Run it with
 * the README's command; it prints what Science Journal gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ScienceJournalExample {

    @Test
    public void run() throws Exception {
        GaaBackend.load(Files.readAllLines(Paths.get(System.getProperty("devices", "example/devices.txt"))));
        ScienceJournal sj = new ScienceJournal(true);
        sj.log("name: " + sj.call(sj.discoverer::getName));
        sj.scanDevices();
        for (String address : sj.devices.keySet()) {
            int before = sj.sensors.size();
            sj.scanSensors(address);
            if (sj.sensors.size() == before) {
                continue;
            }
            // The first sensor this scan found sits at the size before the scan.
            String code = sj.sensors.get(before);
            sj.log("observing " + code);
            sj.startObserving(code);
            // Readings are awaited only when "connected" is the last event after startObserving.
            if (sj.events.get(sj.events.size() - 1).equals("connected")) {
                // seen[0] is the last reading count, -1 so the first check resets it. seen[1] is
                // ms since it changed. Each check adds 100, so 31 checks with no new reading give
                // 3100 > 3000 and stop.
                int[] seen = {-1, 0};
                // Readings arrive on the device's own period; stop once 3 s pass with none.
                sj.runClock(() -> {
                    if (sj.readings.size() != seen[0]) {
                        seen[0] = sj.readings.size();
                        seen[1] = 0;
                    }
                    return (seen[1] += 100) > 3000;
                }, 60000);
                sj.stopObserving(code);
            }
        }
    }
}
