/*
 * Robolectric tests of DesfireUtils: the connection from translateDesfireToIso passes class 00
 * commands to a card in ISO mode untouched, answers 0x90-class commands on a native-mode card with
 * data plus a status word, and still works when an ISO probe fails; also checks the 24-bit
 * little-endian reader in Utils.
 */
package net.dalsalix.desfire;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.stubs.StubCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DesfireUtilsTest {
    private final StubCard card = new StubCard(hex("04A1B2C3D4E5F6"));

    @Test
    public void translatesIsoApdusToANativeCardAndBack() throws IOException {
        card.setNativeMode(true);
        IsoDepConnection iso = DesfireUtils.translateDesfireToIso(card.connection());
        DesfireUtils.configureDesfireSettings(iso);
        iso.connect();

        // The answer is the card's data followed by a two-byte status word starting with 91.
        assertArrayEquals(hex("01 02 91 00"), iso.transceive(hex("90 6F 00 00 00")));
        assertArrayEquals(hex("00 00 00 00 91 00"), iso.transceive(hex("90 BD 00 00 07 02 00 00 00 04 00 00 00")));
        // The same command with a different first data byte returns only a status word.
        assertArrayEquals(hex("91 F0"), iso.transceive(hex("90 BD 00 00 07 07 00 00 00 04 00 00 00")));
        // A class 00 command cannot be sent to a native-mode card and fails with IOException.
        assertThrows(IOException.class, () -> iso.transceive(hex("00 A4 04 00 01 01")));
        assertEquals(500, iso.getTimeout());
    }

    @Test
    public void leavesACardInIsoModeAlone() throws IOException {
        IsoDepConnection iso = DesfireUtils.translateDesfireToIso(card.connection());
        iso.connect();
        assertArrayEquals(hex("90 00"), iso.transceive(hex("00 A4 04 00 06 F0 53 54 42 43 44")));
    }

    @Test
    public void readsA24BitLittleEndianValueAtTheGivenOffset() {
        // Offset 2 skips AA BB; bytes 01 02 03 are read least significant first, giving 0x030201.
        assertEquals(0x030201, Utils.fromUInt24BytesLE(hex("AA BB 01 02 03"), 2));
        assertEquals(0x0A0B0C, Utils.fromUInt24BytesLE(hex("AA 0C 0B 0A"), 1));
    }

    @Test
    public void takesACardThatFailsTheIsoProbeAsNative() throws IOException {
        StubCard nativeCard = new StubCard(hex("04A1B2C3D4E5F6")) {
            @Override
            protected byte[] respond(byte[] apdu) throws IOException {
                // Commands with class byte 00 throw, so the probe during connect fails and the
                // native path must still work.
                if (apdu[0] == 0) throw new IOException("Transceive failed.");
                return super.respond(apdu);
            }
        };
        nativeCard.setNativeMode(true);
        IsoDepConnection iso = DesfireUtils.translateDesfireToIso(nativeCard.connection());
        iso.connect();
        assertArrayEquals(hex("01 02 91 00"), iso.transceive(hex("90 6F 00 00 00")));
    }
}
