package net.dalsalix.mc.manager;

import android.nfc.Tag;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.relay.NfcRelay;
import net.dalsalix.mc.utils.Action1;

/**
 * Provides functionality to interact with cards.
 */
public interface CardManager {
    /**
     * Error code string for a card whose capacity is exceeded. It is compared as plain text, like
     * the other error code constants.
     */
    String ERROR_CODE__CARD_CAPACITY_EXCEEDED = "CardCapacityExceeded";

    /**
     * Gets a readable identifier of the card.
     *
     * @param cardUid The card uid.
     * @return The readable identifier.
     */
    String getReadableCardId(byte[] cardUid);

    /**
     * Checks if the tag is a supported card
     */
    boolean isTapkeyCard(Tag tag);

    /**
     * Asynchronously creates an NFC relay for synchronizing a card.
     *
     * @param cardUid        The card uid.
     * @param progressAction Action to be executed to report data processing progress.
     * @param cancellationToken A cancellation token.
     * @return The NFC relay.
     */
    NfcRelay<CardContent> syncAndReadCardAsync(byte[] cardUid, Action1<Float, RuntimeException> progressAction, CancellationToken cancellationToken);

    /**
     * Asynchronously creates an NFC relay for synchronizing a card.
     *
     * @param cardUid        The card uid.
     * @param progressAction Action to be executed to report data processing progress.
     * @param cancellationToken A cancellation token.
     * @return The NFC relay.
     */
    NfcRelay<Void> syncCardAsync(byte[] cardUid, Action1<Float, RuntimeException> progressAction, CancellationToken cancellationToken);

    /**
     * Asynchronously reads a card's content
     *
     * @param tagUid The card's tag uid.
     * @param cancellationToken A cancellation token.
     * @return The promise of the {@link CardContent}.
     */
    Promise<CardContent> readCardAsync(byte[] tagUid, CancellationToken cancellationToken);

    /**
     * Asynchronously reads a card's state
     *
     * @param cardUid The card uid.
     * @param cancellationToken A cancellation token.
     * @return The promise of the {@link CardState}.
     */
    Promise<CardState> readCardStateAsyc(byte[] cardUid, CancellationToken cancellationToken);

    /**
     * Asynchronously queries all information about the currently bound card, identified by its card uid.
     *
     * @param cardUid The card uid.
     * @param cancellationToken A cancellation token.
     * @return The promise of the {@link BoundCard}.
     */
    Promise<BoundCard> queryBoundCardByUidAsync(byte[] cardUid, CancellationToken cancellationToken);

    /**
     * Creates an NFC relay for taking ownership of a card.
     *
     * @param adminGrantId The admin grant id for the operation.
     * @param cardUid The card uid.
     * @param progressAction Action to be executed to report data processing progress.
     * @param cancellationToken A cancellation token.
     * @return The NFC relay.
     */
    NfcRelay<Void> takeCardOwnershipAsync(String adminGrantId, byte[] cardUid, Action1<Float, RuntimeException> progressAction, CancellationToken cancellationToken);

    /**
     * Asynchronously gets all lock which can be bound the card
     *
     * @param cardId The id of the card.
     * @param cancellationToken A cancellation token.
     * @return The promise of a list of Locks.
     */
    Promise<List<Lock>> getAvailableLocks(String cardId, CancellationToken cancellationToken);

    /**
     * Unlike the NFC operations above, which take the uid as bytes, this method and the ones below
     * identify the card or provisioning by a string. The metadata is passed as a raw JSON string.
     */
    Promise<Void> patchCardMetadataAsync(String cardUid, String json, CancellationToken cancellationToken);

    /**
     * Erases the card identified by the uid string.
     */
    Promise<Void> eraseCardAsync(String cardUid, CancellationToken cancellationToken);


    /**
     * Adds the access key under the given provisioning id.
     */
    Promise<Void> addKeyAsync(String provisioningId, CardAccessKey key, CancellationToken cancellationToken);

    /**
     * Removes the key with the given id from that provisioning.
     */
    Promise<Void> deleteKeyAsync(String provisioningId, String keyId, CancellationToken cancellationToken);
}
