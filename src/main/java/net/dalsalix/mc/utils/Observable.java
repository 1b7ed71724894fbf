package net.dalsalix.mc.utils;

/**
 * Interface for observable objects
 *
 * This interface holds no actual logic.<br>
 * Its only purpose is to enable instances of the implementing classes to be observed.
 *
 * @param <T> the type of the observed values
 */
public interface Observable<
        T>
{
    /**
     * Register a new observer to be notified of state changes of the Observable.
     *
     * @param observer  the observer to add
     * @return          ObserverRegistration object for further management of that observer
     */
    ObserverRegistration addObserver(Action1<T, ? extends RuntimeException> observer);
}
