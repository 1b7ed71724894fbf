/*
 * Tests for APDU.parse covering the ISO 7816-4 command cases, with short and extended Lc and Le,
 * plus malformed inputs; the hex helper is also reused by other tests.
 */
package net.dalsalix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class APDUTest {
    /**
     * Strips spaces and turns each pair of hex digits into a byte; with an odd digit count, the
     * last digit is dropped by the integer division.
     */
    public static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static void check(APDU a, int ins, int lc, int le) {
        assertEquals(ins, a.getIns());
        assertEquals(lc, a.getLc());
        assertEquals(le, a.getLe());
    }

    @Test
    public void parsesTheShortAndExtendedCases() {
        // Case 1, header only: Lc and Le are 0 and the data is null, not empty.
        APDU a = APDU.parse(hex("74 D0 01 02"));
        check(a, 0xD0, 0, 0);
        assertEquals(0x74, a.getCla());
        assertEquals(2, a.getP2());
        assertNull(a.getData());
        // A short Le byte of 00 stands for 256.
        check(APDU.parse(hex("00 B0 00 00 00")), 0xB0, 0, 256);
        a = APDU.parse(hex("90 BD 00 00 02 FF 01 0A"));
        check(a, 0xBD, 2, 10);
        assertEquals(0x90, a.getCla());
        assertArrayEquals(hex("FF01"), a.getData());
        // A 00 marker followed by Le 00 00 is the extended form and means 65536.
        check(APDU.parse(hex("00 B0 00 00 00 00 00")), 0xB0, 0, 65536);
        // Extended Lc 00 01 02 = 258, followed by exactly 258 data bytes.
        byte[] ext = Utils.concatBytes(hex("74 72 00 00 00 01 02"), new byte[258]);
        assertEquals(258, APDU.parse(ext).getData().length);
        // An extended Le of 01 00 after the data gives 256.
        check(APDU.parse(Utils.concatBytes(ext, hex("01 00"))), 0x72, 258, 256);
    }

    @Test
    public void rejectsMalformedApdus() {
        // Each one is truncated, or its declared lengths disagree with the bytes that follow.
        for (String bad : new String[] {"00 A4 04", "00 A4 04 00 05 01 02", "00 A4 04 00 01 01 00 00",
                "00 B0 00 00 00 00", "00 D6 00 00 00 00 00 01", "00 D6 00 00 00 00 02 01 02 00"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> APDU.parse(hex(bad)));
        }
    }
}
