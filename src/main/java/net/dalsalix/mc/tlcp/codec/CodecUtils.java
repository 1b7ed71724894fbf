/*
 * Static helpers for converting between codec objects, raw bytes and hex strings. The Serialize
 * variants run a codec into an in-memory buffer. The lock-id helpers pair hex parsing and
 * formatting with the entity-id byte layout.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.EntityId;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Action1;

/**
 * Misc utility functions for codecs
 */
public class CodecUtils {
    /**
     * Reads length-prefixed elements until both the reader and the stream report no bytes left.
     * The elements are then chained from last to first, so the first element becomes the outermost
     * id and wraps the rest. Empty data yields null.
     */
    public static net.dalsalix.mc.tlcp.model.EntityId DeserializeEntityId(byte[] data) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        TlcpReader reader = new TlcpReader(inStream);
        List<byte[]> elements = new ArrayList<>();
        while (reader.available() > 0 || inStream.available() > 0) {
            elements.add(reader.readLengthPrefixed());
        }
        net.dalsalix.mc.tlcp.model.EntityId entityId = null;
        for (int i = elements.size() - 1; i >= 0; i--) {
            entityId = new net.dalsalix.mc.tlcp.model.EntityId(entityId, elements.get(i));
        }
        return entityId;
    }

    /**
     * Calls the static record writer directly instead of going through Codec.encode.
     */
    public static byte[] SerializeRecord(TapkeyRecord record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TapkeyMessageCodec.writeRecord(new TlcpWriter(out), record);
        return out.toByteArray();
    }

    /**
     * The returned bytes begin with the version byte that Codec.encode writes.
     */
    public static <T> byte[] Serialize(Codec<T> codec, T message) throws ProtocolException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        codec.encode(outStream, message);
        return outStream.toByteArray();
    }

    public static byte[] SerializeMessage(TapkeyMessage message) throws ProtocolException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        new TapkeyMessageCodec().encode(outStream, message);
        return outStream.toByteArray();
    }

    /**
     * Each pair of characters is parsed in base 16 and narrowed to a byte, so "0aFF" gives {0x0a,
     * -1}. A null input throws IllegalArgumentException. An odd length or a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] parseFromHex(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException();
        }
        int l = hex.length();
        if (l % 2 != 0) {
            throw new NumberFormatException();
        }
        byte[] value = new byte[l/2];
        for (int i = 0; i < l / 2; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return value;
    }

    /**
     * Produces lowercase two-digit hex for each byte, with the separator only between bytes, so
     * {0x0a, -1} with ":" gives "0a:ff". A null separator produces no separators at all.
     */
    public static String toHex(byte[] data, String separator) {
        // Alloc string buffer & matching formatter.
        StringBuilder sb = new StringBuilder(data.length * 2);
        Formatter formatter = new Formatter(sb);

        // Convert bytes to string.
        boolean isFirst = true;
        for (byte b : data) {
            if (separator != null && !isFirst) {
                // The flush keeps the formatter's output in sb before the separator is appended
                // directly.
                formatter.flush();
                sb.append(separator);
            }
            formatter.format("%02x", b);
            isFirst = false;
        }

        formatter.close();
        return sb.toString();
    }

    public static String toHex(byte[] data) {
        return toHex(data, null);
    }

    /**
     * Any version mismatch or ProtocolException from the codec reaches the caller unchecked.
     */
    public static <T> T deserialize(byte[] data, Codec<T> codec) {
        return codec.decode(new ByteArrayInputStream(data));
    }

    /**
     * Formats a pure lock id as HEX string.
     * The result is always upper case.
     * @param entityIdEncoded   The lock id in serialized form.
     * @param separator         An optional delimiter.
     * @return  The formatted lock id.
     */
    public static String formatPureLockId(byte[] entityIdEncoded, String separator) {
        EntityId entityId = null;
        try {
            // An IOException is turned into a RuntimeException that carries no cause.
            entityId = CodecUtils.DeserializeEntityId(entityIdEncoded);
        } catch (IOException e) {
            throw new RuntimeException();
        }

        // Only a single-element id is accepted.
        if (entityId.getParentId() != null) {
            throw new RuntimeException("Nested entity ids not supported.");
        }

        return toHex(entityId.getOwnId(), separator).toUpperCase();
    }

    /**
     * Builds a single-element entity id from hex. It writes the byte count through writeUInt16 and
     * then the bytes, so "0A0B" gives the length 2 followed by 0x0a 0x0b.
     */
    public static byte[] fromPureLockIdStr(String pureLockId)
    {
        byte[] ownId = parseFromHex(pureLockId);
        return serializeWithWriter(w -> {
            try {
                w.writeUInt16(ownId.length);
                w.writeBytes(ownId);
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }

        });
    }

    /**
     * The callback writes into a fresh in-memory buffer, and the collected bytes are returned
     * after it finishes.
     */
    public static byte[] serializeWithWriter( Action1<TlcpWriter, RuntimeException> fn) {
        ByteArrayOutputStream memStr = new ByteArrayOutputStream();

        // Execute callback with new writer
        fn.invoke(new TlcpWriter(memStr));

        // Return result.
        return memStr.toByteArray();
    }

    /**
     * Creates a Tapkey message from an set of already serialized records.
     * @param recordBinData     The serialized records.
     * @return  The created message.
     */
    public static TapkeyMessage buildMessageFromRecords(List<byte[]> recordBinData)
    {
        // A null list gives a null message, while an empty list gives a message with no records.
        if (recordBinData == null)
        {
            return null;
        }

        List<TapkeyRecord> records = new ArrayList<>();

        for( byte[] rec : recordBinData)
        {
            // Each already serialized array becomes the record's data, and null is passed as the
            // first constructor argument.
            records.add(new TapkeyRecord(null, rec));
        }

        return new TapkeyMessage(records);
    }
}
