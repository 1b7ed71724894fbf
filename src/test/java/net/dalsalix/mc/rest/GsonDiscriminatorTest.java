/*
 * Checks that the discriminator type-adapter factory, registered for the frame base type and keyed
 * on "frameType" with a "Data" subtype, reads a JSON null in a field of that type back as a plain
 * null.
 */
package net.dalsalix.mc.rest;

import static org.junit.Assert.assertNull;

import com.google.gson.GsonBuilder;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;

import org.junit.Test;

public class GsonDiscriminatorTest {

    static class Holder {
        WebSocketRequestFrame frame;
    }

    @Test
    public void aNullFieldOfTheBaseTypeReadsAsNull() {
        GsonDiscriminatorTypeAdapterFactory factory = new GsonDiscriminatorTypeAdapterFactory(WebSocketRequestFrame.class, "frameType")
                .add("Data", WebSocketDataRequestFrame.class);
        // The null value has no frameType member, so the adapter must accept it rather than
        // require a subtype to be named.
        assertNull(new GsonBuilder().registerTypeAdapterFactory(factory).create().fromJson("{\"frame\":null}", Holder.class).frame);
    }
}
