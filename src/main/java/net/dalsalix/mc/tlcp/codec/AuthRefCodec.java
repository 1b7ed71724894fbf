/*
 * Encodes an AuthRef as the value 2 through writeCount, then its key reference bytes, then its
 * target key index as one byte.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.AuthRef;

public class AuthRefCodec extends Codec<AuthRef> {

    @Override
    protected void encodeBody(TlcpWriter writer, AuthRef body, int version) {
        writer.writeCount((byte) 2);
        writer.writeBytes(body.getKeyRef());
        writer.writeUInt8((byte) body.getTrgKeyIdx());
    }
}
