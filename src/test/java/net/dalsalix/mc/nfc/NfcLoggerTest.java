/*
 * Tests NfcLogger's wrappers around an NDEF connection and an ISO-DEP connection over a stub Type
 * 4 lock tag. Each operation appends an event to a shared log with its name, success flag and
 * data. The events of one wrapped connection share a sequence number that increases with each new
 * wrapper. A failed operation is logged and its exception rethrown.
 */
package net.dalsalix.mc.nfc;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.nfc.Iso7816Client;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Type4NdefTagClient;
import net.dalsalix.stubs.StubLock;
import net.dalsalix.stubs.Type4LockTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcLoggerTest {
    private final Type4LockTag lock = new Type4LockTag(new StubLock(new byte[] {1, 2, 3, 4}, 32, 0), hex("04A1B2C3D4E5F6"));
    /**
     * The logging wrapper sits outside the whole client stack, so its remark names the wrapped
     * chain.
     */
    private final NdefConnection logged = NfcLogger.applyLogging(new Type4NdefTagClient(new Iso7816Client(lock.connection())));

    /**
     * The log is global and grows across tests, so checks look only at the newest n events.
     */
    private static List<NdefEvent> last(int n) {
        List<NdefEvent> all = NfcLogger.getLogEvents();
        return all.subList(all.size() - n, all.size());
    }

    @Test
    public void logsEachNdefAndIsoDepOperation() throws IOException {
        logged.connect();
        byte[] message = logged.getNdefMessage();
        logged.writeNdefMessage(message);
        logged.close();

        List<NdefEvent> events = last(4);
        String[] names = {"connect", "get", "write", "close"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], events.get(i).getEvent());
            assertTrue(events.get(i).isSuccess());
            // All four events carry the connect's sequence number, so the number belongs to the
            // wrapped connection, not to each operation.
            assertEquals(events.get(0).getSequenceNo(), events.get(i).getSequenceNo());
        }
        assertTrue(events.get(0).getRemark().startsWith("NfcLogger->Type4NdefTagClient(Iso7816Client("));
        assertArrayEquals(message, events.get(1).getData());
        assertArrayEquals(message, events.get(2).getData());

        // Wrapping a second connection must take the next sequence number, one above the first.
        IsoDepConnection iso = NfcLogger.applyLogging(lock.connection());
        // An ISO 7816 SELECT command APDU, to which the stub answers with the success status word
        // 90 00.
        byte[] select = hex("00 A4 04 00 07 D2 76 00 00 85 01 01");
        iso.transceive(select);
        NdefEvent transceive = last(1).get(0);
        assertEquals(events.get(0).getSequenceNo() + 1, transceive.getSequenceNo());
        assertArrayEquals(select, transceive.getOutData());
        assertArrayEquals(hex("90 00"), transceive.getInData());
    }

    @Test
    public void logsAFailedOperationAndRethrows() {
        // Taking the tag away makes connect fail with an IOException. The logged event must be
        // marked failed and hold that exception's toString.
        lock.takeAway();
        IOException thrown = assertThrows(IOException.class, logged::connect);
        NdefEvent event = last(1).get(0);
        assertEquals("connect", event.getEvent());
        assertFalse(event.isSuccess());
        assertEquals(thrown.toString(), event.getException());
    }
}
