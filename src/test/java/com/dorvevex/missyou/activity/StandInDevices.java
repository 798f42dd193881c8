package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.connect.UdpService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.device.Device;
import device.protocol.DeviceConfig;
import device.protocol.PacketBuilder;

/** Stand-in display devices (stubs/device) and the app's UdpService connected to them. */
class StandInDevices {

    /**
     * Every process started by start, in start order; stopAll kills each one and empties the list.
     */
    static final List<Process> processes = new ArrayList<>();
    /**
     * Created by the first start and reused by later ones; each device gets its path as its last
     * argument, and it holds each device-N.log.
     */
    static File store;
    /**
     * Set by connect; disconnect destroys it only when it is non-null.
     */
    static ServiceController<UdpService> service;

    /** Starts stand-in 127.0.0.N with the given MAC and group; it keeps running for the class. */
    static void start(int n, String mac, int group) throws Exception {
        // Only the first call creates the directory, so devices started later in the class share
        // it.
        if (store == null) store = Files.createTempDirectory("devset-devices").toFile();
        // Runs the device's source file directly with the running JVM's own java launcher; the
        // arguments are the number, the name Lamp-N, the MAC, the group, '-', '0' and the store
        // path.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/device/DisplayDevice.java", "" + n, "Lamp-" + n, mac, "" + group, "-", "0", store.getPath()));
        // Standard error is merged into the same log file, so log(n) shows both streams; start
        // does not wait for the device to be ready.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(store, "device-" + n + ".log")).start());
    }

    static void stopAll() throws Exception {
        // Each destroyForcibly is followed by waitFor, so every process has exited before the list
        // is cleared.
        for (Process process : processes) process.destroyForcibly().waitFor();
        processes.clear();
    }

    /** Wi-Fi on loopback, then UdpService created as the app creates it; waits for the devices. */
    static List<Device> connect(String... macs) throws Exception {
        // The shadow WifiManager gets a connection with the loopback address before the service is
        // created below.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) App.instance.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // create() runs only the service's onCreate; the controller is kept so disconnect can
        // destroy it.
        service = Robolectric.buildService(UdpService.class).create();
        List<Device> devices = new ArrayList<>();
        for (String mac : macs) {
            // Each MAC gets its own 60 s wait to appear in connectedDevices; the returned list
            // keeps the order of macs.
            await(() -> UdpService.connectedDevices.containsKey(mac), 60000);
            Device device = UdpService.connectedDevices.get(mac);
            // Appearing in the map is not enough: up to 5 s more until firmwareVersion is non-zero
            // and the status carries a non-empty MAC.
            await(() -> device.deviceInfo.firmwareVersion != 0 && !device.deviceStatus.macAddress.isEmpty(), 5000);
            devices.add(device);
        }
        return devices;
    }

    static void disconnect() {
        // The maps are static, so they are emptied after each device is disconnected; otherwise
        // they would carry into the next test class.
        for (Device device : UdpService.connectedDevices.values()) device.disconnect();
        UdpService.connectedDevices.clear();
        UdpService.pendingLogins.clear();
        if (service != null) service.destroy();
    }

    /** Asks the stand-in for its status (0x12) until its answer shows the expected state. */
    static DeviceConfig awaitStatus(Device device, Predicate<DeviceConfig> expected) throws InterruptedException {
        // One 5 s deadline for the whole loop, checked only after an answer that does not match.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // An answer is recognised by deviceStatus becoming a different object from this one,
            // not by a change of its fields.
            DeviceConfig old = device.deviceStatus;
            device.sendBytesAsync(PacketBuilder.buildStatusQuery());
            await(() -> device.deviceStatus != old, 5000);
            if (expected.test(device.deviceStatus)) return device.deviceStatus;
            // Fails once the deadline has passed; otherwise sends another 0x12 query and waits for
            // the next answer.
            assertTrue("status timed out", System.currentTimeMillis() < end);
        }
    }

    static String log(int n) throws Exception {
        // Reads the whole log written so far; the device process may still be appending to it.
        return new String(Files.readAllBytes(new File(store, "device-" + n + ".log").toPath()));
    }

    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idles the main looper before each check, so callbacks the service posts there have
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that becomes true right
            // at the deadline still passes; checks come every 50 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
