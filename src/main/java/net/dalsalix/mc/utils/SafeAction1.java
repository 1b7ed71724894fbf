package net.dalsalix.mc.utils;

/**
 * An action which takes one argument and doesn't throw
 * a checked exception.
 */
public interface SafeAction1<TArg1> extends Action1<TArg1, RuntimeException> {
}
