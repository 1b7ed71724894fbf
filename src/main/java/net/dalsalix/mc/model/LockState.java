/*
 * Immutable snapshot of a lock's reported status: its id as bytes and as hex, the admin mode,
 * protocol and firmware versions, the rcl version, a clock reading and time span, sensor values,
 * model and serial strings, and status flags. All twenty fields are final and set once by the
 * single constructor, and the class offers only getters. Boxed fields such as rclVersion,
 * temperature or manufactureId may hold null, while the int and boolean fields always hold a
 * value.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class shape,
 * and any field or signature change alters it.
 */
public class LockState implements Serializable {

    /**
     * Stored as the array passed in and returned as that same array by getLockId, so writes to it
     * by either side show in this snapshot.
     */
    private final byte[] lockId;
    private final String lockIdHex;
    private final int adminModeType;
    /**
     * Kept alongside protocolVersionInt; the constructor takes both and derives neither from the
     * other.
     */
    private final String protocolVersionStr;
    private final int protocolVersionInt;
    private final Long rclVersion;
    private final Date lockTime;
    private final Long timeSpan;
    private final boolean timeComparedToServer;
    private final Double temperature;
    private final Double voltage;
    private final Double batteryWarningLevel;
    private final String buildString;
    private final String modelName;
    private final String deviceSerialNo;
    private final boolean logsWaiting;
    private final boolean timeSpanOutOfBound;
    private final Integer manufactureId;
    private final String fwType;
    private final int firmwareVersionInt;

    /**
     * Arguments are positional and several neighbours share a type: temperature, voltage and
     * batteryWarningLevel are Double, buildString, modelName and deviceSerialNo are String, and
     * logsWaiting and timeSpanOutOfBound are boolean. A swapped pair therefore still compiles and
     * silently mislabels values.
     */
    public LockState(byte[] lockId, String lockIdHex, int adminModeType, String protocolVersionStr, int protocolVersionInt, Long rclVersion,
                     Date lockTime, Long timeSpan, boolean timeComparedToServer, Double temperature, Double voltage, Double batteryWarningLevel,
                     String buildString, String modelName, String deviceSerialNo, boolean logsWaiting, boolean timeSpanOutOfBound, Integer manufactureId, String fwType, int firmwareVersionInt) {
        this.lockId = lockId;
        this.lockIdHex = lockIdHex;
        this.adminModeType = adminModeType;
        this.protocolVersionStr = protocolVersionStr;
        this.protocolVersionInt = protocolVersionInt;
        this.rclVersion = rclVersion;
        this.lockTime = lockTime;
        this.timeSpan = timeSpan;
        this.timeComparedToServer = timeComparedToServer;
        this.temperature = temperature;
        this.voltage = voltage;
        this.batteryWarningLevel = batteryWarningLevel;
        this.buildString = buildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.logsWaiting = logsWaiting;
        this.timeSpanOutOfBound = timeSpanOutOfBound;
        this.manufactureId = manufactureId;
        this.fwType = fwType;
        this.firmwareVersionInt = firmwareVersionInt;
    }

    public String getFwType() {
        return fwType;
    }

    public Integer getManufactureId() {
        return manufactureId;
    }

    public byte[] getLockId() {
        return lockId;
    }

    public String getLockIdHex() {
        return lockIdHex;
    }

    public int getAdminModeType() {
        return adminModeType;
    }

    public String getProtocolVersionStr() {
        return protocolVersionStr;
    }

    public int getProtocolVersionInt() {
        return protocolVersionInt;
    }

    public int getFirmwareVersionInt() {
        return firmwareVersionInt;
    }

    public Long getRclVersion() {
        return rclVersion;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public Long getTimeSpan() {
        return timeSpan;
    }

    public boolean isTimeComparedToServer() {
        return timeComparedToServer;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getVoltage() {
        return voltage;
    }

    public Double getBatteryWarningLevel() {
        return batteryWarningLevel;
    }

    public String getBuildString() {
        return buildString;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public boolean isLogsWaiting() {
        return logsWaiting;
    }

    public boolean isTimeSpanOutOfBound() {
        return timeSpanOutOfBound;
    }
}
