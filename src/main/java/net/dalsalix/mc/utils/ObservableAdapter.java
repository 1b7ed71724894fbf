/*
 * Wraps an Observable so that each value it emits goes through a converter before reaching the
 * observer. The converter returns a Holder: a null Holder drops the value, and otherwise the
 * Holder's value is forwarded.
 */
package net.dalsalix.mc.utils;

public class ObservableAdapter<TInner, TOut> implements Observable<TOut> {

    public ObservableAdapter(Observable<TInner> inner,
            Func1<? super TInner, Holder<? extends TOut>, ? extends RuntimeException> converter) {
        this.inner = inner;
        this.converter = converter;
    }

    @Override
    public ObserverRegistration addObserver(final Action1<TOut, ? extends RuntimeException> action) {
        // The returned registration comes from the inner observable, so closing it detaches the
        // wrapping lambda.
        return inner.addObserver(
                arg -> {
                    Holder<? extends TOut> convRes = converter.invoke(arg);

                    // A Holder whose value is null still reaches the action.
                    if (convRes == null) {
                        return;
                    }

                    action.invoke(convRes.value);
                });
    }

    private final Observable<TInner> inner;
    private final Func1<? super TInner, Holder<? extends TOut>, ? extends RuntimeException> converter;
}
