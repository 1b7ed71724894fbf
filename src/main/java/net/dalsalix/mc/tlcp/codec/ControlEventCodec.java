/*
 * Encodes a ControlEvent as one byte holding its event type's enum ordinal.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.ControlEvent;

public class ControlEventCodec extends Codec<ControlEvent> {

    @Override
    protected void encodeBody(TlcpWriter writer, ControlEvent body, int version) {
        // Reordering the enum's constants would change the encoded values.
        writer.writeUInt8((byte) body.getEventType().ordinal());
    }

}
