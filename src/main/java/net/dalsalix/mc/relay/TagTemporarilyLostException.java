package net.dalsalix.mc.relay;

import java.io.IOException;

/**
 * Signals that the tag was lost, but may be presented again, so the operation may be retried.
 */
public class TagTemporarilyLostException extends IOException {

    public TagTemporarilyLostException(Throwable cause) {
        super(cause);
    }
}
