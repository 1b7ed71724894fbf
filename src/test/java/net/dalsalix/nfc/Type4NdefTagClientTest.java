/*
 * Tests for Type4NdefTagClient on a stub lock tag: reading the lock's hello at connect, the
 * message size limit of its NDEF file, and a connect retry after the tag is lost in the middle of
 * the first read. LOCK_ID and UID are shared with Iso7816ClientTest.
 */
package net.dalsalix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.TagLostException;

import net.dalsalix.mc.nfc.NdefUtils;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class Type4NdefTagClientTest {
    static final byte[] LOCK_ID = {1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[] UID = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** An NDEF message of exactly {@code size} bytes (one long MIME record). */
    static byte[] message(int size) {
        // With a payload over 255 bytes the record header takes 9 bytes (flags 1, type length 1,
        // payload length 4, type "a/b" 3), so size 298 needs 289 payload bytes; sizes that leave
        // 255 or fewer payload bytes would fail the check below.
        byte[] m = new NdefMessage(NdefRecord.createMime("a/b", new byte[size - 9])).toByteArray();
        assertEquals(size, m.length);
        return m;
    }

    @Test
    public void readsTheLocksHelloAndWritesMessagesUpToTheFileSize() throws Exception {
        Type4LockTag lock = new Type4LockTag(new StubLock(LOCK_ID, 32, 0), UID, 0x3B, 0x34, 300);
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(lock.connection()));

        client.connect();
        // The hello cached during connect must unwrap as a valid message.
        NdefUtils.unwrapMessageFromNdef(client.getCachedNdefMessage());
        // The NDEF file of 300 leaves 298 after its two-byte length field.
        assertEquals(298, client.getMaxSize());

        byte[] fits = message(298);
        client.writeNdefMessage(fits);
        assertArrayEquals(fits, client.getNdefMessage());
        // One byte over the limit is refused before anything is written, as the re-read below
        // confirms.
        IOException e = assertThrows(IOException.class, () -> client.writeNdefMessage(message(299)));
        assertEquals("NDEF message too big.", e.getMessage());
        assertArrayEquals(fits, client.getNdefMessage());
        client.close();
    }

    @Test
    public void aConnectThatFailedMidReadSelectsAgainOnTheRetry() throws Exception {
        // Lets the first READ BINARY (INS B0) fail once: the tag is put back into the field and
        // TagLostException is thrown.
        Type4LockTag lock = new Type4LockTag(new StubLock(LOCK_ID, 32, 0), UID) {
            private boolean failed;

            @Override
            protected byte[] respond(byte[] apdu) throws IOException {
                if (apdu[1] != (byte) 0xB0 || failed) return super.respond(apdu);
                failed = true;
                present(); // the tag left the field at its first READ BINARY and is back
                throw new TagLostException("Tag was lost.");
            }
        };
        // Each connect opens a fresh lock session, and transceive uses the latest one, so the
        // retry starts from a new selection.
        Type4NdefTagClient client = new Type4NdefTagClient(new Iso7816Client(null) {
            private IsoDepConnection session;

            @Override
            public void connect() throws IOException {
                session = lock.connection();
                session.connect();
            }

            @Override
            public void close() {
            }

            @Override
            protected byte[] transceive(byte[] data) throws IOException {
                return session.transceive(data);
            }
        });
        // The first connect fails at its READ BINARY; the second must select and read again to
        // obtain the hello.
        assertThrows(TagLostException.class, client::connect);
        client.connect();
        NdefUtils.unwrapMessageFromNdef(client.getCachedNdefMessage());
    }
}
