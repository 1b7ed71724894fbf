/*
 * Stand-in part of the cloud service (CloudServiceStub): its WebSocket relay (shared/analysis/nfc.md §7,
 * services.md §5.4, commands.md §8), one session per upgraded relay URI. The service drives the job itself:
 * it sends each TLCP message (or card APDU) to the phone in a data frame {"data":b64,"progress":p}, the phone
 * passes it to the lock (card) and answers {"data":b64,"state":"Ok"} (or "TempError"/"PermError"), and the
 * service builds its next message from that answer and its records:
 * - Direct/LockSync/Synchronize: reads the public state, fetches the lock's push records into the received
 *   records, sets the lock's time when hint=time or when its clock is over a minute off;
 * - Owners/{owner}/PhysicalLocks/$/Bind: rebinds the lock to the owner (refused with LockBound when the
 *   service has it bound to another owner and force=false) and records the binding;
 * - Direct/LockSync/Unbind: unbinds the lock and drops it from its records (owner members only);
 * - Cards/{uid}/Cards/$/Synchronize: authenticates to the card with its key and writes the card's grants;
 * - Owners/{owner}/BoundCards/$/Bind/{uid}: authenticates with the blank key, writes owner and access files,
 *   sets the card key and records the card; a TempError (card taken away) restarts the card job.
 * Commands go plain to a lock in admin mode, else signed in a crypt container under a key the service has the
 * lock trust (KeyTrust) for this session; a nonce-expired answer is resent with the lock's new nonce. It ends
 * with {"frameType":"Result","isResult":true,"result":"ok"} and close 1000 "ok", or on failure closes with the
 * ValidityError name as reason.
 */
package net.dalsalix.stubs;

import static net.dalsalix.stubs.TlcpWire.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.dalsalix.mc.tlcp.model.RecordType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class CloudRelay extends WebSocketListener {

    /** The service's records as one relay session (for one signed-in user) sees and changes them. */
    interface Records {
        /** The lock with this physical id (standard Base64), or null if the service doesn't know it. */
        LockView lock(String physicalB64);

        boolean isMember(String ownerId);

        /** Binds the lock to the owner (adding it to the records if new); its old grants and keys go. */
        void bindLock(String physicalB64, String ownerId);

        /** Drops the lock with its grants and keys. */
        void unbindLock(String lockId);

        /** A record the lock gave (a push record) joins the received records. */
        void received(String physicalB64, String recordType, byte[] data);

        /** Owner id of the card with this UID (standard Base64), or null. */
        String cardOwner(String uidB64);

        /** The card's active grants in card file form: u8 n, n x (blp physical lock id, u48 validBefore or 0). */
        byte[] cardAccess(String uidB64);

        void bindCard(String uidB64, String ownerId);

        long now();
    }

    static final class LockView {
        final String id, ownerId;
        final byte[] secret;
        final KeyTrust trust;
        /** The user is a member of the lock's owner / may use the lock (member or grant). */
        final boolean member, access;

        LockView(String id, String ownerId, byte[] secret, KeyTrust trust, boolean member, boolean access) {
            this.id = id;
            this.ownerId = ownerId;
            this.secret = secret;
            this.trust = trust;
            this.member = member;
            this.access = access;
        }
    }

    /** Ends the session with this ValidityError name as close reason. */
    private static final class Failure extends Exception {
        Failure(String validityError) {
            super(validityError);
        }
    }

    private static final String CLOSED = "\0closed";
    private static final int MAX_CARD_RESTARTS = 3;

    private final HttpUrl url;
    private final List<String> path;
    private final Records records;
    private final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    private WebSocket socket;
    private int frames;

    // lock session
    private int lockMode;
    private byte[] nonce = new byte[8];
    private byte[][] key; // {key block, key}

    CloudRelay(HttpUrl url, List<String> path, Records records) {
        this.url = url;
        this.path = path;
        this.records = records;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        Thread t = new Thread(this::run, "cloud-relay");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        inbox.add(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        inbox.add(CLOSED);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        inbox.add(CLOSED);
    }

    private void run() {
        try {
            if (path.get(0).equals("Cards") || path.get(2).equals("BoundCards")) cardJob();
            else lockJob();
            socket.send("{\"frameType\":\"Result\",\"isResult\":true,\"result\":\"ok\",\"progress\":1.0}");
            socket.close(1000, "ok");
        } catch (Failure f) {
            socket.close(4000, f.getMessage());
        } catch (Exception e) {
            socket.close(4000, "ServerSideError");
        }
    }

    /** One data frame to the phone and its answer; TempError comes back as null. */
    private byte[] exchange(byte[] data) throws Failure, InterruptedException {
        frames++;
        JsonObject f = new JsonObject();
        f.addProperty("data", Base64.getEncoder().encodeToString(data));
        f.addProperty("progress", 1f - 1f / (frames + 1));
        socket.send(f.toString());
        String answer = inbox.poll(20, TimeUnit.SECONDS);
        if (answer == null || answer == CLOSED) throw new Failure("NetworkRelatedError");
        JsonObject a = JsonParser.parseString(answer).getAsJsonObject();
        String state = a.has("state") ? a.get("state").getAsString() : "Ok";
        if (state.equals("TempError")) return null;
        if (!state.equals("Ok") || !a.has("data")) throw new Failure("NfcCommunicationError");
        return Base64.getDecoder().decode(a.get("data").getAsString());
    }

    // ------------------------------------------------------------------ locks

    private void lockJob() throws Exception {
        In st = new In(command(StubLock.GET_PUBLIC_STATE, null, 5).data);
        st.count();
        int flags = st.u8();
        String lockB64 = Base64.getEncoder().encodeToString(st.lp());
        int pv = st.u16();
        long lockNow = st.u48() + EPOCH_2000;
        st.u32();
        if ((flags & 0x02) != 0) for (int n = st.count(); n > 0; n--) st.raw(3);
        lockMode = (flags & 0x01) == 0 ? 0 : pv >= 9 ? st.u8() : 1;
        int pushRecords = pv >= 32 ? st.u16() : (flags & 0x04) != 0 ? 1 : 0;
        if (pv < 7) throw new Failure("LockFwTooOld");

        LockView lock = records.lock(lockB64);
        String job = path.get(path.size() - 1);
        if (job.equals("Bind")) {
            String owner = path.get(1);
            if (!records.isMember(owner)) throw new Failure("Forbidden");
            if (lock != null && !lock.ownerId.equals(owner) && !"true".equals(url.queryParameter("force"))) {
                throw new Failure("LockBound");
            }
            Resp r = command(StubLock.REBIND, null, 2, lock, owner);
            if (r.code != StubLock.OK) throw new Failure("UnexpectedLockResponseError");
            records.bindLock(lockB64, owner);
            return;
        }
        if (lock == null) throw new Failure("IllegalLockState");
        if (job.equals("Unbind")) {
            if (!lock.member) throw new Failure("Forbidden");
            if (command(StubLock.UNBIND, null, 0, lock, lock.ownerId).code != StubLock.OK) {
                throw new Failure("UnexpectedLockResponseError");
            }
            records.unbindLock(lock.id);
            return;
        }
        if (!lock.access) throw new Failure("Forbidden");
        for (int guard = 0; pushRecords > 0 && guard < 100; guard++) {
            In p = new In(command(StubLock.GET_PUSH_RECORDS, null, 4).data);
            byte[] rec = p.lp();
            int f = p.u8();
            pushRecords = (f & 4) != 0 ? p.u16() : f & 1;
            if (rec.length == 0) continue;
            Rec r = readRecord(new In(rec));
            records.received(lockB64, RecordType.values()[r.type].name(), r.payload);
        }
        long now = records.now();
        if ("time".equals(url.queryParameter("hint")) || Math.abs(lockNow - now) > 60_000) {
            byte[] time = new Out().u8(0).u48(toProtocolTime(now)).bytes();
            if (command(StubLock.SET_TIME, time, 0, lock, lock.ownerId).code != StubLock.OK) {
                throw new Failure("UnexpectedLockResponseError");
            }
        }
    }

    /** An unauthenticated command, always plain. */
    private Resp command(int code, byte[] payload, int responseType) throws Exception {
        return command(code, payload, responseType, null, null);
    }

    /**
     * Sends the command (signed with a key naming {@code owner} unless the lock is in admin mode or no lock is
     * given) and returns the lock's Response; a nonce-expired answer is resent once with the new nonce.
     */
    private Resp command(int code, byte[] payload, int responseType, LockView lock, String owner) throws Exception {
        byte[] rec = commandRecord(code, payload);
        boolean signed = lock != null && lockMode != 1;
        if (signed && key == null) key = serviceKey(lock, owner);
        if (lock == null && code == StubLock.REBIND && lockMode != 1) throw new Failure("IllegalLockState");
        for (int attempt = 0; ; attempt++) {
            byte[] answer = exchange(message(List.of(signed ? seal(rec) : rec)));
            if (answer == null) throw new Failure("NfcCommunicationError");
            Resp resp = null;
            for (Rec r : readMessage(answer)) {
                if (r.type == SESSION_NONCE) {
                    In n = new In(r.payload);
                    n.count();
                    nonce = n.lp();
                } else if (r.type == RESPONSE) {
                    resp = readResponse(r.payload);
                } else if (r.type == CRYPT_CONTAINER && key != null) {
                    resp = open(r.payload);
                }
            }
            if (resp == null) throw new Failure("UnexpectedLockResponseError");
            if (resp.code == StubLock.NONCE_EXPIRED && attempt == 0) continue;
            if (resp.code == StubLock.OK && resp.type != responseType) throw new Failure("UnexpectedLockResponseError");
            return resp;
        }
    }

    /** A key for this session that the lock is made to trust; its key block names the owner. */
    private static byte[][] serviceKey(LockView lock, String owner) throws Failure {
        if (lock == null || lock.trust == null) throw new Failure("IllegalLockState");
        byte[] k = random(16);
        byte[] block = new Out().lp(owner.getBytes(StandardCharsets.UTF_8)).u32(1)
                .lp("service".getBytes(StandardCharsets.UTF_8)).u32(1)
                .lp(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", lock.secret, null, k)).u32(0).bytes();
        lock.trust.trustKey(block.clone(), k.clone());
        return new byte[][] {block, k};
    }

    /** The command record in a crypt container: key block, IV, session nonce, AES-CBC, Cmac2_8 signature. */
    private byte[] seal(byte[] record) {
        byte[] iv = random(16);
        Out o = new Out().u8(1).u8(CC_KEYREF | CC_ENCRYPTED | CC_SIGNED | CC_RECORD_IV).raw(key[0]).lp(iv).lp(nonce)
                .lp(aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key[1], iv, record));
        return TlcpWire.record(CRYPT_CONTAINER, o.lp(signature("Cmac2_8", key[1], o.bytes(), iv)).bytes());
    }

    private Resp open(byte[] container) throws Exception {
        Container c = readContainer(container, false);
        if (!Arrays.equals(c.keyBlock, key[0]) || !Arrays.equals(c.signature, signature("Cmac2_8", key[1], c.signed, c.iv))) {
            throw new Failure("UnexpectedLockResponseError");
        }
        Rec inner = readRecord(new In(aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", key[1], c.iv, c.cipherText)));
        if (inner.type != RESPONSE) throw new Failure("UnexpectedLockResponseError");
        return readResponse(inner.payload);
    }

    // ------------------------------------------------------------------ cards

    private void cardJob() throws Exception {
        boolean bind = path.get(0).equals("Owners");
        String uid = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(path.get(bind ? 5 : 1)));
        String current = records.cardOwner(uid);
        String owner = bind ? path.get(1) : current;
        if (owner == null) throw new Failure("UnknownCard");
        if (!records.isMember(owner)) throw new Failure("Forbidden");
        if (bind && current != null && !current.equals(owner)) throw new Failure("IllegalCardState");
        byte[] key = bind && current == null ? new byte[16] : cardKey(owner, uid);
        for (int restarts = 0; ; restarts++) {
            try {
                apdu(0x00A40400, StubCard.AID);
                byte[] challenge = apdu(0x00840000, null);
                apdu(0x00820000, StubCard.ecb(key, Arrays.copyOf(challenge, 16)));
                if (bind) {
                    byte[] name = Arrays.copyOf(owner.getBytes(StandardCharsets.UTF_8), 32);
                    writeFile(StubCard.OWNER_FILE, name);
                }
                writeFile(StubCard.ACCESS_FILE, Arrays.copyOf(records.cardAccess(uid), 240));
                if (bind) apdu(0x00240000, cardKey(owner, uid));
                break;
            } catch (TagAway away) {
                if (restarts == MAX_CARD_RESTARTS) throw new Failure("RecoverableCardProtocolError");
            }
        }
        if (bind) records.bindCard(uid, owner);
    }

    private static final class TagAway extends Exception {
    }

    private void writeFile(int fid, byte[] content) throws Exception {
        apdu(0x00A40200, new byte[] {(byte) (fid >> 8), (byte) fid});
        for (int off = 0; off < content.length; off += 80) {
            apdu(0x00D60000 | off, Arrays.copyOfRange(content, off, Math.min(content.length, off + 80)));
        }
    }

    /** One short APDU (CLA INS P1 P2 as an int, data, Le 16 when there's no data); returns the data on 9000. */
    private byte[] apdu(int header, byte[] data) throws Exception {
        Out o = new Out().u8(header >>> 24).u8(header >> 16).u8(header >> 8).u8(header);
        if (data == null) o.u8(16);
        else o.u8(data.length).raw(data);
        byte[] r = exchange(o.bytes());
        if (r == null) throw new TagAway();
        if (r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
            throw new Failure(header >>> 16 == 0x0082 ? "IllegalCardState" : "CardProtocolError");
        }
        return Arrays.copyOf(r, r.length - 2);
    }

    /** The card key the service sets on the cards it binds, diversified from owner and UID. */
    private static byte[] cardKey(String owner, String uidB64) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(("card-key\n" + owner + "\n" + uidB64).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(d, 16);
    }
}
