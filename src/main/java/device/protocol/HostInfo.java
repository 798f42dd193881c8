package device.protocol;

import java.net.InetAddress;

/**
 * Plain holder; address, name and host stay null until set.
 */
public class HostInfo {

    public InetAddress address;
    public int port;
    public int remotePort;
    public int timeout;
    public String name;
    public String host;

}
