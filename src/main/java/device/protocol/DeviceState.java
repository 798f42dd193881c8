package device.protocol;

/**
 * Plain mutable holder; payload and values stay null until assigned.
 */
public class DeviceState {

    public int type = 0;
    public int status = 0;
    public int bufferSize = 4;
    public int timeout = 8;
    public int count = 0;
    public int index = 0;
    public int flags = 0;
    public byte[] payload;
    public int size;
    public double[] values;
}
