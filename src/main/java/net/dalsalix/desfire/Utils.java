/*
 * Byte-array helpers: copying, concatenation and XOR, fixed-width integer encodings in big- or
 * little-endian order, and lowercase hex text.
 */
package net.dalsalix.desfire;

import java.util.Arrays;
import java.util.Formatter;

import net.dalsalix.util.BitConverter;

public class Utils {

    /**
     * A plain forward loop, so within one array a dstIdx above srcIdx overwrites source bytes
     * before they are read.
     */
    public static void copyBytes(
            byte[] src, int srcIdx,
            int length,
            byte[] dst, int dstIdx) {
        for (int idx = 0; idx < length; idx++)
            dst[dstIdx + idx] = src[srcIdx + idx];
    }

    /**
     * Keeps only the low 16 bits, so 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] toUInt16BytesBE(int value) {
        byte[] res = new byte[2];
        res[0] = (byte) ((value >> 8) & 0xFF);
        res[1] = (byte) (value & 0xFF);
        return res;
    }

    public static byte[] toUInt16BytesLE(int value) {
        byte[] res = new byte[2];
        res[0] = (byte) (value & 0xFF);
        res[1] = (byte) ((value >> 8) & 0xFF);
        return res;
    }

    /**
     * Low byte first, so 0x010203 gives {0x03, 0x02, 0x01}; bits above 24 are dropped.
     */
    public static byte[] toUInt24BytesLE(int value) {
        byte[] res = new byte[3];
        res[0] = (byte) (value & 0xFF);
        res[1] = (byte) ((value >> 8) & 0xFF);
        res[2] = (byte) ((value >> 16) & 0xFF);
        return res;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // Every byte, negative ones included, prints as two lowercase hex digits, so the text
            // is twice the array length.
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    public static byte[] xor(byte[] first, byte[] second) {
        byte[] res = Arrays.copyOf(first, first.length);
        xorIp(res, second);
        return res;
    }

    /**
     * Works in place; xor calls it on a copy so its first argument stays unchanged.
     */
    public static void xorIp(byte[] trg, byte[] operand) {
        int length = trg.length;
        if (length != operand.length)
            throw new IllegalArgumentException();
        for (int idx = 0; idx < length; idx++)
            trg[idx] ^= operand[idx];
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        int length = first.length + second.length;
        byte[] res = new byte[length];
        copyBytes(first, 0, first.length, res, 0);
        copyBytes(second, 0, second.length, res, first.length);
        return res;
    }

    /**
     * Masking with 0xFF stops sign extension, so {0xFF, 0xFE} gives 65534.
     */
    public static int fromUInt16BytesBE(byte[] bytes) {
        if (bytes.length != 2)
            throw new NumberFormatException();
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Arrays.copyOfRange zero-fills any of the three bytes that lie past the end of response.
     */
    public static int fromUInt24BytesLE(byte[] response, int offset) {
        return BitConverter.ToUInt24(Arrays.copyOfRange(response, offset, offset + 3));
    }
}
