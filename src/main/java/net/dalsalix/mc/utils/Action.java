package net.dalsalix.mc.utils;

/**
 * A delegate for a void method with no parameters.
 */
public interface Action<TException extends Exception> {

    void invoke() throws TException;

}
