package net.dalsalix.mc.model.relay;

/**
 * Frame carrying data to be sent to the tag.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame
{
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
