/*
 * Writes TLCP wire primitives into a DataOutputStream, mirroring TlcpReader: fixed-size integers
 * through BitConverter, variable-length counts, length-prefixed byte arrays, dates and lists. Each
 * writer method produces the bytes that the reader method of the same shape consumes. IOExceptions
 * are rethrown unchecked through sneakyThrow.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.utils.Action2;
import net.dalsalix.util.BitConverter;

public class TlcpWriter
{
    final private DataOutputStream output;

    public TlcpWriter(OutputStream output)
    {
        super();

        this.output = new DataOutputStream(output);
    }

    //
    // Accessors.
    //

    public void writeBytes(byte[] value)
    {
        // Writes the bytes as they are, with no length.
        try
        {
            output.write(value);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public void writeBytesFixed(byte[] value)
    {
        try
        {
            output.write(value);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Counts significant bits of a little-endian value, ignoring zero high bytes. For example,
     * {0x00, 0x01} has trimmed length 2 and gives 8 + 1 = 9.
     */
    private static int bitLength(byte[] data)
    {
        int highestByteCount = trimmedLength(data);

        if (highestByteCount == 0)
        {
            return 0;
        }

        return ((highestByteCount - 1) * 8)
            + byteBitLength(data[highestByteCount - 1]);
    }

    private static int trimmedLength(byte[] data)
    {
        int result = data.length;

        // Drops zero bytes from the high end only.
        while (result > 0 && data[result - 1] == (byte)0)
        {
            result--;
        }

        return result;
    }

    private static int byteBitLength(byte b)
    {
        int result = 8;

        // Finds the highest set bit; a zero byte gives 0, and a sign-extended 0x80 still gives 8.
        while (result > 0 && (b & (1 << (result - 1))) == 0)
        {
            result--;
        }

        return result;
    }

    public void writePrimitive(byte[] value)
    {
        // UTF-8 style variable-length encoding.

        try
        {
            int bitLength = bitLength(value);

            // A zero value, or an empty array, is one 0x00 byte, which the reader decodes as an
            // all-zero buffer.
            if (bitLength == 0)
            {
                output.write(0);
                return;
            }

            // Each output byte carries seven value bits, so a 9-bit value needs two bytes.
            int byteCount = (bitLength + 6) / 7;
            // One 0xFF byte is written ahead for every full eight bytes beyond the first.
            int leadingByteCount = (byteCount - 1) / 8;

            for (int i = 0; i < leadingByteCount; i++)
            {
                output.write(-1);
            }

            int leadingBitCount = (((byteCount - 1) % 8) + 1) - 1;

            // Sets the top leadingBitCount bits: one bit gives 0x80 and two give 0xC0.
            byte firstByte = (byte)(((1 << leadingBitCount) - 1) << (8 - leadingBitCount));
            int restByteCount = byteCount - leadingByteCount - 1;

            // The top value byte, when present, fills the first byte's low bits. For 5 this gives
            // the single byte 0x05, and for 200 the first byte stays 0x80 and 0xC8 follows.
            if (value.length > restByteCount)
            {
                firstByte |= value[restByteCount];
            }

            output.write(firstByte);

            for (int i = 0; i < restByteCount; i++)
            {
                // Remaining bytes go most significant first, which readPrimitive reverses.
                output.write(value[restByteCount - i - 1]);
            }
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public void writeUInt48(long value)
    {
        writeBytesFixed(BitConverter.GetUInt48Bytes(value));
    }

    public void writeUInt16(int value)
    {
        writeBytesFixed(BitConverter.GetUInt16Bytes(value));
    }

    /**
     * Writes one raw byte with no variable-length encoding.
     */
    public void writeUInt8(byte value)
    {
        writeBytesFixed(new byte[]{value});
    }

    public void writeCount(byte value)
    {
        // Values 0..127 take one byte and 128..255 take two through writePrimitive.
        writePrimitive(new byte[]{value});
    }

    public void writeLengthPrefixed(byte[] value)
    {
        // A null array is written as length 0, so it reads back as an empty array, not null.
        if (value == null)
        {
            writeUInt16(0);
            return;
        }

        writeUInt16(value.length);
        writeBytes(value);
    }

    public void writeDateTime(TkDateTime dateTime)
    {
        writeUInt48(dateTime.getMillisSince2000());
    }

    public <T> void writeList(List<T> list, Action2<T, TlcpWriter, ? extends IOException> setter)
    {
        // A null list is written as count 0 and reads back as an empty list.
        if (list == null)
        {
            writeCount((byte)0);
            return;
        }

        // Only the low eight bits of the size are written, so lists must hold at most 255 elements
        // to round-trip.
        writeCount((byte)list.size());

        for (T element : list)
        {
            try
            {
                setter.invoke(element, this);
            }
            catch (IOException e)
            {
                throw sneakyThrow(e);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
