package net.dalsalix.mc.utils;

/**
 * Utilities for Observable.
 */
public class Observables {

    public Observables() {
        // no need to instantiate this class.
    }

    private static final ObserverRegistration dummyObserverRegistration = () -> {
        // has already been unsubscribed
    };

    /**
     * Any observer added here is ignored and receives a registration whose close does nothing.
     */
    private static final Observable<?> dummyObservable = (Action1<Object, ? extends RuntimeException> observer) -> dummyObserverRegistration;

    public static <T> Observable<T> empty() {
        // The unchecked cast holds because this shared instance never delivers a value of any
        // type.
        return (Observable<T>)dummyObservable;
    }

}
