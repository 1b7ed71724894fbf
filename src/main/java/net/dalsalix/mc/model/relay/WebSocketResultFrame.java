package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/**
 * Frame carrying the result of the relayed operation.
 */
public class WebSocketResultFrame extends WebSocketRequestFrame
{
    private JsonElement result;
    private String resultType;

    public JsonElement getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }
}
