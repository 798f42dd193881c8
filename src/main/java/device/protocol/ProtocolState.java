package device.protocol;

import java.util.Arrays;

public class ProtocolState {

    public String name = "";

    public int id = -1;
    public int type = 0;
    public int flags = 0;
    public int length = 0;

    public String description = "";

    public ZoneInfo[] entries = new ZoneInfo[8];

    {
        // Each of the eight slots holds its own ZoneInfo.
        Arrays.setAll(entries, i -> new ZoneInfo());
    }

    public int getLength() {
        return length;
    }
}
