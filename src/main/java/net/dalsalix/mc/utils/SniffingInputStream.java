package net.dalsalix.mc.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes reads through to the inner stream and copies every byte read into the sniff stream.
 * Nothing is read ahead, so the sniff stream holds exactly the bytes consumed so far.
 */
public class SniffingInputStream extends FilterInputStream {

    private final OutputStream sniff;
    private final boolean leaveOpen;

    /**
     * @param leaveOpen If true, closing this stream leaves the inner stream open.
     */
    public SniffingInputStream(InputStream inner, OutputStream sniff, boolean leaveOpen) {
        super(inner);
        this.sniff = sniff;
        this.leaveOpen = leaveOpen;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0)
            sniff.write(b);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read > 0)
            sniff.write(b, off, read);
        return read;
    }

    @Override
    public void close() throws IOException {
        if (!leaveOpen)
            in.close();
    }
}
