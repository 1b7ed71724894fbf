/*
 * Bundles a tag UID, a consumer for new tag connections, a completion promise and a state
 * observable. Chaining goes through DeferredNfcRelaySource: each continuation builds a deferred
 * source for the same UID and attaches this relay as its current inner relay. It then completes
 * the source from a follow-up promise, so tags and state flow to whichever relay is active.
 */
package net.dalsalix.mc.relay;

import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Action2;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.nfc.IsoDepConnection;

public class NfcRelay<T>
{
    public interface TagConsumer extends Action2<byte[], IsoDepConnection, RuntimeException> { }

    private final byte[] uid;
    private final TagConsumer tagConsumer;
    private final Promise<T> completedPromise;
    private final Observable<RelayState> stateChanged;

    public NfcRelay(byte[] uid, TagConsumer tagConsumer, Promise<T> completedPromise, Observable<RelayState> stateChanged)
    {
        this.uid = uid;
        this.tagConsumer = tagConsumer;
        this.completedPromise = completedPromise;
        this.stateChanged = stateChanged;
    }

    public byte[] getUid() {
        return uid;
    }

    public TagConsumer getTagConsumer() {
        return tagConsumer;
    }

    public Promise<T> getCompletedPromise() {
        return completedPromise;
    }

    public Observable<RelayState> getStateChanged() {
        return stateChanged;
    }

    /**
     * The new relay shares the same UID, consumer and state observable. Only the promise is
     * converted, and a null promise stays null.
     */
    public NfcRelay<Void> asVoid()
    {
        return new NfcRelay<Void>(
            uid,
            tagConsumer,
            completedPromise == null ? null : completedPromise.asVoid(),
            stateChanged);
    }

    public <TChild> NfcRelay<TChild> continueAsyncOnUi(
        final Func1<T, Promise<TChild>, ? extends Exception> func)
    {
        DeferredNfcRelaySource<TChild> res = new DeferredNfcRelaySource<TChild>(uid);
        res.replace(this);
        // The result completes when the promise returned by func completes, while tags and state
        // still go to this relay.
        res.completeOn(getCompletedPromise().continueAsyncOnUi(func));
        return res.getNfcRelay();
    }

    public <TChild> NfcRelay<TChild> continueAsyncOnUiWithRelay(
        final Func1<T, NfcRelay<TChild>, ? extends Exception> continuation)
    {
        final DeferredNfcRelaySource<TChild> res = new DeferredNfcRelaySource<TChild>(uid);
        res.replace(this);
        res.completeOn(getCompletedPromise().continueAsyncOnUi(new Func1<T, Promise<TChild>, Exception>() {
            @Override
            public Promise<TChild> invoke(T arg) throws Exception {
                NfcRelay<TChild> relay = continuation.invoke(arg);
                // When this relay completes, the deferred source switches to the relay returned by
                // the continuation. That relay then receives the last tag and supplies the state
                // events.
                res.replace(relay);
                return relay.getCompletedPromise();
            }
        }));
        return res.getNfcRelay();
    }

    /**
     * No inner relay is attached, so tags passed to the result are only stored. The result
     * completes when the given promise does.
     */
    public static <T> NfcRelay<T> fromPromise(byte[] uid, Promise<T> promise) {
        DeferredNfcRelaySource<T> res = new DeferredNfcRelaySource<T>(uid);
        res.completeOn(promise);
        return res.getNfcRelay();
    }
}
