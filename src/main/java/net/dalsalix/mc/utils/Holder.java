package net.dalsalix.mc.utils;

/**
 * A mutable box, used as an out-variable for lambdas and anonymous classes.
 */
public class Holder<T> {

    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
