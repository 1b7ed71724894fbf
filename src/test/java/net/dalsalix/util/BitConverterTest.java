/*
 * Tests BitConverter's fixed-width little-endian conversions in both directions, plus its
 * rejection of wrong lengths and out-of-range values.
 */
package net.dalsalix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BitConverterTest {

    @Test
    public void littleEndianUnsignedIntegersOfFixedWidth() {
        // Least significant byte first: {1, 2} becomes 0x0201.
        assertEquals(0x0201, BitConverter.ToUInt16(new byte[]{1, 2}));
        assertEquals(0xFFFFFF, BitConverter.ToUInt24(new byte[]{-1, -1, -1}));
        // Returned as a long, so all ones stays positive.
        assertEquals(0xFFFFFFFFL, BitConverter.ToUInt32(new byte[]{-1, -1, -1, -1}));
        assertEquals(0x060504030201L, BitConverter.ToUInt48(new byte[]{1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[]{1, 2, 3}, BitConverter.GetUInt24Bytes(0x030201));
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, BitConverter.GetUInt32Bytes(0xFFFFFFFFL));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, BitConverter.GetUInt48Bytes(0x060504030201L));
        // Three bytes are too few for a 32-bit value.
        assertThrows(IllegalArgumentException.class, () -> BitConverter.ToUInt32(new byte[3]));
        // 70000 is above 65535, and -1 below zero, so neither fits 16 bits.
        assertThrows(RuntimeException.class, () -> BitConverter.GetUInt16Bytes(70000));
        assertThrows(RuntimeException.class, () -> BitConverter.GetUInt16Bytes(-1));
    }
}
