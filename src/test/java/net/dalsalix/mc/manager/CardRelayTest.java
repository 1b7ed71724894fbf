/*
 * Tests the card jobs that need the card in the field. Each job returns an NfcRelay; present()
 * hands it the UID and a StubCard connection and waits for its completed promise. Ownership is
 * checked on the card's owner file and through the server's binding, and sync is checked by
 * reading the access file. The last tests reach the relay's parts directly:
 * RecoverableIsoDepConnection swapping its tag connection, and the WebSocket factory and adapter
 * on a failed connect and a repeated connect.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.relay.AndroidWebSocketFactory;
import net.dalsalix.mc.relay.AsyncWebSocketAdapter;
import net.dalsalix.mc.relay.NfcRelay;
import net.dalsalix.mc.relay.RecoverableIsoDepConnection;
import net.dalsalix.mc.relay.RelayState;
import net.dalsalix.mc.relay.WebSocket;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.stubs.StubCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The card jobs the cloud service drives over its relay, with the stand-in card pushed through NfcRelay's tag consumer. */
@RunWith(RobolectricTestRunner.class)
public class CardRelayTest {
    private static final CancellationToken CT = CancellationTokens.None;
    private static final byte[] UID = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private final TestCloud cloud = new TestCloud();
    private final String userId = cloud.addUser("ann");
    private final String ownerId = cloud.server.addOwner("ann's", userId);
    private final String lockId = cloud.server.addLock(new byte[]{1, 2, 3, 4}, ownerId);
    private final StubCard card = new StubCard(UID);
    private final CardManager cards;

    public CardRelayTest() {
        cloud.signIn("ann");
        cards = cloud.factory.getCardManager();
    }

    @After
    public void close() throws IOException {
        cloud.close();
    }

    /**
     * Generic over the relay's result, so syncAndReadCardAsync returns its CardContent and the
     * ownership job its Void.
     */
    private <T> T present(NfcRelay<T> relay) {
        relay.getTagConsumer().invoke(UID, card.connection());
        return Await.result(relay.getCompletedPromise());
    }

    private void assertOwned(StubCard c) {
        assertFalse(Arrays.equals(new byte[16], c.getKey()));
        // Only as many leading bytes of the owner file as the owner id has are compared, so
        // whatever follows the id does not matter.
        assertArrayEquals(ownerId.getBytes(), Arrays.copyOf(c.readFile(StubCard.OWNER_FILE), ownerId.length()));
        assertEquals(ownerId, Await.result(cards.queryBoundCardByUidAsync(UID, CT)).getOwnerAccountId());
    }

    @Test
    public void takeCardOwnershipProgramsABlankCardAndBindsIt() {
        // A single presentation carries the whole ownership job through.
        present(cards.takeCardOwnershipAsync(ownerId, UID, null, CT));
        assertOwned(card);
    }

    @Test
    public void syncCardWritesTheCardsKeysAndSyncAndReadReturnsThem() {
        present(cards.takeCardOwnershipAsync(ownerId, UID, null, CT));
        String cardId = Await.result(cards.queryBoundCardByUidAsync(UID, CT)).getId();
        String handle = ownerId + ";" + cardId;
        // The key is added on the server only; nothing is written to the card until the sync.
        Await.result(cards.addKeyAsync(handle, new CardAccessKey(lockId, new Date(), null, null), CT));

        present(cards.syncCardAsync(UID, null, CT));
        byte[] access = card.readFile(StubCard.ACCESS_FILE);
        assertEquals(1, access[0]);
        // Read by these assertions, the access file starts with the key count, 1, followed by the
        // length 4 and the lock's id bytes 1, 2, 3, 4.
        assertArrayEquals(new byte[]{4, 1, 2, 3, 4}, Arrays.copyOfRange(access, 1, 6));

        Await.result(cards.deleteKeyAsync(handle, cloud.server.cardGrants(cardId).get(0), CT));
        // After the grant is deleted on the server, syncAndRead rewrites the card and returns its
        // content, now with no keys, and the card's key count drops to zero.
        CardContent content = present(cards.syncAndReadCardAsync(UID, null, CT));
        assertEquals(handle, content.getCardHandle());
        assertTrue(content.getAccessKeys().isEmpty());
        assertEquals(0, card.readFile(StubCard.ACCESS_FILE)[0]);
    }

    @Test
    public void aCardTakenAwayMidRelayResumesWhenPresentedAgain() {
        // A card that leaves the field right after answering its fourth APDU, so the relay loses
        // it partway through the job.
        StubCard flaky = new StubCard(UID) {
            private int apdus;

            @Override
            protected byte[] respond(byte[] apdu) throws IOException {
                if (++apdus == 4) takeAway(); // gone after answering its 4th APDU
                return super.respond(apdu);
            }
        };
        NfcRelay<Void> relay = cards.takeCardOwnershipAsync(ownerId, UID, null, CT);
        List<RelayState> states = new ArrayList<>();
        relay.getStateChanged().addObserver(states::add);
        relay.getTagConsumer().invoke(UID, flaky.connection());
        // Waits until the relay reports WaitingForTag, so the second presentation comes after the
        // relay has noticed the loss.
        TestCloud.idleUntil(() -> states.contains(RelayState.WaitingForTag));

        flaky.present();
        relay.getTagConsumer().invoke(UID, flaky.connection());
        Await.result(relay.getCompletedPromise());
        // The relay goes from Normal to WaitingForTag, back to Normal on the new tag, and ends
        // Completed, and the card ends fully owned.
        assertEquals(Arrays.asList(RelayState.Normal, RelayState.WaitingForTag, RelayState.Normal, RelayState.Completed), states);
        assertOwned(flaky);
    }

    @Test
    public void aRecoverableConnectionClosedAndConnectedAgainTakesTheNextTag() throws IOException {
        RecoverableIsoDepConnection connection = new RecoverableIsoDepConnection(UID);
        connection.connect();
        connection.close();
        // Connect, close and connect again before any tag is given; the connection put in
        // afterwards must then carry the APDUs.
        connection.connect();
        connection.replaceConnection(UID, card.connection());
        // An ISO 7816 SELECT by name with a six-byte AID, which the card answers with status 90
        // 00.
        byte[] select = {0, (byte) 0xA4, 4, 0, 6, (byte) 0xF0, 0x53, 0x54, 0x42, 0x43, 0x44};
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, connection.transceive(select));
    }

    @Test
    public void aWebSocketThatCannotConnectReportsOneError() {
        List<ValidityError> errors = new CopyOnWriteArrayList<>();
        // Connecting to port 1 on the loopback address fails.
        new AndroidWebSocketFactory(null).create(new HttpRequest().setUri("ws://127.0.0.1:1/"), new WebSocket.Listener() {
            public void onConnect() { }
            public void onMessage(String msg) { }
            public void onDisconnect(int code, String reason) { }
            public void onError(ValidityError error) { errors.add(error); }
        }, null).connect();
        TestCloud.idleUntil(() -> !errors.isEmpty());
        // Waiting another 300 ms gives a second error time to arrive; exactly one
        // NetworkRelatedError must be reported.
        Await.pass(300);
        assertEquals(Arrays.asList(ValidityError.NetworkRelatedError), errors);
    }

    @Test
    public void connectingAConnectedWebSocketAgainFailsAndLeavesItConnected() {
        int[] disconnects = {0};
        // The socket this factory returns calls onConnect straight from connect and counts
        // disconnect calls.
        AsyncWebSocketAdapter ws = AsyncWebSocketAdapter.create((request, listener, timeout) -> new WebSocket() {
            public void connect() { listener.onConnect(); }
            public void disconnect() { disconnects[0]++; }
            public void send(String msg) { }
        }, new HttpRequest(), null);
        Await.result(ws.connectAsync(CT));
        // A second connect fails with "already connected" without disconnecting the socket, which
        // still transmits afterwards.
        assertEquals("already connected", Await.failure(ws.connectAsync(CT)).getMessage());
        Await.result(ws.transmitAsync("hi", CT));
        assertEquals(0, disconnects[0]);
    }
}
