/*
 * Reads TLCP wire primitives from a stream wrapped in a DataInputStream: fixed-size integers
 * through BitConverter, variable-length counts, length-prefixed byte arrays, dates and lists. Each
 * method consumes exactly its field, so callers must read fields in wire order. IOExceptions,
 * including EOFException at an early end of stream, are rethrown unchecked through sneakyThrow and
 * are not declared.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.util.BitConverter;

public class TlcpReader
{
    private final DataInputStream input;

    public TlcpReader(InputStream input)
    {
        this.input = new DataInputStream(input);
    }

    public int available() throws IOException
    {
        return input.available();
    }
    
    //
    // Accessors.
    //

    public byte[] readBytes(int length)
    {
        // readFully blocks until all bytes arrive or throws EOFException; a zero length returns an
        // empty array.
        byte[] buffer = new byte[length];
        try
        {
            input.readFully(buffer);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
        return buffer;
    }

    public byte[] readBytesFixed(int length)
    {
        return readBytes(length);
    }

    /**
     * Returns a little-endian buffer of the given length. Each 0xFF byte adds to byteCount and
     * extends the bytes that follow, and the first other byte gives the remaining byte count
     * through its leading one bits. For example, 0x05 yields {5}, and 0x80 0xC8 yields {0xC8}.
     */
    public byte[] readPrimitive(int length)
    {
        // UTF-8 style variable-length decoding.

        try
        {
            int byteCount = 0;

            while (true)
            {
                byte currentByte = input.readByte();

                // A byte of 0xFF reads as -1 and carries no value bits of its own.
                if (currentByte != -1)
                {
                    int leadingOnes = 1;
                    while (leadingOnes < 8)
                    {
                        // leadingOnes ends as the number of leading one bits plus one, so 0x05
                        // gives 1 and 0x81 gives 2.
                        if ((currentByte & (1 << (8 - leadingOnes))) == 0)
                        {
                            break;
                        }

                        leadingOnes++;
                    }

                    // With no 0xFF prefix this is leadingOnes - 1: 0x81 means one more byte
                    // follows, and its low bits 0x01 become the top value byte, giving two value
                    // bytes.
                    int restByteCount = ((byteCount * 8) + leadingOnes) - byteCount - 1;
                    byte firstByteRest = (byte)(currentByte & ((1 << (8 - leadingOnes)) - 1));

                    int valueByteCount = restByteCount + (firstByteRest != 0 ? 1 : 0);

                    // A value needing more bytes than requested is an IOException, thrown
                    // unchecked.
                    if (valueByteCount > length)
                    {
                        throw new IOException("Primitive doesn't fit in expected size (" + valueByteCount + "/" + length + ").");
                    }

                    byte[] buffer = new byte[length];

                    if (firstByteRest != 0)
                    {
                        buffer[valueByteCount - 1] = firstByteRest;
                    }

                    for (int i = 0; i < restByteCount; i++)
                    {
                        // Following bytes arrive most significant first and are stored in reverse,
                        // so index 0 holds the lowest byte.
                        buffer[restByteCount - i - 1] = input.readByte();
                    }

                    return buffer;
                }

                byteCount++;
            }
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public long readUInt48()
    {
        return BitConverter.ToUInt48(readBytesFixed(6));
    }

    public long readUInt32()
    {
        return BitConverter.ToUInt32(readBytesFixed(4));
    }

    public int readUInt16()
    {
        return BitConverter.ToUInt16(readBytesFixed(2));
    }

    /**
     * The byte is sign-extended, so 0xFF returns -1; callers mask with 0xff when they need 0..255.
     */
    public int readUInt8()
    {
        return readBytesFixed(1)[0];
    }

    /**
     * A variable-length value limited to one byte, returned as a signed byte.
     */
    public byte readCount()
    {
        return readPrimitive(1)[0];
    }

    public byte[] readLengthPrefixed()
    {
        int length = readUInt16();
        return readBytes(length);
    }

    public byte[] readByteLengthPrefixed()
    {
        // The one-byte length is masked, so it ranges over 0..255.
        int length = readUInt8() & 0xff;
        return readBytes(length);
    }

    public TkDateTime readDateTime()
    {
        // The 48-bit value is what writeDateTime writes from getMillisSince2000.
        return new TkDateTime(readUInt48());
    }

    public <T> List<T> readList(Class<T> elementType, Func1<TlcpReader, T, ? extends IOException> getter)
    {
        // The count is masked to 0..255, so a list holds at most 255 elements.
        int elementCount = readCount() & 0xff;

        List<T> result = new ArrayList<T>(elementCount);

        for (int i = 0; i < elementCount; i++)
        {
            T element;
            try
            {
                element = getter.invoke(this);
            }
            catch (IOException e)
            {
                throw sneakyThrow(e);
            }
            result.add(element);
        }

        return result;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
