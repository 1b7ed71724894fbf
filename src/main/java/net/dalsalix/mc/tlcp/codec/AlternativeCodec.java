/*
 * Decodes a value by trying several codecs in turn on the same input and returning the first
 * non-null result. The stream is marked once and rewound before each attempt, so every alternative
 * starts reading at the same position.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;

public class AlternativeCodec<T> extends Codec<T>
{
    private final Codec<? extends T>[] alternatives;

    public AlternativeCodec(Codec<? extends T> ...alternatives)
    {
        // The order of the array is the order in which alternatives are tried.
        this.alternatives = alternatives;
    }

    //
    // Decoding.
    //

    @Override
    public T decode(InputStream input)
    {
        try
        {
            // The input must support mark and reset; an IOException from reset, such as for a
            // stream without mark support, becomes a generic protocol error.
            input.mark(10000);

            for (Codec<? extends T> codec : alternatives)
            {
                try
                {
                    input.reset();
                }
                catch (IOException e)
                {
                    throw new ProtocolException(ProtocolError.Generic);
                }

                // An exception from an alternative is not caught here, so it ends the search
                // instead of moving on to the next codec.
                T result = codec.decode(input);

                if (result != null)
                {
                    return result;
                }
            }

            return null;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
