/*
 * Base class for versioned binary codecs. Each encoded message starts with a version byte of 1,
 * and subclasses supply only the body through encodeBody or decodeBody.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;

public abstract class Codec<T> {
    /**
     * SneakyThrows lets the checked ProtocolException leave this method without a throws clause,
     * so callers such as CodecUtils.deserialize still receive it at runtime.
     */
    @SneakyThrows
    public T decode(InputStream inStream) {
        TlcpReader reader = new TlcpReader(inStream);

        byte version;
        try {
            version = reader.readCount();
        } catch (Exception e) {
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }

        // Only version 1 is accepted, which matches the byte that encode writes.
        if (version != 1) {
            throw new ProtocolException(ProtocolError.UnsupportedVersion, "Unknown version " + version);
        }

        try {
            return decodeBody(reader, version);
        } catch (IOException e) {
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }
    }

    /**
     * Subclasses override only the direction they support, and calling the other direction throws
     * UnsupportedOperationException.
     */
    protected T decodeBody(TlcpReader reader, final int version) throws IOException, ProtocolException {
        throw new UnsupportedOperationException();
    }

    public void encode(OutputStream outStream, T body) throws ProtocolException {
        TlcpWriter writer = new TlcpWriter(outStream);

        byte version = (byte) 1;

        try {
            writer.writeUInt8(version);
            encodeBody(writer, body, version);
        } catch (IOException e) {
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }
    }

    protected void encodeBody(TlcpWriter writer, T body, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
