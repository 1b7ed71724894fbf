package net.dalsalix.nfc;

import java.util.Arrays;

/**
 * Represents an APDU Command Request.
 */
public class APDU {

    /**
     * After parse, the header fields hold unsigned byte values 0..255.
     */
    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final int lc;
    private final byte[] data;
    private final int le;

    /**
     * Creates a new APDU Command Request.
     * No input validation is done.
     * @param cla CLA Byte
     * @param ins INS Byte
     * @param p1 P1 Byte
     * @param p2 P2 Byte
     * @param lc Lc Field value (bounds: {0, [1..FFFF]}).
     *           Must match the length of data.
     * @param data Encoded as Command Data Field.
     *             Array length must equal lc.
     * @param le If 0, the Le field is not set.
     *           Bounds: [1..10000].
     */
    public APDU(int cla, int ins, int p1, int p2, int lc, byte[] data, int le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.lc = lc;
        // The array is stored and returned as is, so changes by the caller show through getData.
        this.data = data;
        this.le = le;
    }

    public int getCla() {
        return cla;
    }

    public int getIns() {
        return ins;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

    public int getLc() {
        return lc;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return If 0, the Le field is not set.
     *         Bounds: [1..10000].
     */
    public int getLe() {
        return le;
    }

    /**
     * Parses the APDU.
     */
    public static APDU parse(byte[] apdu) {
        // Four bytes are the minimum: CLA, INS, P1, P2.
        if(apdu.length < 4){
            throw new IllegalArgumentException("APDU too short.");
        }

        int idx = 0;

        int cla = apdu[idx ++] & 0xFF;
        int ins = apdu[idx ++] & 0xFF;
        int p1 = apdu[idx ++] & 0xFF;
        int p2 = apdu[idx ++] & 0xFF;

        // Parse case 1-4
        if(apdu.length == 4) {
            // Case 1
            return new APDU(cla, ins, p1, p2, 0, null, 0);
        } else if(apdu.length == 5) {
            // Case 2 short.
            int le = apdu[idx] & 0xFF;
            // A short Le byte of 0 stands for 256.
            if (le == 0)
                le = 256;
            return new APDU(cla, ins, p1, p2, 0, null, le);
        } else {
            // Case 3, 4
            boolean ext = apdu[idx] == 0;
            // A zero byte after the header marks extended length fields. Otherwise this byte is a
            // short Lc of 1..255.
            if(!ext) {
                // Case 3, 4 short
                int lc = apdu[idx++] & 0xFF;
                // Ensures all Lc data bytes are present. Example: Lc 3 needs at least 8 bytes in
                // total.
                if(lc > apdu.length - idx) {
                    throw new IllegalArgumentException("APDU has invalid format.");
                }
                byte[] data = Arrays.copyOfRange(apdu, idx, idx + lc);
                idx += lc;
                // After the data, exactly zero or one byte may follow. Anything else is rejected.
                if (apdu.length == idx) {
                    // Case 3 short
                    return new APDU(cla, ins, p1, p2, lc, data, 0);
                }
                if (apdu.length == idx + 1) {
                    // Case 4 short
                    int le = apdu[idx++] & 0xFF;
                    if (le == 0)
                        le = 256;
                    return new APDU(cla, ins, p1, p2, lc, data, le);
                }
                throw new IllegalArgumentException("APDU has invalid format.");
            }

            // The extended form needs the zero marker plus two length bytes, so at least 7 bytes.
            if(apdu.length < 7) {
                throw new IllegalArgumentException("APDU has invalid format.");
            }

            idx ++;
            // Big-endian 16-bit length. Example: 0x01 0x00 gives 256.
            int extLength = (apdu[idx ++] & 0xFF)  << 8;
            extLength |= apdu[idx ++] & 0xFF;
            // With exactly 7 bytes, the two bytes are Le, and 0x0000 means 65536.
            if(apdu.length == 7){
                // Case 2 extended
                int le = extLength == 0 ? 65536 : extLength;
                return new APDU(cla, ins, p1, p2, 0, null, le);
            }

            // Case 3, 4 extended
            final int lc = extLength;
            // Extended Lc must be 1..65535 and fully present.
            if(lc == 0 || lc > apdu.length - idx){
                throw new IllegalArgumentException("APDU has invalid format.");
            }
            byte[] data = Arrays.copyOfRange(apdu, idx, idx + lc);
            idx += lc;
            if(apdu.length == idx) {
                // Case 3 extended
                return new APDU(cla, ins, p1, p2, lc, data, 0);
            }
            // Extended Le here is two bytes with no zero marker. 0x0000 means 65536.
            if(apdu.length == idx + 2) {
                // Case 4 extended
                int le = (apdu[idx ++] & 0xFF)  << 8;
                le |= apdu[idx ++] & 0xFF;
                if(le == 0){
                    le  = 65536;
                }
                return new APDU(cla, ins, p1, p2, lc, data, le);
            }
            throw new IllegalArgumentException("APDU has invalid format.");
        }
    }

}
