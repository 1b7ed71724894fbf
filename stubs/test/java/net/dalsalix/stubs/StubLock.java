/*
 * Stands in for an electronic door lock that speaks the lock protocol (TLCP), reached over NFC as an
 * NDEF tag (record type "tapkey.net:1"). It keeps its state in memory (id, protocol version, lock
 * mode, clock, binding and owner, trusted keys, event log / push records, custom commands,
 * firmware) and computes every answer from the message it receives and that state:
 * - hello(): Message[SessionNonce, PublicState], a new session nonce per hello (per tap);
 * - transceive(message): one answer message per message. Plain Command records are obeyed in admin
 *   mode (lock mode 1); in normal mode only the unauthenticated ones (public state, push records,
 *   custom command descriptors, unauthenticated custom commands, file chunks). Signed
 *   CryptContainers are verified (Cmac8 or Cmac2_8) and decrypted with a key the cloud service
 *   made it trust (KeyTrust), the session nonce they carry is checked (else code 9 and a new
 *   nonce), then the binding (code 7 when unbound or when the key block names another owner than
 *   the one the lock is bound to), key validity at the lock's clock (5) and temporary rejection (13),
 *   and the command inside is obeyed; its Response goes back in a container under the same key;
 * - openings, time changes and firmware activations are logged as push records sealed with the
 *   lock's own key (the phone fetches them with GetPushRecords and can't read them);
 * - firmware: PrepareFileUpload takes the descriptor (u32 size, SHA-256), chunks are appended, and
 *   ActivateFirmware checks them and runs the image, whose first u32 is its version;
 * - ndef(): the NFC front (an NdefConnection); takeAway() makes every later I/O fail.
 * Other fronts (BLE, ISO-DEP) can wrap hello() and transceive() the same way.
 * Records it can't read (anything but Command, CryptContainer, ControlEvent, Message) are kept in
 * received(); a CryptContainer under a key it doesn't trust is answered with code 10.
 */
package net.dalsalix.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import net.dalsalix.nfc.NdefConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import static net.dalsalix.stubs.TlcpWire.*;

public class StubLock implements KeyTrust {
    // command codes
    public static final int DEACTIVATE_ADMIN = 1, UNBIND = 2, REBIND = 3, SET_TIME = 5,
            CHANGE_ADMIN = 6, GET_PUSH_RECORDS = 7, GET_PUBLIC_STATE = 8, PREPARE_UPLOAD = 9,
            UPLOAD_CHUNK = 10, ACTIVATE_FW = 11, GET_CUSTOM = 12, CUSTOM_OWNER = 13, CUSTOM_UNAUTH = 14,
            TRIGGER_LOCK = 65;
    // response codes
    public static final int OK = 1, GENERIC_ERROR = 2, UNSUPPORTED_COMMAND = 4, DATE_TIME_INVALID = 5,
            INVALID_BINDING = 7, NONCE_EXPIRED = 9, NO_AUTHORIZATION = 10, WRONG_LOCK_MODE = 11,
            NOT_ASSEMBLED = 12, TEMPORARILY_REJECTED = 13;
    private static final byte[] NDEF_TYPE = "tapkey.net:1".getBytes(StandardCharsets.US_ASCII);
    private static final List<Integer> UNAUTHENTICATED =
            Arrays.asList(GET_PUSH_RECORDS, GET_PUBLIC_STATE, UPLOAD_CHUNK, GET_CUSTOM, CUSTOM_UNAUTH);

    private final byte[] id;
    private int protocolVersion;
    private int lockMode;
    private long clockOffsetMs;
    private boolean bound = true;
    private byte[] owner;
    private byte[] bindingNonce;
    private long rclSerial;
    private Integer batteryCentiVolts;
    private int manufacturerId = 1;
    private String fwType = "stub-fw";
    private long fwVersionInt = 100;
    private String modelName = "stub lock";
    private boolean assembled = true;
    private int defaultOpenSec = 5;
    private Date keysValidFrom, keysValidBefore, keysRejectedUntil;
    private static final int MAX_NDEF_SIZE = 2048;

    private byte[] nonce = random(8);
    private boolean removed;
    private final Map<String, byte[]> trusted = new HashMap<>();
    private final byte[] ownKeyBlock = new Out().lp(random(4)).raw(id4()).lp(null).raw(id4()).lp(random(16)).raw(id4()).bytes();
    private final byte[] ownKey = random(16);

    private int openedCount;
    private Integer lastOpenSec;
    private final List<Integer> commands = new ArrayList<>();
    private final List<Integer> controlEvents = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();
    private final Deque<byte[]> pushRecords = new ArrayDeque<>();
    private final List<byte[]> customDescriptors = new ArrayList<>();
    private final List<String> customExecuted = new ArrayList<>();
    private byte[] uploadDescriptor;
    private ByteArrayOutputStream upload;
    private byte[] firmware;

    public StubLock(byte[] id, int protocolVersion, int lockMode) {
        this.id = id.clone();
        this.protocolVersion = protocolVersion;
        this.lockMode = lockMode;
    }

    private static byte[] id4() {
        return random(4);
    }

    // ------------------------------------------------------------------ set-up and inspection

    @Override
    public synchronized void trustKey(byte[] keyRef, byte[] key) {
        trusted.put(hex(keyRef), key.clone());
    }

    public synchronized void setProtocolVersion(int v) { protocolVersion = v; }
    public synchronized int getLockMode() { return lockMode; }
    public synchronized void setLockMode(int m) { lockMode = m; }
    /** The lock's clock, in Java milliseconds. */
    public synchronized long now() { return System.currentTimeMillis() + clockOffsetMs; }
    public synchronized void setClockOffset(long ms) { clockOffsetMs = ms; }
    public synchronized boolean isBound() { return bound; }
    public synchronized void setBound(boolean b) { bound = b; if (!b) owner = null; }
    /** The owner reference (first ref of the key block) of the key that bound the lock, if any. */
    public synchronized byte[] getOwner() { return owner; }
    public synchronized byte[] getBindingNonce() { return bindingNonce; }
    public synchronized void setRevocationListSerial(long s) { rclSerial = s; }
    public synchronized void setBattery(Integer centiVolts) { batteryCentiVolts = centiVolts; }
    public synchronized void setFirmware(int manufacturerId, String fwType, long fwVersionInt) {
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersionInt = fwVersionInt;
    }
    public synchronized long getFwVersionInt() { return fwVersionInt; }
    public synchronized byte[] getFirmwareImage() { return firmware; }
    public synchronized void setAssembled(boolean a) { assembled = a; }
    /** Keys are valid only while the lock's clock is within [from, before) (null = open end). */
    public synchronized void setKeyValidity(Date from, Date before) { keysValidFrom = from; keysValidBefore = before; }
    /** Keys are rejected for now (code 13) until the lock's clock reaches this time. */
    public synchronized void rejectKeysUntil(Date until) { keysRejectedUntil = until; }
    /** A new session nonce the phone hasn't seen (as after a lock restart). */
    public synchronized void expireSession() { nonce = random(8); }
    public synchronized byte[] getSessionNonce() { return nonce.clone(); }
    public synchronized int getOpenedCount() { return openedCount; }
    public synchronized Integer getLastOpenSec() { return lastOpenSec; }
    /** Codes of every command the lock read, plain or from a container, in order. */
    public synchronized List<Integer> commands() { return new ArrayList<>(commands); }
    public synchronized List<Integer> controlEvents() { return new ArrayList<>(controlEvents); }
    public synchronized List<byte[]> received() { return new ArrayList<>(received); }
    public synchronized int pushRecordCount() { return pushRecords.size(); }
    public synchronized List<String> customExecuted() { return new ArrayList<>(customExecuted); }

    public synchronized void addCustomCommand(boolean ownerMode, int number, boolean authRequired, String domain, String name) {
        customDescriptors.add(new Out().u8(authRequired ? 1 : 0).u8(ownerMode ? 1 : 2).u16(number)
                .blp(domain.getBytes(StandardCharsets.US_ASCII)).blp(name.getBytes(StandardCharsets.US_ASCII)).bytes());
    }

    /**
     * The file descriptor this lock expects for a firmware image: u32 size, SHA-256 of the image. The
     * image itself starts with its version (u32), which the lock runs after activation.
     */
    private static byte[] firmwareDescriptor(byte[] image) {
        return new Out().u32(image.length).raw(sha256(image)).bytes();
    }

    public synchronized void takeAway() { removed = true; }
    public synchronized boolean isRemoved() { return removed; }

    // ------------------------------------------------------------------ protocol

    /** The hello of a new session: a new nonce and the public state. */
    public synchronized byte[] hello() {
        nonce = random(8);
        List<byte[]> recs = new ArrayList<>();
        recs.add(nonceRecord(nonce));
        recs.add(record(PUBLIC_STATE, publicState()));
        return message(recs);
    }

    /** One exchange: a whole TLCP message in, the whole answer out. A 1-byte 00 is a presence probe. */
    public synchronized byte[] transceive(byte[] msg) throws IOException {
        if (removed) throw new IOException("lock is gone");
        List<byte[]> out = new ArrayList<>();
        if (msg.length == 1 && msg[0] == 0) return message(out);
        List<Rec> recs;
        try {
            recs = readMessage(msg);
        } catch (IOException e) {
            out.add(responseRecord(0, GENERIC_ERROR, null, null));
            return message(out);
        }
        for (Rec r : recs) handleRecord(r, out);
        return message(out);
    }

    private void handleRecord(Rec r, List<byte[]> out) {
        try {
            if (r.type == COMMAND) {
                Cmd c = readCommand(r.payload);
                commands.add(c.code);
                if (lockMode != 1 && !UNAUTHENTICATED.contains(c.code)) {
                    out.add(responseRecord(0, NO_AUTHORIZATION, c.callerData, null));
                } else {
                    out.add(execute(c, lockMode == 1, null));
                }
            } else if (r.type == CRYPT_CONTAINER) {
                handleContainer(r, out);
            } else if (r.type == CONTROL_EVENT) {
                In in = new In(r.payload);
                in.count();
                controlEvents.add(in.u8());
            } else if (r.type == MESSAGE) {
                for (Rec inner : readMessage(r.payload)) handleRecord(inner, out);
            } else {
                received.add(r.bytes());
            }
        } catch (IOException e) {
            out.add(responseRecord(0, GENERIC_ERROR, null, null));
        }
    }

    private void handleContainer(Rec r, List<byte[]> out) throws IOException {
        Container c = readContainer(r.payload, protocolVersion >= 7);
        byte[] key = trusted.get(hex(c.keyBlock));
        if (key == null) {
            received.add(r.bytes());
            out.add(responseRecord(0, NO_AUTHORIZATION, null, null));
            return;
        }
        String hash = verify(c, key);
        if (hash == null || (c.flags & CC_ENCRYPTED) == 0) {
            out.add(responseRecord(0, GENERIC_ERROR, null, null));
            return;
        }
        if ((c.flags & CC_RECORD_IV) == 0 || (protocolVersion >= 7 && !Arrays.equals(c.recordIv, nonce))) {
            nonce = random(8);
            out.add(responseRecord(0, NONCE_EXPIRED, null, null));
            out.add(nonceRecord(nonce));
            return;
        }
        Rec inner = readRecord(new In(aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key, c.iv, c.cipherText)));
        if (inner.type != COMMAND) {
            received.add(inner.bytes());
            return;
        }
        Cmd cmd = readCommand(inner.payload);
        commands.add(cmd.code);
        byte[] keyOwner = ownerOf(c.keyBlock);
        long t = now();
        byte[] answer;
        if (cmd.code != REBIND && (!bound || (owner != null && !Arrays.equals(owner, keyOwner)))) {
            answer = responseRecord(0, INVALID_BINDING, cmd.callerData, null);
        } else if ((keysValidFrom != null && t < keysValidFrom.getTime()) || (keysValidBefore != null && t >= keysValidBefore.getTime())) {
            answer = responseRecord(0, DATE_TIME_INVALID, cmd.callerData, null);
        } else if (keysRejectedUntil != null && t < keysRejectedUntil.getTime()) {
            answer = responseRecord(0, TEMPORARILY_REJECTED, cmd.callerData, null);
        } else {
            if (bound && owner == null) owner = keyOwner;
            answer = execute(cmd, true, keyOwner);
        }
        out.add(record(CRYPT_CONTAINER, writeContainer(c.keyBlock, key, hash, answer)));
    }

    /** The hash algorithm whose signature matches, or null. Below protocol 7 the nonce is XORed into the tail. */
    private String verify(Container c, byte[] key) {
        if (c.signature == null) return null;
        byte[] data = c.signed;
        if ((c.flags & CC_RECORD_IV) != 0 && protocolVersion < 7) {
            data = data.clone();
            for (int i = 0; i < nonce.length; i++) data[data.length - nonce.length + i] ^= nonce[i];
        }
        if (Arrays.equals(c.signature, signature("Cmac8", key, data, c.iv))) return "Cmac8";
        if (data == c.signed && Arrays.equals(c.signature, signature("Cmac2_8", key, data, null))) return "Cmac2_8";
        return null;
    }

    /** Obeys one command; returns its Response record. */
    private byte[] execute(Cmd c, boolean authorized, byte[] keyOwner) throws IOException {
        byte[] ex = c.callerData;
        In p = new In(c.payload == null ? new byte[0] : c.payload);
        switch (c.code) {
            case TRIGGER_LOCK: {
                if (!assembled) return responseRecord(0, NOT_ASSEMBLED, ex, null);
                int flags = p.atEnd() ? 0 : p.u8();
                lastOpenSec = (flags & 1) != 0 ? p.u8() : defaultOpenSec;
                openedCount++;
                logEvent(1);
                byte[] custom = new Out().u8(lastOpenSec).u16(openedCount).bytes();
                return responseRecord(7, OK, ex, new Out().u8(1).lp(custom).bytes());
            }
            case GET_PUBLIC_STATE:
                return responseRecord(5, OK, ex, publicState());
            case SET_TIME:
                p.u8();
                clockOffsetMs = p.u48() + EPOCH_2000 - System.currentTimeMillis();
                logEvent(5);
                return responseRecord(0, OK, ex, null);
            case CHANGE_ADMIN: {
                int f = p.u8();
                int mode = (f & 0x10) != 0 ? p.u8() : 1;
                int type = f & 0x0f;
                if (type == 1) lockMode = mode;
                else if (type == 2) lockMode = lockMode == mode ? 0 : lockMode;
                else if (type == 3) lockMode = lockMode == mode ? 0 : mode;
                else return responseRecord(0, GENERIC_ERROR, ex, null);
                return responseRecord(0, OK, ex, null);
            }
            case DEACTIVATE_ADMIN:
                if (lockMode != 1) return responseRecord(0, WRONG_LOCK_MODE, ex, null);
                lockMode = 0;
                return responseRecord(0, OK, ex, null);
            case UNBIND:
                bound = false;
                owner = null;
                return responseRecord(0, OK, ex, null);
            case REBIND:
                bound = true;
                owner = keyOwner;
                bindingNonce = random(8);
                return responseRecord(2, OK, ex, new Out().lp(id).lp(bindingNonce).bytes());
            case GET_PUSH_RECORDS: {
                byte[] rec = pushRecords.pollFirst();
                return responseRecord(4, OK, ex, new Out().lp(rec).u8(4).u16(pushRecords.size()).bytes());
            }
            case GET_CUSTOM: {
                Out o = new Out().u8(1).u16(manufacturerId).u8(0).count(customDescriptors.size());
                for (byte[] d : customDescriptors) o.raw(d);
                return responseRecord(6, OK, ex, o.bytes());
            }
            case CUSTOM_OWNER:
            case CUSTOM_UNAUTH: {
                int f = p.u8();
                int mfr = p.u16(), number = p.u16();
                byte[] data = (f & 1) != 0 ? p.lp() : null;
                byte[] d = findCustom(c.code == CUSTOM_OWNER ? 1 : 2, number);
                if (mfr != manufacturerId || d == null) return responseRecord(0, UNSUPPORTED_COMMAND, ex, null);
                if ((d[0] & 1) != 0 && !authorized) return responseRecord(0, NO_AUTHORIZATION, ex, null);
                customExecuted.add(number + ":" + (data == null ? "-" : hex(data)));
                return responseRecord(0, OK, ex, null);
            }
            case PREPARE_UPLOAD:
                if (c.payload == null || c.payload.length != 36) return responseRecord(0, GENERIC_ERROR, ex, null);
                uploadDescriptor = c.payload;
                upload = new ByteArrayOutputStream();
                return responseRecord(0, OK, ex, null);
            case UPLOAD_CHUNK: {
                byte[] chunk = c.payload == null ? new byte[0] : c.payload;
                if (upload == null || upload.size() + chunk.length > new In(uploadDescriptor).u32())
                    return responseRecord(0, GENERIC_ERROR, ex, null);
                upload.write(chunk, 0, chunk.length);
                return responseRecord(0, OK, ex, null);
            }
            case ACTIVATE_FW: {
                if (upload == null || !Arrays.equals(c.payload, uploadDescriptor)
                        || !Arrays.equals(firmwareDescriptor(upload.toByteArray()), c.payload) || upload.size() < 4)
                    return responseRecord(0, GENERIC_ERROR, ex, null);
                firmware = upload.toByteArray();
                fwVersionInt = new In(firmware).u32();
                upload = null;
                uploadDescriptor = null;
                logEvent(11);
                return responseRecord(0, OK, ex, null);
            }
            default:
                return responseRecord(0, UNSUPPORTED_COMMAND, ex, null);
        }
    }

    private byte[] findCustom(int type, int number) {
        for (byte[] d : customDescriptors) {
            if ((d[1] & 0xff) == type && ((d[2] & 0xff) | (d[3] & 0xff) << 8) == number) return d;
        }
        return null;
    }

    /** Logs an event as a push record the phone can't read (sealed with the lock's own key). */
    private void logEvent(int event) {
        byte[] entry = record(CONTROL_EVENT, new Out().count(1).u8(event).u48(toProtocolTime(now())).bytes());
        pushRecords.addLast(record(CRYPT_CONTAINER, writeContainer(ownKeyBlock, ownKey, "Cmac8", entry)));
    }

    /** The public state payload, laid out for this lock's protocol version. */
    private byte[] publicState() {
        int pv = protocolVersion;
        int flags = (pv >= 9 || lockMode == 1) ? 0x01 : 0;
        if (batteryCentiVolts != null) flags |= 0x02;
        if (pv >= 32) {
            flags |= 0x20 | (bound ? 0x40 : 0);
        } else if (!pushRecords.isEmpty()) {
            flags |= 0x04;
        }
        Out o = new Out().count(1).u8(flags).lp(id).u16(pv).u48(toProtocolTime(now())).u32(rclSerial);
        if (batteryCentiVolts != null) o.count(1).u8(0).u16(batteryCentiVolts);
        if ((flags & 0x01) != 0 && pv >= 9) o.u8(lockMode);
        if (pv >= 32) {
            o.u16(pushRecords.size()).u8(0x01 | 0x02 | 0x10 | 0x40).u16(manufacturerId).u32(fwVersionInt)
                    .blp(modelName.getBytes(StandardCharsets.US_ASCII)).blp(fwType.getBytes(StandardCharsets.US_ASCII));
        }
        return o.bytes();
    }

    // ------------------------------------------------------------------ NFC front

    /** The lock as an NFC tag: the hello is the NDEF message cached at the tap. */
    public NdefConnection ndef() {
        final byte[] cached = wrap(hello());
        return new NdefConnection() {
            private boolean connected;
            private byte[] last = cached;

            @Override
            public void connect() throws IOException {
                if (isRemoved()) throw new IOException("tag lost");
                connected = true;
            }

            @Override
            public void close() {
                connected = false;
            }

            @Override
            public byte[] getCachedNdefMessage() {
                return cached;
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                if (isRemoved() || !connected) throw new IOException(connected ? "tag lost" : "not connected");
                return last;
            }

            @Override
            public void writeNdefMessage(byte[] data) throws IOException {
                if (isRemoved() || !connected) throw new IOException(connected ? "tag lost" : "not connected");
                last = wrap(transceive(unwrap(data)));
            }

            @Override
            public String describe() {
                return "stand-in lock " + hex(id);
            }

            @Override
            public int getMaxSize() {
                return MAX_NDEF_SIZE;
            }
        };
    }

    private static byte[] wrap(byte[] msg) {
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, NDEF_TYPE, new byte[0], msg)).toByteArray();
    }

    private static byte[] unwrap(byte[] ndef) throws IOException {
        try {
            for (NdefRecord r : new NdefMessage(ndef).getRecords()) {
                if (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(r.getType(), NDEF_TYPE)) return r.getPayload();
            }
        } catch (FormatException e) {
            throw new IOException(e);
        }
        throw new IOException("no lock record");
    }

    // ------------------------------------------------------------------ helpers

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] sha256(byte[] d) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
