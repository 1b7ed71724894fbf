package net.dalsalix.mc.utils;

/**
 * Represents a delegate for a method with 1 parameter and no return value.
 */
public interface Action1<TArg1, TException extends Exception> {

    void invoke(TArg1 arg1) throws TException;

}
