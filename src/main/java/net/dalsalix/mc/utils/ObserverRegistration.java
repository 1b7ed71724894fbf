/*
 * A handle whose close unregisters an observer without throwing IOException.
 */
package net.dalsalix.mc.utils;

import java.io.Closeable;

public interface ObserverRegistration extends Closeable {
    /**
     * Unregisters the observer.
     */
    @Override
    void close();
}
