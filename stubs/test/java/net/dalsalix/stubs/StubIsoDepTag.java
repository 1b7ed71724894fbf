/*
 * Stands in for the radio side of an ISO-DEP (ISO 14443-4) tag held to the phone: a tag with a UID that is
 * presented (one RF session per presentation) and taken away. The phone reaches a presentation either
 * directly as an IsoDepConnection (connection()) or as an Android Tag whose IsoDep is answered through
 * IsoDepTagShadow (tag()). While the tag is away, or after a newer presentation, every exchange of that
 * presentation fails with TagLostException. Subclasses answer the APDUs from their own state.
 */
package net.dalsalix.stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import net.dalsalix.nfc.IsoDepConnection;

import java.io.IOException;

public abstract class StubIsoDepTag {
    private static final int ISO_DEP = 3, NDEF = 6;

    private final byte[] uid;
    private int session;
    private boolean present = true;

    protected StubIsoDepTag(byte[] uid) {
        this.uid = uid.clone();
    }

    public byte[] getUid() {
        return uid.clone();
    }

    /** Takes the tag out of the field: the exchanges of its presentation fail from now on. */
    public synchronized void takeAway() {
        present = false;
    }

    /** Holds the tag to the phone again: a new RF session, in which the tag starts afresh. */
    public synchronized void present() {
        present = true;
        session++;
        onNewSession();
    }

    /** The phone's ISO-DEP connection to the current presentation. */
    public synchronized IsoDepConnection connection() {
        final int s = session;
        return new IsoDepConnection() {
            private int timeout = 300;

            @Override
            public void connect() throws IOException {
                exchange(s, null);
            }

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                return exchange(s, data);
            }

            @Override
            public void close() {
            }

            @Override
            public int getTimeout() {
                return timeout;
            }

            @Override
            public void setTimeout(int t) {
                timeout = t;
            }

            @Override
            public String describe() {
                return "stub tag " + StubLock.hex(uid) + "#" + s;
            }
        };
    }

    /** The Android Tag of the current presentation: ISO-DEP, plus NDEF when ndefExtras() gives extras. */
    public Tag tag() {
        Bundle ndef = ndefExtras();
        Tag tag = ndef == null
                ? Tag.createMockTag(uid, new int[] {ISO_DEP}, new Bundle[] {new Bundle()}, 1)
                : Tag.createMockTag(uid, new int[] {ISO_DEP, NDEF}, new Bundle[] {new Bundle(), ndef}, 1);
        IsoDepTagShadow.attach(tag, connection());
        return tag;
    }

    /** A null apdu only checks that the presentation is still there. */
    private synchronized byte[] exchange(int s, byte[] apdu) throws IOException {
        if (!present || s != session) throw new TagLostException("Tag was lost.");
        return apdu == null ? null : respond(apdu);
    }

    /** Answers one command APDU (status word included). */
    protected abstract byte[] respond(byte[] apdu) throws IOException;

    protected void onNewSession() {
    }

    /** The NDEF extras Android caches at discovery (ndefmsg, ndefmaxlength, ...), or null for no NDEF. */
    protected Bundle ndefExtras() {
        return null;
    }

    // ---- APDU helpers for subclasses

    protected static final byte[] OK = sw(0x9000);

    protected static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    protected static byte[] withSw(byte[] data, int sw) {
        byte[] r = java.util.Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    /** The command data of a short APDU (CLA INS P1 P2 Lc data [Le]), or null when it has none or is malformed. */
    protected static byte[] data(byte[] apdu) {
        if (apdu.length < 6) return null;
        int lc = apdu[4] & 0xff;
        if (lc == 0 || apdu.length < 5 + lc || apdu.length > 6 + lc) return null;
        return java.util.Arrays.copyOfRange(apdu, 5, 5 + lc);
    }

    /** The Le of a case-2 short APDU (0 meaning 256), or -1. */
    protected static int le(byte[] apdu) {
        if (apdu.length != 5) return -1;
        int le = apdu[4] & 0xff;
        return le == 0 ? 256 : le;
    }

    protected static int p1p2(byte[] apdu) {
        return (apdu[2] & 0xff) << 8 | (apdu[3] & 0xff);
    }
}
