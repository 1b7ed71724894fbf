package net.dalsalix.mc.utils;

/**
 * Represents a delegate for a method with 2 parameters and no return value.
 */
public interface Action2<TArg1, TArg2, TException extends Exception> {

    /**
     * TException appears in no throws clause, so invoke can throw only unchecked exceptions.
     */
    void invoke(TArg1 arg1, TArg2 arg2);

}
