package device.protocol;

import java.net.InetAddress;

/**
 * Plain holder; address, name and mac stay null until set.
 */
public class HostInfo {

    public InetAddress address;
    public int type;
    public int status;
    public int state;
    public String name;
    public String mac;

}
