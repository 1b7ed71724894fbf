/*
 * Tests CardManager against a TestCloud server where user ann owns one lock and one bound card
 * with the UID CARD_UID. The constructor signs ann in before taking the manager, and the cloud is
 * closed after every test. Keys are added through addKey, which reads the new grant id back from
 * the server. Reads check the handle in the form "owner;card", the card's label and the keys the
 * manager returns.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.nfc.APDUTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.stubs.StubCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {
    private static final byte[] CARD_UID = hex("04A1B2C3D4E5F6");
    private final TestCloud cloud = new TestCloud();
    private final String userId = cloud.addUser("ann");
    private final String ownerId = cloud.server.addOwner("ann's", userId);
    /**
     * The last argument, 2, is the card's key capacity: the third add in
     * addAndDeleteKeysUpToTheCardsCapacity fails.
     */
    private final String cardId = cloud.server.bindCard(CARD_UID, ownerId, "front door", 2);
    private final String lockId = cloud.server.addLock(hex("0102030405060708"), ownerId);
    /**
     * A card handle joins the owner account id and the card id with a semicolon.
     */
    private final String handle = ownerId + ";" + cardId;
    private final CardManager cards;

    public CardManagerTest() {
        // Signs ann in before any test calls the manager.
        cloud.signIn("ann");
        cards = cloud.factory.getCardManager();
    }

    @After
    public void close() throws IOException {
        cloud.close();
    }

    private String addKey() {
        Await.result(cards.addKeyAsync(handle, new CardAccessKey(lockId, new Date(), null, null), CancellationTokens.None));
        // The grant id comes from the server's list of the card's grants, not from the add's
        // result.
        return cloud.server.cardGrants(cardId).get(0);
    }

    @Test
    public void readCardGivesTheBoundCardWithItsKeys() {
        String grantId = addKey();
        CardContent content = Await.result(cards.readCardAsync(CARD_UID, CancellationTokens.None));
        assertFalse(content.getNotOwnedByUser());
        assertEquals(handle, content.getCardHandle());
        assertEquals("front door", content.getCardLabel());
        assertEquals(grantId, content.getAccessKeys().get(0).getAccessKeyId());
        assertEquals(lockId, content.getAccessKeys().get(0).getLockId());
    }

    @Test
    public void readCardStateNamesTheCard() {
        CardState state = Await.result(cards.readCardStateAsyc(CARD_UID, CancellationTokens.None));
        // The state gives the UID both in Base64 and as upper-case hex, and names the card by its
        // label.
        assertEquals("BKGyw9Tl9g==", state.getUidBase64());
        assertEquals("04A1B2C3D4E5F6", state.getUidReadable());
        assertEquals("front door", state.getCardName());
        assertTrue(state.isCardOwned());
    }

    @Test
    public void queryBoundCardByUidFindsBoundCardsOnly() {
        BoundCard card = Await.result(cards.queryBoundCardByUidAsync(CARD_UID, CancellationTokens.None));
        assertEquals(cardId, card.getId());
        assertEquals(ownerId, card.getOwnerAccountId());
        // An unknown UID yields null rather than a failure, and reading such a card marks it as
        // not owned by the user.
        assertNull(Await.result(cards.queryBoundCardByUidAsync(hex("04000000000001"), CancellationTokens.None)));
        assertTrue(Await.result(cards.readCardAsync(hex("04000000000001"), CancellationTokens.None)).getNotOwnedByUser());
    }

    @Test
    public void readCardFailsWhenTheServiceCannotBeReached() throws IOException {
        cloud.server.close();
        // With the server closed, the read fails with ServerCommunicationException.
        assertTrue(Await.failure(cards.readCardAsync(CARD_UID, CancellationTokens.None)) instanceof ServerCommunicationException);
    }

    @Test
    public void availableLocksAreTheOwnersLocks() {
        List<Lock> locks = Await.result(cards.getAvailableLocks(handle, CancellationTokens.None));
        // Exactly one lock, the one added for the owner.
        assertEquals(1, locks.size());
        assertEquals(lockId, locks.get(0).getId());
    }

    @Test
    public void eraseCardRemovesItsKeys() {
        addKey();
        Await.result(cards.eraseCardAsync(handle, CancellationTokens.None));
        assertTrue(cloud.server.cardGrants(cardId).isEmpty());
    }

    @Test
    public void addAndDeleteKeysUpToTheCardsCapacity() {
        String grantId = addKey();
        addKey();
        Exception full = Await.failure(cards.addKeyAsync(handle, new CardAccessKey(lockId, new Date(), null, null), CancellationTokens.None));
        // The third key exceeds the capacity of 2 and fails with CardManager's capacity error
        // code.
        assertEquals(CardManager.ERROR_CODE__CARD_CAPACITY_EXCEEDED, ((TkException) full).getErrorCode());

        Await.result(cards.deleteKeyAsync(handle, grantId, CancellationTokens.None));
        // Deleting the first grant leaves only the second.
        assertEquals(1, cloud.server.cardGrants(cardId).size());
        assertFalse(cloud.server.cardGrants(cardId).contains(grantId));
    }

    @Test
    public void patchCardMetadataChecksItsArgumentsFirst() {
        // A blank label or an empty handle throws at the call itself, before any promise is
        // returned.
        assertThrows(IllegalArgumentException.class, () -> cards.patchCardMetadataAsync(handle, "  ", CancellationTokens.None));
        assertThrows(IllegalArgumentException.class, () -> cards.patchCardMetadataAsync("", "Back door", CancellationTokens.None));
    }

    @Test
    public void readableCardIdAndCardCheck() {
        assertEquals("04A1B2C3D4E5F6", cards.getReadableCardId(CARD_UID));
        // The card check accepts the tag of a card with this UID.
        assertTrue(cards.isTapkeyCard(new StubCard(CARD_UID).tag()));
    }
}
