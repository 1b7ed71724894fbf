package net.dalsalix.mc.utils;

/**
 * Represents a delegate for a method with 1 parameter and no return value.
 */
public interface Action1<TArg1, TException extends Exception> {

    /**
     * TException appears in no throws clause, so invoke can throw only unchecked exceptions.
     */
    void invoke(TArg1 arg1);

}
