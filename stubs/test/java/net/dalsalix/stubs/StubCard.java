/*
 * Stands in for an access card (a DESFire-like ISO-DEP smart card) that the cloud service programs through
 * the phone. One application (AID below) with two transparent files, readable by anyone and writable only
 * after authenticating with the card key (AES-128, all zero on a blank card):
 *   0101 owner file (32 bytes), 0102 access file (240 bytes).
 * ISO 7816 commands (CLA 00), answers end with the status word:
 *   A4 04 00 Lc AID             select the application       9000 | 6A82
 *   A4 02 00 02 FID (P1 00 too) select a file                 9000 | 6A82 (no application or no such file)
 *   B0 off Le                   read binary                   data 9000 | 6986 (no file) | 6B00 (offset)
 *   D6 off Lc data              update binary                 9000 | 6986 | 6982 (not authenticated) | 6A84 (beyond)
 *   84 00 00 10                 get challenge                 16 random bytes 9000
 *   82 00 00 10 E               external authenticate, E = AES-ECB(key, challenge)   9000 | 6982 | 6985 (no challenge)
 *   24 00 00 10 K               change the key (authenticated; ends the authentication)  9000 | 6982
 *   other INS 6D00, other CLA 6E00.
 * In native mode (setNativeMode) it speaks DESFire native frames instead, [cmd, data..] -> [status, data..]:
 *   6F get file ids -> 00 ids (low byte of each FID);  BD read data (file no, offset u24le, length u24le)
 *   -> 00 data | F0 no such file | BE beyond the file;  any other command -> 1C.
 * Each presentation starts unselected and unauthenticated.
 */
package net.dalsalix.stubs;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubCard extends StubIsoDepTag {
    public static final byte[] AID = {(byte) 0xF0, 0x53, 0x54, 0x42, 0x43, 0x44};
    public static final int OWNER_FILE = 0x0101, ACCESS_FILE = 0x0102;

    private final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private final SecureRandom rng = new SecureRandom();
    private byte[] key = new byte[16];
    private boolean nativeMode;

    private boolean appSelected, authenticated;
    private int selected = -1;
    private byte[] challenge;

    public StubCard(byte[] uid) {
        super(uid);
        files.put(OWNER_FILE, new byte[32]);
        files.put(ACCESS_FILE, new byte[240]);
    }

    public synchronized void setNativeMode(boolean nativeMode) {
        this.nativeMode = nativeMode;
    }

    public synchronized byte[] getKey() {
        return key.clone();
    }

    public synchronized byte[] readFile(int fid) {
        return files.get(fid).clone();
    }

    @Override
    protected void onNewSession() {
        appSelected = authenticated = false;
        selected = -1;
        challenge = null;
    }

    @Override
    protected byte[] respond(byte[] apdu) throws IOException {
        if (nativeMode) return nativeFrame(apdu);
        if (apdu.length < 4) return sw(0x6700);
        if (apdu[0] != 0) return sw(0x6E00);
        byte[] data = data(apdu);
        switch (apdu[1] & 0xff) {
            case 0xA4: return select(apdu[2] & 0xff, data);
            case 0xB0: return read(p1p2(apdu), le(apdu));
            case 0xD6: return update(p1p2(apdu), data);
            case 0x84:
                challenge = new byte[16];
                rng.nextBytes(challenge);
                return withSw(challenge, 0x9000);
            case 0x82: return authenticate(data);
            case 0x24:
                if (!authenticated) return sw(0x6982);
                if (data == null || data.length != 16) return sw(0x6700);
                key = data;
                authenticated = false;
                return OK;
            default: return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] name) {
        if (p1 == 0x04 && Arrays.equals(name, AID)) {
            appSelected = true;
            selected = -1;
            return OK;
        }
        if ((p1 == 0x00 || p1 == 0x02) && appSelected && name != null && name.length == 2) {
            int fid = (name[0] & 0xff) << 8 | (name[1] & 0xff);
            if (files.containsKey(fid)) {
                selected = fid;
                return OK;
            }
        }
        return sw(0x6A82);
    }

    private byte[] read(int offset, int le) {
        if (le < 0) return sw(0x6700);
        if (selected < 0) return sw(0x6986);
        byte[] f = files.get(selected);
        if (offset >= f.length) return sw(0x6B00);
        return withSw(Arrays.copyOfRange(f, offset, Math.min(f.length, offset + le)), 0x9000);
    }

    private byte[] update(int offset, byte[] data) {
        if (data == null) return sw(0x6700);
        if (selected < 0) return sw(0x6986);
        if (!authenticated) return sw(0x6982);
        byte[] f = files.get(selected);
        if (offset + data.length > f.length) return sw(0x6A84);
        System.arraycopy(data, 0, f, offset, data.length);
        return OK;
    }

    private byte[] authenticate(byte[] data) {
        if (challenge == null) return sw(0x6985);
        byte[] expected = ecb(key, challenge);
        challenge = null;
        authenticated = Arrays.equals(expected, data);
        return authenticated ? OK : sw(0x6982);
    }

    private byte[] nativeFrame(byte[] frame) {
        if (frame.length == 1 && (frame[0] & 0xff) == 0x6F) {
            byte[] r = new byte[1 + files.size()];
            int i = 1;
            for (int fid : files.keySet()) r[i++] = (byte) fid;
            return r;
        }
        if (frame.length == 8 && (frame[0] & 0xff) == 0xBD) {
            byte[] f = null;
            for (Map.Entry<Integer, byte[]> e : files.entrySet()) if ((e.getKey() & 0xff) == (frame[1] & 0xff)) f = e.getValue();
            if (f == null) return new byte[] {(byte) 0xF0};
            int off = u24(frame, 2), len = u24(frame, 5);
            if (len == 0) len = f.length - off;
            if (off + len > f.length || len < 0) return new byte[] {(byte) 0xBE};
            byte[] r = new byte[1 + len];
            System.arraycopy(f, off, r, 1, len);
            return r;
        }
        return new byte[] {0x1C};
    }

    private static int u24(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16;
    }

    /** AES-128-ECB of one block, as the card's authentication uses it. */
    public static byte[] ecb(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
