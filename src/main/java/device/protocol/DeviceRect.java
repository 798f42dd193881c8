package device.protocol;

/**
 * Place of one device's round display on the editing canvas: device id (MAC), left x, top y,
 * diameter size, and type (the device's group/rotation slot).
 */
public class DeviceRect {
    public String id;
    public int x;
    public int y;
    public int size;
    public int type;

    public DeviceRect(String id, int x, int y, int size, int type) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.size = size;
        this.type = type;
    }
}
