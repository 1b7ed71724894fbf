package net.dalsalix.mc.utils;

/**
 * Represents a delegate for a method with 2 parameters and no return value.
 */
public interface Action2<TArg1, TArg2, TException extends Exception> {

    void invoke(TArg1 arg1, TArg2 arg2) throws TException;

}
