/*
 * Deserializes web socket frames polymorphically: the @JsonAdapter annotation routes Gson through
 * a factory that delegates to GsonDiscriminatorTypeAdapterFactory. Its discriminator function
 * inspects each JSON object and returns a key, which the factory maps to WebSocketDataRequestFrame
 * or WebSocketResultFrame. Subclasses share the optional progress value.
 */
package net.dalsalix.mc.model.relay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import net.dalsalix.mc.rest.GsonDiscriminatorTypeAdapterFactory;
import net.dalsalix.mc.utils.Func1;

/**
 * Base class for web socket messages.
 *
 */
@JsonAdapter(WebSocketRequestFrame.WebSocketRequestTypeAdapterFactory.class)
public abstract class WebSocketRequestFrame
{
    /**
     * Boxed Float, so null is possible when no progress has been set.
     */
    private Float progress;

    public Float getProgress() {
        return progress;
    }

    public void setProgress(Float progress) {
        this.progress = progress;
    }

    /**
     * Type adapter that selects the concrete frame type by the property "frameType".
     * If that property is missing, frames with "isResult" set to true are
     * - Result messages
     * and all other frames are
     * - Data frames
     */
    public static class WebSocketRequestTypeAdapterFactory implements TypeAdapterFactory
    {
        private final GsonDiscriminatorTypeAdapterFactory inner =
            new GsonDiscriminatorTypeAdapterFactory(WebSocketRequestFrame.class, new Func1() {
                @Override
                public Object invoke(Object arg) {
                    JsonObject jsonObject = (JsonObject) arg;

                    JsonElement frameType = jsonObject.get("frameType");

                    // An explicit frameType wins over isResult, and its text is returned unchanged
                    // as the key, e.g. "Result".
                    if (frameType != null) {
                        return frameType.getAsString();
                    }

                    JsonElement isResult = jsonObject.get("isResult");

                    // A missing isResult counts as false, so an object like {"progress":0.5} with
                    // no frameType becomes "Data".
                    boolean isResultBool = isResult != null && isResult.getAsBoolean();

                    if (isResultBool) {
                        return "Result";
                    }
                    return "Data";
                }
            })
                .add("Data", WebSocketDataRequestFrame.class)
                .add("Result", WebSocketResultFrame.class);

        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            return this.inner.create(gson, type);
        }
    }
}
