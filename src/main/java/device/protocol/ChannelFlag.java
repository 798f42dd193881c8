package device.protocol;

/**
 * Weekday bits of a playlist time zone byte: bit 0 is the zone's enable bit, bits 1..7 are
 * Monday..Sunday.
 */
public enum ChannelFlag {
    MONDAY(2), TUESDAY(4), WEDNESDAY(8), THURSDAY(16), FRIDAY(32), SATURDAY(64), SUNDAY(128);

    public int value;

    ChannelFlag(int value) {
        this.value = value;
    }

    public int getBits() {
        return value;
    }

    public static ChannelFlag fromValue(int value) {
        for (ChannelFlag flag : values()) {
            if (flag.value == value) return flag;
        }
        return null;
    }
}
