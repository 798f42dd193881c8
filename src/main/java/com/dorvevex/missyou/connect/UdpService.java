/*
 * Runs the app's UDP discovery and login on the local network. A broadcast loop sends a 10-byte
 * hello to port 50100 about every two seconds. A listening loop on port 50105 parses announcements
 * (type 1) and password-check replies (type 2), and both loops run on the RxJava io scheduler. A
 * type 0xFF announcement with status 1 starts a login, using a stored password or an EventBus
 * event that leads to sendLoginCheck. A successful reply connects a Device and posts
 * "deviceconnected". The static maps pendingLogins and loginTimers are keyed by
 * InetAddress.toString, connectedDevices by MAC, and onCreate must set prefs and disposables
 * before either loop or sendLoginCheck runs.
 */
package com.dorvevex.missyou.connect;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;

import app.device.Device;
import app.device.TaggedValue;
import app.device.UdpCacheExpiryTask;
import device.protocol.Checksum;
import device.protocol.HostInfo;
import device.protocol.PacketBuilder;
import app.util.ByteUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/*
* udp 服务
*/
public class UdpService extends Service {

    //已经连接的设备
    public static HashMap<String, Device> connectedDevices = new HashMap<>();

    //记录已经提醒过的设备
    public List<String> notifiedDevices;

    //是否正在登陆 UDP 密码
    public static boolean loginInProgress = false;

    //正在登陆的设备
    public static HashMap<String, HostInfo> pendingLogins = new HashMap<>();

    // 广播读取密码
    public static SharedPreferences prefs;

    //上下文
    public Context context;


    // 获取session
    public static int sessionKey = 0;

    /**
     * The no-argument Handler uses the looper of the thread that initializes this class.
     * Background threads send it Messages whose obj must be a String, which it shows as a short
     * toast.
     */
    public static Handler messageHandler = new Handler() {
        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppUtils.showShort((String) msg.obj);
        }
    };

    //超时检测
    public static HashMap<String, Timer> loginTimers = new HashMap<>();

    /**
     * Created in onCreate before the two loops add their subscriptions, and disposed in onDestroy.
     */
    public CompositeDisposable disposables;

    // the 50105 socket, closed in onDestroy
    public DatagramSocket listenSocket;

    @SuppressLint("WrongConstant")
    public static void sendLoginCheck(String address, String password) {
        Log.d("xyz UdpService", "loginCheck: " + address);
        HostInfo hostInfo = pendingLogins.get(address);
        if (hostInfo == null) return;
        Log.d("xyz UdpService", "loginCheck: " + hostInfo.name);
        //save pwd
        SharedPreferences.Editor edit = prefs.edit();
        // Saved before the reply arrives; a failure reply in the listener deletes this key again.
        edit.putString("login_" + hostInfo.mac, password);
        edit.commit();
        DatagramSocket sock = null;
        try {
            // generate packet
            byte[] checkPacketToSend = PacketBuilder.buildUdpCheck(password, sessionKey);

            sock = new DatagramSocket();
            DatagramPacket pack = new DatagramPacket(checkPacketToSend, checkPacketToSend.length, hostInfo.address, 50100);
            sock.send(pack);
            sock.close();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    Message message = new Message();
                    message.obj = App.instance.getApplicationContext().getString(R.string.udpserver_logincheck_outtime, hostInfo.name);
                    messageHandler.sendMessage(message);
                    pendingLogins.remove(hostInfo.address.toString());
                }
            }, 20 * 1000);
            // Registered under the same address key the listener uses, so a reply can cancel this
            // timer.
            loginTimers.put(hostInfo.address.toString(), timer);
        } catch (Exception e) {
            // On a send failure the pending entry is dropped at once, so the next announcement
            // from that address can start a new login.
            if (sock != null) sock.close();
            Log.e("xyz UdpService", "loginCheck: " + e.getMessage());
            AppUtils.showShort(App.instance.getApplicationContext().getString(R.string.udpserver_logincheck_outtime, hostInfo.name));
            pendingLogins.remove(hostInfo.address.toString());
        }
        // Cleared on both the success and failure paths.
        loginInProgress = false;
    }

    /**
     * Wraps key, label and value in a TaggedValue and posts it on the default EventBus.
     * Subscribers tell events apart by key, for example "deviceconnected" with the MAC as label.
     */
    public static <T> void postEvent(String key, int code, String label, T value) {
        TaggedValue<T> taggedValue = new TaggedValue<>();
        taggedValue.key = key;
        taggedValue.label = label;
        taggedValue.value = value;
        EventBus.getDefault().post(taggedValue);
    }

    /**
     * An unknown MAC gets a new Device. A known one is reused only when killed, and a live
     * connected device is left alone. If connect fails, the map is unchanged and no event is
     * posted.
     */
    public final void onDeviceLogin(InetAddress addr, HostInfo hostInfo) {
        Device device;
        if (!connectedDevices.containsKey(hostInfo.mac)) {
            device = new Device();
            if (!device.connect(hostInfo.state, addr, hostInfo.mac)) return;
        } else {
            if (!connectedDevices.get(hostInfo.mac).killed) return;
            device = connectedDevices.get(hostInfo.mac);
            if (!device.connect(hostInfo.state, addr, hostInfo.mac)) return;
        }
        connectedDevices.put(hostInfo.mac, device);
        postEvent("deviceconnected", 0, hostInfo.mac, null);
    }

    /**
     * Checked once per broadcast pass, so setting it true ends the loop after the current sleeps.
     */
    public static boolean stopBroadcast;// 结束广播

    /**
     * Each pass works out a broadcast address, sends one hello and sleeps twice for 1 s, so a
     * hello goes out about every 2 seconds. On any error it logs and calls itself again, which
     * restarts the loop.
     */
    public final void startBroadcast() {
        stopBroadcast = false;
        disposables.add(Observable.fromCallable(() -> {
            while (!stopBroadcast) {
                String broadcastAddress = "255.255.255.255";

                try
                {
                    int ipAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();

                    if (ipAddress != 0)
                        broadcastAddress = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) +  ".255";
                }
                catch (Exception ex)
                {
                    Log.e("xyz UdpService", " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n"+ex.getMessage());

                }
                // A new socket per hello, closed in the finally block even if send throws.
                DatagramSocket helloSocket = new DatagramSocket();
                try {
                    // header 0x68, type 0, 4, session, then a checksum over the first 8 bytes
                    ByteBuffer helloMsg = ByteBuffer.allocate(10);
                    helloMsg.order(ByteOrder.LITTLE_ENDIAN);
                    helloMsg.put((byte) 0x68);
                    helloMsg.put((byte) 0);
                    // The length 4 counts the 4-byte session key that follows. With little-endian
                    // order, bytes 2-3 and 4-7 are written low byte first.
                    helloMsg.putShort((short) 4);
                    helloMsg.putInt(sessionKey);
                    // The checksum is computed while bytes 8-9 are still zero and is cut to 16
                    // bits.
                    helloMsg.putShort((short) Checksum.compute(helloMsg.array(), 0, 8));
                    byte[] buffer = helloMsg.array();
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(broadcastAddress), 50100);
                    helloSocket.send(datagramPacket);
                    Thread.sleep(1000);
                } finally {
                    helloSocket.close();
                }
                Thread.sleep(1000);
            }
            return new Object();
        }).subscribeOn(Schedulers.io())
                .subscribe(integer -> {
                        }
                        , (throwable) -> {
                            Log.e("xyz UdpService", "startUDPBroadcast: " + throwable.getMessage());
                            startBroadcast();
                        }
                ));

    }

    /**
     * Binds once to port 50105 and blocks on receive forever. Parse or socket errors restart it
     * through the error handler. The socket is kept in listenSocket so onDestroy can close it and
     * end the blocking receive.
     */
    @SuppressLint("WrongConstant")
    public final void startListening() {
        disposables.add(Observable.fromCallable(() -> {
            HostInfo announced;
            HostInfo hostInfo;
            // Created unbound so that setReuseAddress can take effect before bind.
            DatagramSocket clientSock = new DatagramSocket(null);
            listenSocket = clientSock;
            // A timeout of 0 makes receive block with no limit.
            clientSock.setSoTimeout(0); // don't timeout for listening thread
            clientSock.setReuseAddress(true);
            clientSock.bind(new InetSocketAddress(50105));

            byte[] buffer = new byte[1024];
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            while (true) {
                clientSock.receive(datagramPacket);
                announced = null;
                // Copies only the bytes of this datagram, so the length checks below see its true
                // size and not the 1024-byte buffer.
                byte[] receivedRaw = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());

                Log.d("xyz UdpService", "startUDPListen: " + ByteUtils.toHex(receivedRaw));

                if (receivedRaw.length < 7) continue;
                if (receivedRaw[0] != 0x68) continue; // wrong header
                // Byte 1 is the message type: 2 is a password-check reply, 1 is an announcement,
                // and anything else is dropped.
                if (receivedRaw[1] != 1) {

                    if (receivedRaw[1] != 2) continue;

                    // reply to a password check
                    hostInfo = pendingLogins.get(datagramPacket.getAddress().toString());
                    // Replies from an address with no pending login are ignored.
                    if (hostInfo == null) continue;

                    // Cancelling the timer stops it from later reporting a timeout for a login
                    // that has already been answered.
                    Timer timer = loginTimers.get(hostInfo.address.toString());
                    if (timer != null) {
                        timer.cancel();
                        loginTimers.remove(hostInfo.address.toString());
                    }

                    Message message;
                    if (isLoginSuccess(receivedRaw)) {
                        Log.d("xyz UdpService", "startUDPListen: 登录成功");
                        // connect device
                        onDeviceLogin(datagramPacket.getAddress(), hostInfo);
                        message = new Message();
                        message.obj = getString(R.string.udpserver_udpcheck_success, hostInfo.name);
                    } else {

                        //delete pwd
                        SharedPreferences.Editor edit = prefs.edit();
                        // With the key removed, the next announcement from this MAC asks the user
                        // for a password again.
                        edit.remove("login_" + hostInfo.mac);
                        edit.commit();

                        message = new Message();
                        message.obj = getString(R.string.udpserver_udpcheck_failure, hostInfo.name);

                    }
                    messageHandler.sendMessage(message);
                    // The pending entry is cleared on success and on failure alike.
                    pendingLogins.remove(hostInfo.address.toString());
                    continue;
                }

                // Parsing needs 45 bytes: a 4-byte header, 39 bytes of fields (1+1+25+6+1+1+4) and
                // 2 trailing bytes. The payload therefore starts at offset 4 and drops the last 2,
                // a length of total minus 6.
                if (receivedRaw[1] == 1 && receivedRaw.length >= 45) {
                    byte[] payload = new byte[receivedRaw.length - 6];
                    System.arraycopy(receivedRaw, 4, payload, 0, payload.length);
                    ByteBuffer rawBuf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                    announced = new HostInfo();
                    // Masked to 0..255 so it can equal 0xFF in the check below; status and state
                    // stay signed bytes.
                    announced.type = rawBuf.get() & 0xFF; // c_uchar
                    announced.status = rawBuf.get();
                    byte[] nameBytes = new byte[25];
                    rawBuf.get(nameBytes);
                    // trim strips padding at or below U+0020, including NUL bytes.
                    announced.name = new String(nameBytes, Charset.forName("UTF-8")).trim();
                    byte[] macBytes = new byte[6];
                    rawBuf.get(macBytes);
                    // The dash-separated hex MAC is the key for connectedDevices, notifiedDevices
                    // and the stored password.
                    announced.mac = ByteUtils.toHexWithSeparator(macBytes, '-');
                    announced.state = rawBuf.get();
                    rawBuf.get();
                    // These 1 + 4 bytes are read past, and no value is kept from them.
                    rawBuf.get(new byte[4]);

                }

                // Reached for type 1 datagrams shorter than 45 bytes.
                if (announced == null) {
                    Log.d("xyz UdpService", "startUDPListen: device null");
                    continue;
                }

                announced.address = datagramPacket.getAddress();
                datagramPacket.getPort();
                // Type 0xFF devices go through login or connect. All other types only trigger a
                // toast.
                if (announced.type == 0xFF) {
                    if (announced.status == 1) {

                        // A login starts only if none is in progress, none is pending for this
                        // address, and the MAC is not connected or its device is killed.
                        if (!loginInProgress
                                && !pendingLogins.containsKey(announced.address.toString())
                                && (!connectedDevices.containsKey(announced.mac) || connectedDevices.get(announced.mac).killed)) {

                            loginInProgress = true;
                            pendingLogins.put(announced.address.toString(), announced);
                            String password = prefs.getString("login_" + announced.mac, "");
                            if ("".equals(password)) {

                                // The UI gets the HostInfo to ask for a password. The pending
                                // entry stays, so later announcements from this address are
                                // skipped until something removes it.
                                postEvent("checkudppassword", 0, announced.mac, announced);

                                loginInProgress = false;
                                continue;
                            } else {
                                Log.d("xyz UdpService", "startUDPListen: 密码验证:" + announced.address.toString());
                                // Sent from the listening socket to port 50100 with the stored
                                // password and the process session key.
                                final byte[] msgToLogin = PacketBuilder.buildUdpCheck(password, sessionKey);
                                DatagramPacket loginPacket = new DatagramPacket(msgToLogin, msgToLogin.length, datagramPacket.getAddress(), 50100);
                                clientSock.send(loginPacket);
                                loginInProgress = false;

                                String ip = announced.address.toString();
                                Timer timer = new Timer();
                                // A 10-second UdpCacheExpiryTask for this address is registered in
                                // loginTimers, so a reply cancels it like the 20-second timer.
                                timer.schedule(new UdpCacheExpiryTask(this, ip), 10 * 1000);
                                loginTimers.put(announced.address.toString(), timer);
                                continue;
                            }
                        }


                    }
                    else {
                        // A 0xFF device with a status other than 1 connects without a password
                        // check.
                        onDeviceLogin(datagramPacket.getAddress(), announced);
                    }
                } else {
                    // Toasts at most once per MAC until notifiedDevices is cleared by the
                    // one-minute timer in onCreate, and never for a connected MAC.
                    if (!notifiedDevices.contains(announced.mac) && !connectedDevices.containsKey(announced.mac)) {

                        String type = getString(R.string.udpserver_device_unknown);
                        switch (announced.type) {
                            case 1:
                                type = "PC";
                                break;
                            case 2:
                                type = "Android";
                                break;
                            case 3:
                                type = "Iphone";
                                break;
                        }
                        Message message = new Message();
                        message.obj = getString(R.string.udpserver_device_connected, announced.name, type);

                        messageHandler.sendMessage(message);
                        notifiedDevices.add(announced.mac);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(integer -> {
                        }
                        , (throwable) -> {
                            Log.e("xyz UdpService", "startUDPListen: " + throwable.getMessage());
                            startListening();
                        }
                ));
    }

    /**
     * Success means type 2, at least 7 bytes, and a zero at byte 4, the first byte after the
     * 4-byte header. For example 68 02 xx xx 00 ... succeeds.
     */
    private boolean isLoginSuccess(byte[] data) {
        return data[1] == 2 && data.length >= 7 && data[4] == 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only as a started service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("xyz UdpService", "onCreate: ");
        context = this;

        disposables = new CompositeDisposable();

        // Zero marks the static key as unset, so a recreated service in the same process keeps its
        // session key.
        if (sessionKey == 0) {
            // get random number
            sessionKey = new SecureRandom().nextInt();
        }

        //初始化
        notifiedDevices = new ArrayList<>();
        // Holds one password per device under "login_" plus MAC, and must be set before the
        // listener reads it.
        prefs = this.getSharedPreferences("F20AD", Context.MODE_PRIVATE);
        startListening();
        startBroadcast();


        // First runs after 500 ms and then every 60 s, emptying notifiedDevices so each device can
        // be toasted again.
        Timer timer = new Timer();
        // clear the notified devices every minute
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifiedDevices.clear();
            }
        }, 500, 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("xyz UdpService", "onDestroy: ");
        disposables.dispose();
        // Closing the socket frees port 50105 and makes the blocked receive throw.
        if (listenSocket != null) listenSocket.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("xyz UdpService", "onStartCommand: ");
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}
