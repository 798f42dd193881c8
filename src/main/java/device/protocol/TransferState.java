package device.protocol;

/**
 * Defaults: step 1, maxSize 100, a 256-byte buffer, and extra empty rather than null.
 */
public class TransferState {

    public int index = 0;

    public int offset = 0;

    public int length = 0;

    public int count = 0;

    public int step = 1;

    public int maxSize = 100;

    public byte[] buffer = new byte[256];
    public byte[] extra = new byte[0];
}
