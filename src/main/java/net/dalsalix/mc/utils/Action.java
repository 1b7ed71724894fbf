package net.dalsalix.mc.utils;

/**
 * A delegate for a void method with no parameters.
 */
public interface Action<TException extends Exception> {

    /**
     * TException appears in no throws clause, so invoke can throw only unchecked exceptions.
     */
    void invoke();

}
