package net.dalsalix.mc.ble;

import java.io.IOException;

/**
 * Signals that the connection was lost or a pending GATT operation was cancelled.
 */
public class ConnectionLostException extends IOException
{
    public ConnectionLostException()
    {
    }

    public ConnectionLostException(String message)
    {
        super(message);
    }
}
