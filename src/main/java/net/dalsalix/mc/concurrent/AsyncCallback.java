/*
 * Receives the outcome, value or failure, of an asynchronous operation.
 */
package net.dalsalix.mc.concurrent;

public interface AsyncCallback<T> {

    public void onResult(AsyncResult<? extends T> result);
}
