/*
 * Mutable holder for one show: a name, an id that starts at -1, timing and state counters, a stamp
 * string and eight zone slots.
 */
package device.protocol;

import java.util.Arrays;

public class ProtocolState {

    public String name = "";

    public int id = -1;
    public int frameDuration = 0;
    public int repeatCount = 0;
    public int showState = 0;

    public String stamp = "";

    public ZoneInfo[] zones = new ZoneInfo[8];

    {
        // Each of the eight slots holds its own ZoneInfo.
        Arrays.setAll(zones, i -> new ZoneInfo());
    }

    public int getShowState() {
        return showState;
    }
}
