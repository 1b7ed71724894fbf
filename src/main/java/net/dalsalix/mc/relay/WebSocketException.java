package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.model.ValidityError;

/**
 * Signals an error reported by the web socket.
 */
public class WebSocketException extends IOException {

    private final ValidityError error;

    public WebSocketException(ValidityError error, String message) {
        super(message);
        this.error = error;
    }
}
