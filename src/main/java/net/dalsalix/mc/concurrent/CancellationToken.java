package net.dalsalix.mc.concurrent;

import net.dalsalix.mc.utils.Action;

/** Represents a token which is passed into async methods for cancellation purposes. */
@SuppressWarnings("squid:S1176")
public interface CancellationToken {

    /**
     * For CancellationTokenSource tokens, once true this stays true; nothing resets it.
     */
    boolean isCancellationRequested();

    /**
     * CancellationTokenSource tokens throw java.util.concurrent.CancellationException here.
     */
    void throwIfCancellationRequested();

    /** Registers an action which will be called on the current scheduler context when cancellation is requested.
     * If this token is already canceled, the action is called immediately (before the call to this method returns).
     * Do not rely on the action being called only on the calling thread / context - it might be called by the cancellation requestor thread otherwise.
     * Registering the same action twice throws an IllegalStateException. */
    CancellationTokenRegistration register(Action<? extends RuntimeException> action);

    /** Registers an action which will be called when cancellation is requested, on the current scheduler
     * context if callInCurrentContext is set, otherwise on the cancellation requestor thread.
     * If this token is already canceled, the action is called immediately (before the call to this method returns).
     * Registering the same action twice throws an IllegalStateException. */
    CancellationTokenRegistration register(Action<? extends RuntimeException> action, boolean callInCurrentContext);
}
