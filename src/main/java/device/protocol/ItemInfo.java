package device.protocol;

/**
 * Only offset has a getter; id and size are read directly.
 */
public class ItemInfo {

    public int id;
    public int offset;
    public int size;

    public int getOffset() {
        return offset;
    }
}
