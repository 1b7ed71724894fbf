package net.dalsalix.mc.concurrent;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;

/// <summary>
/// Provides access to an async computation result from the UI thread.
/// `continueOnUi` will execute after the async computation finished on the UI thread.
/// Use `continueOnUi` when the calling thread needs to be the UI thread.
/// </summary>
public interface Promise<T> {

    AsyncResult<? extends T> getResult();

    void register(AsyncCallback<? super T> asyncCallback);

    <TNext> Promise<TNext> continueOnUi(Func1<? super T, TNext, ? extends Exception> func);

    <TNext> Promise<TNext> continueOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, TNext, ? extends Exception> func);

    <TNext> Promise<TNext> continueAsyncOnUi(Func1<? super T, Promise<TNext>, ? extends Exception> func);

    <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> func);

    Promise<T> finallyOnUi(Action<? extends Exception> func);

    Promise<T> finallyAsyncOnUi(Func<Promise<Void>, ? extends Exception> func);

    /**
     * Maps an exception to a replacement value of type T, so the chain goes on with the same type.
     */
    Promise<T> catchOnUi(Func1<Exception, T, ? extends Exception> func);

    /**
     * Async variant: the handler returns a promise of T and may throw only unchecked exceptions.
     */
    Promise<T> catchAsyncOnUi(Func1<Exception, Promise<T>, RuntimeException> func);

    /**
     * Keeps completion but drops the value, giving a Promise<Void>.
     */
    Promise<Void> asVoid();

    <TConvert> Promise<TConvert> asConst(TConvert r);

    <TConvert> Promise<TConvert> asConstAsyncResult(AsyncResult<? extends TConvert> r);

    void conclude();

    /// <summary>
    /// Returns Promise, which can be canceled.
    /// </summary>
    Promise<T> cancelable(CancellationToken cancellationToken, boolean disposeSourceOnCancel);
}
