/*
 * Closes several Closeable objects as one, in argument order.
 */
package net.dalsalix.mc.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes all of its parts, in the order given.
 */
public class CompositeCloseable implements Closeable {

    private final Closeable[] closeables;

    public CompositeCloseable(Closeable... closeables) {
        this.closeables = closeables;
    }

    @Override
    public void close() throws IOException {
        for (Closeable closeable : closeables) {
            // An IOException from one part propagates at once and the later parts are not closed.
            closeable.close();
        }
    }
}
