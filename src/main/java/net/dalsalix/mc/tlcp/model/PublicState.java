package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * Public state of a target device.
 */
public class PublicState extends Entity {

    private final byte[] id;
    private final int protocolVersion;

    /**
     * Lock mode of the device, e.g. one of the values defined in {@link LockMode}.
     */
    private int lockMode;

    /**
     * Number of push-records that the responder holds.
     */
    private int nofPushRecords;

    /**
     * Current date-time timestamp of the responder.
     */
    private TkDateTime now;

    /**
     * A flag, indicating whether this responder is currently bound or not.
     */
    private Boolean isBound;

    /**
     * Serial number of the revocation list that this responder currently knows.
     */
    private Long revocationListSerialNumber;

    /**
     * A list of measurements currently performed by this responder.
     */
    private final List<Measurement> measurements;

    /**
     * This manufacturer's ID.
     */
    private Integer manufacturerId;

    /**
     * The type of firmware implemented.
     */
    private String fwType;

    /**
     * The firmware version implemented, as an integer.
     */
    private Long fwVersionInt;

    /**
     * The firmware build string.
     */
    private String fwBuildString;

    /**
     * The TLCP build string.
     */
    private String tlcpBuildString;

    /**
     * The device model name.
     */
    private String modelName;

    /**
     * This device's serial number the manufacturer assigned to it.
     */
    private String deviceSerialNo;

    /**
     * Several String and Long parameters sit next to each other, so swapped arguments still
     * compile; keep call sites in this exact order.
     */
    public PublicState(
            byte[] id,
            int protocolVersion,
            int lockMode,
            int nofPushRecords,
            TkDateTime now,
            Boolean isBound,
            Long revocationListSerialNumber,
            List<Measurement> measurements,
            Integer manufacturerId,
            String fwType,
            Long fwVersionInt,
            String fwBuildString,
            String tlcpBuildString,
            String modelName,
            String deviceSerialNo
    ) {
        this.id = id;
        this.protocolVersion = protocolVersion;
        this.lockMode = lockMode;
        this.nofPushRecords = nofPushRecords;
        this.now = now;
        this.isBound = isBound;
        this.revocationListSerialNumber = revocationListSerialNumber;
        // Stored as given, not copied, and may be null.
        this.measurements = measurements;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersionInt = fwVersionInt;
        this.fwBuildString = fwBuildString;
        this.tlcpBuildString = tlcpBuildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
    }

    public byte[] getId() {
        return id;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getLockMode() {
        return lockMode;
    }

    public int getNofPushRecords() {
        return nofPushRecords;
    }

    public TkDateTime getNow() {
        return now;
    }

    /**
     * Returns the boxed value; unboxing it to boolean throws NullPointerException when the state
     * was not reported.
     */
    public Boolean isBound() {
        return isBound;
    }

    public Long getRevocationListSerialNumber() {
        return revocationListSerialNumber;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public Integer getManufacturerId() {
        return manufacturerId;
    }

    public String getFwType() {
        return fwType;
    }

    public Long getFwVersionInt() {
        return fwVersionInt;
    }

    public String getFwBuildString() {
        return fwBuildString;
    }

    public String getTlcpBuildString() {
        return tlcpBuildString;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }
}
