package com.bratelix.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.bratelix.android.sciencejournal.SJRpc;
import com.bratelix.android.sciencejournal.VSTSensorService;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.IDeviceConsumer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConsumer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorDiscoverer;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorStatusListener;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.SensorAppearanceResources;
import com.google.android.apps.forscience.whistlepunk.api.scalarinput.SensorBehavior;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Science Journal's side of the binding, under Robolectric: it creates and binds VSTSensorService
 * as Android does, calls the binder from a worker thread as a binder thread would, and keeps the
 * main Looper (and, where the service waits on time, the clock) running meanwhile. Every callback
 * that Science Journal gets is kept in events, and printed when echo is set.
 */
public class ScienceJournal {
    /**
     * Callbacks arrive on the worker thread and the main Looper. These collections take writes
     * from both.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Maps address to name in the order of first report.
     */
    public final Map<String, String> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> sensors = new CopyOnWriteArrayList<>();
    public final List<Double> readings = new CopyOnWriteArrayList<>();
    public final ISensorDiscoverer discoverer;
    private final ServiceController<VSTSensorService> controller;
    private final boolean echo;

    public ScienceJournal(boolean echo) {
        this.echo = echo;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VSTSensorService.class);
        // Only create() runs here. onBind is called directly so the binder object can be used at
        // once.
        controller = Robolectric.buildService(VSTSensorService.class, intent).create();
        discoverer = (ISensorDiscoverer) controller.get().onBind(intent);
    }

    /** Unbinds the service, and destroys it as Android does once nothing is bound. */
    public void unbind() {
        // The controller's unbind and destroy run on this thread. Call it after the last call has
        // returned.
        controller.unbind().destroy();
    }

    public void log(String event) {
        events.add(event);
        if (echo) {
            System.out.println(event);
        }
    }

    /** Runs a binder call on a worker thread while the main Looper runs, and returns its result. */
    public <T> T call(Callable<T> binderCall) throws Exception {
        // The call runs on its own thread. A service that posts to the main Looper and then waits
        // can only finish while this thread keeps running the Looper.
        FutureTask<T> task = new FutureTask<>(binderCall);
        new Thread(task, "binder").start();
        runMainLooper(task::isDone);
        // If the call is still running after the Looper wait, this waits 1 s more and then throws
        // TimeoutException. An exception from the call comes out wrapped in ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Moves the Robolectric clock on, 100 ms at a time, until done holds or limit ms have passed. */
    public void runClock(BooleanSupplier done, long limit) throws InterruptedException {
        // With limit 60000, there are at most 600 steps of 100 ms on the clock. The 10 ms sleep
        // gives other threads real time to act. This returns without failing when the limit is
        // reached.
        for (long t = 0; t < limit && !done.getAsBoolean(); t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits until the service has sent all that it queued for the backend, and had its answers. */
    public void settle() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch opens only once SJRpc runs this task. If it never runs it, settle returns
        // after the Looper wait and nothing fails.
        SJRpc.Instance().run(latch::countDown);
        runMainLooper(() -> latch.getCount() == 0);
    }

    /** Runs the main Looper, without moving the clock, until done holds (a minute at most). */
    private static void runMainLooper(BooleanSupplier done) throws InterruptedException {
        // 12000 rounds of at least 5 ms sleep make about a minute of real time. idle() runs only
        // tasks already due, so delayed tasks stay queued.
        for (int i = 0; i < 12000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public void scanDevices() throws Exception {
        call(() -> {
            discoverer.scanDevices(new IDeviceConsumer.Stub() {
                @Override
                public void onDeviceFound(String address, String name, PendingIntent settings) {
                    // put returns null only for a new address. A repeat report updates the name
                    // but is not logged again.
                    if (devices.put(address, name) == null) {
                        log("device found: " + name + " (" + address + ")");
                    }
                }

                @Override
                public void onScanDone() {
                    log("device scan done");
                }
            });
            return null;
        });
        // The scan is over at "device scan done", or after 60 s of clock with no failure.
        runClock(() -> events.contains("device scan done"), 60000);
    }

    public void scanSensors(String address) throws Exception {
        call(() -> {
            discoverer.scanSensors(address, new ISensorConsumer.Stub() {
                @Override
                public void onSensorFound(String code, String name, SensorBehavior behavior,
                                          SensorAppearanceResources appearance) {
                    // Codes build up across scans. Callers compare the size before and after a
                    // scan to find the new ones.
                    sensors.add(code);
                    log("sensor found: " + name + " [" + appearance.units + "] " + code);
                }

                @Override
                public void onScanDone() {
                    log("sensor scan done: " + address);
                }
            });
            // This returns once the binder call returns, without waiting for "sensor scan done".
            return null;
        });
    }

    public void startObserving(String code) throws Exception {
        call(() -> {
            discoverer.getConnector().startObserving(code, new ISensorObserver.Stub() {
                @Override
                public void onNewData(long timestamp, double value) {
                    readings.add(value);
                    log("data: " + timestamp + " " + value);
                }
            }, new ISensorStatusListener.Stub() {
                @Override
                public void onSensorConnecting() {
                    log("connecting");
                }

                @Override
                public void onSensorConnected() {
                    log("connected");
                }

                @Override
                public void onSensorDisconnected() {
                    log("disconnected");
                }

                @Override
                public void onSensorError(String message) {
                    log("error: " + message);
                }
            }, null);
            return null;
        });
    }

    public void stopObserving(String code) throws Exception {
        call(() -> {
            discoverer.getConnector().stopObserving(code);
            return null;
        });
        // Settle so the stop's backend traffic is complete before the caller goes on.
        settle();
    }
}
