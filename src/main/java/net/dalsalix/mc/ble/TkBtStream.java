/*
 * Frames each message with a 2-byte big-endian length header on top of another
 * AsyncDataConnection, passing connect and close straight through. transmitAsync prepends the
 * header and sends the whole frame in one transport call. receiveAsync reads transport chunks
 * until the announced number of payload bytes has gathered, then returns them without the header.
 */
package net.dalsalix.mc.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationUtils;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;

public class TkBtStream implements AsyncDataConnection {

    private final AsyncDataConnection transport;

    public TkBtStream(AsyncDataConnection transport) {
        this.transport = transport;
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken token) {
        return this.transport.connectAsync(token);
    }

    @Override
    public Promise<Void> closeAsync() {
        return this.transport.closeAsync();
    }

    @Override
    public Promise<Void> transmitAsync(byte[] data, CancellationToken token) {
        // Prefix the payload with its length as a 2-byte big-endian value.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(data.length + 2);
        // For 300 bytes this writes 0x01 then 0x2C; write(int) keeps only the low 8 bits.
        buf.write(data.length >> 8);
        buf.write(data.length & 0xFF);
        try {
            buf.write(data);
        } catch (IOException e) {
            // The checked IOException from write(byte[]) is turned into an unchecked one so the
            // method signature stays unchanged.
            throw new RuntimeException(e);
        }
        return this.transport.transmitAsync(buf.toByteArray(), token);
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken token) {
        // Stays null until the first chunk arrives, which tells the loop that the header still has
        // to be parsed.
        final Holder<Integer> len = new Holder<>();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Receive chunks until the length announced in the 2-byte header has been read.
        return Async.loopAsync(() ->
            Async.firstAsync(() ->
                this.transport.receiveAsync(CancellationUtils.withTimeout(token, 5000))
            ).continueOnUi((receivedData) -> {
                // An empty chunk aborts the whole receive with an IOException.
                if (receivedData.length == 0)
                    throw new IOException();
                int offset = 0;
                if (len.value == null)
                {
                    // The complete header must arrive in the first chunk.
                    if (receivedData.length < 2)
                        throw new IOException();
                    len.value = ((receivedData[0] & 0xFF) << 8) | (receivedData[1] & 0xFF);
                    offset = 2;
                }
                buf.write(receivedData, offset, receivedData.length - offset);
                // With header 0x00 0x05, a first chunk holding 3 payload bytes gives 3 < 5, so the
                // loop continues; a next chunk of 2 reaches 5 and breaks.
                return (buf.size() < len.value)
                        ? LoopResult.Continue
                        : LoopResult.Break;
            }), token)
        .continueOnUi((obj) -> {
            // A chunk carrying bytes past the announced length overshoots and fails here instead
            // of being trimmed.
            if (buf.size() != len.value)
                throw new IOException();
            return buf.toByteArray();
        });
    }

}
