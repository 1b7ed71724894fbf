/*
 * Looks up NFC cards in the backend and manages them there. A card's raw UID is queried for every
 * local user, and the matching bound card's grants are turned into access keys, giving CardContent
 * or, on top of that, CardState. Sync and bind go through the data-connection relay, which carries
 * the backend exchange to the card. Name edits, erasure, key changes and lock listing go straight
 * to the REST handler or grant manager. Those calls take the "ownerAccountId;boundCardId" handle
 * that queryCardContentAsync builds, so a read has to supply a handle before they can be used.
 */
package net.dalsalix.mc.manager;

import android.content.Context;
import android.nfc.Tag;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.BoundCard;
import net.dalsalix.mc.model.CardAccessKey;
import net.dalsalix.mc.model.CardContent;
import net.dalsalix.mc.model.CardState;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.relay.DataConnectionRelay;
import net.dalsalix.mc.relay.NfcRelay;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;

public class CardManagerImpl implements CardManager {

    private static final String LOG_TAG = CardManagerImpl.class.getSimpleName();

    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    private final DataConnectionRelay dataConnectionRelay;

    /**
     * Source of the accounts that are searched when a card is looked up by UID.
     */
    private final UserManager userManager;

    /**
     * Reads the grants that become a card's access keys, and stores or deletes them.
     */
    private final GrantManager grantManager;

    public CardManagerImpl(Context context,
                           UriFactory uriFactory,
                           RestHandler restHandler,
                           UserManager userManager,
                           GrantManager grantManager,
                           DataConnectionRelay dataConnectionRelay) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.userManager = userManager;
        this.grantManager = grantManager;
        this.dataConnectionRelay = dataConnectionRelay;
    }

    /**
     * Maps a 4-bit value from 0 to 15 to its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    public String getReadableCardId(byte[] cardId) {
        // Each byte becomes two hex digits, so the output is twice the input length, and an empty
        // array gives an empty string; for example {0x04, -89} yields "04A7".
        char[] hexChars = new char[cardId.length * 2];
        for ( int j = 0; j < cardId.length; j++ ) {
            // Masking with 0xFF undoes sign extension: -89 becomes 167, whose high nibble 10 picks
            // 'A' and whose low nibble 7 picks '7'.
            int v = cardId[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public boolean isTapkeyCard(Tag tag) {
        return true;
    }

    @Override
    public NfcRelay<CardContent> syncAndReadCardAsync(final byte[] cardId, Action1<Float, RuntimeException> progressCallback,
                                                      final CancellationToken cancellationToken) {
        // The read is chained to the sync relay, so the content is fetched after the card has been
        // synchronized.
        return syncCardAsync(cardId, progressCallback, cancellationToken)
                .continueAsyncOnUi(new Func1<Void, Promise<CardContent>, Exception>() {
                    @Override
                    public Promise<CardContent> invoke(Void parameter) {
                        return readCardAsync(cardId, cancellationToken);
                    }
                });

    }

    @Override
    public NfcRelay<Void> syncCardAsync(byte[] cardId, Action1<Float, RuntimeException> progressCallback,
                                        CancellationToken cancellationToken) {
        String uri = uriFactory.getSynchronizeCardUri(cardId);
        // The relay carries the backend's sync exchange to the card; asVoid drops the relay's
        // result so callers see only completion.
        return dataConnectionRelay.relayRecoverableAsync(cardId, uri, progressCallback, cancellationToken).asVoid();
    }

    /** Reads the associated card data, returning a CardState object. */
    @Override
    public Promise<CardState> readCardStateAsyc(final byte[] cardId, CancellationToken cancellationToken) {
        return readCardAsync(cardId, cancellationToken)
                .continueOnUi(new Func1<CardContent, CardState, Exception>() {
                    @Override
                    public CardState invoke(CardContent cardContent) {
                        String readableCardId = getReadableCardId(cardId);
                        // The UID is returned in two forms, Base64 without line breaks and
                        // uppercase hex.
                        String base64CardId = Base64.encodeToString(cardId, Base64.NO_WRAP);
                        // The owned flag is the negation of the content's not-owned flag.
                        return new CardState(
                                base64CardId,
                                readableCardId,
                                cardContent.getCardName(),
                                cardContent.getCardLabel(),
                                !cardContent.getNotOwnedByUser()
                                );
                    }
                });
    }

    /** Returns all data connected to this tag in the backend. */
    @Override
    public Promise<CardContent> readCardAsync(final byte[] cardId, CancellationToken cancellationToken) {
        return queryCardContentAsync(cardId, cancellationToken);
    }

    private Promise<CardContent> queryCardContentAsync(final byte[] cardId, final CancellationToken cancellationToken) {

        return queryBoundCardByUidAsync(cardId, cancellationToken)
                .continueAsyncOnUi(new Func1<BoundCard, Promise<CardContent>, Exception>() {
                    @Override
                    public Promise<CardContent> invoke(BoundCard boundCard) {

                        // No user has this UID bound, so resolve at once with content whose two
                        // leading flags are true and all other fields are null, without calling
                        // the grant manager.
                        if(boundCard == null){

                            CardContent cardContent = new CardContent(true,true, null, null, null, null,
                                    null, null);
                            return Async.PromiseFromResult(cardContent);
                        }

                        // Grants are requested under the bound card's owner account and card id.
                        return grantManager.getGrantsByBoundCardAsync(boundCard.getOwnerAccountId(), boundCard.getId(), cancellationToken)
                                .continueOnUi(new Func1<List<Grant>, CardContent, Exception>() {
                                    @Override
                                    public CardContent invoke(List<Grant> cardGrants) {

                                        List<CardAccessKey> cardAccessKeys = new ArrayList<>();
                                        // A null grant list is handled like an empty one, giving a
                                        // card with no access keys.
                                        if(cardGrants != null){
                                            for(Grant grant : cardGrants){
                                                cardAccessKeys.add(
                                                        new CardAccessKey(grant.getId(), grant.getBoundLockId(),
                                                                grant.getValidFrom(), grant.getValidBefore(),
                                                                grant.getTimeRestrictionIcal()));
                                            }
                                        }

                                        // The handle-taking methods below split this on ';' to get
                                        // both parts back, so neither part may contain ';'.
                                        String cardHandle = boundCard.getOwnerAccountId() + ";" + boundCard.getId();

                                        return new CardContent(
                                                false,
                                                false,
                                                boundCard.getOwnerAccountId(),
                                                boundCard.getId(),
                                                boundCard.getLabel(),
                                                cardHandle,
                                                boundCard.getTitle(),
                                                cardAccessKeys);
                                    }
                                });

                    }
                });

    }

    @Override
    public Promise<BoundCard> queryBoundCardByUidAsync(final byte[] cardId, final CancellationToken cancellationToken) {

        /* Query the card for each user; the first card found is returned */
        List<User> users = userManager.getUsers();
        // One GET per local user is started before any result is awaited.
        List<Promise<BoundCard>> getBoundCardTasks = new ArrayList<>(users.size());

        for (User user : users) {
            String getCardByUidUri = uriFactory.getGetCardByUidUri(user.getId(), cardId);
            Promise<BoundCard> getBoundCardTask = restHandler.executeRequest(
                    getCardByUidUri, HttpRequest.HttpMethod.GET, null, BoundCard.class, cancellationToken);
            getBoundCardTasks.add(getBoundCardTask);
        }

        // Waits for every request and keeps each outcome as either a value or an error, so one
        // failing user does not drop the other results.
        Promise<List<AsyncResult<? extends BoundCard>>> allTasks = Async.whenAllWithAsyncResults(getBoundCardTasks);
        return allTasks.continueOnUi(new Func1<List<AsyncResult<? extends BoundCard>>, BoundCard, Exception>() {
            @Override
            public BoundCard invoke(List<AsyncResult<? extends BoundCard>> results) throws Exception {
                // The first non-null card in user-list order wins, not the first to complete.
                // Failures are logged and skipped. No users or no match yield null; with no match,
                // the first failure fails the query, as the card may be bound for that user.
                Exception failure = null;
                for (AsyncResult<? extends BoundCard> getBoundCardTaskResultAsync : results) {
                    try {
                        BoundCard boundCard = getBoundCardTaskResultAsync.get();
                        if (boundCard != null) {
                            return boundCard;
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Couldn't read card data.", e);
                        if (failure == null) failure = e;
                    }
                }

                if (failure != null) throw failure;
                return null;
            }
        });
    }


    @Override
    public NfcRelay<Void> takeCardOwnershipAsync(String ownerId, byte[] cardId, Action1<Float, RuntimeException> progressCallback,
                                                 CancellationToken cancellationToken) {

        // A null owner is reported through a failed relay rather than a thrown exception, so
        // callers handle it on the same path as relay errors.
        if (ownerId == null) {
            return NfcRelay.fromPromise(cardId,
                    Async.PromiseFromException(new IllegalArgumentException("ownerId must not be null")));
        }

        String bindCardUri = uriFactory.getBindCardUri(ownerId, cardId);
        // Binding uses the same recoverable relay as sync, with the bind URI for the given owner.
        return dataConnectionRelay.relayRecoverableAsync(cardId, bindCardUri, progressCallback, cancellationToken).asVoid();
    }

    @Override
    public Promise<Void> patchCardMetadataAsync(String cardHandle, String cardName, CancellationToken cancellationToken) {
        // Validation throws synchronously instead of returning a failed promise; a whitespace-only
        // name is rejected because the trimmed value is what is checked.
        String trimmedCardName = cardName.trim();
        if(trimmedCardName.isEmpty()){
            throw new IllegalArgumentException("Name of card may not be null");
        }
        if(cardHandle.isEmpty()){
            throw new IllegalArgumentException("Card Handle may not be null");
        }
        // A handle without ';' splits into one element, and reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] cardHandleSplitted = cardHandle.split(";");
        String ownerId = cardHandleSplitted[0];
        String boundCardId = cardHandleSplitted[1];

        String boundCardUri = uriFactory.getBoundCardUri(ownerId, boundCardId);

        // Only id and title are set on the object sent as the PATCH body.
        BoundCard boundCard = new BoundCard();
        boundCard.setId(boundCardId);
        boundCard.setTitle(trimmedCardName);

        // The response is read as a String and discarded by asVoid.
        return restHandler.executeRequest(boundCardUri, HttpRequest.HttpMethod.PATCH, boundCard, String.class, cancellationToken)
                .asVoid();
    }

    @Override
    public Promise<Void> eraseCardAsync(String cardHandle, CancellationToken cancellationToken) {
        String[] cardHandleSplitted = cardHandle.split(";");
        String ownerId = cardHandleSplitted[0];
        String boundCardId = cardHandleSplitted[1];

        String boundCardUri = uriFactory.getBoundCardEraseUri(ownerId, boundCardId);

        // The erase is a POST with no body to a dedicated erase URI, not an HTTP DELETE.
        return restHandler.executeRequest(boundCardUri, HttpRequest.HttpMethod.POST, null, String.class, cancellationToken)
                .asVoid();
    }

    @Override
    public Promise<Void> addKeyAsync(String cardHandle, CardAccessKey cardAccessKey, CancellationToken cancellationToken) {
        String[] cardHandleSplitted = cardHandle.split(";");
        String ownerId = cardHandleSplitted[0];
        String boundCardId = cardHandleSplitted[1];

        // The new grant takes its lock, validity window and time restriction from the key and is
        // tied to the card by its bound card id; the other fields are null.
        Grant grant = new Grant(null, cardAccessKey.getLockId(),
                null, cardAccessKey.getValidFrom(),
                cardAccessKey.getValidBefore(), null, boundCardId,
                cardAccessKey.getTimeRestrictionIcal());

        // The grant is stored under the owner account taken from the handle.
        return grantManager.putGrantAsync(ownerId, grant, cancellationToken);
    }

    @Override
    public Promise<Void> deleteKeyAsync(String cardHandle, String grantId, CancellationToken cancellationToken){
        String[] cardHandleSplitted = cardHandle.split(";");
        String ownerId = cardHandleSplitted[0];

        // Only the owner part of the handle is used; the grant id alone selects the grant to
        // remove.
        return grantManager.deleteGrantFromCardAsync(ownerId, grantId, cancellationToken);
    }

    @Override
    public Promise<List<Lock>> getAvailableLocks(String cardHandle, CancellationToken cancellationToken){
        String[] cardHandleSplitted = cardHandle.split(";");
        String ownerId = cardHandleSplitted[0];
        String cardId = cardHandleSplitted[1];

        String getAvailableLocksUri = uriFactory.getCardAvailableLocksUri(ownerId, cardId);

        // An anonymous TypeToken subclass keeps ArrayList<Lock> as a generic Type, which a class
        // literal cannot express after erasure, so the response is deserialized into Lock
        // elements.
        Type responseType = new TypeToken<ArrayList<Lock>>(){}.getType();

        return restHandler.executeRequest(getAvailableLocksUri, HttpRequest.HttpMethod.GET, null,
                responseType, cancellationToken);
    }
}
