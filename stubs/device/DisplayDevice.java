/*
 * Stand-in for a network display device (no hardware, no display). It speaks the device protocol
 * of the app on loopback, answering from its own state:
 *
 *   java stubs/device/DisplayDevice.java N NAME MAC GROUP PASSWORD MODE [STORE_DIR [CAPACITY [PROTOCOL [LOCKS]]]]
 *   e.g. java stubs/device/DisplayDevice.java 2 Lamp-2 AA-BB-CC-DD-EE-02 0 12345678 1
 *
 * N: binds 127.0.0.N (UDP 50100, TCP 50110 commands, TCP 50115 data); GROUP: group index (0 none);
 * PASSWORD: 8-character login password, "-" for an open device; MODE: 0 picture/FTLV, 1 POV,
 * 2 FTLV round-clipped, 3 strip. Received transfers go to STORE_DIR (default ./device-N-store).
 * CAPACITY: KiB (default 4096); a transfer that would go past it is answered "no space" (1) and
 * not stored. PROTOCOL: the fourth byte of the 0x11 answer (default 0; above 2 the app shows its
 * version notice). LOCKS: seven 0/1 lock flags of the 0x12 status, in its shade order (autoOn,
 * timing, router, sync, remote, voice, switch), default 0000000.
 * Frames: 68 cmd LL LL payload CK CK, CK = 16-bit sum of the unsigned bytes before it (LE).
 * The 0x12 status payload follows the layout in device.protocol.DeviceConfig.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayDevice {

    // identity and settings (the 0x12 status)
    final int n;
    final String address;
    final byte[] mac = new byte[6];
    final File store;
    String name;
    String password;
    int loginCheckEnabled;
    int mode;
    int version = 101;
    int model = 1;
    int pixelSize;
    int maxFrameRate = 20;
    int queueState = 0;
    int timeout = 10;
    int angle;
    int brightness = 3;
    int displayState = 1;
    int lightMode;
    int otherControl;
    int autoOnEnabled;
    int startEnabled, startHour, startMinute;
    int stopEnabled, stopHour, stopMinute;
    int groupIndex;
    int groupEnabled;
    int bleEnabled, bleVolume = 5;
    int routerConnected;
    String routerSsid = "", routerPassword = "";
    long capacityKiB = 4096;
    int protocol;
    final byte[] locks = new byte[7];
    String hotspot;
    int sleepState = 1;
    String gridPosition = "";
    int isOrderPlay = 1, playing = 0;
    final Map<Integer, Long> sessionKeys = new HashMap<>();

    final List<Item> playlist = new ArrayList<>();

    // transfer in progress
    Transfer transfer;

    static class Item {
        String name;
        int frameDuration; // ms
        int repeat = 1;
        int show;
        String stamp = "";
        byte[] zones = new byte[40];
        long bytes;
    }

    static class Transfer {
        int kind; // 0x30 FTLV, 0x38 POV, 0x15 firmware
        String name;
        String stamp = "";
        int frames;
        long usPerFrame;
        long expected = -1; // data bytes still to come in total, once known
        boolean noAudio;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long lastData = System.currentTimeMillis();
        boolean done;
        OutputStream command; // the session that announced it gets the answer
    }

    DisplayDevice(String[] args) {
        n = Integer.parseInt(args[0]);
        address = "127.0.0." + n;
        name = args[1];
        String[] hex = args[2].split("[-:]");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(hex[i], 16);
        groupIndex = Integer.parseInt(args[3]);
        password = "-".equals(args[4]) ? "" : args[4];
        loginCheckEnabled = password.isEmpty() ? 0 : 1;
        mode = Integer.parseInt(args[5]);
        pixelSize = mode == 1 ? 64 : 128;
        hotspot = name;
        store = new File(args.length > 6 ? args[6] : "device-" + n + "-store");
        store.mkdirs();
        if (args.length > 7) capacityKiB = Long.parseLong(args[7]);
        if (args.length > 8) protocol = Integer.parseInt(args[8]);
        for (int i = 0; args.length > 9 && i < 7; i++) locks[i] = (byte) (args[9].charAt(i) - '0');
    }

    public static void main(String[] args) throws Exception {
        DisplayDevice device = new DisplayDevice(args);
        device.start();
        System.out.println("device " + device.name + " on " + device.address);
    }

    void start() throws IOException {
        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, 50100));
        DatagramSocket hello = new DatagramSocket(null);
        hello.setReuseAddress(true);
        hello.bind(new InetSocketAddress("127.0.0.255", 50100));
        ServerSocket commands = server(50110);
        ServerSocket dataPort = server(50115);
        thread(() -> receiveUdp(udp, false));
        thread(() -> receiveUdp(hello, true));
        thread(() -> announce(udp));
        thread(() -> {
            while (true) {
                Socket socket = commands.accept();
                thread(() -> commandLoop(socket));
            }
        });
        thread(() -> {
            while (true) {
                Socket socket = dataPort.accept();
                thread(() -> dataLoop(socket));
            }
        });
        thread(() -> {
            while (true) {
                Thread.sleep(100);
                checkPovDone();
            }
        });
    }

    ServerSocket server(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        return server;
    }

    interface Body {
        void run() throws Exception;
    }

    static void thread(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                System.out.println("device: " + e);
            }
        });
        thread.start();
    }

    static byte[] frame(int cmd, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(payload.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x68).put((byte) cmd).putShort((short) payload.length).put(payload);
        int sum = 0;
        for (int i = 0; i < payload.length + 4; i++) sum += b.array()[i] & 0xFF;
        b.putShort((short) sum);
        return b.array();
    }

    static byte[] text(String s, int size) {
        byte[] out = new byte[size];
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(raw, 0, out, 0, Math.min(raw.length, size - 1));
        return out;
    }

    static String text(byte[] p, int off, int size) {
        int end = off;
        while (end < off + size && end < p.length && p[end] != 0) end++;
        return new String(p, off, end - off, StandardCharsets.UTF_8);
    }

    // ---- UDP: hello, login, announcement

    void receiveUdp(DatagramSocket socket, boolean relay) throws IOException {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            byte[] p = Arrays.copyOf(packet.getData(), packet.getLength());
            if (p.length < 6 || p[0] != 0x68) continue;
            if (p[1] == 0x00 && p.length >= 10) {
                synchronized (this) {
                    int key = ByteBuffer.wrap(p, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (!sessionKeys.containsKey(key)) System.out.println("device: session " + key);
                    sessionKeys.put(key, System.currentTimeMillis());
                }
                // hellos to 127.0.0.255 reach one stand-in only: pass them on to every other address
                if (relay) {
                    for (int m = 2; m < 255; m++) {
                        if (m == n) continue;
                        socket.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0." + m), 50100));
                    }
                }
            } else if (p[1] == 0x02 && p.length >= 15) {
                byte[] expected = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 8);
                boolean ok = false;
                synchronized (this) {
                    // every app on the network says hello with its own key: try those of the last 5 s
                    sessionKeys.values().removeIf(time -> System.currentTimeMillis() - time > 5000);
                    for (int sessionKey : sessionKeys.keySet()) {
                        byte[] key = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionKey).array();
                        boolean match = true;
                        for (int i = 0; i < 8; i++) match &= (byte) (p[4 + i] ^ key[i % 4]) == expected[i];
                        ok |= match;
                    }
                }
                byte[] reply = frame(0x02, new byte[]{(byte) (ok ? 0 : 1)});
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 50105));
                System.out.println("device: login " + (ok ? "accepted" : "refused"));
            }
        }
    }

    void announce(DatagramSocket socket) throws Exception {
        InetAddress app = InetAddress.getByName("127.0.0.1");
        while (true) {
            ByteBuffer b = ByteBuffer.allocate(39);
            synchronized (this) {
                b.put((byte) 0xFF).put((byte) (loginCheckEnabled == 1 && !password.isEmpty() ? 1 : 0));
                b.put(text(name, 25)).put(mac).put((byte) n);
            }
            byte[] f = frame(0x01, b.array());
            socket.send(new DatagramPacket(f, f.length, app, 50105));
            Thread.sleep(1000);
        }
    }

    // ---- TCP command channel

    void commandLoop(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] head = new byte[4];
        try {
            while (true) {
                readFully(in, head);
                if (head[0] != 0x68) continue;
                int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
                byte[] p = new byte[len];
                readFully(in, p);
                readFully(in, new byte[2]);
                handle(head[1] & 0xFF, p, out);
            }
        } catch (IOException e) {
            socket.close();
        }
    }

    static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int r = in.read(b, off, b.length - off);
            if (r < 0) throw new IOException("closed");
            off += r;
        }
    }

    void send(OutputStream out, int cmd, byte... payload) throws IOException {
        synchronized (out) {
            out.write(frame(cmd, payload));
            out.flush();
        }
    }

    synchronized void handle(int cmd, byte[] p, OutputStream out) throws IOException {
        if (cmd != 0x14) System.out.println("device: cmd 0x" + Integer.toHexString(cmd) + " len " + p.length);
        switch (cmd) {
            case 0x05:
                loginCheckEnabled = p[0];
                password = text(p, 1, 9);
                send(out, 0x05, (byte) 0);
                break;
            case 0x06:
                otherControl = p[0];
                break;
            case 0x07:
                routerConnected = p[0];
                routerSsid = text(p, 1, 33);
                routerPassword = text(p, 34, 65);
                break;
            case 0x10:
                send(out, 0x10, (byte) 0);
                break;
            case 0x11:
                send(out, 0x11, (byte) (version / 100), (byte) (version % 100), (byte) model, (byte) protocol);
                break;
            case 0x12:
                send(out, 0x12, status());
                break;
            case 0x13:
                brightness = p[0];
                send(out, 0x13, (byte) brightness);
                break;
            case 0x14:
                send(out, 0x14, (byte) displayState);
                break;
            case 0x15: {
                if (transfer != null && transfer.kind == 0x15 && !transfer.done && transfer.data.size() == 0) {
                    send(out, 0x15, (byte) 0); // repeated announcement
                    break;
                }
                Transfer t = new Transfer();
                t.kind = 0x15;
                t.name = "firmware";
                t.expected = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt();
                t.command = out;
                transfer = t;
                send(out, 0x15, (byte) 0);
                break;
            }
            case 0x16:
                name = text(p, 0, 25);
                if (p[25] == 1) hotspot = name;
                send(out, 0x16, (byte) 0);
                break;
            case 0x17:
                displayState = p[0];
                send(out, 0x17, (byte) displayState);
                break;
            case 0x18:
                angle = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                send(out, 0x18, (byte) angle, (byte) (angle >> 8));
                break;
            case 0x19:
                playlist.clear();
                brightness = 3;
                angle = 0;
                autoOnEnabled = startEnabled = stopEnabled = 0;
                send(out, 0x19, (byte) 0);
                break;
            case 0x20:
                autoOnEnabled = p[0];
                stopEnabled = p[1];
                startEnabled = p[2];
                stopHour = p[3];
                stopMinute = p[4];
                startHour = p[5];
                startMinute = p[6];
                send(out, 0x20, (byte) 0);
                break;
            case 0x22:
                if (p[0] == 0) {
                    send(out, 0x22, (byte) 0);
                    send(out, 0x22, (byte) 2);
                } else {
                    send(out, 0x22, (byte) 1);
                }
                break;
            case 0x23:
                if (p[0] == 3) bleVolume = p[1];
                else if (p[0] == 0 || p[0] == 1) bleEnabled = p[0];
                send(out, 0x23, (byte) 0);
                break;
            case 0x24:
                lightMode = p[0];
                break;
            case 0x30: {
                String stamp = text(p, 102, 9);
                if (transfer != null && transfer.kind == 0x30 && !transfer.done && stamp.equals(transfer.stamp)) {
                    send(out, 0x30, (byte) 0); // repeated announcement
                    break;
                }
                Transfer t = new Transfer();
                t.kind = 0x30;
                t.name = text(p, 0, 101);
                t.stamp = stamp;
                t.command = out;
                transfer = t;
                send(out, 0x30, (byte) 0);
                break;
            }
            case 0x31:
                sendPlaylist(out);
                break;
            case 0x32:
                if (p[0] == 1) playlist.clear();
                else if (p[1] >= 1 && p[1] <= playlist.size()) playlist.remove(p[1] - 1);
                send(out, 0x32, (byte) 0);
                break;
            case 0x34: {
                int slot = p[0];
                if (slot >= 1 && slot <= playlist.size()) {
                    Item item = playlist.get(slot - 1);
                    item.name = text(p, 1, 101);
                    item.repeat = p[102];
                    item.show = p[103];
                    System.arraycopy(p, 104, item.zones, 0, 40);
                }
                send(out, 0x34, (byte) 0);
                break;
            }
            case 0x35:
                if (p[0] == 1 || p[0] == 2) {
                    isOrderPlay = 0;
                    playing = p[1];
                }
                send(out, 0x35, (byte) isOrderPlay, (byte) playing);
                break;
            case 0x36:
                if (transfer != null && transfer.kind == 0x30) {
                    int fileSize = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
                    transfer.expected = fileSize - 512;
                    transfer.usPerFrame = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(36);
                    finishFtlv(Arrays.copyOf(p, p.length));
                }
                break;
            case 0x37:
                send(out, 0x37, (byte) 0);
                break;
            case 0x38: {
                byte key = p[29];
                byte[] q = p.clone();
                for (int i = 0; i < 29; i++) q[i] ^= key;
                ByteBuffer b = ByteBuffer.wrap(q).order(ByteOrder.LITTLE_ENDIAN);
                Transfer t = new Transfer();
                t.kind = 0x38;
                t.name = text(q, 0, 20);
                t.usPerFrame = b.getInt(20) & 0xFFFFFFFFL;
                t.frames = b.getInt(24);
                if (transfer != null && transfer.kind == 0x38 && !transfer.done && t.name.equals(transfer.name)) {
                    send(out, 0x38, (byte) 0);
                    break;
                }
                t.command = out;
                transfer = t;
                send(out, 0x38, (byte) 0);
                break;
            }
            case 0x39:
                send(out, 0x39, mode == 1 ? povProfile() : new byte[0]);
                break;
            case 0x3a:
                if (transfer != null) transfer.noAudio = true;
                break;
            case 0x3b:
                send(out, 0x3b, mode == 3 ? stripProfile() : new byte[0]);
                break;
            case 0x51:
                groupIndex = p[0];
                groupEnabled = p[1];
                send(out, 0x51, (byte) 0);
                break;
            default:
                break;
        }
    }

    // The DeviceConfig layout (see device.protocol.DeviceConfig).
    byte[] status() {
        ByteBuffer b = ByteBuffer.allocate(227).order(ByteOrder.LITTLE_ENDIAN);
        b.put(text(name, 25)).put(mac).putShort((short) version).put((byte) mode).putShort((short) pixelSize);
        b.put((byte) maxFrameRate).put((byte) queueState).put((byte) timeout).putShort((short) angle);
        b.put((byte) brightness).put((byte) displayState).put((byte) lightMode).put((byte) otherControl);
        b.put((byte) autoOnEnabled).put((byte) startEnabled).put((byte) startHour).put((byte) startMinute);
        b.put((byte) stopEnabled).put((byte) stopHour).put((byte) stopMinute);
        b.put((byte) groupIndex).put((byte) groupEnabled).put((byte) bleEnabled).put((byte) bleVolume);
        b.put((byte) loginCheckEnabled).put(Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 8));
        b.put((byte) routerConnected).put(text(routerSsid, 33)).put(text(routerPassword, 65));
        b.putInt((int) (usedBytes() / 1024)).putInt((int) capacityKiB).put((byte) model).put(text(hotspot, 33));
        b.put(locks);
        b.put((byte) sleepState).put(text(gridPosition, 8)).putShort((short) 0).putShort((short) 0).put((byte) 0);
        return b.array();
    }

    // 0x39: 32 columns, 180 rows, group size 1, one group, channel order 0, 4 bits, clockwise
    byte[] povProfile() {
        int columns = 32;
        ByteBuffer b = ByteBuffer.allocate(266 + columns).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) columns).put((byte) 1).put((byte) 1).putShort((short) 180);
        b.put((byte) 0).put((byte) 4).put((byte) 1).put((byte) 0);
        for (int i = 0; i < 256; i++) b.put((byte) i);
        for (int i = 0; i < columns; i++) b.put((byte) 100);
        return b.array();
    }

    // 0x3b: 64 pixels, 180 lines, direction 1, tile rows 4, tile size 4, 100
    byte[] stripProfile() {
        int pixels = 64;
        ByteBuffer b = ByteBuffer.allocate(264 + pixels).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) pixels).putShort((short) 180).put((byte) 1).put((byte) 4).put((byte) 4).put((byte) 100);
        for (int i = 0; i < 256; i++) b.put((byte) i);
        for (int i = 0; i < pixels; i++) b.put((byte) 100);
        return b.array();
    }

    int povFrameBytes() {
        return 32 * 180 * 3 * 4 / 8;
    }

    void sendPlaylist(OutputStream out) throws IOException {
        int perPart = 4;
        int parts = Math.max(1, (playlist.size() + perPart - 1) / perPart);
        for (int part = 0; part < parts; part++) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(parts);
            data.write(part);
            for (int i = part * perPart; i < Math.min(playlist.size(), (part + 1) * perPart); i++) {
                Item item = playlist.get(i);
                ByteBuffer b = ByteBuffer.allocate(180).order(ByteOrder.LITTLE_ENDIAN);
                b.put(text(item.name, 101)).put((byte) (i + 1)).putShort((short) playlist.size());
                b.putShort((short) item.frameDuration).put((byte) item.repeat).put((byte) item.show);
                b.put(text(item.stamp, 9)).put((byte) 0).put(item.zones);
                data.write(b.array());
            }
            send(out, 0x31, data.toByteArray());
        }
    }

    // ---- TCP data channel

    void dataLoop(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            synchronized (this) {
                Transfer t = transfer;
                if (t == null || t.done) continue;
                t.data.write(buf, 0, r);
                t.lastData = System.currentTimeMillis();
                if (t.kind == 0x15 && t.data.size() >= t.expected) {
                    save("firmware.bin", t.data.toByteArray());
                    t.done = true;
                    send(t.command, 0x15, (byte) 0xFF);
                } else if (t.kind == 0x30 && t.expected >= 0) {
                    finishFtlv(null);
                }
            }
        }
        socket.close();
    }

    byte[] ftlvHeader;

    // The data is complete once fileSize - 512 bytes arrived after the 0x36 header.
    void finishFtlv(byte[] header) throws IOException {
        if (header != null) ftlvHeader = header;
        Transfer t = transfer;
        if (t.done || t.data.size() < t.expected) return;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(Arrays.copyOf(ftlvHeader, 512));
        file.write(t.data.toByteArray());
        if (full(t, file.size())) return;
        save(t.name + ".ftlv", file.toByteArray());
        t.done = true;
        addItem(t, file.size());
        send(t.command, 0x30, (byte) 0xFF);
    }

    // POV data has no header: complete when the frames (and the audio, unless 0x3a) arrived and the
    // channel went quiet.
    synchronized void checkPovDone() throws IOException {
        Transfer t = transfer;
        if (t == null || t.done || t.kind != 0x38) return;
        long frameBytes = (long) t.frames * povFrameBytes();
        boolean withAudio = queueState == 0 && t.frames > 1 && !t.noAudio;
        long audio = withAudio ? t.usPerFrame * t.frames / 1000 * 44100 / 1000 : 0;
        if (t.data.size() < frameBytes + audio) return;
        if (System.currentTimeMillis() - t.lastData < 500) return;
        byte[] all = t.data.toByteArray();
        if (full(t, all.length)) return;
        save(t.name + ".pov", Arrays.copyOf(all, (int) frameBytes));
        if (all.length > frameBytes) save(t.name + ".wav", Arrays.copyOfRange(all, (int) frameBytes, all.length));
        t.done = true;
        addItem(t, all.length);
        send(t.command, 0x38, (byte) 0xFF);
    }

    long usedBytes() {
        long used = 0;
        for (Item item : playlist) used += item.bytes;
        return used;
    }

    // A transfer that would go past the capacity is answered "no space" (1) and nothing is stored.
    boolean full(Transfer t, long bytes) throws IOException {
        if (usedBytes() + bytes <= capacityKiB * 1024) return false;
        t.done = true;
        System.out.println("device: no space for " + t.name + " " + bytes + " bytes");
        send(t.command, t.kind, (byte) 1);
        return true;
    }

    void addItem(Transfer t, long bytes) {
        Item item = new Item();
        item.name = t.name;
        item.frameDuration = (int) (t.usPerFrame / 1000); // ms
        item.stamp = t.stamp;
        item.bytes = bytes;
        playlist.add(item);
    }

    void save(String file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(store, file))) {
            out.write(bytes);
        }
        System.out.println("device: stored " + file + " " + bytes.length + " bytes");
    }
}
