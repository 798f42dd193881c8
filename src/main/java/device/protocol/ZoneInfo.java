package device.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric fields start at zero and items starts empty, never null.
 */
public class ZoneInfo {

    public int channel = 0;
    public int mode = 0;
    public int level = 0;
    public int timeout = 0;
    public int count = 0;

    public List<ChannelFlag> items = new ArrayList<>();

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Keeps the caller's list itself; later changes to it show here.
     */
    public void setItems(List<ChannelFlag> items) {
        this.items = items;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
