package net.dalsalix.mc.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;

/**
 * Represents an "observable" event. (As opposed to "IEnumerable" which represents
 * a bunch of data which is being pulled).
 */
public class AsyncObserverSubject<T> {

    /**
     * Insertion-ordered, so observers run in registration order. Adding the same function twice
     * registers it once.
     */
    private final Set<Func1<T, Promise<Boolean>, ? extends RuntimeException>> observers = new LinkedHashSet<>();

    private final AsyncObservable<T> observable = new AsyncObservable<T>() {
        @Override
        public ObserverRegistration addObserver(Func1<T, Promise<Boolean>, ? extends RuntimeException> observerFunc) {

            if (observerFunc == null)
                throw new IllegalArgumentException();

            AsyncObserverSubject.this.observers.add(observerFunc);
            // The handle removes exactly this function. Calling it again does nothing.
            return () -> AsyncObserverSubject.this.observers.remove(observerFunc);
        }
    };

    /**
     * Returns an "observable"-only view the observer dispatcher.
     */
    public AsyncObservable<T> getObservable() {
        return this.observable;
    }

    /**
     * Asynchronously invokes all observers.
     *
     * Observers are invoked one after the other. The observation chain can be
     * broken, by returning "boolean = true" from one of the used functions.
     *
     * @returns If any observer has broken the invocation chain, this function
     *  returns "true". Otherwise, it returns "false".
     */
    public Promise<Boolean> invoke(T arg) {

        // A 'holding' variable which will be filled inside the "foreach" loop.
        Holder<Boolean> didFilter = new Holder<>(false);

        // Observers run one after another. The first observer resolving to true stops the loop and
        // makes the overall result true. With no observers the result is false.
        return Async.foreachAsync(
                this.observers,
                observer -> observer.invoke(arg).continueOnUi(r -> {

                    if (r) {
                        didFilter.value = true;
                        return LoopResult.Break;
                    }
                    else {
                        return LoopResult.Continue;
                    }
                }))
                .continueOnUi(v -> didFilter.value);
    }

}
