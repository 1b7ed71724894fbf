/*
 * Tests for TapkeyReverseConnectionTag, in which the phone, acting as a card emulated by the host,
 * hands the SDK a connection through which the reader side relays APDUs to the lock. HceLockReader
 * drives the phone's processCommandApdu. The SDK side runs on its own thread and waits for the
 * connection through the callback future. Endings by lock removal, link loss, forced disconnection
 * and out-of-turn commands are covered.
 */
package net.dalsalix.nfc.ce;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.Ndef;
import android.nfc.cardemulation.HostApduService;

import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.TapkeyExtendedIso7816Client;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.stubs.HceLockReader;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TapkeyReverseConnectionTagTest {
    private static final byte[] AID = hex("F0 01 02 03 04 05 06");
    /**
     * The lock tag is a separate stub from the one in Iso7816ClientTest, with its own id and UID.
     */
    private final Type4LockTag lockTag = new Type4LockTag(new StubLock(new byte[] {1, 2, 3, 4}, 32, 0), hex("04A1B2C3D4E5F6"));
    private final HceLockReader reader = new HceLockReader(AID, lockTag.connection());
    private final CompletableFuture<DisconnectableIsoDepConnection> opened = new CompletableFuture<>();
    /**
     * The callback completes the future with the connection once the reverse link opens.
     */
    private final TapkeyReverseConnectionTag phone = new TapkeyReverseConnectionTag(AID, opened::complete);
    /**
     * A single extra thread plays the SDK, which blocks on the relay while the test thread drives
     * the reader.
     */
    private final ExecutorService sdk = Executors.newSingleThreadExecutor();

    @After
    public void stop() {
        // Interrupts an SDK task left waiting by a failed test.
        sdk.shutdownNow();
    }

    private DisconnectableIsoDepConnection connection() throws Exception {
        return opened.get(5, TimeUnit.SECONDS);
    }

    private HceLockReader.End meetReader() throws InterruptedException {
        // Each reader APDU goes to the phone; replies given later through the callback reach the
        // reader via out.
        return reader.run((apdu, out) -> phone.processCommandApdu(apdu, out::accept), 5000);
    }

    @Test
    public void phoneReadsTheLockTagOverTheReverseLinkUntilDeactivated() throws Exception {
        // Expected hello, read directly through Android's Ndef.
        byte[] cached = Ndef.get(lockTag.tag()).getCachedNdefMessage().toByteArray();
        Future<IOException> sdkSide = sdk.submit(() -> {
            Type4NdefTagClient tag = new Type4NdefTagClient(new TapkeyExtendedIso7816Client(connection(), true));
            tag.connect();
            assertArrayEquals(cached, tag.getCachedNdefMessage());
            // Removing the lock mid-session must make the next read fail.
            lockTag.takeAway();
            return assertThrows(IOException.class, tag::getNdefMessage);
        });

        assertEquals(HceLockReader.End.LOCK_LEFT, meetReader());
        // The reader has ended, so link loss is signalled as Android would signal it.
        phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);

        assertEquals("Tag lost.", sdkSide.get(5, TimeUnit.SECONDS).getMessage());
        // More than five APDUs crossed the relay.
        assertTrue(reader.relayed() > 5);
        // After deactivation the phone no longer exposes a connection.
        assertNull(phone.getIsoDepConnection());
    }

    @Test
    public void refusesOutOfTurnCommandsAndEndsOnForceDisconnection() throws Exception {
        byte[] reverse = {0x74, 0x72, 0, 0};
        // A reverse command before SELECT is answered with file not found.
        assertArrayEquals(ISO7816Constants.SW_FILE_NOT_FOUND, phone.processCommandApdu(reverse, r -> { }));
        phone.processCommandApdu(hex("00 A4 04 00 07 F0 01 02 03 04 05 06"), r -> { });
        // A reverse command that carries data is not supported.
        assertArrayEquals(ISO7816Constants.SW_FUNC_NOT_SUPPORTED, phone.processCommandApdu(hex("74 72 00 00 01 01"), r -> { }));
        // After selection the bare reverse command gets no immediate reply; the phone answers
        // later through the callback.
        assertNull(phone.processCommandApdu(reverse, r -> { }));
        // The link opened here has no reader behind it, and connect throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> connection().connect());

        phone.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        CompletableFuture<DisconnectableIsoDepConnection> second = new CompletableFuture<>();
        // A second phone instance starts a new link after the first was deselected.
        TapkeyReverseConnectionTag phone2 = new TapkeyReverseConnectionTag(AID, second::complete);
        Future<?> sdkSide = sdk.submit(() -> {
            DisconnectableIsoDepConnection c = second.get(5, TimeUnit.SECONDS);
            c.connect();
            c.forceDisconnection();
            return null;
        });
        // The SDK's forced disconnection must end the reader's run as PHONE_DISCONNECTED.
        assertEquals(HceLockReader.End.PHONE_DISCONNECTED, reader.run((apdu, out) -> phone2.processCommandApdu(apdu, out::accept), 5000));
        // Rethrows any failure from the SDK side.
        sdkSide.get(5, TimeUnit.SECONDS);
    }
}
