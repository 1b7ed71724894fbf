/*
 * Function taking one T1 argument, returning TRes, and able to throw TException.
 */
package net.dalsalix.mc.utils;

public interface Func1<T1, TRes, TException extends Exception> {

    TRes invoke(T1 arg) throws TException;

}
