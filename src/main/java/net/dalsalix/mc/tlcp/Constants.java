package net.dalsalix.mc.tlcp;

/**
 * The deviation limits are in milliseconds: 60000 ms is one minute and 600000 ms is ten minutes.
 */
public class Constants {

    /**
     * Records with this type, contain TAPKEY messages.
     */
    public static final byte[] TK_NDEF_RECORD_TYPE = "tapkey.net:1".getBytes();

    // Maximum device time deviation (+/-), that is "expected" to occur.
    public static final long DATETIME_DEVIATION_MAX_EXPECTED_MS = 600000;

    // Maximum device time deviation (+/-) before a warning applies.
    public static final long DATETIME_DEVIATION_MAX_WARNING_THRESHOLD_MS = 60000;

    // First deviation limit (+/-) for time synchronization.
    public static final long DATETIME_DEVIATION_SYNC_THRESHOLD_1_MS = 60000;

    // Second deviation limit (+/-) for time synchronization.
    public static final long DATETIME_DEVIATION_SYNC_THRESHOLD_2_MS = 600000; // 10 Minutes

    /**
     * Lower and upper bound of the firmware version numbers, 6 to 63.
     */
    public static final int SUPPORTED_FW_VERSION_FROM = 6;
    public static final int SUPPORTED_FW_VERSION_UNTIL_INCL = 63;
}
