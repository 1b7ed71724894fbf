package net.dalsalix.mc.model.relay;

/**
 * Frame sent back to the server with the tag's response to a data request.
 */
public class WebSocketResponseFrame
{
    public enum ResponseFrameState
    {
        Ok,
        TempError,
        PermError
    }

    private byte[] data;
    private ResponseFrameState state;

    public WebSocketResponseFrame(byte[] data) {
        this.data = data;
        this.state = ResponseFrameState.Ok;
    }

    public WebSocketResponseFrame(ResponseFrameState state) {
        this.state = state;
    }
}
