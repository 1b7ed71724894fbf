package net.dalsalix.mc.concurrent;

/** Represents either a currently running or
 * a finished async computation.
 */
public interface AsyncResult<T> {

    /** Blocks until the result is available. */
    @SuppressWarnings("squid:S00112")
    T get();
}
