/*
 * Computes a block-cipher CMAC. generateSubkeys encrypts a zero block in ECB mode and doubles it
 * twice to get K1 and K2. cmac then runs CBC over the message from the caller's iv, or from a zero
 * block, masks the last block with K1 or K2, and truncates the final output block to Tlen bytes.
 */
package net.dalsalix.crypt;

import java.util.Arrays;

import net.dalsalix.nfc.Utils;

public class CMAC {

    /**
     * Reduction constant XORed into the low byte when a doubling overflows: 0x1B for 8-byte blocks
     * and 0x87 for 16-byte blocks, as chosen by getR.
     */
    private static final byte R64_LSB = 0x1B;
    private static final byte R128_LSB = (byte) 0x87;

    private static void generateSubkeys(CryptoTransform cipherEcb, byte[] K1, byte[] K2) {
        int blockSize = cipherEcb.getBlockSize();
        if ((K1.length != blockSize) || (K2.length != blockSize))
            throw new IllegalArgumentException();

        // T starts as the encrypted all-zero block. Each doubling shifts it left one bit and XORs
        // R into the last byte if the top bit fell off.
        byte[] T = cipherEcb.update(new byte[blockSize], 0, blockSize);
        byte R = getR(blockSize);

        if (leftShift1Bit(T))
            T[(T.length - 1)] ^= R;

        Utils.copyBytes(T, 0, blockSize, K1, 0);


        if (leftShift1Bit(T))
            T[(T.length - 1)] ^= R;

        Utils.copyBytes(T, 0, blockSize, K2, 0);
    }

    private static byte getR(int blockSize) {
        switch (blockSize) {
            case 8:
                return R64_LSB;
            case 16:
                return R128_LSB;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Shifts the whole array left one bit in place, with index 0 as most significant, and returns
     * the bit pushed out of bytes[0]; for example, {0x80, 0x01} becomes {0x00, 0x02} and returns
     * true.
     */
    private static boolean leftShift1Bit(
            byte[] bytes) {
        boolean overflow = false;
        for (int n = bytes.length - 1; n >= 0; n--) {
            boolean localOverflow = ((bytes[n] & 0x80) != 0);
            bytes[n] = (byte) (bytes[n] << 1 | (overflow ? 1 : 0));
            overflow = localOverflow;
        }
        return overflow;
    }

    public static byte[] cmac(
            CipherType cipherType,
            byte[] K,
            byte[] M,
            int Tlen,
            byte[] iv,
            boolean updateIv)
            throws CryptoException {
        CipherFactory cipherFactory = CipherFactories.getInstance();
        CipherAlgorithm cipherAlgSubKey = cipherFactory.create(
                cipherType,
                ChainingMode.ECB,
                PaddingType.None);

        cipherAlgSubKey.setKey(K);
        CryptoTransform cipherEcb = cipherAlgSubKey.createEncrypter();
        int blockSize = cipherEcb.getBlockSize();
        byte[] K1 = new byte[blockSize];
        byte[] K2 = new byte[blockSize];

        generateSubkeys(cipherEcb, K1, K2);

        CipherAlgorithm cipherAlg = cipherFactory.create(
                cipherType,
                ChainingMode.CBC,
                PaddingType.None);
        cipherAlg.setKey(K);
        cipherAlg.setIv((iv != null) ? iv : new byte[blockSize]);

        CryptoTransform cipher = cipherAlg.createEncrypter();

        int lm = M.length;
        // The last block always gets between one byte and a full block, unless the message is
        // empty. With 16-byte blocks, 32 bytes give body 16 and remainder 16, 20 bytes give 16 and
        // 4, and 0 bytes give 0 and 0.
        int lBody = (lm == 0) ? 0 : (((lm - 1) / blockSize) * blockSize);
        int lRemainder = (lm - lBody);

        // The body's ciphertext is discarded; this call only advances the CBC chain.
        cipher.update(M, 0, lBody);
        byte[] Mn = new byte[blockSize];
        Utils.copyBytes(M, lBody, lRemainder, Mn, 0);
        // A full last block is masked with K1. A short or empty one gets the 0x80 marker after its
        // data and is masked with K2.
        if (lRemainder == blockSize) {
            Utils.xorIp(Mn, K1);
        } else {
            Mn[lRemainder] = (byte)0x80;
            Utils.xorIp(Mn, K2);
        }

        byte[] Cn = cipher.update(Mn, 0, Mn.length);
        byte[] cmac = Arrays.copyOfRange(Cn, 0, Tlen);

        if (updateIv && (iv != null))
            Utils.copyBytes(Cn, 0, iv, 0, Math.max(Cn.length, iv.length));

        return cmac;
    }

    /**
     * AES shortcut that never writes back into iv.
     */
    public static byte[] cmac(byte[] K, byte[] M, int Tlen, byte[] iv)
            throws CryptoException {
        return cmac(
                CipherType.Aes,
                K, M, Tlen, iv,
                false);
    }
}
