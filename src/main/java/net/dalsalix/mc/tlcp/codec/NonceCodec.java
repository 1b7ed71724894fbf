/*
 * Decodes a nonce as one two-byte-length-prefixed byte field; the version is not consulted.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Nonce;

public class NonceCodec extends Codec
{
    protected Nonce readNonce(TlcpReader reader, int version)
    {
        byte[] nonceData = reader.readLengthPrefixed();
        return new Nonce(nonceData);
    }

    @Override
    protected Object decodeBody(TlcpReader reader, int version)
    {
        return this.readNonce(reader, version);
    }
}
