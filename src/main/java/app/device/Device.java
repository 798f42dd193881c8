/*
 * Keeps one Wi-Fi link to a display device over two TCP sockets bound to the phone's Wi-Fi
 * network: a command channel on port 50110 and a data channel on port 50115. connect opens the
 * command socket. An io thread keeps re-sending handshake, info and settings requests while the
 * calling thread blocks reading the replies. connect then starts a background reader that cuts the
 * byte stream into packets beginning with 0x68, dispatches on each packet's command code, updates
 * shared fields and posts EventBus events. sendMedia announces a file; the device's 0x30 or 0x38
 * reply then starts frame and audio streaming on the data channel. disconnect disposes every
 * subscription and closes both sockets.
 */
package app.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import b.u.AppUtils;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.MediaFile;
import com.dorvevex.missyou.model.PackageLocal;
import com.dorvevex.missyou.model.PackageLocalDao;

import device.protocol.ChannelFlag;
import device.protocol.Checksum;
import device.protocol.DeviceConfig;
import device.protocol.DeviceState;
import device.protocol.ItemInfo;
import device.protocol.PacketBuilder;
import device.protocol.ProtocolState;
import device.protocol.TransferState;
import device.protocol.ZoneInfo;

import app.util.ByteUtils;
import app.util.FtlvWriter;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Every packet on the command channel is 0x68, a command code, a 2-byte little-endian payload
 * length, the payload, then a 2-byte checksum from Checksum.compute over all bytes before it, so a
 * packet is always payload length + 6 bytes long. The fields below are written by the calling
 * thread, io threads and main-thread observers, and are read across them.
 */
public class Device {
    // 手机端信息
    public Context context = App.instance.getApplicationContext();

    public SocketChannel commandChannel; // 设备命令通道
    public SocketChannel dataChannel; // 设备数据通道
    /**
     * Set only by connect's blocking read loop; the io request loop polls it to stop re-sending
     * handshakes.
     */
    public boolean handshakeDone;// 握手完成
    public boolean infoReceived;// 设备型号信息收到
    public boolean settingsReceived;// 硬件参数收到
    /**
     * The channel number given to connect, later passed to every FtlvWriter built for a stream.
     */
    public int channelId;
    /**
     * Set true on every pass of the listener loop, after the first playlist request and on 0x14
     * and 0xff replies; nothing in this class sets it false.
     */
    public boolean responded;// 收到了设备的响应

    // 设备端信息
    public DeviceConfig deviceStatus = new DeviceConfig(); // 取设备状态
    /**
     * Replaced as a whole only when the last 0x31 playlist fragment has arrived and been parsed.
     */
    public List<ProtocolState> fileList = new ArrayList<>(); // 播放列表
    /**
     * Filled from a 0x39 reply and set to null when that reply fails its length checks;
     * PixelEncoder.configure reads it for mode 1 encoding.
     */
    public DeviceState profile; // 序列状态
    /**
     * Filled from a 0x3b reply, which connect requests only when deviceStatus.mode is 3; a
     * too-short reply leaves a default TransferState.
     */
    public TransferState stripProfile; // 序列状态

    // 用于传送图片或视频
    public boolean busy = false; // 繁忙中

    /**
     * Byte 4 of the last 0x30 or 0x38 reply read as unsigned (0 to 255), or -1 when the packet was
     * shorter than 7 bytes.
     */
    public int lastStatus = -1;

    /**
     * Target of both sockets; only its textual host address is used to build the socket addresses.
     */
    public InetAddress hostAddress;
    /**
     * Set by sendMedia and read by the 0x30 and 0x38 handlers to choose between image (type 0) and
     * video (type 2) streaming; resetSend sets it to null.
     */
    public MediaFile currentMedia;
    public int state = 0; // 0:可以响应命令，1:即将启动设备，2:开始发送，3:发送中，4:等待播放，5:需要重置，6：已中断，7.已取消
    public boolean ready = false;
    /**
     * Set from a 0x37 reply and cleared by sendDataPacket when the data channel is missing or a
     * write fails.
     */
    public boolean dataReady = false;
    /**
     * Makes the io request loop in connect return false; set when a blocking read fails, and also
     * at the end of a successful connect.
     */
    public boolean aborted;
    /**
     * Accumulates 0x31 playlist fragments; fragment index 0 replaces it and later fragments are
     * appended.
     */
    public byte[] playlistBytes = new byte[0]; // 文件列表缓存
    /**
     * Holds the SendVideoCloseTask scheduled 20000 ms after a video stream ends; cancelSendTimer
     * cancels it and sets it to null.
     */
    public Timer sendTimer;
    /**
     * Counts sendMedia calls; resetCounters sets it back to 0.
     */
    public int sendCount = 0;

    /**
     * 1-based number of the next frame to write while streaming; sendMedia and resetSend set it to
     * 0.
     */
    public int frameIndex = 0;
    /**
     * Polled by the video streaming loops and the .pov conversion loop, which stop early when it
     * is true; sendMedia and resetSend clear it.
     */
    public boolean cancelled = false;
    public int lightValue;
    /**
     * Play duration in milliseconds copied from the media by sendMedia; the image stream
     * multiplies it by 1000 for the FtlvWriter.
     */
    public int durationMs = 0;
    /**
     * Ensures one 0x30, 0x38 or 0x15 reply starts a transfer only once; sendDataStream clears it,
     * and its becoming true also ends sendDataStream's resend loop.
     */
    public boolean transferring = false;
    /**
     * The mac passed to connect; it is the label on every posted event and a subfolder name in
     * media paths.
     */
    public String deviceId;
    /**
     * Set by disconnect so that repeated calls return at once; connect clears it before the
     * listener starts, and the video loops stop when it is true.
     */
    public boolean killed = false;

    public ItemInfo deviceInfo = new ItemInfo();
    /**
     * disconnect disposes it and sets it to null, so connect creates a new one before reuse.
     */
    public CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * 连接，然后开始监听网络
     */
    public boolean connect(int channel, InetAddress address, String mac) {
        // The three handshake phases are gated by these flags, so they must start false or a
        // reconnect would skip its requests and replies.
        handshakeDone = false;
        infoReceived = false;
        settingsReceived = false;
        aborted = false;
        channelId = channel;

        // A previous disconnect leaves this null, and the subscriptions added below would fail
        // without a new container.
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
        }

        hostAddress = address;
        deviceId = mac;
        // A fresh config keeps the settings of an earlier connection from leaking into this one
        // before the 0x12 reply arrives.
        deviceStatus = new DeviceConfig();

        // 查找本机Wifi网络
        Network network = findLocalNetwork();
        // Without a Wi-Fi network nothing is opened and connect reports failure at once.
        if (network == null) {
            return false;
        }
        try {
            // 连接设备命令通道
            commandChannel = SocketChannel.open();
            // Binding to the Wi-Fi Network sends this socket over Wi-Fi even when another network
            // is the process default.
            network.bindSocket(commandChannel.socket());
            commandChannel.socket().setSendBufferSize(3 * 1024);
            // Blocking mode lets readResponse and the listener wait on read, and makes every write
            // send all its bytes before it returns.
            commandChannel.configureBlocking(true);
            // Connects to command port 50110 and gives up after 20000 ms.
            commandChannel.socket().connect(new InetSocketAddress(hostAddress.getHostAddress(), 50110), 20000);
        } catch (Exception e) {
            // 网络错误，连接失败
            Log.e("app Device", "connect: " + e.getMessage());
            // A SocketException whose message contains EPERM also posts one item to
            // VpnWarningConsumer on the main thread before the failure return.
            if (e instanceof SocketException && e.getMessage().contains("EPERM")) {
                subscriptions.add(Observable.just(new Object()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(VpnWarningConsumer.instance));
            }
            try {
                if (commandChannel != null) commandChannel.close();
            } catch (Exception ex) {
                Log.e("app Device", "connect: " + ex.getMessage());
            }
            // Marks the attempt as ended before returning false; the request loop has not been
            // started on this path.
            aborted = true;
            return false;
        }

        // 握手，然后询问设备型号和硬件参数
        subscriptions.add(Observable.fromCallable(() -> {
            while (!handshakeDone) {
                if (aborted) {
                    return false;
                }
                // 主动向设备发起握手请求
                ByteBuffer buffer = ByteBuffer.allocate(5 + 2).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) 0x68);
                buffer.put((byte) 0x10);
                buffer.putShort((short) 0x01);
                buffer.put((byte) 0x02);
                // The checksum covers the 5 bytes written so far, that is everything before the
                // checksum field, and putShort stores its low 16 bits little-endian.
                int crc = Checksum.compute(buffer.array(), 0, buffer.position());
                buffer.putShort((short) crc);
                // Unlike the later phases, this write's result is not checked, so a failed
                // handshake write is just retried after 200 ms.
                writeCommand(buffer.array());
                Thread.sleep(200);
            }
            // 设备连接后，需要询问设备的型号
            while (!infoReceived) {
                if (aborted) {
                    return false;
                }
                // Info request with an empty payload: header 4 bytes plus checksum 2 bytes, so 6
                // bytes.
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put((byte) 0x68);
                buffer.put((byte) 0x11);
                buffer.putShort((short) 0x0);
                int crc1 = Checksum.compute(buffer.array(), 0, buffer.position());
                buffer.putShort((short) crc1);
                if (!writeCommand(buffer.array())) {
                    return false;
                }
                Thread.sleep(200);
            }
            // 设备连接后，需要询问硬件参数
            while (!settingsReceived) {
                if (aborted) {
                    return false;
                }
                // This phase ends only when the reader below sees a reply with code 0x12.
                if (!writeCommand(PacketBuilder.buildStatusQuery())) {
                    return false;
                }
                Thread.sleep(200);
            }
            return true;
        }).subscribeOn(Schedulers.io())
                .subscribe(IgnoreBooleanConsumer.instance, throwable -> {
                    Log.e("app Device", "connect: " + throwable.getMessage());
                    try {
                        if (commandChannel != null) commandChannel.close();
                    } catch (Exception e) {
                        Log.e("app Device", "connect: " + e.getMessage());
                    }
                }));

        // 积极的等待设备返回信息
        while (!handshakeDone) {
            // 读取数据
            byte[] response = readResponse();
            // readResponse returns null only after a read exception, and it has already closed the
            // channel by then.
            if (response == null) {
                aborted = true;
                return false;
            }
            // Only the first two bytes of a read are checked, so a handshake reply that is not at
            // the start of a read is not recognised.
            if (response.length > 1 && response[0] == 0x68 && response[1] == 0x10) {
                handshakeDone = true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reads shorter than 7 bytes or with a code other than 0x11 are skipped and the loop reads
        // again.
        while (!infoReceived) {
            // 读取数据
            byte[] response = readResponse();
            if (response == null) {
                aborted = true;
                return false;
            }
            if (response.length < 7 || response[1] != 0x11) continue;
            ItemInfo info = new ItemInfo();
            // Version, model and protocol are filled only from replies of at least 10 bytes; a 7
            // to 9 byte 0x11 reply still ends this phase with a default ItemInfo.
            if (response[1] == 0x11 && response.length >= 10) {
                // Byte 4 gives the hundreds and byte 5 the units, so bytes 1 and 5 give version
                // 105.
                info.firmwareVersion = response[4] * 100 + response[5];
                info.model = response[6];
                info.protocolVersion = response[7];
            }
            deviceInfo = info;
            infoReceived = true;
        }
        // Only a code 0x12 reply of at least 7 bytes ends this phase; AppUtils.parseDeviceConfig
        // turns it into deviceStatus.
        while (!settingsReceived) {
            // 读取数据
            byte[] response = readResponse();
            if (response == null) {
                aborted = true;
                return false;
            }
            if (response.length < 7 || response[1] != 0x12) continue;
            deviceStatus = AppUtils.parseDeviceConfig(response);
            settingsReceived = true;
        }
        // Cleared before the listener starts, so the video loops do not stop at once and a later
        // disconnect runs again.
        killed = false;
        // 开始监听设备返回的信息
        subscriptions.add(Observable.fromCallable(() -> {
            // One 2048-byte buffer is reused; flip, get and compact empty it after each read so
            // the next read starts at offset 0.
            ByteBuffer buffer = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
            byte[] leftover = new byte[0];
            while (true) {
                // At end of stream read returns -1, and new byte[-1] throws; the exception reaches
                // the error handler and ends in disconnect.
                int bytesRead = commandChannel.read(buffer);
                byte[] chunk = new byte[bytesRead];
                if (bytesRead > 0) {
                    buffer.flip();
                    buffer.get(chunk);
                    buffer.compact();
                }
                responded = true;
                // 有可能读取不完整，需要将剩余数据保存到缓存中，等待下一次读取
                byte[] received = ByteUtils.concat(leftover, chunk);
                int i = 0;
                // 如果当前数据包已经没有完整的数据或无法解析数据
                while (received.length > 5 && i + 3 < received.length) {
                    // A byte other than 0x68 at a packet boundary drops the rest of this read and
                    // any leftover; parsing does not search forward for the next 0x68.
                    if (received[i] != 0x68) {
                        leftover = new byte[0];
                        break;
                    }
                    byte commandCode = received[i + 1];
                    // 包长度，2个字节
                    byte[] lengthBytes = new byte[2];
                    lengthBytes[0] = received[i + 2];
                    lengthBytes[1] = received[i + 3];
                    // Little-endian payload length: header bytes 0x72 0x00 give 114, so the packet
                    // is 120 bytes.
                    int length = (lengthBytes[1] & 0xff) << 8 | (lengthBytes[0] & 0xff);
                    // If the packet runs past the end of the read, the bytes from i onward are
                    // kept as leftover and completed by the next read.
                    if (i + length + 6 > received.length) {
                        leftover = new byte[received.length - i];
                        System.arraycopy(received, i, leftover, 0, leftover.length);
                        break;
                    }
                    // 拷贝完整的数据包
                    byte[] packet = new byte[length + 6];
                    System.arraycopy(received, i, packet, 0, packet.length);

                    // 解析数据
                    if (commandCode != 0x14) {
                        // Every packet except 0x14 is logged in hex.
                        Log.d("app Device", deviceStatus.version + "analysis: " + ByteUtils.toHex(packet));
                    }
                    switch (commandCode) {
                        // Answers a 0x34 packet with a playlist request.
                        case 0x34:
                            writeCommand(PacketBuilder.buildPlaylistRequest());
                            break;
                        case 0x23: {
                            // Byte 4 is the result byte in all these replies; a packet too short
                            // or with another code counts as 0xFF, which is not success.
                            byte result = (packet.length >= 7 && packet[1] == 0x23) ? packet[4] : (byte) 0xFF;
                            if (result == 0) {
                                // Posted only on success, so the value is always 0.
                                postEvent("blevolume", commandCode, deviceId, (int) result);
                            }
                            break;
                        }
                        case 0x05: {
                            boolean success = (packet[1] == 0x05 && packet.length >= 7 && packet[4] == 0x00);
                            postEvent("toasthint", commandCode, deviceId, context.getResources()
                                    .getString(success ? R.string.logincheck_setting_success : R.string.logincheck_setting_failure));
                            break;
                        }
                        // Always posts the toast and then the whole packet as a deviceconnected
                        // event, whatever the result.
                        case 0x51: {
                            byte result = (packet[1] == 0x51 && packet.length >= 7) ? packet[4] : (byte) 0xFF;
                            postEvent("toasthint", commandCode, deviceId, context.getResources().
                                    getString(result == 0 ? R.string.setting_success : R.string.setting_failure));
                            postEvent("deviceconnected", commandCode, deviceId, packet);
                            break;
                        }
                        // A settings packet arriving at any time replaces deviceStatus and
                        // forwards the raw packet.
                        case 0x12:
                            deviceStatus = AppUtils.parseDeviceConfig(packet);
                            postEvent("deviceinfoupdate", commandCode, deviceId, packet);
                            break;
                        case 0x13:
                            deviceStatus.setLightState((packet[1] == 0x13 && packet.length >= 7) ? packet[4] : 0);
                            postEvent("lightsetting", commandCode, deviceId, packet);
                            break;
                        // Light values update quietly: no event and no log line.
                        case 0x14:
                            lightValue = (packet[1] == 0x14 && packet.length >= 7) ? packet[4] : 0;
                            responded = true;
                            break;
                        // Firmware upgrade replies: the first reply whose state is not 4 sets
                        // transferring, so only that reply can start an upload. Only state 0
                        // uploads: it finds the stored package for platform 1 and this model,
                        // reads the whole file and writes it, after its first 8 bytes, to the data
                        // channel.
                        case 0x15: {
                            // 固件升级状态
                            byte upgradeState = (packet[1] == 0x15 && packet.length >= 7) ? packet[4] : 0;
                            if (upgradeState != 4 && !transferring) {
                                transferring = true;
                                if (upgradeState == 0) {
                                    busy = true;
                                    // unique() returns null when no package row matches, and then
                                    // nothing is sent.
                                    QueryBuilder<PackageLocal> query = App.instance.getDaoSession()
                                            .getPackageLocalDao().queryBuilder();
                                    query.where(PackageLocalDao.Properties.PlatformId.eq(Integer.valueOf(1)),
                                            PackageLocalDao.Properties.Type.eq(Integer.valueOf(deviceInfo.getModel())));
                                    PackageLocal local = query.build().unique();
                                    if (local != null) {
                                        try {
                                            File firmware = new File(local.getPath());
                                            if (firmware.exists()) {
                                                FileInputStream stream = new FileInputStream(firmware);
                                                // The whole file is read into memory at once, and
                                                // its size is cast to int.
                                                int size = (int) firmware.length();
                                                byte[] firmwareBytes = new byte[size];
                                                stream.read(firmwareBytes, 0, size);
                                                stream.close();
                                                // 跳过升级包的前8个字节
                                                ByteBuffer firmwareBuffer = ByteBuffer.wrap(firmwareBytes, 8,
                                                        firmwareBytes.length - 8);
                                                while (firmwareBuffer.hasRemaining()) {
                                                    // dataChannel is opened by sendDataStream for the
                                                    // announce; a null channel throws inside the try and
                                                    // is only logged.
                                                    dataChannel.write(firmwareBuffer);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e("app Device", "handleFrame: " + ex.getMessage());
                                        }
                                    }
                                }
                            }
                            // busy stays true only while the upgrade state is 0.
                            if (upgradeState != 0) {
                                busy = false;
                            }
                            // State 2 posts a firmware toast that contains deviceStatus.version.
                            if (upgradeState == 2) {
                                postEvent("toasthint", commandCode, deviceId, context.getResources()
                                        .getString(R.string.all_firmware_update, deviceStatus.version + ""));
                            }
                            break;
                        }
                        case 0x16:
                            writeCommand(PacketBuilder.buildStatusQuery());
                            break;
                        case 0x30:
                            // Masking with 0xFF makes the status unsigned so it can be compared
                            // with 0xff below; a short packet gives -1.
                            lastStatus = (packet[1] == 0x30 && packet.length >= 7) ? packet[4] & 0xFF : -1;

                            // 发送序列
                            if (!this.transferring && this.lastStatus != 0x06) {
                                transferring = true;
                                // Only status 0 streams; type 0 media is sent as a single image,
                                // type 2 as frames followed by audio.
                                if (this.lastStatus == 0) {
                                    busy = true;
                                    if (currentMedia.getFileType() == 0) {
                                        if (dataChannel != null) {
                                            // Image stream on an io thread, with completion
                                            // observed on the main thread by
                                            // SendFileTimeoutObserver.
                                            Observable.create((ObservableOnSubscribe<Object>) subscriber -> {
                                                state = 3;
                                                //如果是图片
                                                String path = String.format("%s/%s/%s", App.instance.getMediaFolder(), currentMedia.getFolderName(), deviceId);
                                                int frameCount = currentMedia.getFrameCount();
                                                // The image is given durationMs × 1000 as its
                                                // duration, so 5000 ms becomes 5000000.
                                                FtlvWriter writer = new FtlvWriter(channelId, frameCount, durationMs * 1000, true);
                                                writer.fileType = deviceStatus.mode;
                                                frameIndex = 1;
                                                // Only the first frame, 1.bin, is sent for an image;
                                                // a missing file still sends the index and header.
                                                String framePath = String.format("%s/%s", path, "1.bin");
                                                File file = new File(framePath);
                                                if (file.exists()) {
                                                    byte[] fileBytes = readFileBytes(file);
                                                    byte[] padded;
                                                    int paddedLength;
                                                    // Pads to a multiple of 4. (n / 4 + 1) × 4 exceeds n
                                                    // by 4 exactly when n is already a multiple, so that
                                                    // case keeps n: 10 bytes become 12 (pad 2), 12 bytes
                                                    // stay 12 (pad 0).
                                                    if ((fileBytes.length / 4 + 1) * 4 - fileBytes.length == 4) {
                                                        padded = new byte[fileBytes.length];
                                                        paddedLength = fileBytes.length;
                                                    } else {
                                                        padded = new byte[(fileBytes.length / 4 + 1) * 4];
                                                        paddedLength = (fileBytes.length / 4 + 1) * 4;
                                                    }
                                                    // Records the frame with its duration, real byte
                                                    // count and pad count before the bytes go out.
                                                    writer.buildFrameTag(FtlvWriter.FrameType.Video, durationMs * 1000, fileBytes.length, paddedLength - fileBytes.length);
                                                    // The buffer is allocated at the padded size, so the
                                                    // bytes after fileBytes stay zero and form the
                                                    // padding.
                                                    ByteBuffer frameBuffer = ByteBuffer.allocate(padded.length);
                                                    frameBuffer.put(fileBytes);
                                                    frameBuffer.position(0);
                                                    // Writes in 1024-byte windows by moving the limit
                                                    // forward 1024 after each write until it reaches
                                                    // capacity: 2500 bytes go out as 1024, 1024 and 452.
                                                    frameBuffer.limit(Math.min(1024, frameBuffer.capacity()));
                                                    while (frameBuffer.hasRemaining()) {
                                                        dataChannel.write(frameBuffer);
                                                        frameBuffer.limit(Math.min(frameBuffer.limit() + 1024, frameBuffer.capacity()));
                                                    }
                                                    frameIndex++;
                                                }
                                                // After the frames, the index block goes on the data
                                                // channel; after a 1 s pause the file header goes on
                                                // the command channel, and only then does state
                                                // become 4.
                                                byte[] indexData = (writer.buildIndex());
                                                ByteBuffer buf = ByteBuffer.wrap(indexData);
                                                dataChannel.write(buf);
                                                Thread.sleep(1000);
                                                byte[] header = writer.buildFileHeader();
                                                sendBytesAsync(PacketBuilder.buildFileHeader(header));
                                                state = 4;
                                                subscriber.onComplete();
                                            }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new SendFileTimeoutObserver(this));
                                        }
                                    } else if (currentMedia.getFileType() == 2) {
                                        if (dataChannel != null) {
                                            //如果是视频
                                            Observable.create((ObservableOnSubscribe<Object>) subscriber -> {
                                                state = 3;
                                                String videoDir = String.format("%s/%s/%s", App.instance.getMediaFolder(), currentMedia.getFolderName(), deviceId);
                                                String audioPath = String.format("%s/%s", App.instance.getAudioFolder(), "audio.wav");

                                                int frameCount = currentMedia.getFrameCount();
                                                // Integer frames per second: 120 frames over 4000 ms
                                                // gives 30. A play duration of 0 throws here, and
                                                // the stream ends through the observer's error path.
                                                int fps = 1000 * frameCount / currentMedia.getPlayDuration();
                                                FtlvWriter writer = new FtlvWriter(channelId, frameCount, fps);
                                                writer.fileType = deviceStatus.mode;
                                                frameIndex = 1;
                                                int fileNumber = 1;
                                                // Frames are numbered from 1, and a missing or empty
                                                // file is retried rather than skipped, so the loop
                                                // waits for each frame file until all are sent or
                                                // cancelled or killed is set.
                                                while (frameIndex <= frameCount && !cancelled && !killed) {
                                                    String framePath = String.format("%s/%s", videoDir, App.instance.getApplicationContext()
                                                            .getString(R.string.all_medias_file_name_format, fileNumber));
                                                    File file = new File(framePath);
                                                    if (file.exists()) {
                                                        byte[] fileBytes = readFileBytes(file);
                                                        if (fileBytes == null || fileBytes.length == 0) {
                                                            Thread.sleep(10);
                                                            continue;
                                                        }
                                                        byte[] padded;
                                                        int paddedLength;
                                                        if ((fileBytes.length / 4 + 1) * 4 - fileBytes.length == 4) {
                                                            paddedLength = fileBytes.length;
                                                            padded = new byte[paddedLength];
                                                        } else {
                                                            paddedLength = (fileBytes.length / 4 + 1) * 4;
                                                            padded = new byte[paddedLength];
                                                        }
                                                        // Each frame lasts 1000000 / fps microseconds: fps
                                                        // 30 gives 33333.
                                                        writer.buildFrameTag(FtlvWriter.FrameType.Video, 1000000 / writer.fps, fileBytes.length, paddedLength - fileBytes.length);
                                                        ByteBuffer frameBuffer = ByteBuffer.allocate(padded.length);
                                                        frameBuffer.put(fileBytes);
                                                        ByteBuffer fileBuffer = ByteBuffer.wrap(frameBuffer.array());
                                                        fileBuffer.position(0);
                                                        // Video frames go in 4 KB windows with a 1 ms pause
                                                        // after each write.
                                                        fileBuffer.limit(Math.min(4 * 1024, fileBuffer.capacity()));
                                                        while (fileBuffer.hasRemaining()) {
                                                            dataChannel.write(fileBuffer);
                                                            fileBuffer.limit(Math.min(fileBuffer.limit() + 4 * 1024, fileBuffer.capacity()));
                                                            Thread.sleep(1);
                                                        }
                                                        fileBuffer.clear();
                                                        fileNumber++;
                                                        frameIndex++;
                                                    }
                                                    Thread.sleep(1);
                                                }
                                                if (!cancelled && !killed) {
                                                    while (App.audioExtracted == false) Thread.sleep(100);
                                                    File file = new File(audioPath);
                                                    if (file.exists()) {
                                                        // 读文件
                                                        byte[] audioBytes = readFileBytes(file);
                                                        byte[] padded;
                                                        int paddedLength;
                                                        // Audio is padded to a multiple of 4 by the same
                                                        // rule as frames: 10 bytes become 12, 12 stay 12.
                                                        if ((audioBytes.length / 4 + 1) * 4 - audioBytes.length == 4) {
                                                            paddedLength = audioBytes.length;
                                                            padded = new byte[paddedLength];
                                                        } else {
                                                            paddedLength = (audioBytes.length / 4 + 1) * 4;
                                                            padded = new byte[paddedLength];
                                                        }
                                                        // Audio covers all frames: 120 frames at fps 30
                                                        // gives 120 × 1000000 / 30 = 4000000 microseconds.
                                                        writer.buildFrameTag(FtlvWriter.FrameType.Audio, frameCount * 1000000 / writer.fps, audioBytes.length, paddedLength - audioBytes.length);
                                                        ByteBuffer audioBuffer = ByteBuffer.allocate(padded.length);
                                                        audioBuffer.put(audioBytes);
                                                        ByteBuffer fileBuffer = ByteBuffer.wrap(audioBuffer.array());
                                                        dataChannel.write(fileBuffer);
                                                    }
                                                    // As with images: index on the data channel, 1 s
                                                    // pause, then the header on the command channel.
                                                    byte[] indexData = writer.buildIndex();
                                                    ByteBuffer buf = ByteBuffer.wrap(indexData);
                                                    dataChannel.write(buf);
                                                    Thread.sleep(1000);
                                                    byte[] header = writer.buildFileHeader();
                                                    sendBytesAsync(PacketBuilder.buildFileHeader(header));
                                                    state = 4;
                                                    // SendVideoCloseTask runs 20000 ms later unless
                                                    // cancelSendTimer runs first, as it does on a 0xff
                                                    // reply or the next sendMedia.
                                                    sendTimer = new Timer();
                                                    sendTimer.schedule(new SendVideoCloseTask(this),
                                                            20000L);
                                                } else {
                                                    // A cancel takes precedence: state 7 when cancelled,
                                                    // 6 when only killed. The data channel is then
                                                    // closed and set to null so the next send opens a
                                                    // new one.
                                                    if (cancelled) state = 7;
                                                    else if (killed) state = 6;
                                                    Log.d("app Device", "sendVideo: " + "断开");
                                                    if (dataChannel != null) {
                                                        try {
                                                            dataChannel.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    dataChannel = null;
                                                }
                                                subscriber.onComplete();
                                            })
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new SendVideoObserver(this));
                                        }
                                    }
                                }
                            }

                            // Status 0xff gives state 5, cancels the pending close task, asks for
                            // the playlist again and drops the data channel.
                            if (this.lastStatus == 0xff) {
                                state = 5;
                                responded = true;
                                cancelSendTimer();
                                sendBytesAsync(PacketBuilder.buildPlaylistRequest());
                                // 关掉数据下载通道
                                try {
                                    if (dataChannel != null) dataChannel.close();
                                    dataChannel = null;
                                } catch (IOException e) {
                                    Log.e("app Device", "analysis: " + e.getMessage());
                                }
                            }

                            // Any non-zero status ends the busy period begun by status 0.
                            if (this.lastStatus != 0) {
                                busy = false;
                            }
                            // Statuses other than 0, 0x06 and 0xff mark the transfer as ended with
                            // state 6.
                            if (this.lastStatus != 0 && this.lastStatus != 0x06 && this.lastStatus != 0xff) {
                                state = 6;
                            }
                            break;
                        case 0x38:
                            // Same status rules as 0x30; this reply follows the 0x38 announce that
                            // sendMedia sends in mode 1.
                            lastStatus = (packet[1] == 0x38 && packet.length >= 7) ? packet[4] & 0xFF : -1;
                            // 发送序列
                            if (!this.transferring && this.lastStatus != 0x06) {
                                transferring = true;
                                if (this.lastStatus == 0) {
                                    busy = true;
                                    if (currentMedia.getFileType() == 0) {
                                        if (dataChannel != null) {
                                            // Mode 1 image: 1.bin is decoded as a bitmap and
                                            // encoded by PixelEncoder into a square of
                                            // deviceStatus.pixelSize, then sent in 1024-byte
                                            // windows. No index or header packet follows, unlike
                                            // the 0x30 path.
                                            Observable.create((ObservableOnSubscribe<Object>) subscriber -> {
                                                state = 3;
                                                //如果是图片
                                                PixelEncoder encoder = new PixelEncoder();
                                                // profile comes from the 0x39 reply, which the 0x35
                                                // handler requests when it is still null.
                                                encoder.configure(profile);
                                                int resolution = deviceStatus.pixelSize;
                                                encoder.computeIndexMap(resolution, resolution);
                                                frameIndex = 1;
                                                String framePath = String.format("%s/%s/%s/%s", App.instance.getMediaFolder(), currentMedia.getFolderName(), deviceId, "1.bin");
                                                File file = new File(framePath);
                                                if (file.exists()) {
                                                    byte[] buf = encoder.encode(BitmapFactory.decodeFile(framePath));
                                                    ByteBuffer frameBuffer = ByteBuffer.wrap(buf);
                                                    frameBuffer.position(0);
                                                    frameBuffer.limit(Math.min(1024, frameBuffer.capacity()));
                                                    while (frameBuffer.hasRemaining()) {
                                                        dataChannel.write(frameBuffer);
                                                        frameBuffer.limit(Math.min(frameBuffer.limit() + 1024, frameBuffer.capacity()));
                                                    }
                                                    frameIndex++;
                                                }
                                                state = 4;
                                                subscriber.onComplete();
                                            }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new SendFileTimeoutObserver(this));
                                        }
                                    } else if (currentMedia.getFileType() == 2) {
                                        if (dataChannel != null) {
                                            //如果是视频
                                            Observable.create((ObservableOnSubscribe<Object>) subscriber -> {
                                                state = 3;
                                                String videoDir = String.format("%s/%s/%s", App.instance.getMediaFolder(), currentMedia.getFolderName(), deviceId);
                                                String audioPath = String.format("%s/%s", App.instance.getAudioFolder(), "audio.wav");

                                                int frameCount = currentMedia.getFrameCount();
                                                int duration = currentMedia.getPlayDuration();
                                                // fps is computed here but not passed on; a play
                                                // duration of 0 still throws at this division.
                                                int fps = 1000 * frameCount / duration;
                                                frameIndex = 1;
                                                int fileNumber = 1;
                                                while (frameIndex <= frameCount && !cancelled && !killed) {
                                                    String framePath = String.format("%s/%s", videoDir, (fileNumber) + ".pov");
                                                    File file = new File(framePath);
                                                    if (file.exists()) {
                                                        // Each .pov file is read whole and sent unchanged in
                                                        // 4 KB windows, with no padding or frame tag.
                                                        RandomAccessFile rf = new RandomAccessFile(file, "r");
                                                        byte padded[] = null;
                                                        padded = new byte[(int) rf.length()];
                                                        rf.read(padded);
                                                        ByteBuffer fileBuffer = ByteBuffer.wrap(padded);
                                                        fileBuffer.position(0);
                                                        fileBuffer.limit(Math.min(4 * 1024, fileBuffer.capacity()));
                                                        while (fileBuffer.hasRemaining()) {
                                                            dataChannel.write(fileBuffer);
                                                            fileBuffer.limit(Math.min(fileBuffer.limit() + 4 * 1024, fileBuffer.capacity()));
                                                            Thread.sleep(1);
                                                        }
                                                        fileBuffer.clear();
                                                        rf.close();
                                                        fileNumber++;
                                                        frameIndex++;
                                                    }
                                                    Thread.sleep(1);
                                                }
                                                if (!cancelled && !killed) {
                                                    // Audio is sent only when deviceStatus.queueState is
                                                    // 0 and there is more than one frame.
                                                    if (deviceStatus.queueState == 0 && frameCount > 1) {
                                                        while (App.audioExtracted == false) Thread.sleep(100);
                                                        File file = new File(audioPath);
                                                        if (file.exists()) {
                                                            // 读文件
                                                            byte[] audioBytes = readFileBytes(file);
                                                            // Audio is cut or zero-filled to duration × 44100 /
                                                            // 1000 bytes: 4000 ms gives 176400 bytes, and a
                                                            // shorter file leaves the rest zero.
                                                            int audioLength = (duration * 44100 / 1000);
                                                            ByteBuffer audioBuffer = ByteBuffer.allocate(audioLength);
                                                            audioBuffer.put(audioBytes, 0, audioBytes.length <= audioLength ? audioBytes.length : audioLength);
                                                            ByteBuffer fileBuffer = ByteBuffer.wrap(audioBuffer.array());
                                                            dataChannel.write(fileBuffer);
                                                        } else {
                                                            // With no audio file, a 6-byte 0x3a command with an
                                                            // empty payload goes on the command channel instead.
                                                            ByteBuffer request = ByteBuffer.allocate(5 + 1).order(ByteOrder.LITTLE_ENDIAN);
                                                            request.put((byte) 0x68);
                                                            request.put((byte) 0x3a);
                                                            request.putShort((short) 0);
                                                            int crc1 = Checksum.compute(request.array(), 0, request.position());
                                                            request.putShort((short) crc1);
                                                            sendBytesAsync(request.array());
                                                        }
                                                    }
                                                    // After a 1 s pause the state becomes 4, and the
                                                    // same 20 s close task is scheduled; no header
                                                    // packet is sent in this mode.
                                                    Thread.sleep(1000);
                                                    state = 4;
                                                    sendTimer = new Timer();
                                                    sendTimer.schedule(new SendVideoCloseTask(this),
                                                            20000L);
                                                } else {
                                                    // Same cancel handling as the 0x30 video path: state
                                                    // 7 or 6, and the data channel is closed and
                                                    // dropped.
                                                    if (cancelled) state = 7;
                                                    else if (killed) state = 6;
                                                    Log.d("app Device", "sendVideo: " + "断开");
                                                    if (dataChannel != null) {
                                                        try {
                                                            dataChannel.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    dataChannel = null;
                                                }
                                                subscriber.onComplete();
                                            })
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new SendVideoObserver(this));
                                        }
                                    }
                                }
                            }

                            // The 0xff, busy and state-6 rules below match the 0x30 handler.
                            if (this.lastStatus == 0xff) {
                                state = 5;
                                responded = true;
                                cancelSendTimer();
                                sendBytesAsync(PacketBuilder.buildPlaylistRequest());
                                // 关掉数据下载通道
                                try {
                                    if (dataChannel != null) dataChannel.close();
                                    dataChannel = null;
                                } catch (IOException e) {
                                    Log.e("app Device", "analysis: " + e.getMessage());
                                }
                            }

                            if (this.lastStatus != 0) {
                                busy = false;
                            }
                            if (this.lastStatus != 0 && this.lastStatus != 0x06 && this.lastStatus != 0xff) {
                                state = 6;
                            }
                            break;
                        case 0x17:
                            // A short or mismatched packet stores switch state 0.
                            deviceStatus.setSwitchState((packet[1] == 0x17 && packet.length >= 7) ? packet[4] : 00);
                            postEvent("switchsetting", commandCode, deviceId, packet);
                            break;
                        case 0x18: {
                            short angle = 0;
                            // The angle is a little-endian short at the start of the payload and
                            // needs at least 8 bytes: payload 0x2C 0x01 gives 300. Otherwise it is
                            // 0.
                            if (packet[1] == 0x18 && packet.length >= 8) {
                                byte[] angleBytes = new byte[packet.length - 6];
                                System.arraycopy(packet, 4, angleBytes, 0, angleBytes.length);
                                angle = ByteBuffer.wrap(angleBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
                            }
                            deviceStatus.angle = angle;
                            postEvent("anglesetting", commandCode, deviceId, packet);
                            break;
                        }
                        case 0x19: {
                            // A reset event is posted only when the result byte is 0.
                            byte result = (packet[1] == 0x19 && packet.length >= 7) ? packet[4] : -1;
                            if (result == 0) {
                                postEvent("devicereset", commandCode, deviceId, packet);
                            }
                            break;
                        }
                        case 0x20: {
                            byte result = (packet[1] == 0x20 && packet.length >= 7) ? packet[4] : (byte) 0xFF;
                            postEvent("toasthint", commandCode, deviceId, App.instance.getApplicationContext()
                                    .getString(result == 0 ? R.string.setting_success : R.string.setting_failure));
                            break;
                        }
                        case 0x35: {
                            HashMap<String, Integer> map = new HashMap<String, Integer>();
                            // The map gets its two keys only from packets of at least 8 bytes;
                            // otherwise an empty map is posted.
                            if (packet[1] == 0x35 && packet.length >= 8) {
                                map.put("isorderplay", (int) packet[4]);
                                map.put("sort", (int) packet[5]);
                            }
                            if (deviceStatus != null) {
                                // In mode 1 with no profile yet, a 6-byte 0x39 request asks for
                                // it, and the 0x39 handler fills profile.
                                if (deviceStatus.mode == 1) {
                                    if (profile == null) {
                                        ByteBuffer request = ByteBuffer.allocate(5 + 1).order(ByteOrder.LITTLE_ENDIAN);
                                        request.put((byte) 0x68);
                                        request.put((byte) 0x39);
                                        request.putShort((short) 0);
                                        int crc1 = Checksum.compute(request.array(), 0,
                                                request.position());
                                        request.putShort((short) crc1);
                                        sendBytesAsync(request.array());
                                    }
                                }
                            }
                            postEvent("playcontrol", commandCode, deviceId, map);
                            break;
                        }
                        case 0x37: {
                            byte result = packet[1] == 0x37 && packet.length >= 7 ? packet[4] : -1;
                            // A 0x37 result of 0 sets dataReady and transferring; transferring
                            // ends sendDataStream's resend loop. Any other result clears both.
                            dataReady = result == 0;
                            transferring = (result == 0);
                            break;
                        }
                        case 0x22:
                            postEvent("matchcode", commandCode, deviceId,
                                    (packet.length >= 7 && packet[1] == 0x22) ? (int) packet[4] : -1);
                            break;
                        case 0x32: {
                            // The playlist is requested again whatever the result; the clear event
                            // is posted only on success.
                            writeCommand(PacketBuilder.buildPlaylistRequest());
                            byte clearResult = (packet[1] == 0x32 && packet.length >= 7) ? packet[4] : (byte) 0xFF;
                            if (clearResult == 0) {
                                postEvent("deviceclear", commandCode, deviceId, packet);
                            }
                            break;
                        }
                        case 0x3b: {
                            TransferState strip = new TransferState();
                            // Needs at least 7 + 255 + 6 = 268 bytes. The payload drops the 4-byte
                            // header and 2-byte checksum, then holds two shorts, four single
                            // bytes, a 256-byte table and up to width weight bytes.
                            if (packet[1] == 0x3b && packet.length >= 7 + 255 + 6) { // 序列正文
                                // 获取缓冲区
                                byte[] payload = new byte[packet.length - 6];
                                System.arraycopy(packet, 4, payload, 0, payload.length);
                                ByteBuffer stripBuffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                                strip.width = stripBuffer.getShort();
                                strip.lines = stripBuffer.getShort();
                                strip.direction = stripBuffer.get();
                                strip.tileRows = stripBuffer.get();
                                strip.tileSize = stripBuffer.get();
                                strip.maxSize = stripBuffer.get();
                                byte[] colorTable = new byte[256];
                                // A short payload fills only part of the table: a 268-byte packet
                                // has 262 payload bytes, 254 after the first 8, so the table gets
                                // 254 bytes, the last 2 stay zero, and no weights remain.
                                stripBuffer.get(colorTable, 0, Math.min(colorTable.length, stripBuffer.remaining()));
                                strip.colorTable = colorTable;
                                byte[] extra = new byte[Math.max(0, Math.min(strip.width, stripBuffer.remaining()))];
                                stripBuffer.get(extra);
                                strip.weights = extra;
                            }
                            stripProfile = strip;
                            break;
                        }
                        case 0x31: {
                            // Playlist fragment: byte 4 is the fragment count and byte 5 this
                            // fragment's index. The data runs from byte 6 up to the checksum; a
                            // packet under 8 bytes gives an empty payload.
                            byte[] payload = new byte[Math.max(0, packet.length - 8)];
                            System.arraycopy(packet, 6, payload, 0, payload.length);
                            if (packet[5] == 0) {
                                playlistBytes = payload;
                            } else {
                                byte[] data = playlistBytes;
                                byte[] data2 = payload;
                                byte[] newData = new byte[data.length + data2.length];
                                System.arraycopy(data, 0, newData, 0, data.length);
                                System.arraycopy(data2, 0, newData, playlistBytes.length, data2.length);
                                playlistBytes = newData;
                            }
                            // Parsing starts after the last fragment: with 3 fragments, indexes 0,
                            // 1 and 2 arrive, and 3 == 2 + 1 starts it.
                            if (packet[4] == packet[5] + 1) {
                                byte[] data = playlistBytes;
                                // 得到数据
                                List<ProtocolState> files = new ArrayList<ProtocolState>();
                                // Each record is 180 bytes; trailing bytes that do not fill a
                                // whole record are ignored.
                                int filecount = data.length / 180;
                                ByteBuffer listBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                                for (int j = 0; j < filecount; j++) {
                                    // Record layout: name 101, id 1, a short read only for the
                                    // log, frame duration 2, repeat 1, show state 1, stamp 9,
                                    // reserved 1, 8 zones of 5 bytes, reserved 22 — 180 bytes in
                                    // all.
                                    ProtocolState item = new ProtocolState();
                                    byte[] nameBytes = new byte[101];
                                    listBuffer.get(nameBytes);
                                    item.name = new String(nameBytes, Charset.forName("UTF-8")).trim();
                                    item.id = listBuffer.get();
                                    // The getShort inside the log call consumes 2 bytes; removing
                                    // it would shift every later field.
                                    Log.d("app Receive", "GetFileList: " + "总：" + listBuffer.getShort());
                                    item.frameDuration = listBuffer.getShort();
                                    item.repeatCount = listBuffer.get();
                                    item.showState = listBuffer.get();
                                    byte[] stampBytes = new byte[9];
                                    listBuffer.get(stampBytes);
                                    item.stamp = new String(stampBytes, Charset.forName("UTF-8")).trim();
                                    byte reserved1 = listBuffer.get(); // reserved
                                    // 获取8个zoneinfo
                                    byte[] zoneBytes = new byte[8 * 5];
                                    listBuffer.get(zoneBytes);
                                    ZoneInfo[] zones = new ZoneInfo[8];
                                    // Zone byte 0 holds the enabled flag in bit 0 and days in bits
                                    // 1 to 7, passed to ChannelFlag.fromValue as 2 up to 128;
                                    // bytes 1 to 4 are start hour, start minute, end hour and end
                                    // minute.
                                    for (int k = 0; k < 8; k++) {
                                        ZoneInfo zone = new ZoneInfo();
                                        zone.setEnabled(zoneBytes[k * 5] & 1);
                                        List<ChannelFlag> days = new ArrayList<ChannelFlag>();
                                        // 舍弃第0位
                                        for (int bit = 1; bit < 8; bit++) {
                                            int dayBit = 1 << bit;
                                            if ((dayBit & zoneBytes[k * 5]) != 0) {
                                                days.add(ChannelFlag.fromValue(dayBit));
                                            }
                                        }
                                        zone.setDays(days);
                                        zone.setStartHour(zoneBytes[k * 5 + 1]);
                                        zone.setStartMinute(zoneBytes[k * 5 + 2]);
                                        zone.setEndHour(zoneBytes[k * 5 + 3]);
                                        zone.setEndMinute(zoneBytes[k * 5 + 4]);
                                        zones[k] = zone;
                                    }
                                    item.zones = zones;
                                    byte[] reserved2 = new byte[6 + 16];
                                    listBuffer.get(reserved2);
                                    files.add(item);
                                }
                                fileList = files;
                                Log.d("app Device", "fileListAnalysis: files " + fileList.size());
                                // Once the list is parsed, play control with both arguments 0 is
                                // sent.
                                sendBytesAsync(PacketBuilder.buildPlayControl(0, 0));
                            }
                            // Posted for every fragment, not only the last.
                            postEvent("updateplaylist", commandCode, deviceId, packet);
                            break;
                        }
                        case 0x39: {
                            DeviceState newState = null;
                            // Needs at least 273 bytes and a length field that matches: length + 6
                            // must equal the packet size, otherwise profile becomes null.
                            if (packet[1] == 0x39 && packet.length >= 273) { // 序列正文
                                // 获取缓冲区
                                int bytesFound = 0;
                                ByteBuffer stateBuffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                                // Skips the 0x68 and code bytes; the next short is the payload
                                // length.
                                stateBuffer.getShort();
                                bytesFound = stateBuffer.getShort();
                                if (bytesFound + 6 == packet.length) {
                                    newState = new DeviceState();
                                    // The fixed part is 10 field bytes plus the 256-byte table;
                                    // what is left is per-column data. A 273-byte packet has
                                    // length 267, which leaves 1 extra byte.
                                    bytesFound -= 266;
                                    newState.columns = stateBuffer.getShort();
                                    newState.groupSize = stateBuffer.get();
                                    newState.groupCount = stateBuffer.get();
                                    newState.rows = stateBuffer.getShort();
                                    newState.channelOrder = stateBuffer.get();
                                    newState.bitDepth = stateBuffer.get();
                                    newState.direction = stateBuffer.get();
                                    newState.stride = stateBuffer.get();
                                    byte[] colorTable = new byte[256];
                                    stateBuffer.get(colorTable);
                                    newState.colorTable = colorTable;
                                    // One gamma value per column, 1.0 by default; the first
                                    // min(extra, columns) values become byte × 0.01, so a byte of
                                    // 80 gives 0.8.
                                    double[] values = new double[Math.max(0, newState.columns)];
                                    Arrays.fill(values, 1.0d);
                                    newState.gammaTable = values;
                                    byte[] extra = new byte[bytesFound];
                                    stateBuffer.get(extra);
                                    int len = Math.min(bytesFound, newState.columns);
                                    for (int j = 0; j < len; j++) {
                                        values[j] = extra[j] * 0.01d;
                                    }
                                }
                            }
                            profile = newState;
                            break;
                        }
                        default:
                            break;
                    }
                    // Moves past this packet's header, payload and checksum to the next packet in
                    // the same read.
                    i += length + 6;
                }
                // the loop stopped short of a whole header: what is left starts the next frame
                if (received.length <= 5 || i + 3 >= received.length) leftover = Arrays.copyOfRange(received, i, received.length);
                // A 10 ms pause between reads.
                Thread.sleep(10);
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(EmptyConsumer.INSTANCE, throwable -> {
                    Log.e("app Device", "listenCommand: " + throwable.getStackTrace()[0].getLineNumber()
                            + ":" + throwable.toString());
                    disconnect();
                }));

        // 发送握手
        if (!writeCommand(PacketBuilder.buildPlaylistRequest())) {
            aborted = true;
            return false;
        }
        responded = true;

        // HeartbeatSender runs every 2 s on an io thread and HeartbeatCheckObserver every 10 s on
        // a computation thread; both are disposed with subscriptions.
        subscriptions.add(Observable.interval(2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new HeartbeatSender(this), new HeartbeatSendErrorObserver(this)));

        subscriptions.add(Observable.interval(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .subscribe(new HeartbeatCheckObserver(this), new HeartbeatCheckErrorObserver(this)));
        // Mode 3 asks for the 0x3b strip profile with an empty 6-byte request.
        if (deviceStatus.mode == 3) {
            ByteBuffer request = ByteBuffer.allocate(5 + 1).order(ByteOrder.LITTLE_ENDIAN);
            request.put((byte) 0x68);
            request.put((byte) 0x3b);
            request.putShort((short) 0);
            int crc1 = Checksum.compute(request.array(), 0, request.position());
            request.putShort((short) crc1);
            writeCommand(request.array());
        }
        // 时间同步
        Observable.fromCallable(() -> {
            // 1秒后发送时间校正信号
            Thread.sleep(1000);
            // 设置时间
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar gives Sunday as 1; subtracting 1 and mapping 0 to 7 sends Monday as 1
            // through Sunday as 7.
            int weekday = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
            if (weekday == 0) {
                weekday = 7;
            }
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // 14 bytes: header 4, payload 8 (a leading 1, then year, month, day, weekday, hour,
            // minute and second, each as one byte) and checksum 2.
            ByteBuffer buffer = ByteBuffer.allocate(5 + 9).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 0x68);
            buffer.put((byte) 0x21);
            buffer.putShort((short) 8);
            buffer.put((byte) 1);
            // Year and the other fields are cast to one byte each, and month is Calendar.MONTH,
            // which counts from 0.
            buffer.put((byte) year);
            buffer.put((byte) month);
            buffer.put((byte) day);
            buffer.put((byte) weekday);
            buffer.put((byte) hour);
            buffer.put((byte) minute);
            buffer.put((byte) second);
            int crc1 = Checksum.compute(buffer.array(), 0, buffer.position());
            buffer.putShort((short) crc1);
            writeCommand(buffer.array());
            Thread.sleep(500);
            // 然后，再发送一次握手信号
            writeCommand(PacketBuilder.buildPlaylistRequest());
            // The 10 s pause delays the firmware check below until the device has had time to
            // answer.
            Thread.sleep(10000);
            return new Object();
        }).subscribeOn(Schedulers.io()).subscribe(o -> {
                    Log.d("app Device", "connect: " + "固件检测");
                    // 对比原来的信息
                    QueryBuilder<PackageLocal> query = App.instance.getDaoSession().getPackageLocalDao().queryBuilder();
                    query.where(PackageLocalDao.Properties.PlatformId.eq(Integer.valueOf(1)),
                            PackageLocalDao.Properties.Type.eq(Integer.valueOf(deviceInfo.getModel())));
                    PackageLocal firmwarePackage = query.build().unique();
                    if (firmwarePackage == null) return;
                    Log.d("app Device", "checkFirmwareUpdate: device:" + deviceInfo.firmwareVersion + " local:" + firmwarePackage.getVersion());
                    // 发送升级包
                    if (firmwarePackage.getVersion() > deviceInfo.firmwareVersion && deviceInfo.firmwareVersion != 0) {
                        try {
                            File firmware = new File(firmwarePackage.getPath());
                            if (firmware.exists()) {
                                new FileInputStream(firmware);
                                int length = (int) firmware.length();
                                length -= 8;
                                // A 10-byte announce with a 4-byte payload holding the upload
                                // size, which is the file length minus the 8 bytes the listener
                                // skips.
                                ByteBuffer announce = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
                                announce.put((byte) 0x68);
                                announce.put((byte) 0x15);
                                announce.putShort((short) 4);
                                announce.putInt(length);
                                int crc = Checksum.compute(announce.array(), 0, announce.position());
                                announce.putShort((short) crc);
                                // sendDataStream opens the data channel the upload needs, and
                                // resends this announce until transferring becomes true.
                                sendDataStream(announce.array(), 1024);
                            }
                        } catch (Exception ex) {
                            Log.e("app Device", "handleFrame: " + ex.getMessage());
                        }
                    }
                },
                throwable -> Log.e("app Device", "connect: " + throwable.getMessage()));
        // 版本不匹配时通知
        if (deviceInfo.protocolVersion > 2) {
            postEvent("version-not-match", 0, mac, deviceStatus.version);
        }
        aborted = true;
        return true;
    }

    // 找本机的wifi网络
    public final Network findLocalNetwork() {
        // Returns the first network with Wi-Fi transport that lacks the Wi-Fi P2P capability, or
        // null if there is none.
        Network[] networks;
        ConnectivityManager connectivityManager = (ConnectivityManager) App.instance.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
                return network;
            }
        }
        return null;
    }

    public final <T> void postEvent(String key, int code, String label, T data) {
        // Subscribers tell events apart by key; label carries the device mac, and the code
        // argument is not stored.
        TaggedValue<T> objectEvent = new TaggedValue<>();
        objectEvent.key = key;
        objectEvent.label = label;
        objectEvent.value = data;
        EventBus.getDefault().post(objectEvent);
    }

    /**
     * Starts a send by announcing the file, 0x38 in mode 1 and 0x30 otherwise. The actual
     * streaming happens in the listener when the device answers with status 0.
     */
    public void sendMedia(MediaFile file) {
        sendCount++;
        currentMedia = file;
        frameIndex = 0;
        cancelled = false;
        state = 2; // 准备发送

        durationMs = file.getPlayDuration();

        // Stops a close task still pending from the previous video so it cannot act on this send.
        cancelSendTimer();

        // 获取媒体的id
        CRC32 crc32 = new CRC32();
        crc32.update(ByteUtils.longToBytes(System.currentTimeMillis()));
        String id = Long.toHexString(crc32.getValue()).toUpperCase();

        Log.d("app Device", "sendFile: " + "id:" + id);

        byte[] announce = null;
        if (this.deviceStatus.mode == 1) {
            // POV队列转换
            if (this.currentMedia.getFileType() == 2) {
                //如果是视频
                Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                    PixelEncoder encoder = new PixelEncoder();
                    encoder.configure(profile);
                    int resolution = deviceStatus.pixelSize;
                    encoder.computeIndexMap(resolution, resolution);
                    String videoDir = String.format("%s/%s/%s", App.instance.getMediaFolder(), currentMedia.getFolderName(), deviceId);
                    int frameCount = currentMedia.getFrameCount();
                    int i = 1;
                    while (i <= frameCount && !cancelled) {
                        String filename = String.format("%s/%s", videoDir, App.instance.getApplicationContext()
                                .getString(R.string.all_medias_file_name_format, i));
                        File frameFile = new File(filename);
                        String povfilename = String.format("%s/%s", videoDir, (i) + ".pov");
                        File povfile = new File(povfilename);
                        if (!povfile.exists()) {
                            // 读文件
                            if (!frameFile.exists()) {
                                continue;
                            }
                            Bitmap bitmap = BitmapFactory.decodeFile(filename);
                            if (bitmap == null) {
                                continue;
                            }
                            byte[] encoded = encoder.encode(bitmap);
                            try {
                                povfile.createNewFile();
                                RandomAccessFile rf = new RandomAccessFile(povfile, "rw");
                                rf.write(encoded);
                                rf.close();
                                frameFile.delete();
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        i++;
                    }
                }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver(this));
            }
            // 发送pov大小
            String name = this.currentMedia.getMediaName();
            int duration = file.getPlayDuration();
            int frame = file.getFrameCount();
            // Milliseconds per frame by integer division: 4000 ms over 120 frames gives 33; a
            // frame count of 0 throws here.
            duration = (duration / frame);
            Log.d("Send", "BinSending: " + "fps:" + duration);
            // 随机数
            byte maskKey = (byte) new Random().nextInt(256);
            // 36 bytes: header 4, name 20, per-frame duration × 1000 as an int, frame count as an
            // int, a 0 byte and the key. Length 30 + 6 = 36, and the final putShort only reserves
            // the checksum slot.
            ByteBuffer request = ByteBuffer.allocate(5 + 31).order(ByteOrder.LITTLE_ENDIAN);
            request.put((byte) 0x68);
            request.put((byte) 0x38);
            request.putShort((short) 30);
            try {
                // name
                byte[] nameBytes = ByteUtils.utf8Truncate(name, 5 + 15);
                byte[] field = new byte[5 + 15];
                // Names longer than 20 bytes are cut to 20, and shorter ones are zero-filled.
                System.arraycopy(nameBytes, 0, field, 0, nameBytes.length <= 5 + 15 ? nameBytes.length : 5 + 15);
                request.put(field);
                // 频率
                request.putInt(duration * 1000);
                // 张数
                request.putInt(frame);
                request.put((byte) 0);
                request.put(maskKey);
                request.putShort((short) 0);
            } catch (Exception ex) {
                Log.e("Send", "DeviceNameSetting: " + ex.getMessage());
            }
            // 用随机数异或加密数据
            announce = request.array();
            // XOR covers bytes 4 to 32: name, duration, frame count and the 0 byte. The key itself
            // at byte 33 stays plain, and XOR with it again restores each byte.
            for (int m = 4; m < 33; m++) {
                announce[m] = (byte) (announce[m] ^ maskKey);
            }
            // 更新校验和
            int crc1 = Checksum.compute(announce, 0, 34);
            announce[34] = (byte) (crc1 & 0xff);
            announce[35] = (byte) ((crc1 >> 8) & 0xff);
        } else {
            // 发送pov大小
            String name = this.currentMedia.getMediaName();
            int fileType = this.currentMedia.getFileType();
            // 120 bytes: header 4, name field 101 (at most 100 bytes used), 1 byte 0x01, id field
            // 9 (at most 8 used), file type 1 and the short 0x200. Length 114 + 6 = 120, with the
            // checksum at offset 118.
            ByteBuffer request = ByteBuffer.allocate(5 + 115).order(ByteOrder.LITTLE_ENDIAN);
            request.put((byte) 0x68);
            request.put((byte) 0x30);
            request.putShort((short) 114);
            try {
                // name
                byte[] nameBytes = ByteUtils.utf8Truncate(name, 100);
                byte[] field = new byte[101];
                System.arraycopy(nameBytes, 0, field, 0, nameBytes.length <= 100 ? nameBytes.length : 100);
                request.put(field);
                // 文件种类
                request.put((byte) 0x01);
                // id
                byte[] idBytes = id.getBytes("UTF-8");
                field = new byte[9];
                System.arraycopy(idBytes, 0, field, 0, idBytes.length <= 8 ? idBytes.length : 8);
                request.put(field);
                // 类型
                request.put((byte) fileType);
                // 长度
                request.putShort((short) 0x200);
            } catch (Exception ex) {
                Log.e("Send", "DeviceNameSetting: " + ex.getMessage());
            }
            int crc1 = Checksum.compute(request.array(), 0, 118);
            request.putShort((short) crc1);
            announce = request.array();
        }
        // 使用数据通道发送
        sendDataStream(announce, 1024);
    }

    /**
     * Frames data as 0xfa, a 3-byte length and the data, and writes it in 1024-byte windows: 3000
     * data bytes make 3004 bytes sent as 1024, 1024 and 956.
     */
    public void sendDataPacket(byte[] data) {
        int dataLength = data.length;
        byte[] lengthBytes = ByteUtils.intToBytesLittleEndian(dataLength, 3);
        ByteBuffer buffer = ByteBuffer.allocate(1 + 3 + dataLength);
        buffer.put((byte) 0xfa);
        buffer.put(lengthBytes);
        buffer.put(data);
        buffer.position(0);
        buffer.limit(Math.min(1024, buffer.capacity()));
        while (buffer.hasRemaining()) {
            try {
                // A missing channel or a failed write clears dataReady and abandons the rest of
                // the packet.
                if (dataChannel == null) {
                    dataReady = false;
                    break;
                }
                dataChannel.write(buffer);
                buffer.limit(Math.min(buffer.limit() + 1024, buffer.capacity()));
            } catch (IOException e) {
                e.printStackTrace();
                dataReady = false;
                break;
            }
        }
    }

    public static boolean isBusy(Device device) {
        return device.busy;
    }

    /**
     * Can be called with no timer pending; the timer is always set to null afterwards.
     */
    public final void cancelSendTimer() {
        if (sendTimer != null) {
            try {
                sendTimer.cancel();
            } catch (Exception ex) {
                Log.d("app Device", "closeSendOverTimer: " + ex.getMessage());
            }
        }
        sendTimer = null;
    }

    /**
     * Fire-and-forget write on an io thread; writeCommand's result is dropped, and the
     * subscription is not added to subscriptions.
     */
    public void sendBytesAsync(byte[] data) {
        Log.d("app Device", "send: " + ByteUtils.toHex(data));
        // 发送设置包
        Observable.fromCallable(
                () -> {
                    writeCommand(data);
                    return new Object();
                })
                .subscribeOn(Schedulers.io()).subscribe(EmptyConsumer.INSTANCE,
                (throwable) -> Log.e("app Device", "commandSend: " + throwable.getMessage()));
    }

    /**
     * Opens a fresh data connection and keeps resending data on the command channel about once a
     * second until the listener sets transferring. length times 1024 sets the data socket's send
     * buffer size.
     */
    public final void sendDataStream(byte[] data, int length) {
        // Cleared first so the resend loop runs until a new device reply sets it.
        transferring = false;
        try {
            if (dataChannel != null) {
                try {
                    dataChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The old data channel is always dropped, even if close throws, so the loop below
            // opens a new one.
            dataChannel = null;
        }
        // 启动异步线程
        subscriptions.add(Observable.fromCallable(() -> {
            Network network = findLocalNetwork();
            if (network == null) {
                return false;
            }
            // A replaced dataChannel or a failed connection is retried on the next pass, after a
            // 500 ms pause.
            while (!transferring) {
                if (dataChannel == null || !dataChannel.isConnected()) {
                    try {
                        dataChannel = SocketChannel.open();
                        network.bindSocket(dataChannel.socket());
                        dataChannel.socket().setSendBufferSize(length * 1024);
                        dataChannel.configureBlocking(true);
                        // Data port 50115, 20000 ms connect timeout.
                        dataChannel.socket().connect(new InetSocketAddress(hostAddress.getHostAddress(),
                                50115), 20000);
                    } catch (Exception e) {
                        Log.d("app Device", "connectDataTcp: " + e.getMessage());
                        // A failed data connect tears down the whole device connection, disposing
                        // this loop with the other subscriptions.
                        disconnect();
                    }
                    Thread.sleep(500);
                }
                // The announce goes on the command channel; the data socket stays open for the
                // stream that the device's answer starts.
                sendBytesAsync((data));
                Thread.sleep(1000);
            }
            return new Object();
        })
                .subscribeOn(Schedulers.io())
                .subscribe(EmptyConsumer.INSTANCE, throwable -> {
                    Log.e("app Device", "connectDataTcp: " + throwable.getMessage());
                    disconnect();
                }));
    }

    /**
     * Sizes the buffer from available() and fills it with one read. Returns null if the file
     * cannot be opened or read.
     */
    public final byte[] readFileBytes(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            Log.d("app Device", "appimg size: " + fileInputStream.available());
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            return buffer;
        } catch (FileNotFoundException ex) {
            Log.e("app Device", "fileToBytes: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("app Device", "fileToBytes: " + ex.getMessage());
        }
        return null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * A null array writes nothing and reports true. Because the channel blocks, one write sends
     * every byte. An exception with a null message returns false and leaves the channel open; any
     * other exception closes it.
     */
    public final boolean writeCommand(byte[] bytes) {
        if (bytes != null) {
            try {
                commandChannel.write(ByteBuffer.wrap(bytes));
            } catch (Exception e) {
                Log.e("app Device", "sendCommand: " + e.getMessage());
                if (e.getMessage() == null) return false;
                try {
                    if (commandChannel != null) commandChannel.close();
                } catch (Exception ex) {
                    Log.e("app Device", "connect: " + ex.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getState() {
        return state;
    }

    /**
     * Disposes the subscriptions when the object is collected, if disconnect has not already done
     * so.
     */
    @Override
    public void finalize() {
        if (subscriptions != null) {
            subscriptions.dispose();
        }
    }

    /**
     * 停止监听，然后断开连接
     */
    public final synchronized void disconnect() {
        // killed makes repeated calls, including from several error handlers, return at once.
        if (killed) {
            return;
        }
        Log.d("app Device", "kill: ");
        killed = true;
        // Disposing stops the listener, heartbeats, handshake loop and data-stream loops added to
        // this container.
        if (subscriptions != null) {
            subscriptions.dispose();
            subscriptions = null;
        }
        busy = false;
        try {
            if (commandChannel != null) commandChannel.close();
        } catch (Exception e) {
            Log.e("app Device", "connect: " + e.getMessage());
        }
        try {
            if (dataChannel != null) {
                dataChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        commandChannel = null;
        dataChannel = null;
        // The disconnect event carries a null value with the mac as label.
        postEvent("devicedisconnect", 0, deviceId, null);
    }

    /**
     * Resets the send count and sets state 1.
     */
    public void resetCounters() {
        sendCount = 0;
        state = 1;
    }

    /**
     * 读取网络数据
     */
    public final byte[] readResponse() {
        // Returns an empty array when the read yields no bytes, including -1 at end of stream, and
        // null after an exception, once the channel is closed.
        byte[] response = new byte[0];
        try {
            ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            // A single read of up to 1024 bytes, so a reply larger than that or split by TCP comes
            // back in parts.
            int bytesRead = commandChannel.read(buffer);
            if (bytesRead > 0) {
                buffer.flip();
                response = new byte[bytesRead];
                buffer.get(response);
                buffer.compact();
            }
        } catch (Exception e) {
            // 网络错误，连接失败
            Log.e("app Device", "connect: " + e.getMessage());
            try {
                if (commandChannel != null) commandChannel.close();
            } catch (Exception ex) {
                Log.e("app Device", "connect: " + ex.getMessage());
            }
            return null;
        }
        return response;
    }

    /**
     * Clears the send progress and media and returns state to 0.
     */
    public void resetSend() {
        cancelled = false;
        frameIndex = 0;
        currentMedia = null;
        state = 0;
    }
}
