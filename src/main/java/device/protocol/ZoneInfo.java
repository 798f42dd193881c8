/*
 * Holds one zone's enabled flag, its start and end times as hour and minute, and a list of
 * ChannelFlag days, each set through a plain setter.
 */
package device.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric fields start at zero and days starts empty, never null.
 */
public class ZoneInfo {

    public int enabled = 0;
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 0;
    public int endMinute = 0;

    public List<ChannelFlag> days = new ArrayList<>();

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show here, and passing
     * null makes days null.
     */
    public void setDays(List<ChannelFlag> days) {
        this.days = days;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }
}
