package device.protocol;

/**
 * Plain mutable holder; colorTable and gammaTable stay null until assigned.
 */
public class DeviceState {

    public int columns = 0;
    public int groupSize = 0;
    public int groupCount = 4;
    public int bitDepth = 8;
    public int rows = 0;
    public int channelOrder = 0;
    public int direction = 0;
    public byte[] colorTable;
    public int stride;
    public double[] gammaTable;
}
