package net.dalsalix.mc.relay;

import net.dalsalix.mc.model.ValidityError;

/**
 * Establishes a WebSocket connection to a remote server.
 */
public interface WebSocket {

    /**
     * Request that the connection is established in the background.
     */
    void connect();

    /**
     * Disconnect the connection.
     */
    void disconnect();

    /**
     * Send a message through the connection.
     *
     * @param msg The message to send.
     */
    void send(String msg);

    /**
     * Callback handler for connection events.
     */
    interface Listener {

        /**
         * Callback method to signal that the connection has successfully been established.
         */
        void onConnect();

        /**
         * Callback method to be invoked when message has been received.
         *
         * @param msg The received message.
         */
        void onMessage(String msg);

        /**
         * Callback method to be invoked when the connection has been closed.
         *
         * @param code A server/protocol-defined error code.
         * @param reason A text description of the cause for disconnection.
         */
        void onDisconnect(int code, String reason);

        /**
         * Callback method to be invoked when an error occurs.
         * @param error The error.
         */
        void onError(ValidityError error);
    }
}
