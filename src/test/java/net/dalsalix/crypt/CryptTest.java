/*
 * Robolectric tests of the crypt package: CMAC tags against fixed vectors for 16-, 24- and 32-byte
 * AES keys, tag truncation and IV write-back, AES encryption and decryption through
 * CipherFactories in ECB and CBC with and without PKCS5 padding, and fresh output from SecureRngs.
 * Expected values are written as hex and turned into bytes by hex.
 */
package net.dalsalix.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    /**
     * Prefixing "10" keeps leading zero bytes that BigInteger would drop, and the copy skips that
     * marker byte: "00ff" becomes 0x1000ff, bytes 10 00 ff, then 00 ff. Spaces are not accepted.
     */
    static byte[] hex(String s) {
        return s.isEmpty() ? new byte[0] : Arrays.copyOfRange(new BigInteger("10" + s, 16).toByteArray(), 1, s.length() / 2 + 1);
    }

    @Test
    public void cmacMatchesTheRfc4493Vectors() throws Exception {
        byte[] k = hex("2b7e151628aed2a6abf7158809cf4f3c");
        String m = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";
        // Messages of 0, 16, 40 and 64 bytes cover the empty message, one full block, a partial
        // last block and four full blocks.
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), CMAC.cmac(k, new byte[0], 16, null));
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), CMAC.cmac(k, hex(m.substring(0, 32)), 16, null));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), CMAC.cmac(k, hex(m.substring(0, 80)), 16, null));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), CMAC.cmac(k, hex(m), 16, new byte[16]));
        // Tlen truncates; updateIv writes the last cipher block back into the caller's iv
        assertArrayEquals(hex("070a16b46b4d4144"), CMAC.cmac(k, hex(m.substring(0, 32)), 8, null));
        byte[] iv = new byte[16];
        CMAC.cmac(CipherType.Aes, k, hex(m.substring(0, 32)), 4, iv, true);
        // The IV holds all 16 bytes of the one-block tag although only 4 were requested as tag
        // length.
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), iv);
    }

    @Test
    public void cmacTakesTheBlockSizeFromTheCipherForAes192And256Keys() throws Exception {
        // NIST SP 800-38B AES-256 and AES-192 examples
        byte[] k256 = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
        // A 32-byte key still gives a 16-byte tag, since the block size follows the AES cipher,
        // not the key length.
        assertArrayEquals(hex("028962f61b7bf89efc6b551f4667d983"), CMAC.cmac(k256, new byte[0], 16, null));
        assertArrayEquals(hex("28a7023f452e8f82bd4bf28d8c37c35c"), CMAC.cmac(k256, hex("6bc1bee22e409f96e93d7e117393172a"), 16, null));
        assertArrayEquals(hex("d17ddf46adaacde531cac483de7a9367"), CMAC.cmac(hex("8e73b0f7da0e6452c810f32b809079e562f8ead2522c6b7b"), new byte[0], 16, null));
    }

    @Test
    public void cipherFactoryEncryptsAndDecryptsAesInEachModeAndPadding() throws Exception {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] block = hex("00112233445566778899aabbccddeeff");
        CipherAlgorithm ecb = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB, PaddingType.None);
        ecb.setKey(key);
        // FIPS-197 appendix C.1
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), ecb.createEncrypter().doFinal(block, 0, 16));
        assertArrayEquals(block, ecb.createDecrypter().doFinal(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), 0, 16));
        // Fifteen bytes are not a whole block, so encrypting without padding throws.
        assertThrows(CryptoException.class, () -> ecb.createEncrypter().doFinal(block, 0, 15));

        CipherAlgorithm ecbPad = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB, PaddingType.Pkcs5);
        ecbPad.setKey(key);
        byte[] padded = ecbPad.createEncrypter().doFinal(block, 0, 16);
        // PKCS5 on an exact block appends a whole padding block, and the first block matches the
        // unpadded ECB result.
        assertEquals(32, padded.length);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), Arrays.copyOf(padded, 16));

        byte[] plain = "open the door".getBytes(StandardCharsets.UTF_8);
        CipherAlgorithm cbc = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.CBC, PaddingType.Pkcs5);
        cbc.setKey(key);
        cbc.setIv(block);
        byte[] ct = cbc.createEncrypter().doFinal(plain, 0, plain.length);
        // The 13-byte plaintext is padded to one 16-byte block.
        assertEquals(16, ct.length);
        assertArrayEquals(plain, cbc.createDecrypter().doFinal(ct, 0, ct.length));
        // A 15-byte ciphertext is not a block multiple, so decryption throws.
        assertThrows(CryptoException.class, () -> cbc.createDecrypter().doFinal(ct, 0, 15));
        cbc.setIv(new byte[16]);
        // Encrypting the same plaintext under another IV must yield different ciphertext, showing
        // that setIv affects later encrypters.
        assertFalse(Arrays.equals(ct, cbc.createEncrypter().doFinal(plain, 0, plain.length)));
    }

    @Test
    public void secureRngsGiveFreshBytes() {
        byte[] a = new byte[16];
        byte[] b = new byte[16];
        SecureRngs.create().nextBytes(a);
        SecureRngs.create().nextBytes(b);
        // Two separately created generators must not produce equal 16 bytes, and the output must
        // not be all zero.
        assertFalse(Arrays.equals(a, b));
        assertFalse(Arrays.equals(a, new byte[16]));
    }
}
