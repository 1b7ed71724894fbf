/*
 * Reads and writes a message as a list of records: a variable-length record count followed by each
 * record. A record is a header byte whose low seven bits index RecordType.values() and whose 0x80
 * bit announces a flag byte, then an optional related record number, then a
 * two-byte-length-prefixed payload. The static readRecord and writeRecord each handle one record
 * and are plugged into the reader's and writer's list methods.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Action2;
import net.dalsalix.mc.utils.Func1;

public class TapkeyMessageCodec extends Codec
{
    //
    // Decoding.
    //

    protected TapkeyMessage readMessage(TlcpReader reader, int version) throws ProtocolException
    {
        // Adapts readRecord to the callback shape that readList expects.
        Func1<TlcpReader, TapkeyRecord, IOException> recordReader = new Func1<TlcpReader, TapkeyRecord, IOException>()
        {
            public TapkeyRecord invoke(TlcpReader input)
            {
                return readRecord(input);
            }
        };

        try
        {
            // readList does not declare the IOException it may throw; this lets the handler below compile.
            if (false)
            {
                throw (IOException) null;
            }

            return new TapkeyMessage(reader.readList(TapkeyRecord.class, recordReader));
        }
        catch (IOException e)
        {
            // An IOException raised while reading the list becomes an EncodingError.
            throw new ProtocolException(ProtocolError.EncodingError, e);
        }
    }

    public static TapkeyRecord readRecord(TlcpReader reader)
    {
        int recordTypeNumber = reader.readUInt8();
        RecordType[] recordTypes = RecordType.values();
        // The enum's declaration order is the wire format, so reordering or inserting RecordType
        // constants changes the encoding. For example, 0x85 means type index 5 with a flag byte
        // following.
        int recordTypeIndex = recordTypeNumber & 0x7f;

        // An index beyond the last constant is an EncodingError, thrown unchecked.
        if (recordTypeIndex >= recordTypes.length)
        {
            throw sneakyThrow(new ProtocolException(ProtocolError.EncodingError));
        }

        RecordType recordType = recordTypes[recordTypeIndex];

        int flags = 0;
        if ((recordTypeNumber & 0x80) != 0)
        {
            flags = reader.readUInt8();
        }

        Integer relatesToRecordNo = null;
        // Flag bit 0x01 means a one-byte related record number follows; it is masked to 0..255.
        if ((flags & 0x01) != 0)
        {
            relatesToRecordNo = reader.readUInt8() & 0xff;
        }

        byte[] payload = reader.readLengthPrefixed();

        return new TapkeyRecord(recordType, relatesToRecordNo, payload);
    }

    //
    // Encoding.
    //

    protected void writeMessage(TlcpWriter writer, TapkeyMessage message, int version)
    {
        Action2<TapkeyRecord, TlcpWriter, IOException> recordWriter = new Action2<TapkeyRecord, TlcpWriter, IOException>()
        {
            public void invoke(TapkeyRecord input1, TlcpWriter input2)
            {
                writeRecord(input2, input1);
            }
        };

        writer.writeList(message.getRecords(), recordWriter);
    }

    public static void writeRecord(TlcpWriter writer, TapkeyRecord record)
    {
        // A record without a type is written as its raw payload, with no header byte and no
        // length, so the payload must already hold the complete encoding.
        if (record.getRecordType() != null)
        {
            boolean hasEncryptedMessageRecordId = (record.getRelatesToRecordNo() != null);
            // The ordinal must stay below 0x80, or it would collide with the flag bit that
            // readRecord checks.
            int flags = record.getRecordType().ordinal()
                | (hasEncryptedMessageRecordId ? 0x80 : 0);

            writer.writeUInt8((byte)flags);

            if (hasEncryptedMessageRecordId)
            {
                // Inside this branch the flag byte is always 0x01.
                writer.writeUInt8((byte)(hasEncryptedMessageRecordId ? 0x01 : 0));
                // Only the low eight bits of the related record number are written; readRecord
                // reads them back as 0..255.
                writer.writeUInt8(record.getRelatesToRecordNo().byteValue());
            }

            writer.writeLengthPrefixed(record.getPayload()); //            Length prefixed TapkeyRecordData
        }
        else
        {
            writer.writeBytes(record.getPayload());
        }
    }

    //
    // Generalization.
    //

    @Override
    protected void encodeBody(TlcpWriter writer, Object value, int version)
    {
        this.writeMessage(writer, (TapkeyMessage)value, version);
    }

    @Override
    protected Object decodeBody(TlcpReader reader, int version) throws ProtocolException
    {
        return this.readMessage(reader, version);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
