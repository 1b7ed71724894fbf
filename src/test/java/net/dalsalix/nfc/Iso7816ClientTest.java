/*
 * Tests for Iso7816Client and its extended variant against stub card and lock connections. On the
 * card, writes fail with 6982 until a GET CHALLENGE / EXTERNAL AUTHENTICATE exchange is done
 * straight on the raw connection; after that a burst update can be read back through both the
 * client and the card's file. On the lock, NDEF reads and writes go through busy rounds, and
 * forceDisconnection ends the link.
 */
package net.dalsalix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.TagLostException;

import net.dalsalix.mc.nfc.NdefUtils;
import net.dalsalix.stubs.StubCard;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Iso7816ClientTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh lock.
     */
    private final Type4LockTag lock = new Type4LockTag(new StubLock(Type4NdefTagClientTest.LOCK_ID, 32, 0), Type4NdefTagClientTest.UID);

    @Test
    public void selectsReadsAndUpdatesCardFiles() throws Exception {
        StubCard card = new StubCard(Type4NdefTagClientTest.UID);
        IsoDepConnection connection = card.connection();
        Iso7816Client client = new Iso7816Client(connection);
        client.connect();
        client.selectApplicationIso(StubCard.AID);
        client.selectFileIso(StubCard.ACCESS_FILE);
        // Status 6982 (security status not satisfied) surfaces as the IOException message.
        assertEquals("Error 6982", assertThrows(IOException.class, () -> client.updateBinary(new byte[1], 0, 1, 0)).getMessage());

        // GET CHALLENGE with Le 16; copyOf keeps the 16 challenge bytes and drops the status word.
        byte[] challenge = Arrays.copyOf(connection.transceive(new byte[] {0, (byte) 0x84, 0, 0, 16}), 16);
        // The answer to the challenge is built with StubCard.ecb and sent on the connection,
        // bypassing the client.
        byte[] auth = Utils.concatBytes(new byte[] {0, (byte) 0x82, 0, 0, 16}, StubCard.ecb(new byte[16], challenge));
        connection.transceive(auth);
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i + 1);
        // The return value counts the 40 bytes written.
        assertEquals(40, client.updateBinaryBurst(data, 0, 40, 8, 16));

        assertArrayEquals(data, client.readBinary(8, 40));
        // Also checked on the card's own file at offsets 8..47, so the write really reached the
        // card.
        assertArrayEquals(data, Arrays.copyOfRange(card.readFile(StubCard.ACCESS_FILE), 8, 48));
        // 6a82 (file not found) for an unknown file id.
        assertEquals("Error 6a82", assertThrows(IOException.class, () -> client.selectFileIso(0x0999)).getMessage());
    }

    @Test
    public void extendedClientWaitsThroughTheLocksTimeExtensions() throws Exception {
        // The lock answers busy for three rounds, so the client must wait them out rather than
        // fail.
        lock.setBusyRounds(3);
        TapkeyExtendedIso7816Client client = new TapkeyExtendedIso7816Client(lock.connection(), true);
        Type4NdefTagClient tag = new Type4NdefTagClient(client);
        tag.connect();
        assertTrue(client.customWtxEnabled);
        byte[] hello = tag.getCachedNdefMessage();

        tag.writeNdefMessage(NdefUtils.wrapMessageIntoNdef(new byte[] {0}));

        // The stub lock counts one exchange for the written message, and the NDEF message read
        // afterwards differs from the hello.
        assertEquals(1, lock.exchanged());
        assertNotEquals(Arrays.toString(hello), Arrays.toString(tag.getNdefMessage()));
    }

    @Test
    public void forceDisconnectionEndsTheLink() throws Exception {
        Type4NdefTagClient tag = new Type4NdefTagClient(new TapkeyExtendedIso7816Client(lock.connection(), true));
        tag.connect();
        tag.forceDisconnection();
        // After a forced disconnection, the next read reports the tag as lost.
        assertThrows(TagLostException.class, tag::getNdefMessage);
    }
}
