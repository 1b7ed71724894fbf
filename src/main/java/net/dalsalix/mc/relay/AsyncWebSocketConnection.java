package net.dalsalix.mc.relay;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;

/**
 * Represents an asynchronous WebSocket connection that sends and receives text messages.
 */
public interface AsyncWebSocketConnection {

    /**
     * Connects to the endpoint.
     */
    Promise<Void> connectAsync(CancellationToken token);

    /**
     * Sends a message to the endpoint.
     */
    Promise<Void> transmitAsync(String message, CancellationToken token);

    /**
     * Receives the next message. Resolves to null once the remote party has disconnected.
     */
    Promise<String> receiveAsync(CancellationToken token);

    /**
     * Disconnects and resolves to the close code and reason received from the server.
     */
    Promise<DisconnectMessage> disconnectAsync();

    /**
     * Close code and reason of a disconnect; -1 and null if no close frame was received.
     */
    class DisconnectMessage {

        private final int code;
        private final String reason;

        public DisconnectMessage(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }
}
