package com.dorvevex.missyou.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.model.PackageLocal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device.Device;
import app.device.PixelEncoder;
import app.device.TaggedValue;
import app.util.ByteUtils;
import device.protocol.Checksum;
import device.protocol.DeviceState;
import device.protocol.PacketBuilder;

/** The app's UdpService and Device against the stand-in display device on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UdpServiceDeviceTest {

    /**
     * Device processes started in this test; tearDown kills each one and waits for it.
     */
    private final List<Process> devices = new ArrayList<>();
    /**
     * Keys of the posted TaggedValue events, in arrival order; every access locks the list itself
     * because posts can come from threads other than the test's.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<UdpService> service;
    private File store;

    /**
     * Subscribed with the default thread mode, so it runs on whichever thread posts; hence the
     * synchronized block.
     */
    @Subscribe
    public void onEvent(TaggedValue<?> event) {
        synchronized (events) {
            events.add(event.key);
        }
    }

    @Before
    public void setUp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) App.instance.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // A new temporary directory for each test, emptied and removed in tearDown.
        store = Files.createTempDirectory("device-store").toFile();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Devices are disconnected and the static maps cleared before the service is destroyed, so
        // no session carries into the next test.
        for (Device device : UdpService.connectedDevices.values()) device.disconnect();
        UdpService.connectedDevices.clear();
        UdpService.pendingLogins.clear();
        if (service != null) service.destroy();
        for (Process process : devices) {
            process.destroyForcibly().waitFor();
        }
        for (File file : store.listFiles()) file.delete();
        store.delete();
    }

    /**
     * args are the device's own arguments; the store path is always appended last, and the output
     * and errors go to store/device.log.
     */
    private void startDevice(String... args) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        List<String> command = new ArrayList<>(List.of(java, "stubs/device/DisplayDevice.java"));
        command.addAll(List.of(args));
        command.add(store.getPath());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(store, "device.log"));
        devices.add(builder.start());
    }

    private void startService() {
        service = Robolectric.buildService(UdpService.class).create();
    }

    /**
     * Unlike the shared helper, checks the deadline before idling and polls every 100 ms; a
     * condition already true returns without idling the looper.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Waits up to 20 s for the MAC to appear in connectedDevices and returns that Device.
     */
    private Device connected(String mac) throws InterruptedException {
        await(() -> UdpService.connectedDevices.containsKey(mac), 20000);
        return UdpService.connectedDevices.get(mac);
    }

    private boolean seen(String key) {
        synchronized (events) {
            return events.contains(key);
        }
    }

    @Test
    public void discoversAndKeepsTheSession() throws Exception {
        // '-' fills the slot that the password test fills with a password.
        startDevice("2", "Lamp-2", "AA-BB-CC-DD-EE-02", "0", "-", "0");
        startService();
        Device device = connected("AA-BB-CC-DD-EE-02");
        assertEquals(101, device.deviceInfo.firmwareVersion);
        assertEquals("Lamp-2", device.deviceStatus.deviceName);
        // Both keys must be posted within 5 s of the connect.
        await(() -> seen("updateplaylist") && seen("playcontrol"), 5000);
        // Holds for 12 s, then checks the session survived: the device is not killed and is still
        // in connectedDevices.
        Thread.sleep(12000);
        assertFalse(device.killed);
        assertTrue(UdpService.connectedDevices.containsValue(device));
        // the firmware check 11.5 s after the connect finds no package stored and ends quietly
        await(() -> ShadowLog.getLogsForTag("app Device").stream().anyMatch(item -> item.msg.equals("connect: 固件检测")), 5000);
        // One more second after the firmware-check log line; after it, no error entry for that tag
        // may start with 'connect: '.
        Thread.sleep(1000);
        assertFalse(ShadowLog.getLogsForTag("app Device").stream()
                .anyMatch(item -> item.type == Log.ERROR && item.msg.startsWith("connect: ")));
    }

    /**
     * Builds a device frame: 0x68, the command, a little-endian 16-bit payload length, the
     * payload, then a little-endian 16-bit checksum over the first length+4 bytes. For example,
     * frame(0x13, 4) is 7 bytes: 68 13 01 00 04 followed by two checksum bytes.
     */
    private static byte[] frame(int command, byte... payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x68).put((byte) command).putShort((short) payload.length).put(payload);
        b.putShort((short) Checksum.compute(b.array(), 0, payload.length + 4));
        return b.array();
    }

    @Test
    public void keepsAFrameSplitAcrossReads() throws Exception {
        // A device answering the connect here, then a read of a whole 0x14 answer and the first
        // two bytes of a 0x13 answer, and a later read of the 0x13's other five bytes.
        InetAddress address = InetAddress.getByName("127.0.0.9");
        try (ServerSocket server = new ServerSocket(50110, 1, address)) {
            Device device = new Device();
            // connect blocks through the handshake, so it runs on its own thread while this one
            // answers.
            new Thread(() -> device.connect(1, address, "AA-BB-CC-DD-EE-09")).start();
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // Answers requests until the device has its settings; only 0x10, 0x11 and 0x12 get
                // answers, and 0x12 gets 227 zero bytes.
                while (!device.settingsReceived) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // The payload length is little-endian in head[2] and head[3]; the extra 2
                    // covers the checksum, so a head of 68 12 00 00 skips only 2 bytes.
                    in.readFully(new byte[((head[2] & 0xff) | (head[3] & 0xff) << 8) + 2]);
                    if (head[1] == 0x10) out.write(frame(0x10, (byte) 0));
                    if (head[1] == 0x11) out.write(frame(0x11, (byte) 1, (byte) 1, (byte) 0, (byte) 0));
                    if (head[1] == 0x12) out.write(frame(0x12, new byte[227]));
                }
                // Gives the connect time to finish before the split data is sent.
                Thread.sleep(1000);
                byte[] level = frame(0x13, (byte) 4);
                // The first write holds the whole 7-byte 0x14 answer and the first 2 bytes of the
                // 7-byte 0x13 answer; its other 5 bytes follow 500 ms later, so the reader has to
                // keep the partial frame.
                out.write(ByteUtils.concat(frame(0x14, (byte) 1), Arrays.copyOf(level, 2)));
                Thread.sleep(500);
                out.write(Arrays.copyOfRange(level, 2, level.length));
                await(() -> seen("lightsetting"), 5000);
                // Brightness 4 can only come from the 0x13 payload put back together from both
                // writes.
                assertEquals(4, device.deviceStatus.brightness);
            } finally {
                // In finally, so the Device is disconnected even when an assert fails.
                device.disconnect();
            }
        }
    }

    @Test
    public void logsInWithThePasswordOnly() throws Exception {
        String mac = "AA-BB-CC-DD-EE-03";
        // A wrong password is saved for this MAC under login_ plus the MAC before the service
        // starts; the device is started with 12345678.
        App.instance.getSharedPreferences("F20AD", Context.MODE_PRIVATE).edit()
                .putString("login_" + mac, "87654321").commit();
        startDevice("3", "Lamp-3", mac, "0", "12345678", "0");
        startService();
        // the wrong saved password is refused and dropped; the app then asks for one
        await(() -> seen("checkudppassword"), 20000);
        // After the refusal the device is not in connectedDevices and the saved entry has been
        // removed.
        assertFalse(UdpService.connectedDevices.containsKey(mac));
        assertFalse(UdpService.prefs.contains("login_" + mac));
        Thread.sleep(2500); // the device has heard a hello (every 2 s) with the session key
        // The address string carries the leading slash that InetAddress.toString gives an address
        // looked up from a literal.
        UdpService.sendLoginCheck("/127.0.0.3", "12345678");
        // Passes once the device connects with the right password, within connected's 20 s.
        connected(mac);
    }

    @Test
    public void commandChangesTheDeviceStatus() throws Exception {
        startDevice("4", "Lamp-4", "AA-BB-CC-DD-EE-04", "0", "-", "0");
        startService();
        Device device = connected("AA-BB-CC-DD-EE-04");
        // Both sends are asynchronous; the two awaited keys show that each answer was handled.
        device.sendBytesAsync(PacketBuilder.buildSetBrightness(4));
        // The values read back below, stopHour 22, startMinute 15 and autoOnEnabled 1, come from
        // these arguments.
        device.sendBytesAsync(PacketBuilder.buildTiming(1, 1, 1, 22, 30, 7, 15));
        await(() -> seen("lightsetting") && seen("toasthint"), 5000);
        device.sendBytesAsync(PacketBuilder.buildStatusQuery());
        // A status answered before the timing command took effect would not show stopHour 22, so
        // the wait is for that value.
        await(() -> device.deviceStatus.stopHour == 22, 5000);
        assertEquals(4, device.deviceStatus.brightness);
        assertEquals(1, device.deviceStatus.autoOnEnabled);
        assertEquals(15, device.deviceStatus.startMinute);
    }

    private static byte[] jpeg(int size, int color) {
        // A solid square with one white pixel at (size/2, size/3), compressed at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(size / 2, size / 3, Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Writes n frames (1.bin..) and audio.wav as the editor does; returns the frames. */
    private static List<byte[]> media(String folder, String mac, int frames, int size) throws Exception {
        List<byte[]> list = new ArrayList<>();
        for (int i = 1; i <= frames; i++) {
            // Frame i gets red 40*i, so every frame's bytes differ; frame 4, for example, is
            // rgb(160, 200, 90). Each file goes to the media folder under folder/mac/i.bin.
            byte[] bytes = jpeg(size, Color.rgb(40 * i, 200, 90));
            write(new File(App.instance.getMediaFolder(), folder + "/" + mac + "/" + i + ".bin"), bytes);
            list.add(bytes);
        }
        return list;
    }

    private static byte[] audio() throws Exception {
        // 30001 bytes of the pattern i*7, cut to a byte; the tests compare these exact bytes with
        // what the device stored.
        byte[] wav = new byte[30001];
        for (int i = 0; i < wav.length; i++) wav[i] = (byte) (i * 7);
        write(new File(App.instance.getAudioFolder(), "audio.wav"), wav);
        return wav;
    }

    /** Sends as the devices tab does; done when the device stored it and the app's send ended. */
    private void send(Device device, MediaFile file, String stored) throws InterruptedException {
        device.resetCounters();
        device.sendMedia(file);
        // Up to 30 s for the named file to exist in store and for getState to reach at least 4.
        await(() -> new File(store, stored).exists() && device.getState() >= 4, 30000);
        Thread.sleep(1500); // the announce loop of this send ends after its 1 s pause
    }

    private static byte[] range(byte[] bytes, int offset, int size) {
        byte[] out = new byte[size];
        System.arraycopy(bytes, offset, out, 0, size);
        return out;
    }

    @Test
    public void sendsPictureAndVideoAsFtlv() throws Exception {
        String mac = "AA-BB-CC-DD-EE-05";
        startDevice("5", "Lamp-5", mac, "0", "-", "0");
        startService();
        Device device = connected(mac);
        byte[] picture = media("pic", mac, 1, 128).get(0);
        // The first MediaFile argument is 0 for the picture and 2 for the video; the last is the
        // frame count that media wrote, 1 here and 4 below.
        send(device, new MediaFile(0, "pic", "picture", 5000, 1), "picture.ftlv");
        List<byte[]> frames = media("vid", mac, 4, 128);
        byte[] wav = audio();
        send(device, new MediaFile(2, "vid", "video", 1000, 4), "video.ftlv");

        // stored file: 512-byte header area, data, index (A5 00*7, then offset/size per entry)
        byte[] stored = Files.readAllBytes(new File(store, "picture.ftlv").toPath());
        assertArrayEquals(picture, range(stored, 512, picture.length));
        stored = Files.readAllBytes(new File(store, "video.ftlv").toPath());
        // The index is read from the last 5*8 bytes: one 8-byte little-endian entry, offset then
        // size, for each of the 4 frames and then the audio.
        ByteBuffer index = ByteBuffer.wrap(stored, stored.length - 5 * 8, 5 * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 5; i++) {
            // Entries 0 to 3 are the frames in order, and entry 4 is the wav.
            byte[] expected = i < 4 ? frames.get(i) : wav;
            int offset = index.getInt();
            assertEquals(expected.length, index.getInt());
            assertArrayEquals(expected, range(stored, offset, expected.length));
        }
    }

    @Test
    public void sendsPictureAndVideoAsPov() throws Exception {
        String mac = "AA-BB-CC-DD-EE-06";
        // Pov-6 is started with 1 as its last argument, as both POV tests do.
        startDevice("6", "Pov-6", mac, "0", "-", "1");
        startService();
        Device device = connected(mac);
        // The profile arrives after the connect; the encoder below needs it.
        await(() -> device.profile != null, 5000);
        media("pic", mac, 1, 64);
        File picture = new File(App.instance.getMediaFolder(), "pic/" + mac + "/1.bin");
        // The expected bytes come from the same PixelEncoder, configured from the device's profile
        // with a 64x64 index map and fed the decoded 1.bin.
        PixelEncoder encoder = new PixelEncoder();
        encoder.configure(device.profile);
        encoder.computeIndexMap(64, 64);
        byte[] encoded = encoder.encode(BitmapFactory.decodeFile(picture.getPath()));
        send(device, new MediaFile(0, "pic", "picture", 5000, 1), "picture.pov");
        assertArrayEquals(encoded, Files.readAllBytes(new File(store, "picture.pov").toPath()));

        media("vid", mac, 4, 64);
        byte[] wav = audio();
        // For the POV device, the video send counts as done once video.wav is stored; video.pov is
        // compared after that.
        send(device, new MediaFile(2, "vid", "video", 1000, 4), "video.wav");
        ByteArrayOutputStream pov = new ByteArrayOutputStream();
        // The app writes an N.pov beside each N.bin; the device's video.pov must equal their
        // concatenation in frame order.
        for (int i = 1; i <= 4; i++) {
            pov.write(Files.readAllBytes(new File(App.instance.getMediaFolder(), "vid/" + mac + "/" + i + ".pov").toPath()));
        }
        assertArrayEquals(pov.toByteArray(), Files.readAllBytes(new File(store, "video.pov").toPath()));
        byte[] sound = Files.readAllBytes(new File(store, "video.wav").toPath());
        // The stored sound is 44100 bytes long, with the 30001 wav bytes at its start.
        assertEquals(44100, sound.length);
        assertArrayEquals(wav, range(sound, 0, wav.length));
    }

    @Test
    public void keepsTheSessionWhenDoneComesAfterTheDataChannelClosed() throws Exception {
        String mac = "AA-BB-CC-DD-EE-08";
        startDevice("8", "Pov-8", mac, "0", "-", "1");
        startService();
        Device device = connected(mac);
        await(() -> device.profile != null, 5000);
        media("pic", mac, 1, 64);
        device.resetCounters();
        device.sendMedia(new MediaFile(0, "pic", "picture", 5000, 1));
        // Waits for state 4, before the device's done answer moves it on to 5.
        await(() -> device.getState() == 4, 30000);
        // all data written; the channel closed and cleared as the app's 20 s send timeout does,
        // before the device's done status (0xff) comes
        device.dataChannel.close();
        // With the field also set to null, the late done answer has to be handled with no data
        // channel present.
        device.dataChannel = null;
        // The done answer still brings state 5, and a second later the session is not killed and
        // the picture is stored.
        await(() -> device.getState() == 5, 10000);
        Thread.sleep(1000);
        assertFalse(device.killed);
        assertTrue(new File(store, "picture.pov").exists());
    }

    @Test
    public void encodesPovGroupsWithAStrideBelowTheGroupCount() {
        // one column, two rows in two groups of one row, one group per pass (stride 1), 8 bits
        DeviceState profile = new DeviceState();
        // An identity colour table and a gamma of 1.0, so white comes out as 255 (byte -1) and
        // black as 0.
        profile.columns = 1;
        profile.rows = 2;
        profile.direction = 1;
        profile.groupSize = 1;
        profile.bitDepth = 8;
        profile.groupCount = 2;
        profile.stride = 1;
        profile.colorTable = new byte[256];
        for (int i = 0; i < 256; i++) profile.colorTable[i] = (byte) i;
        profile.gammaTable = new double[]{1.0};
        // row 0 (angle 0) samples the white right half, row 1 (angle 180) the black left half
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, Color.WHITE);
        }
        PixelEncoder encoder = new PixelEncoder();
        encoder.configure(profile);
        encoder.computeIndexMap(20, 20);
        // Row 0 comes first as three bytes of 255, then row 1 as three zeros: six bytes for one
        // column, two rows and three channels.
        assertArrayEquals(new byte[]{-1, -1, -1, 0, 0, 0}, encoder.encode(bitmap));
    }

    @Test
    public void pushesNewerFirmware() throws Exception {
        File firmware = new File(App.instance.getPackageFolder(), "1.pov");
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 13);
        write(firmware, bytes);
        App.instance.getDaoSession().getPackageLocalDao().insert(
                new PackageLocal(1, "firmware", "fw", 1, 102, firmware.getPath(), ""));
        startDevice("7", "Lamp-7", "AA-BB-CC-DD-EE-07", "0", "-", "0");
        startService();
        connected("AA-BB-CC-DD-EE-07");
        File stored = new File(store, "firmware.bin");
        // The device stores the file without its first 8 bytes, so 4992 bytes marks the end of the
        // push; the 25 s allowed covers the firmware check that runs 11.5 s after the connect.
        await(() -> stored.length() == bytes.length - 8, 25000);
        assertArrayEquals(range(bytes, 8, bytes.length - 8), Files.readAllBytes(stored.toPath()));
    }
}
