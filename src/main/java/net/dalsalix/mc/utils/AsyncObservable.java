package net.dalsalix.mc.utils;

import net.dalsalix.mc.concurrent.Promise;

/**
 * Represents a observable subject.
 */
public interface AsyncObservable<T> {

    /**
     * Adds a new async observer for this observable. The entire list of
     * observers gets invoked, as soon as the <see cref="ObserverSubject"/>
     * is being invoked.
     *
     * @param observerFunc The observer which will be called, in case
     * this observable is being invoked. If Promise returns true, the
     * processing chain is aborted.
     *
     * @returns A handle that can be used to unregister the observer.
     *
     */
    ObserverRegistration addObserver(Func1<T, Promise<Boolean>, ? extends RuntimeException> observerFunc);

}
