package net.dalsalix.nfc;

/**
 * Vendor protocol bytes layered on ISO 7816 APDUs. TapkeyExtendedIso7816Client builds its WTX
 * commands from these.
 */
public class TapkeyApduContstants {
    /**
     * Shared by every vendor command. The ISO commands in Iso7816Client use CLA 0.
     */
    public static final byte CLA = 0x74;

    /**
     * Is sent by the initiator to request the reverse connection.
     */
    public static final byte ReverseConnection_INS = 0x72;

    /**
     * Is sent by the responder to request the reverse disconnection.
     */
    public static final byte ForceDisconnection_INS = (byte)0xD0;

    /**
     * Is sent by the initiator during the reverse communication phase to request the WTX feature.
     */
    public static final byte WTX_INS = (byte)0x99;

    /**
     * P1 value to indicate that WTX is supported.
     */
    public static final byte WTX_Possible_P1 = 0x01;

    /**
     * Response sent by the responder to request a waiting time extension.
     */
    public static final byte[] WTX_RequestWtxResponse = Utils.toUInt16Bytes(0x7499);

    /**
     * P1 value to request the WTX to continue.
     */
    public static final byte WTX_Continue_P1 = 0x02;

    /**
     * Is sent by the responder as the last APDU in the initiator to responder communication phase
     * to request transition to reverse communication phase.
     */
    public static final byte[] Response_UnreverseConnection = Utils.toUInt16Bytes(0x74D1);
}
