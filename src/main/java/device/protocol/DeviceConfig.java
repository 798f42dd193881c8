package device.protocol;

/**
 * Device status, the reply to command 0x12 (parsed by b.u.AppUtils.parseDeviceConfig(byte[] frame)). Frame:
 * 68 12 LL LL | payload | checksum. Payload layout (little-endian; offsets from payload start;
 * strings UTF-8, NUL-padded):
 * <pre>
 *   0  25  deviceName
 *  25   6  macAddress          shown "AA-BB-CC-DD-EE-FF"
 *  31   2  version             u16 firmware, 123 = 1.2.3
 *  33   1  mode                0 picture/FTLV, 1 POV, 2 FTLV round-clipped, 3 strip "FTL"+channel
 *  34   2  pixelSize           u16 side of the picture the device takes (POV map size)
 *  36   1  maxFrameRate
 *  37   1  queueState          0: POV video carries audio
 *  38   1  timeout             heartbeat timeout, s
 *  39   2  angle               u16, 0..719
 *  41   1  brightness          0..5 (0x13)
 *  42   1  displayState        1 on (0x17)
 *  43   1  lightMode           (0x24)
 *  44   1  otherControl        (0x06)
 *  45   1  autoOnEnabled       (0x20)
 *  46   3  startEnabled, startHour, startMinute
 *  49   3  stopEnabled, stopHour, stopMinute
 *  52   1  groupIndex          0 none (0x51)
 *  53   1  groupEnabled        1 = host of its group
 *  54   1  bleEnabled          (0x23)
 *  55   1  bleVolume
 *  56   1  loginCheckEnabled   (0x05)
 *  57   8  loginPassword
 *  65   1  routerConnected     (0x07)
 *  66  33  routerSsid
 *  99  65  routerPassword
 * 164   4  capacityUsed        u32 KiB
 * 168   4  capacityTotal       u32 KiB
 * 172   1  model
 * 173  33  hotspot             the device's own access point name
 * 206   7  autoOnShade, timingShade, routerShade, syncShade, remoteShade, voiceShade, switchShade
 *          (1 = the setting is locked in the app)
 * 213   1  sleepState          1 = not placed in a grid
 * 214   8  gridPosition        "row-column" in a device grid
 * 222   2  positionX           s16 stored canvas position
 * 224   2  positionY           s16
 * 226   1  positionType        group/rotation slot on the canvas
 * </pre>
 * 227 bytes of payload, 233 bytes of frame.
 */
public class DeviceConfig {
    public String deviceName = "";
    public String macAddress = "";
    public int version;
    public int mode;
    public int pixelSize;
    public int maxFrameRate;
    public int queueState;
    public int timeout;
    public int angle;
    public int brightness;
    public int displayState;
    public int lightMode;
    public int otherControl;
    public int autoOnEnabled;
    public int startEnabled;
    public int startHour;
    public int startMinute;
    public int stopEnabled;
    public int stopHour;
    public int stopMinute;
    public int groupIndex;
    public int groupEnabled;
    public int bleEnabled;
    public int bleVolume;
    public int loginCheckEnabled;
    public String loginPassword = "";
    public int routerConnected;
    public String routerSsid = "";
    public String routerPassword = "";
    public long capacityUsed;
    public long capacityTotal;
    public int model;
    public String hotspot = "";
    public int autoOnShade;
    public int timingShade;
    public int routerShade;
    public int syncShade;
    public int remoteShade;
    public int voiceShade;
    public int switchShade;
    public int sleepState;
    public String gridPosition = "";
    public int positionX;
    public int positionY;
    public int positionType;

    public void setLightState(byte value) {
        brightness = value;
    }

    public void setSwitchState(byte value) {
        displayState = value;
    }
}
