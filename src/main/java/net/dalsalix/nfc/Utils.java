/*
 * Static byte-array helpers for building and reading APDUs: fixed-width integer encoders in big-
 * and little-endian order, element-wise XOR, concatenation, and two hex renderers. No state is
 * kept between calls. The copy routines and xorIp write into arrays the caller passes in, and the
 * rest return new arrays or strings.
 */
package net.dalsalix.nfc;

import java.util.Arrays;
import java.util.Formatter;

public class Utils {
    /**
     * Uppercase digits indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Copies forward one byte at a time; an out-of-range index throws
     * ArrayIndexOutOfBoundsException after the earlier bytes have already been written.
     */
    public static void copyBytes(byte[] src, int srcIdx, byte[] dst, int dstIdx, int length)
    {
        for (int i = 0; i < length; ++i) {
            dst[dstIdx + i] = src[srcIdx + i];
        }
    }

    /**
     * Same copy as the overload above, with length placed before the destination arguments.
     */
    public static void copyBytes(byte[] src, int srcIdx, int length, byte[] dst, int dstIdx)
    {
        for (int i = 0; i < length; ++i) {
            dst[dstIdx + i] = src[srcIdx + i];
        }
    }

    /**
     * Big-endian, high byte first: 0x6982 gives {0x69, 0x82}, and any bits above the lowest 16 are
     * dropped.
     */
    public static byte[] toUInt16Bytes(int value)
    {
        byte[] res = new byte[2];

        res[0] = (byte)((value >> 8) & 0xFF);
        res[1] = (byte)(value & 0xFF);

        return res;
    }

    /**
     * Little-endian: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] toUInt16BytesLE(int value)
    {
        byte[] res = new byte[2];
        res[0] = (byte)(value & 0xFF);
        res[1] = (byte)((value >> 8) & 0xFF);
        return res;
    }

    /**
     * Little-endian over the lowest three bytes: 0x123456 gives {0x56, 0x34, 0x12}.
     */
    public static byte[] toUInt24BytesLE(int value)
    {
        byte[] res = new byte[3];
        res[0] = (byte)(value & 0xFF);
        res[1] = (byte)((value >> 8) & 0xFF);
        res[2] = (byte)((value >> 16) & 0xFF);
        return res;
    }

    /**
     * Lowercase, two digits per byte; Formatter prints a negative byte as unsigned, so (byte) -1
     * becomes "ff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * Returns a new array and leaves first unchanged; unequal lengths throw from xorIp.
     */
    public static byte[] xor(byte[] first, byte[] second) {
        byte[] res = Arrays.copyOf(first, first.length);
        xorIp(res, second);
        return res;
    }

    public static void xorIp(byte[] trg, byte[] operand) {
        int l = trg.length;

        // Unequal lengths are rejected before any byte is changed.
        if(l != operand.length) {
            throw new IllegalArgumentException();
        }

        for(int i = 0; i < l; ++i) {
            trg[i] ^= operand[i];
        }
    }

    /**
     * The first pass sizes the result exactly and the second copies each array at the running
     * offset; calling with no arguments gives an empty array.
     */
    public static byte[] concatBytes(byte[]... byteArrays)
    {
        int l = 0;

        for(byte[] byteArray : byteArrays) {
            l += byteArray.length;
        }

        byte[] res = new byte[l];

        int i = 0;
        for(byte[] byteArray : byteArrays) {
            copyBytes(byteArray, 0, res, i, byteArray.length);
            i += byteArray.length;
        }

        return res;
    }

    public static String getReadableUid(byte[] uid) {
        char[] hexChars = new char[uid.length * 2];
        for ( int j = 0; j < uid.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so both nibbles index hexArray within
            // range; {0x0A, 0xFF} gives "0AFF", uppercase unlike bytesToHexString.
            int v = uid[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
