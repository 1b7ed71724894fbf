package net.dalsalix.mc.relay;

import net.dalsalix.mc.rest.HttpRequest;

/**
 * Creates WebSocket connections.
 */
public interface WebSocketFactory {

    /**
     * Allocate a new WebSocket connection.
     * @param request The request describing the connection target.
     * @param listener Handler for connection events.
     * @param timeoutMilliseconds The timeout in milliseconds.
     * @return WebSocket handle.
     */
    WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer timeoutMilliseconds);
}
