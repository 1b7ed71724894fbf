/*
 * Implements the continuation, catch, finally and conversion operations of Promise on top of
 * register and PromiseSource. The synchronous variants wrap their function into one that returns
 * an already completed promise, and most of them funnel into continueAsyncOnUiWithAsyncResult.
 * That method registers on this promise, calls the function with the outcome, and forwards the
 * returned promise's outcome into a new PromiseSource. Exceptions thrown by user functions become
 * failed promises rather than escaping the callback.
 */
package net.dalsalix.mc.concurrent;

import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;

public abstract class AbstractPromise<T> implements Promise<T> {

    public AbstractPromise () {

    }

    @Override
    public <TNext> Promise<TNext> continueOnUi(final Func1<? super T, TNext, ? extends Exception> syncFunc) {

        return this.<TNext>continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends T>, TNext, Exception>() {
            @Override()
            public TNext invoke(AsyncResult<? extends T> res) throws Exception {
                // get rethrows a stored failure, so syncFunc is skipped and the exception reaches
                // the catch in continueOnUiWithAsyncResult, which fails the derived promise.
                T resVal = res.get();
                return syncFunc.invoke(resVal);
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> continueOnUiWithAsyncResult(final net.dalsalix.mc.utils.Func1<AsyncResult<? extends T>, TNext, ? extends Exception> syncFunc) {

        return this.<TNext>continueAsyncOnUiWithAsyncResult(new Func1<AsyncResult<? extends T>, Promise<TNext>, RuntimeException>() {

            @Override
            public Promise<TNext> invoke(AsyncResult<? extends T> arg) {
                TNext result;
                try {
                    result = syncFunc.invoke(arg);
                } catch (Exception ex) {
                    return Async.<TNext>PromiseFromException(ex);
                }
                return Async.PromiseFromResult(result);
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> continueAsyncOnUi(final Func1<? super T, Promise<TNext>, ? extends Exception> asyncFunc) {

        return this.<TNext>continueAsyncOnUiWithAsyncResult(new Func1<AsyncResult<? extends T>, Promise<TNext>, RuntimeException>() {

            @Override
            public Promise<TNext> invoke(AsyncResult<? extends T> arg) {

                T resVal;
                try {
                    // When this promise failed, the failure is passed on without ever calling
                    // asyncFunc.
                    resVal = arg.get();
                } catch (Exception e) {
                    return Async.PromiseFromException(e);
                }

                try {
                    return asyncFunc.invoke(resVal);
                } catch (Exception ex) {
                    return Async.PromiseFromException(ex);
                }
            }
        });
    }

    @Override
    public <TNext> Promise<TNext> continueAsyncOnUiWithAsyncResult(final Func1<AsyncResult<? extends T>, Promise<TNext>, ? extends Exception> asyncFunc) {

        PromiseSource<TNext> resPromiseSource = new PromiseSource<TNext>();
        this.register(result -> {

            Promise<TNext> nextTask;
            try {
                // If asyncFunc throws, the derived promise fails with that exception, and the
                // return avoids registering on an unassigned nextTask.
                nextTask = asyncFunc.invoke(result);
            } catch (Exception ex) {
                resPromiseSource.setException(ex);
                return;
            }
            // The derived promise copies nextTask's outcome, success or failure, so it completes
            // when the inner promise does, not when this one does.
            nextTask.register(nextResult -> resPromiseSource.setAsyncResult(nextResult));
        });
        return resPromiseSource.getPromise();
    }

    @Override
    public Promise<T> finallyOnUi(final Action<? extends Exception> finallyAction) {

        PromiseSource<T> resPromiseSource = new PromiseSource<T>();
        this.register(result -> {

            try {
                // finallyAction runs after both success and failure; if it throws, its exception
                // replaces the original outcome, which is dropped.
                finallyAction.invoke();
            } catch (Exception ex) {
                resPromiseSource.setException(ex);
                return;
            }
            resPromiseSource.setAsyncResult(result);
        });
        return resPromiseSource.getPromise();
    }

    @Override
    public Promise<T> finallyAsyncOnUi(final Func<Promise<Void>, ? extends Exception> finallyFunc) {

        return this.continueAsyncOnUiWithAsyncResult(result -> {

            // A throwing finallyFunc fails the derived promise. Otherwise the original outcome is
            // restored only after nextTask succeeds; a failed nextTask replaces it.
            Promise<Void> nextTask = finallyFunc.invoke();

            return nextTask.asConstAsyncResult(result);
        });
    }

    @Override
    public Promise<T> catchOnUi(final Func1<Exception, T, ? extends Exception> handler) {

        return this.catchAsyncOnUi(ex -> {

            T res;
            try {
                res = handler.invoke(ex);
            } catch (Exception ex2) {
                return Async.PromiseFromException(ex2);
            }

            return Async.PromiseFromResult(res);
        });
    }

    @Override
    public Promise<T> catchAsyncOnUi(final Func1<Exception, Promise<T>, RuntimeException> handlerAsync) {

        return this.continueAsyncOnUiWithAsyncResult(result -> {

            try {
                // A success is rewrapped unchanged, while a failure thrown by get goes to
                // handlerAsync, whose promise becomes the result.
                return Async.<T>PromiseFromResult(result.get());
            } catch (Exception ex) {
                return handlerAsync.invoke(ex);
            }
        });
    }

    @Override
    public Promise<Void> asVoid(){

        return this.continueOnUi(res -> {
            // The value is discarded, but failures still propagate because continueOnUi calls get
            // first.
            return null;
        });
    }

    @Override
    public <TConvert> Promise<TConvert> asConst(final TConvert convertResult){

        return this.<TConvert>continueOnUi(res -> {
            return convertResult;
        });
    }

    @Override
    public <TConvert> Promise<TConvert> asConstAsyncResult(final AsyncResult<? extends TConvert> convertResult){

        return this.<TConvert>continueAsyncOnUi(res -> {
            // convertResult replaces the outcome only when this promise succeeded; a failure of
            // this promise wins.
            return Async.PromiseFromAsyncResult(convertResult);
        });
    }

    @Override
    public void conclude() {

        this.register(result -> {

            // Just re-throw in case of an exception.
            try {
                // A failure surfaces inside the register callback as a RuntimeException wrapping
                // the AsyncException thrown by get.
                result.get();
            } catch (AsyncException rex) {
                throw new RuntimeException(rex);
            }
        });
    }

    @Override
    public Promise<T> cancelable(final CancellationToken token, boolean preferCleanupCancel) {

        // With cleanup cancel, the cancel callback fails the result with a CancellationException,
        // while the real outcome also arrives through a trySet call, so the two completions can
        // come in either order.
        if (preferCleanupCancel) {
            PromiseSource<T> res = new PromiseSource<T>();
            Async.attachCancelFunc(this, token, p -> res.trySetException(new CancellationException()))
                    .register(result -> res.trySetAsyncResult(result));
            return res.getPromise();
        }
        else {
            // Here the token is only checked once this promise has completed: a success turns into
            // the cancellation exception if the token fired meanwhile, and a failure passes
            // through get unchanged.
            return this.continueOnUiWithAsyncResult(a -> {
                T r = a.get();
                token.throwIfCancellationRequested();
                return r;
            });
        }
    }


}
