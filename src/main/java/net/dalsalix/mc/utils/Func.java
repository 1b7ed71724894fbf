/*
 * Generic function with no arguments that returns TRes and may throw TException.
 */
package net.dalsalix.mc.utils;

public interface Func<TRes, TException extends Exception> {

    TRes invoke() throws TException;

}
