/*
 * Holds two values of independent types, set once in the constructor; with no equals or hashCode
 * overrides, tuples compare by identity.
 */
package net.dalsalix.mc.utils;

/**
 * An immutable pair of two values.
 */
public class Tuple<T1, T2> {

    private final T1 value1;
    private final T2 value2;

    public Tuple(T1 value1, T2 value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public T1 getValue1() {
        return value1;
    }

    public T2 getValue2() {
        return value2;
    }
}
