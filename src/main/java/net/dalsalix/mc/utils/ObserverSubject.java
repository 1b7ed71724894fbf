package net.dalsalix.mc.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lets a class implement the actions required to bind/remove listeners
 * to its Observables.<br/>
 * This allows implementation inheritance for reactive programming.<br/>
 * <br/>
 * Provides an implementation of Observable { @link Observable }.<br/>
 * <br/>
 * For internal use only.
 */
public class ObserverSubject<T> {

    private final ObserverSubjectObservable<T> observable = new ObserverSubjectObservable<>();

    public Observable<T> getObservable() {
        return observable;
    }

    public void invoke(T value) {
        observable.invoke(value);
    }

    static class ObserverSubjectObservable<T> implements Observable<T> {
        /**
         * The private constructor means only ObserverSubject creates instances, so only the owner
         * can call invoke.
         */
        private ObserverSubjectObservable() {
        }

        @Override
        public ObserverRegistration addObserver(Action1<T, ? extends RuntimeException> action) {
            if (action == null) {
                throw new IllegalArgumentException();
            }

            // The LinkedHashSet notifies in registration order. Adding the same action twice
            // registers it once, and one close removes it.
            observers.add(action);

            // Removal is by equality, so closing twice is harmless.
            return () -> observers.remove(action);
        }

        private void invoke(T arg) {
            // Observers run synchronously in order. An exception from one skips the rest. Adding
            // or closing a registration inside a callback changes the set during iteration, and
            // the iterator throws ConcurrentModificationException.
            for (Action1<T, ? extends RuntimeException> action : observers) {
                action.invoke(arg);
            }
        }

        private final Set<Action1<T, ? extends RuntimeException>> observers = new LinkedHashSet<>();
    }
}
