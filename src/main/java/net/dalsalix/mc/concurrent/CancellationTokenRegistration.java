/*
 * Closeable registration handle whose close throws no checked exception.
 */
package net.dalsalix.mc.concurrent;

import java.io.Closeable;

@SuppressWarnings("squid:S1176")
public interface CancellationTokenRegistration extends Closeable {

    @Override
    void close();
}
