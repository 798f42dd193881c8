package device.protocol;

/**
 * id is read directly; offset and size also have getters.
 */
public class ItemInfo {

    public int id;
    public int offset;
    public int size;

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
