/*
 * Reads an InputStream into memory by copying it in 1024-byte chunks into a growing byte array.
 */
package net.dalsalix.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public StreamUtils() {
        // Nothing to do here.
    }

    public static byte[] readToEnd(InputStream stream) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        copyStream(stream, bout);

        return bout.toByteArray();
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte buffer[] = new byte[1024];
        while(true) {
            int read = inputStream.read(buffer);
            // A return of -1 marks the end of the stream, and a zero-byte read also ends the loop.
            if(read <= 0)
                break;
            outputStream.write(buffer, 0, read);
        }
    }
}
