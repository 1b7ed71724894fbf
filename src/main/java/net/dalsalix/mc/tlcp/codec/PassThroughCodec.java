/*
 * Decodes a record without parsing it: all remaining input becomes the payload of a
 * PassThroughRecord tagged with the record type given at construction.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.utils.StreamUtils;

public class PassThroughCodec extends Codec
{
    /**
     * Tag given to every decoded record; it is not read from the input.
     */
    private final RecordType recordType;

    public PassThroughCodec(RecordType recordType)
    {
        super();

        this.recordType = recordType;
    }

    //
    // Decoding.
    //

    public PassThroughRecord decodeRecord(InputStream input)
    {
        try
        {
            // Empty input gives a record with an empty payload, not null.
            byte[] data = new byte[] {};

            try
            {
                data = StreamUtils.readToEnd(input);
            }
            catch (IOException e)
            {
                // Read failures become a generic protocol error that keeps only the exception
                // message.
                throw new ProtocolException(ProtocolError.Generic, e.getMessage());
            }

            return new PassThroughRecord(this.recordType, data);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object decode(InputStream input)
    {
        return this.decodeRecord(input);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
