/*
 * Named ISO 7816 status words and instruction bytes used by the card-emulation classes.
 */
package net.dalsalix.nfc.ce;

import net.dalsalix.nfc.Utils;

public class ISO7816Constants {
    /**
     * Each status word comes from toUInt16Bytes, so it is a two-byte big-endian array, high byte
     * first: 0x9000 becomes {0x90, 0x00}. That form can be returned as a whole response or
     * appended after response data. Every user shares the same array instance, so callers must not
     * write into these arrays.
     */
    public static final byte[] SW_NO_ERROR                          = Utils.toUInt16Bytes(0x9000);
    /**
     * Names ending in _00 have a zero low byte; in these families ISO 7816 uses that byte to carry
     * a length.
     */
    public static final byte[] SW_BYTES_REMAINING_00                = Utils.toUInt16Bytes(0x6100);
    public static final byte[] SW_WRONG_LENGTH                      = Utils.toUInt16Bytes(0x6700);
    public static final byte[] SW_SECURITY_STATUS_NOT_SATISFIED     = Utils.toUInt16Bytes(0x6982);
    public static final byte[] SW_FILE_INVALID                      = Utils.toUInt16Bytes(0x6983);
    public static final byte[] SW_DATA_INVALID                      = Utils.toUInt16Bytes(0x6984);
    public static final byte[] SW_CONDITIONS_NOT_SATISFIED          = Utils.toUInt16Bytes(0x6985);
    public static final byte[] SW_COMMAND_NOT_ALLOWED               = Utils.toUInt16Bytes(0x6986);
    public static final byte[] SW_APPLET_SELECT_FAILED              = Utils.toUInt16Bytes(0x6999);
    public static final byte[] SW_WRONG_DATA                        = Utils.toUInt16Bytes(0x6A80);
    public static final byte[] SW_FUNC_NOT_SUPPORTED                = Utils.toUInt16Bytes(0x6A81);
    public static final byte[] SW_FILE_NOT_FOUND                    = Utils.toUInt16Bytes(0x6A82);
    public static final byte[] SW_RECORD_NOT_FOUND                  = Utils.toUInt16Bytes(0x6A83);
    public static final byte[] SW_INCORRECT_P1P2                    = Utils.toUInt16Bytes(0x6A86);
    public static final byte[] SW_WRONG_P1P2                        = Utils.toUInt16Bytes(0x6B00);
    public static final byte[] SW_CORRECT_LENGTH_00                 = Utils.toUInt16Bytes(0x6C00);
    public static final byte[] SW_INS_NOT_SUPPORTED                 = Utils.toUInt16Bytes(0x6D00);
    public static final byte[] SW_CLA_NOT_SUPPORTED                 = Utils.toUInt16Bytes(0x6E00);
    public static final byte[] SW_UNKNOWN                           = Utils.toUInt16Bytes(0x6F00);

    /**
     * Further status words in the same big-endian form; 0x6881 becomes {0x68, 0x81}.
     */
    public static final byte[] SW_FILE_FULL                         = Utils.toUInt16Bytes(0x6A84);
    public static final byte[] SW_LOGICAL_CHANNEL_NOT_SUPPORTED     = Utils.toUInt16Bytes(0x6881);
    public static final byte[] SW_SECURE_MESSAGING_NOT_SUPPORTED    = Utils.toUInt16Bytes(0x6882);
    public static final byte[] SW_WARNING_STATE_UNCHANGED           = Utils.toUInt16Bytes(0x6200);
    public static final byte[] SW_LAST_COMMAND_EXPECTED             = Utils.toUInt16Bytes(0x6883);
    public static final byte[] SW_COMMAND_CHAINING_NOT_SUPPORTED    = Utils.toUInt16Bytes(0x6884);

    /**
     * Instruction codes are plain ints so they compare directly with APDU.getIns(); SelectableTag
     * matches INS_SELECT_FILE to recognise selection.
     */
    public static final int INS_SELECT_FILE = 0xA4;
    public static final int INS_READ_BINARY = 0xB0;
    public static final int INS_UPDATE_BINARY = 0xD6;
    public static final int INS_ISO_GETDATA = 0xCA;
}
