package net.dalsalix.mc.relay;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Action1;

/**
 * The recoverable variant is keyed by tag UID, so later connections to the same tag can be handed
 * to the returned relay.
 */
public interface DataConnectionRelay
{
    /**
     * One-off data relay over the given connection.
     */
    Promise<String> relayAsync(
        AsyncDataConnection asyncDataConnection,
        String uri,
        Integer idleTimeoutMilliseconds,
        Action1<Float, RuntimeException> progressIndicator,
        CancellationToken ct);

    /**
     * Relay data for the tag with the given UID; new tag connections can be passed to the returned relay.
     */
    NfcRelay<String> relayRecoverableAsync(
        byte[] uid,
        String uri,
        Action1<Float, RuntimeException> progressIndicator,
        CancellationToken ct);
}
