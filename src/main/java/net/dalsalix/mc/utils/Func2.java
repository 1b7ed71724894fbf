/*
 * Function taking T1 and T2 arguments, returning TRes, and able to throw TException.
 */
package net.dalsalix.mc.utils;

public interface Func2<T1, T2, TRes, TException extends Exception> {

    TRes invoke(T1 arg1, T2 arg2) throws TException;

}
