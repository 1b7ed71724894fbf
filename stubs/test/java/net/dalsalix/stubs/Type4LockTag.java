/*
 * Stands in for the NFC front of a lock: an NFC Forum Type 4 tag (NDEF over ISO-DEP) in front of a StubLock.
 * File system: the NDEF application (AID D2760000850101), the capability container E103 (mapping version
 * 2.0, MLe/MLc, NDEF file control TLV for E104, read and write access 00) and the NDEF file E104 (NLEN +
 * message). At each presentation the NDEF file holds the lock's hello wrapped in one external record
 * "tapkey.net:1" (also the message Android caches at discovery). When the phone sets NLEN to a message,
 * its record's payload goes to StubLock.transceive and the NDEF file then holds the answer, wrapped the
 * same way; a message without that record is only stored. Vendor commands (CLA 74): 74 99 01 00 enables
 * waiting time extension; while the lock is busy (setBusyRounds) the NLEN write is answered 74 99 and
 * every 74 99 02 00 until it is done; 74 D0 00 00 ends the link (90 00, then the tag goes quiet until
 * presented again). Status words: 6A82 file/application not found, 6986 no file selected, 6B00 offset
 * beyond the file, 6700 write beyond the file, 6982 CC not writable, 6D00/6E00 unknown INS/CLA.
 */
package net.dalsalix.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Type4LockTag extends StubIsoDepTag {
    public static final byte[] NDEF_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] RECORD_TYPE = "tapkey.net:1".getBytes(StandardCharsets.US_ASCII);
    private static final int CC_FID = 0xE103, NDEF_FID = 0xE104;

    private final StubLock lock;
    private final int mle, mlc;
    private final byte[] ndefFile;
    private final byte[] cc;
    private int busyRounds;

    private boolean appSelected, wtxEnabled, quiet;
    private int selected = -1;
    private int wtxLeft;
    private int exchanged;

    public Type4LockTag(StubLock lock, byte[] uid) {
        this(lock, uid, 0x3B, 0x34, 1024);
    }

    /** {@code fileSize} counts NLEN; MLe/MLc bound each READ/UPDATE BINARY. */
    public Type4LockTag(StubLock lock, byte[] uid, int mle, int mlc, int fileSize) {
        super(uid);
        this.lock = lock;
        this.mle = mle;
        this.mlc = mlc;
        this.ndefFile = new byte[fileSize];
        this.cc = new byte[] {0x00, 0x0F, 0x20, (byte) (mle >> 8), (byte) mle, (byte) (mlc >> 8), (byte) mlc,
                0x04, 0x06, (byte) (NDEF_FID >> 8), (byte) NDEF_FID, (byte) (fileSize >> 8), (byte) fileSize, 0x00, 0x00};
        onNewSession();
    }

    /** From now on the lock needs this many waiting time extensions per message it answers. */
    public synchronized void setBusyRounds(int rounds) {
        busyRounds = rounds;
    }

    /** Number of messages the lock answered through the NDEF file. */
    public synchronized int exchanged() {
        return exchanged;
    }

    @Override
    protected void onNewSession() {
        appSelected = wtxEnabled = quiet = false;
        selected = -1;
        wtxLeft = 0;
        store(wrap(lock.hello()));
    }

    @Override
    protected synchronized Bundle ndefExtras() {
        Bundle b = new Bundle();
        try {
            b.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(message()));
        } catch (FormatException e) {
            throw new IllegalStateException(e);
        }
        b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, ndefFile.length - 2);
        b.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        b.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        return b;
    }

    @Override
    protected byte[] respond(byte[] apdu) throws IOException {
        if (quiet) throw new TagLostException("Tag was lost.");
        if (apdu.length < 4) return sw(0x6700);
        int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1p2 = p1p2(apdu);
        if (cla == 0x74) return vendor(ins, p1p2);
        if (cla != 0) return sw(0x6E00);
        switch (ins) {
            case 0xA4: return select(apdu);
            case 0xB0: return read(p1p2, le(apdu));
            case 0xD6: return update(p1p2, data(apdu));
            default: return sw(0x6D00);
        }
    }

    private byte[] vendor(int ins, int p1p2) throws IOException {
        if (ins == 0x99 && p1p2 == 0x0100) {
            wtxEnabled = true;
            return OK;
        }
        if (ins == 0x99 && p1p2 == 0x0200) {
            if (wtxLeft == 0) return sw(0x6985);
            return --wtxLeft > 0 ? sw(0x7499) : OK;
        }
        if (ins == 0xD0 && p1p2 == 0) {
            quiet = true;
            return OK;
        }
        return sw(0x6D00);
    }

    private byte[] select(byte[] apdu) {
        byte[] name = data(apdu);
        int p1 = apdu[2] & 0xff;
        if (p1 == 0x04 && Arrays.equals(name, NDEF_AID)) {
            appSelected = true;
            selected = -1;
            return OK;
        }
        if ((p1 == 0x00 || p1 == 0x02) && appSelected && name != null && name.length == 2) {
            int fid = (name[0] & 0xff) << 8 | (name[1] & 0xff);
            if (fid == CC_FID || fid == NDEF_FID) {
                selected = fid;
                return OK;
            }
        }
        return sw(0x6A82);
    }

    private byte[] read(int offset, int le) {
        if (le < 0) return sw(0x6700);
        if (selected < 0) return sw(0x6986);
        byte[] file = selected == CC_FID ? cc : ndefFile;
        if (offset > file.length) return sw(0x6B00);
        int n = Math.min(Math.min(le, mle), file.length - offset);
        return withSw(Arrays.copyOfRange(file, offset, offset + n), 0x9000);
    }

    private byte[] update(int offset, byte[] data) throws IOException {
        if (data == null || data.length > mlc) return sw(0x6700);
        if (selected < 0) return sw(0x6986);
        if (selected == CC_FID) return sw(0x6982);
        if (offset + data.length > ndefFile.length) return sw(0x6700);
        System.arraycopy(data, 0, ndefFile, offset, data.length);
        if (offset != 0 || data.length != 2 || nlen() == 0) return OK;
        byte[] request = payload(message());
        if (request == null) return OK;
        byte[] answer;
        try {
            answer = lock.transceive(request);
        } catch (IOException e) {
            throw new TagLostException("Tag was lost.");
        }
        store(wrap(answer));
        exchanged++;
        wtxLeft = wtxEnabled ? busyRounds : 0;
        return wtxLeft > 0 ? sw(0x7499) : OK;
    }

    private int nlen() {
        return (ndefFile[0] & 0xff) << 8 | (ndefFile[1] & 0xff);
    }

    private byte[] message() {
        return Arrays.copyOfRange(ndefFile, 2, 2 + Math.min(nlen(), ndefFile.length - 2));
    }

    private void store(byte[] message) {
        if (message.length + 2 > ndefFile.length) throw new IllegalStateException("lock answer exceeds the NDEF file");
        Arrays.fill(ndefFile, (byte) 0);
        ndefFile[0] = (byte) (message.length >> 8);
        ndefFile[1] = (byte) message.length;
        System.arraycopy(message, 0, ndefFile, 2, message.length);
    }

    private static byte[] wrap(byte[] msg) {
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, RECORD_TYPE, new byte[0], msg)).toByteArray();
    }

    /** The payload of the message's lock record, or null when it has none (or isn't NDEF). */
    private static byte[] payload(byte[] message) {
        try {
            for (NdefRecord r : new NdefMessage(message).getRecords()) {
                if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(r.getType(), RECORD_TYPE)) return r.getPayload();
            }
        } catch (FormatException e) {
            return null;
        }
        return null;
    }
}
