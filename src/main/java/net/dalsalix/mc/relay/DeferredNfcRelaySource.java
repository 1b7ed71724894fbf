/*
 * Provides one outward NfcRelay whose identity stays fixed while the inner relay doing the work
 * can be swapped. Tag connections handed to the outward relay are remembered and forwarded to the
 * current inner relay, and forwarded again to each new inner relay on replace. The inner relay's
 * state events are re-published on a shared subject. The outward promise completes through
 * complete, or once through a promise given to completeOn.
 */
package net.dalsalix.mc.relay;

import java.util.Arrays;

import net.dalsalix.mc.concurrent.AsyncCallback;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.concurrent.PromiseSource;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.ObserverRegistration;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

public class DeferredNfcRelaySource<T>
{
    private final byte[] uid;
    private final PromiseSource<T> resultSource = new PromiseSource<T>();
    private final NfcRelay<T> resNfcRelay;
    /**
     * May be null. While it is null, incoming tags are only stored.
     */
    private NfcRelay<?> currentNfcRelay;
    private final ObserverSubject<RelayState> stateChangedObservable = new ObserverSubject<RelayState>();
    private ObserverRegistration currentNfcRelayStateChangedObserverRegistration;
    private IsoDepConnection currentTag;

    public DeferredNfcRelaySource(byte[] uid)
    {
        this.uid = uid;
        // Field initializers, including tagConsumer below, run before this body, so the relay
        // receives a non-null consumer.
        this.resNfcRelay = new NfcRelay<T>(uid, tagConsumer, resultSource.getPromise(), stateChangedObservable.getObservable());
    }

    private final Action1<RelayState, ? extends RuntimeException> innerStateObserver =
        new Action1<RelayState, RuntimeException>() {
            @Override
            public void invoke(RelayState arg) {
                stateChangedObservable.invoke(arg);
            }
        };

    private final NfcRelay.TagConsumer tagConsumer = new NfcRelay.TagConsumer() {
        @Override
        public void invoke(byte[] tagUid, IsoDepConnection newTag) {
            // A tag with a different UID is rejected with IllegalArgumentException before anything
            // is stored.
            if (!Arrays.equals(uid, tagUid))
                throw new IllegalArgumentException();

            currentTag = newTag;
            if (currentNfcRelay != null)
                currentNfcRelay.getTagConsumer().invoke(uid, newTag);
        }
    };

    public void replace(NfcRelay<?> nfcRelay)
    {
        // Unsubscribes from the previous relay first, so its later state changes no longer reach
        // observers.
        if (currentNfcRelayStateChangedObserverRegistration != null)
        {
            currentNfcRelayStateChangedObserverRegistration.close();
            currentNfcRelayStateChangedObserverRegistration = null;
        }

        currentNfcRelay = nfcRelay;

        if (nfcRelay != null)
        {
            currentNfcRelayStateChangedObserverRegistration
                    = nfcRelay.getStateChanged().addObserver(innerStateObserver);
            // Replays the latest tag, so a relay attached later still gets the current connection.
            if (currentTag != null)
                nfcRelay.getTagConsumer().invoke(uid, currentTag);
        }
    }

    public <TInner> Promise<TInner> replaceAndAwaitAsync(NfcRelay<TInner> nfcRelay)
    {
        replace(nfcRelay);
        return nfcRelay.getCompletedPromise();
    }

    public void complete(AsyncResult<? extends T> result)
    {
        resultSource.setAsyncResult(result);
    }

    private Promise<T> completionPromise;
    public void completeOn(Promise<T> completionPromise)
    {
        // Only one completion promise may be attached; a second call throws IllegalStateException.
        if (this.completionPromise != null)
            throw new IllegalStateException();

        this.completionPromise = completionPromise;

        completionPromise.register(new AsyncCallback<T>() {
            @Override
            public void onResult(AsyncResult<? extends T> result) {
                complete(result);
            }
        });
    }

    public NfcRelay<T> getNfcRelay() {
        return resNfcRelay;
    }
}
