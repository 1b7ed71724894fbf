/*
 * Converts between Java integers and unsigned little-endian byte arrays of 2, 3, 4 or 6 bytes;
 * readers reject arrays of the wrong length and writers throw when the value needs more bytes.
 */
package net.dalsalix.util;

public class BitConverter
{
    // Reads an unsigned little-endian integer of exactly 'length' bytes.
    private static long ToPrimitive(byte[] bytes, int length)
    {
        if (bytes.length != length) {
            throw new IllegalArgumentException();
        }

        long res = 0;
        // Walks from the last, most significant byte so it ends up shifted highest, e.g. {0x34,
        // 0x12} yields 0x1234.
        for (int i = length - 1; i >= 0; --i) {
            // Masking with 0xFF stops negative bytes from sign-extending over the bits already
            // collected.
            res = (res << 8) | (bytes[i] & 0xFF);
        }

        return res;
    }

    public static long ToUInt48(byte[] bytes)
    {
        return ToPrimitive(bytes, 6);
    }

    public static long ToUInt32(byte[] bytes)
    {
        return ToPrimitive(bytes, 4);
    }

    public static int ToUInt24(byte[] bytes)
    {
        return (int)ToPrimitive(bytes, 3);
    }

    public static int ToUInt16(byte[] bytes)
    {
        return (int)ToPrimitive(bytes, 2);
    }

    // Writes 'data' as 'length' little-endian bytes; fails if the value does not fit.
    private static byte[] GetBytes(long data, int length)
    {
        byte[] res = new byte[length];

        for (int i = 0; i < length; ++i) {
            res[i] = (byte)(data & 0xFF);
            // The unsigned shift leaves bits behind for negative input, so those values also fail
            // the check below.
            data >>>= 8;
        }

        // Leftover bits mean the value exceeds the width, e.g. 0x10000 with length 2 leaves 1.
        if (data != 0) {
            throw new RuntimeException();
        }

        return res;
    }

    public static byte[] GetUInt48Bytes(long data)
    {
        return GetBytes(data, 6);
    }

    public static byte[] GetUInt32Bytes(long data)
    {
        return GetBytes(data, 4);
    }

    public static byte[] GetUInt24Bytes(long data)
    {
        return GetBytes(data, 3);
    }

    public static byte[] GetUInt16Bytes(int data)
    {
        return GetBytes(data, 2);
    }
}
