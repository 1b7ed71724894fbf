/*
 * Checks the NFC workarounds against a Robolectric application whose package manager may or may
 * not report the "com.nxp.mifare" system feature, using a StubCard's tag and ISO-DEP connection.
 * The first test turns that feature on partway through to show that the presence-check delay
 * override and the reader-mode requirement both follow it. The second shows that the wrapping
 * connection is added only when its flag asks for it.
 */
package net.dalsalix.mc.nfc;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.Tag;

import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.stubs.StubCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NfcWorkaroundsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own card and the
     * native-mode switch in one test does not reach another.
     */
    private final StubCard card = new StubCard(hex("04A1B2C3D4E5F6"));
    private final Tag tag = card.tag();

    @Test
    public void presenceCheckSettingsFollowTheNxpStack() {
        IsoDepConnection connection = card.connection();
        // Without the feature, the delay override is 750 and reader mode is required for cards;
        // once the feature is set below, they become null and false.
        assertEquals(Integer.valueOf(750), NfcWorkarounds.getReaderModePresenceCheckDelayOverride(context));
        assertTrue(NfcWorkarounds.isReaderModeRequiredForCards(context, tag));
        // A null interval leaves the connection unwrapped and returns the very same object, while
        // a zero interval is refused with IllegalArgumentException.
        assertSame(connection, NfcWorkarounds.applyNfcPresenceCheckWorkaroundPinging(context, connection, null));
        assertThrows(IllegalArgumentException.class, () -> NfcWorkarounds.applyNfcPresenceCheckWorkaroundPinging(context, connection, 0L));

        shadowOf(context.getPackageManager()).setSystemFeature("com.nxp.mifare", true);
        assertNull(NfcWorkarounds.getReaderModePresenceCheckDelayOverride(context));
        assertFalse(NfcWorkarounds.isReaderModeRequiredForCards(context, tag));
    }

    @Test
    public void workaroundsAddTheDesfireTranslationOnlyForDesfire() throws IOException {
        IsoDepConnection connection = card.connection();
        // With the last argument false, the connection comes back unchanged even though the tag is
        // given.
        assertSame(connection, NfcWorkarounds.applyNfcWorkarounds(context, tag, connection, null, false));

        // The card is switched to native mode before the wrapped connection sends through it, so
        // the reply checked below is the card's own answer.
        card.setNativeMode(true);
        IsoDepConnection desfire = NfcWorkarounds.applyNfcWorkarounds(context, tag, connection, null, true);
        desfire.connect();
        assertArrayEquals(hex("01 02 91 00"), desfire.transceive(hex("90 6F 00 00 00")));
    }
}
