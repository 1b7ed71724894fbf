/*
 * Stands in for the NFC reader of a lock that meets a phone in host card emulation. The reader selects the
 * phone's application (SELECT by AID), then asks for the reverse link with 74 72. From then on the roles are
 * reversed: each response the phone sends (frame + 90 00) is a command for the lock's own tag, which the
 * reader hands to it (an IsoDepConnection, e.g. Type4LockTag.connection()) and whose answer it sends back
 * as the data of the next 74 72 command (extended length when longer than 255 bytes). It stops when the
 * phone ends the link (74 D1), when the lock's tag fails (the lock left), or when the phone stays silent.
 */
package net.dalsalix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.dalsalix.nfc.IsoDepConnection;

public class HceLockReader {
    public enum End { PHONE_DISCONNECTED, LOCK_LEFT, PHONE_SILENT, REFUSED }

    private final byte[] aid;
    private final IsoDepConnection lockTag;
    private int relayed;

    public HceLockReader(byte[] aid, IsoDepConnection lockTag) {
        this.aid = aid;
        this.lockTag = lockTag;
    }

    /** Frames relayed between the phone and the lock's tag so far. */
    public int relayed() {
        return relayed;
    }

    /**
     * Runs the whole meeting on the calling thread. {@code phone} delivers a command APDU to the phone
     * and returns its immediate answer, or null when the phone answers later through the consumer.
     */
    public End run(BiFunction<byte[], Consumer<byte[]>, byte[]> phone, long silenceMs) throws InterruptedException {
        BlockingQueue<byte[]> later = new LinkedBlockingQueue<>();
        Consumer<byte[]> sink = later::add;
        ByteArrayOutputStream select = new ByteArrayOutputStream();
        select.write(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 0, 5);
        select.write(aid, 0, aid.length);
        byte[] r = phone.apply(select.toByteArray(), sink);
        if (r == null || !Arrays.equals(r, new byte[] {(byte) 0x90, 0x00})) return End.REFUSED;
        byte[] command = {0x74, 0x72, 0x00, 0x00};
        while (true) {
            r = phone.apply(command, sink);
            if (r == null) r = later.poll(silenceMs, TimeUnit.MILLISECONDS);
            if (r == null) return End.PHONE_SILENT;
            if (Arrays.equals(r, new byte[] {0x74, (byte) 0xD1})) return End.PHONE_DISCONNECTED;
            int n = r.length;
            if (n < 2 || r[n - 2] != (byte) 0x90 || r[n - 1] != 0) return End.REFUSED;
            byte[] answer;
            try {
                answer = lockTag.transceive(Arrays.copyOf(r, n - 2));
            } catch (IOException e) {
                return End.LOCK_LEFT;
            }
            relayed++;
            command = reverseCommand(answer);
        }
    }

    private static byte[] reverseCommand(byte[] data) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(0x74);
        c.write(0x72);
        c.write(0);
        c.write(0);
        if (data.length <= 255) {
            c.write(data.length);
        } else {
            c.write(0);
            c.write(data.length >> 8);
            c.write(data.length);
        }
        c.write(data, 0, data.length);
        return c.toByteArray();
    }
}
