/*
 * Declares a cancellable byte link: connectAsync and transmitAsync take a CancellationToken and
 * return Promises, incoming data and connection loss arrive through Observables, and closeAsync
 * ends the link.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Observable;

public interface AsyncIoConnection {
    Promise<Void> connectAsync(CancellationToken cancellationToken);
    Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken);

    Observable<Void> getOnConnectionLost();
    Observable<byte[]> getOnDataReceived();

    Promise<Void> closeAsync();

    int getMaxFrameSize();
}
