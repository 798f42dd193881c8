/*
 * Holds one display device's stored settings and status as plain mutable fields, with no logic of
 * its own. The all-fields constructor fills every field in declaration order, and each field then
 * has a matching getter and setter. Fields with primitive types (int, byte) always hold a value
 * and default to 0. The boxed ones (Long, Byte, Integer) and the byte arrays may be null, so
 * callers must check them before unboxing or indexing.
 */
package com.dorvevex.missyou.model;

/** A display device as stored in DEVICE_INFO (DeviceInfoDao). */
public class DeviceInfo {
    /**
     * Boxed so it can be null; unlike the primitive fields below, it has no default of 0, and
     * unboxing a null id into a long throws NullPointerException.
     */
    private Long id;
    private String ssidAp;
    private int storageCapacity;
    private int storageAvailable;
    /**
     * state, powerState, bright and networkType are signed Java bytes, so a stored value of 200
     * reads back as -56; use value & 0xFF for the 0 to 255 reading.
     */
    private byte state;
    private byte powerState;
    private String macAddress;
    private byte bright;
    private byte networkType;
    private String alias;
    private String passwordAp;
    private String ssidSta;
    private String passwordSta;
    /**
     * Every byte[] field is stored and returned by reference, not copied. Writing into an array
     * obtained from a getter therefore changes this device's data without any setter call, and the
     * same holds for an array passed in and later modified by the caller.
     */
    private byte[] firmwareVersion;
    /**
     * deviceModel, hardwareVersion, syncFlag and timerSwitch are boxed Byte values, so null stays
     * distinct from 0; assigning a null one to a byte variable throws NullPointerException.
     */
    private Byte deviceModel;
    private Byte hardwareVersion;
    /**
     * angle, specialId and syncId are boxed Integer values that may be null, unlike
     * storageCapacity and storageAvailable, which are primitive ints.
     */
    private Integer angle;
    private byte[] rgbScale;
    private Integer specialId;
    private byte[] functionFlag;
    private byte[] manufactureDate;
    private Byte syncFlag;
    private Integer syncId;
    private Byte timerSwitch;
    private byte[] timer;

    /**
     * Arguments are assigned one to one, in field order. Swapping two neighbours of the same type,
     * such as storageCapacity and storageAvailable or state and powerState, still compiles but
     * silently stores each value in the other's field.
     */
    public DeviceInfo(Long id, String ssidAp, int storageCapacity, int storageAvailable, byte state,
            byte powerState, String macAddress, byte bright, byte networkType, String alias,
            String passwordAp, String ssidSta, String passwordSta, byte[] firmwareVersion, Byte deviceModel,
            Byte hardwareVersion, Integer angle, byte[] rgbScale, Integer specialId, byte[] functionFlag,
            byte[] manufactureDate, Byte syncFlag, Integer syncId, Byte timerSwitch, byte[] timer) {
        this.id = id;
        this.ssidAp = ssidAp;
        this.storageCapacity = storageCapacity;
        this.storageAvailable = storageAvailable;
        this.state = state;
        this.powerState = powerState;
        this.macAddress = macAddress;
        this.bright = bright;
        this.networkType = networkType;
        this.alias = alias;
        this.passwordAp = passwordAp;
        this.ssidSta = ssidSta;
        this.passwordSta = passwordSta;
        this.firmwareVersion = firmwareVersion;
        this.deviceModel = deviceModel;
        this.hardwareVersion = hardwareVersion;
        this.angle = angle;
        this.rgbScale = rgbScale;
        this.specialId = specialId;
        this.functionFlag = functionFlag;
        this.manufactureDate = manufactureDate;
        this.syncFlag = syncFlag;
        this.syncId = syncId;
        this.timerSwitch = timerSwitch;
        this.timer = timer;
    }

    /**
     * May return null; compare with null before unboxing.
     */
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSsidAp() {
        return this.ssidAp;
    }

    public void setSsidAp(String ssidAp) {
        this.ssidAp = ssidAp;
    }

    public int getStorageCapacity() {
        return this.storageCapacity;
    }

    public void setStorageCapacity(int storageCapacity) {
        this.storageCapacity = storageCapacity;
    }

    public int getStorageAvailable() {
        return this.storageAvailable;
    }

    public void setStorageAvailable(int storageAvailable) {
        this.storageAvailable = storageAvailable;
    }

    public byte getState() {
        return this.state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getPowerState() {
        return this.powerState;
    }

    public void setPowerState(byte powerState) {
        this.powerState = powerState;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public byte getBright() {
        return this.bright;
    }

    public void setBright(byte bright) {
        this.bright = bright;
    }

    public byte getNetworkType() {
        return this.networkType;
    }

    public void setNetworkType(byte networkType) {
        this.networkType = networkType;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPasswordAp() {
        return this.passwordAp;
    }

    public void setPasswordAp(String passwordAp) {
        this.passwordAp = passwordAp;
    }

    public String getSsidSta() {
        return this.ssidSta;
    }

    public void setSsidSta(String ssidSta) {
        this.ssidSta = ssidSta;
    }

    public String getPasswordSta() {
        return this.passwordSta;
    }

    public void setPasswordSta(String passwordSta) {
        this.passwordSta = passwordSta;
    }

    /**
     * Returns the stored array itself, which may be null; callers that only read it must not write
     * into it.
     */
    public byte[] getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public void setFirmwareVersion(byte[] firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Byte getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(Byte deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Byte getHardwareVersion() {
        return this.hardwareVersion;
    }

    public void setHardwareVersion(Byte hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public Integer getAngle() {
        return this.angle;
    }

    public void setAngle(Integer angle) {
        this.angle = angle;
    }

    /**
     * Returns the same array object that was set, so changes made through it affect this device.
     */
    public byte[] getRgbScale() {
        return this.rgbScale;
    }

    public void setRgbScale(byte[] rgbScale) {
        this.rgbScale = rgbScale;
    }

    public Integer getSpecialId() {
        return this.specialId;
    }

    public void setSpecialId(Integer specialId) {
        this.specialId = specialId;
    }

    public byte[] getFunctionFlag() {
        return this.functionFlag;
    }

    public void setFunctionFlag(byte[] functionFlag) {
        this.functionFlag = functionFlag;
    }

    public byte[] getManufactureDate() {
        return this.manufactureDate;
    }

    public void setManufactureDate(byte[] manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public Byte getSyncFlag() {
        return this.syncFlag;
    }

    public void setSyncFlag(Byte syncFlag) {
        this.syncFlag = syncFlag;
    }

    public Integer getSyncId() {
        return this.syncId;
    }

    public void setSyncId(Integer syncId) {
        this.syncId = syncId;
    }

    public Byte getTimerSwitch() {
        return this.timerSwitch;
    }

    public void setTimerSwitch(Byte timerSwitch) {
        this.timerSwitch = timerSwitch;
    }

    /**
     * Returns the stored array itself. Editing its elements changes this device's timer data
     * directly, and a null return means no array was set.
     */
    public byte[] getTimer() {
        return this.timer;
    }

    /**
     * Stores the reference as given; null is accepted and later returned by getTimer.
     */
    public void setTimer(byte[] timer) {
        this.timer = timer;
    }
}
