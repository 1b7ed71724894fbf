package net.dalsalix.mc.nfc;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;

/**
 * Represents an asynchronous connection to an endpoint that can send and receive data.
 */
public interface AsyncDataConnection
{
    /**
     * Connects to the endpoint.
     *
     * @param cancellationToken
     * @return A promise to be fulfilled once connected.
     */
    Promise<Void> connectAsync(CancellationToken cancellationToken);

    /**
     * Sends data to the endpoint.
     *
     * @param data
     * @param cancellationToken
     * @return A promise to be fulfilled once the data has been sent.
     */
    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    /**
     * Receives data from the endpoint.
     * <p/>
     * There is one receive buffer per connection, not per promise!
     * That is, transmits and receives are pipelined, and callee must ensure that each call to
     * receive is expected to be fulfilled by the next arriving data.
     * <p/>
     * Failing to do so leads to a failure of a previous call.
     *
     * @param cancellationToken
     * @return A promise to be fulfilled once data has been received.
     */
    Promise<byte[]> receiveAsync(CancellationToken cancellationToken);

    /**
     * Closes the connection.
     *
     * @return A promise to be fulfilled once the connection has been closed. Closing a connection multiple times is allowed. Another promise is then returned and will be resolved immediately.
     */
    Promise<Void> closeAsync();
}
