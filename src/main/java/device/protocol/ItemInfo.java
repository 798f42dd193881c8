package device.protocol;

/**
 * firmwareVersion is read directly; protocolVersion and model also have getters.
 */
public class ItemInfo {

    public int firmwareVersion;
    public int protocolVersion;
    public int model;

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getModel() {
        return model;
    }
}
