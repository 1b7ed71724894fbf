/*
 * Stand-in part: the lock's own side of the lock protocol's wire format (TLCP: messages, records,
 * commands, responses, public state, session nonce, crypt containers with AES-CBC and AES-CMAC),
 * as a lock firmware implements it. Written from the format description, apart from the SDK's
 * codecs, so that a fault in the SDK's codecs shows in tests instead of cancelling out. Used by
 * StubLock, and by the other stand-ins that talk to a lock or act as one.
 */
package net.dalsalix.stubs;

import net.dalsalix.mc.tlcp.model.RecordType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TlcpWire {
    private TlcpWire() {
    }

    public static final int MESSAGE = RecordType.Message.ordinal();
    public static final int PUBLIC_STATE = RecordType.PublicState.ordinal();
    public static final int SESSION_NONCE = RecordType.SessionNonce.ordinal();
    public static final int RESPONSE = RecordType.Response.ordinal();
    public static final int CRYPT_CONTAINER = RecordType.CryptContainer.ordinal();
    public static final int COMMAND = RecordType.Command.ordinal();
    public static final int CONTROL_EVENT = RecordType.ControlEvent.ordinal();

    /** Milliseconds from 1970-01-01 to 2000-01-01 UTC; protocol times count from 2000. */
    public static final long EPOCH_2000 = 946684800000L;

    private static final SecureRandom RNG = new SecureRandom();

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** Little-endian writer of the protocol's primitives. */
    public static final class Out {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        public Out u8(int v) {
            b.write(v);
            return this;
        }

        public Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        public Out u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        public Out u48(long v) {
            return u32(v).u16((int) (v >> 32));
        }

        /** Variable-length count: 0..127 in one byte, up to 14 bits as 10xxxxxx + low byte. */
        public Out count(int v) {
            return v < 0x80 ? u8(v) : u8(0x80 | (v >> 8)).u8(v);
        }

        public Out raw(byte[] v) {
            if (v != null) b.write(v, 0, v.length);
            return this;
        }

        /** u16 length + bytes. */
        public Out lp(byte[] v) {
            return u16(v == null ? 0 : v.length).raw(v);
        }

        /** u8 length + bytes. */
        public Out blp(byte[] v) {
            return u8(v.length).raw(v);
        }

        public int size() {
            return b.size();
        }

        public byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Reader of the protocol's primitives; running past the end throws IOException. */
    public static final class In {
        private final byte[] d;
        private int p;

        public In(byte[] d) {
            this.d = d;
        }

        public int u8() throws IOException {
            if (p >= d.length) throw new IOException("truncated");
            return d[p++] & 0xff;
        }

        public int u16() throws IOException {
            return u8() | (u8() << 8);
        }

        public long u32() throws IOException {
            return (u16() & 0xffffL) | ((long) u16() << 16);
        }

        public long u48() throws IOException {
            return u32() | ((long) u16() << 32);
        }

        public int count() throws IOException {
            int f = u8();
            if (f < 0x80) return f;
            if ((f & 0xc0) == 0x80) return ((f & 0x3f) << 8) | u8();
            throw new IOException("count too long");
        }

        public byte[] raw(int n) throws IOException {
            if (n < 0 || p + n > d.length) throw new IOException("truncated");
            byte[] r = Arrays.copyOfRange(d, p, p + n);
            p += n;
            return r;
        }

        public byte[] lp() throws IOException {
            return raw(u16());
        }

        public byte[] blp() throws IOException {
            return raw(u8());
        }

        public byte[] rest() throws IOException {
            return raw(d.length - p);
        }

        public int pos() {
            return p;
        }

        public byte[] upTo(int pos) {
            return Arrays.copyOfRange(d, 0, pos);
        }

        public boolean atEnd() {
            return p >= d.length;
        }
    }

    // ---------------------------------------------------------------- messages and records

    /** One record as it travels: type (low 7 bits of the first byte) and payload. */
    public static final class Rec {
        public final int type;
        public final byte[] payload;

        public Rec(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }

        public byte[] bytes() {
            return record(type, payload);
        }
    }

    public static byte[] record(int type, byte[] payload) {
        return new Out().u8(type).lp(payload).bytes();
    }

    public static Rec readRecord(In in) throws IOException {
        int t = in.u8();
        int flags = (t & 0x80) != 0 ? in.u8() : 0;
        if ((flags & 1) != 0) in.u8(); // number of the record this one relates to
        return new Rec(t & 0x7f, in.lp());
    }

    /** A message of already serialized records. */
    public static byte[] message(List<byte[]> records) {
        Out o = new Out().count(1).count(records.size());
        for (byte[] r : records) o.raw(r);
        return o.bytes();
    }

    public static List<Rec> readMessage(byte[] message) throws IOException {
        In in = new In(message);
        if (in.count() != 1) throw new IOException("message version");
        int n = in.count();
        List<Rec> recs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) recs.add(readRecord(in));
        return recs;
    }

    public static byte[] nonceRecord(byte[] nonce) {
        return record(SESSION_NONCE, new Out().count(1).lp(nonce).bytes());
    }

    // ---------------------------------------------------------------- commands and responses

    /** A command as the lock reads it: code, caller data, payload (either may be null). */
    public static final class Cmd {
        public final int code;
        public final byte[] callerData;
        public final byte[] payload;

        public Cmd(int code, byte[] callerData, byte[] payload) {
            this.code = code;
            this.callerData = callerData;
            this.payload = payload;
        }
    }

    public static Cmd readCommand(byte[] payload) throws IOException {
        In in = new In(payload);
        if (in.count() != 1) throw new IOException("command version");
        int flags = in.u8();
        int code = in.count();
        byte[] caller = (flags & 1) != 0 ? in.lp() : null;
        byte[] data = (flags & 2) != 0 ? in.lp() : null;
        return new Cmd(code, caller, data);
    }

    /** A Command record, as the cloud service or a test would send it to a lock. */
    public static byte[] commandRecord(int code, byte[] payload) {
        boolean has = payload != null && payload.length > 0;
        Out o = new Out().count(1).u8(has ? 2 : 0).count(code);
        if (has) o.lp(payload);
        return record(COMMAND, o.bytes());
    }

    public static byte[] responseRecord(int responseType, int code, byte[] extra, byte[] data) {
        Out o = new Out().count(1).u8((extra != null ? 1 : 0) | (data != null ? 2 : 0))
                .count(responseType).count(code);
        if (extra != null) o.lp(extra);
        if (data != null) o.lp(data);
        return record(RESPONSE, o.bytes());
    }

    /** A Response as read back: type, code, extra (echoed caller data), data. */
    public static final class Resp {
        public final int type;
        public final int code;
        public final byte[] extra;
        public final byte[] data;

        Resp(int type, int code, byte[] extra, byte[] data) {
            this.type = type;
            this.code = code;
            this.extra = extra;
            this.data = data;
        }
    }

    public static Resp readResponse(byte[] payload) throws IOException {
        In in = new In(payload);
        if (in.count() != 1) throw new IOException("response version");
        int flags = in.u8();
        int type = in.count();
        int code = in.count();
        byte[] extra = (flags & 1) != 0 ? in.lp() : null;
        byte[] data = (flags & 2) != 0 ? in.lp() : null;
        return new Resp(type, code, extra, data);
    }

    // ---------------------------------------------------------------- crypto

    public static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            if (iv == null) c.init(mode, new SecretKeySpec(key, "AES"));
            else c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] dbl(byte[] b) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) r[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xff) >>> 7 : 0));
        if ((b[0] & 0x80) != 0) r[15] ^= (byte) 0x87;
        return r;
    }

    /** AES-CMAC (RFC 4493) whose CBC chain starts from iv instead of zero (null = zero). */
    public static byte[] cmac(byte[] key, byte[] data, byte[] iv) {
        byte[] k1 = dbl(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, new byte[16]));
        byte[] k2 = dbl(k1);
        int n = Math.max(1, (data.length + 15) / 16);
        boolean complete = data.length > 0 && data.length % 16 == 0;
        byte[] x = iv == null ? new byte[16] : iv.clone();
        for (int blk = 0; blk < n; blk++) {
            byte[] m = new byte[16];
            int off = blk * 16, len = Math.min(16, data.length - off);
            System.arraycopy(data, off, m, 0, Math.max(0, len));
            if (blk == n - 1) {
                if (!complete) m[Math.max(0, len)] = (byte) 0x80;
                byte[] k = complete ? k1 : k2;
                for (int i = 0; i < 16; i++) m[i] ^= k[i];
            }
            for (int i = 0; i < 16; i++) x[i] ^= m[i];
            x = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, x);
        }
        return x;
    }

    /** The container signatures: "Cmac8" (chain from the container IV) and "Cmac2_8" (derived key). */
    public static byte[] signature(String hash, byte[] key, byte[] data, byte[] iv) {
        byte[] full = "Cmac2_8".equals(hash)
                ? cmac(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, key), data, null)
                : cmac(key, data, iv);
        return Arrays.copyOf(full, 8);
    }

    // ---------------------------------------------------------------- crypt containers

    public static final int CC_KEYREF = 0x02, CC_ENCRYPTED = 0x04, CC_SIGNED = 0x08, CC_RECORD_IV = 0x10;

    /** A crypt container as the lock reads it. */
    public static final class Container {
        public int flags;
        public byte[] keyBlock;
        public byte[] iv;
        public byte[] recordIv;
        public byte[] cipherText;
        public byte[] signature;
        /** Every byte before the signature field: what the signature covers. */
        public byte[] signed;
    }

    /** Reads the key block: [u16 len, ref, 4-byte id] x 2, [u16 len, encrypted key], 4-byte id. */
    private static byte[] readKeyBlock(In in) throws IOException {
        int start = in.pos();
        for (int i = 0; i < 2; i++) {
            in.lp();
            in.raw(4);
        }
        in.lp();
        in.raw(4);
        return Arrays.copyOfRange(in.upTo(in.pos()), start, in.pos());
    }

    /** The owner reference a key block names first (its first ref with its id). */
    public static byte[] ownerOf(byte[] keyBlock) throws IOException {
        In in = new In(keyBlock);
        byte[] ref = in.lp();
        return new Out().raw(ref).raw(in.raw(4)).bytes();
    }

    public static Container readContainer(byte[] payload, boolean recordIvField) throws IOException {
        In in = new In(payload);
        if (in.count() != 1) throw new IOException("key version");
        Container c = new Container();
        c.flags = in.u8();
        if ((c.flags & CC_KEYREF) == 0) throw new IOException("no key reference");
        c.keyBlock = readKeyBlock(in);
        c.iv = in.lp();
        if ((c.flags & CC_RECORD_IV) != 0 && recordIvField) c.recordIv = in.lp();
        c.cipherText = in.lp();
        c.signed = in.upTo(in.pos());
        c.signature = (c.flags & CC_SIGNED) != 0 ? in.lp() : null;
        return c;
    }

    /** Container as a lock sends it: key block, fresh IV, AES/CBC/PKCS5 of the record, signature. */
    public static byte[] writeContainer(byte[] keyBlock, byte[] key, String hash, byte[] record) {
        byte[] iv = random(16);
        Out o = new Out().count(1).u8(CC_KEYREF | CC_ENCRYPTED | CC_SIGNED).raw(keyBlock).lp(iv)
                .lp(aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, record));
        byte[] body = o.bytes();
        return o.lp(signature(hash, key, body, iv)).bytes();
    }

    // ---------------------------------------------------------------- time

    public static long toProtocolTime(long javaMillis) {
        return javaMillis - EPOCH_2000;
    }
}
