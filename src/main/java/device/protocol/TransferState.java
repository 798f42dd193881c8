package device.protocol;

/**
 * Defaults: tileSize 1, maxSize 100, a 256-byte colorTable, and weights empty rather than null.
 */
public class TransferState {

    public int width = 0;

    public int lines = 0;

    public int direction = 0;

    public int tileRows = 0;

    public int tileSize = 1;

    public int maxSize = 100;

    public byte[] colorTable = new byte[256];
    public byte[] weights = new byte[0];
}
