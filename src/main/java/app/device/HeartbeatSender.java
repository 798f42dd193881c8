/*
 * On each tick, while the device is not busy, builds a six-byte little-endian heartbeat packet,
 * writes it to the device and stores writeCommand's result in ready.
 */
package app.device;

import device.protocol.Checksum;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeartbeatSender implements Consumer {
    public final Device session;

    public HeartbeatSender(Device session) {
        this.session = session;
    }


    @Override
    public void accept(Object o) {
        if (!Device.isBusy(session)) {
            ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 104).put((byte) 20).putShort((short) 0);
            // The checksum covers the first four bytes (104, 20 and the zero short) and fills the
            // last two.
            buffer.putShort((short) Checksum.compute(buffer.array(), 0, 4));
            byte[] packet = buffer.array();
            session.ready = session.writeCommand(packet);
        }
    }
}
