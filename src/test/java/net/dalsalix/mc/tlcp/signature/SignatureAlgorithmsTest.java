/*
 * Checks the two CMAC signature builders and the cipher helpers against direct CMAC and JCE
 * computations with a fixed 16-byte AES key. Cmac8 signs with the key and the container IV, and it
 * can XOR record data into the tail of the signed bytes. Cmac2_8 signs with the key encrypted by
 * itself and refuses XOR data. Each builder refuses a key marked with the other hash algorithm.
 */
package net.dalsalix.mc.tlcp.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SignatureAlgorithmsTest {

    /**
     * Sixteen ASCII bytes, which gives a 128-bit AES key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] DATA = "a signed crypt container body".getBytes();

    /**
     * Builds a key with the given hash algorithm and the fixed key bytes; the builders check that
     * algorithm against their own.
     */
    private static SymmetricKey key(HashAlgorithm hash) {
        return new SymmetricKey(new byte[18], hash, SymmetricCipherAlgorithm.Aes, KEY);
    }

    @Test
    public void cmac8SignsWithTheContainerIvAndTellsAWrongSignatureApart() throws Exception {
        SignatureAlgorithms.SignatureBuilder cmac8 = SignatureAlgorithms.getSignatureBuilder(HashAlgorithm.Cmac8);
        byte[] iv = SignatureAlgorithms.createRandomIv(SymmetricCipherAlgorithm.Aes);
        byte[] sig = cmac8.buildSignature(key(HashAlgorithm.Cmac8), DATA, iv, null);

        // The reference computation gets a copy of the IV, so whatever cmac does with its argument
        // cannot reach the later calls that reuse iv.
        assertArrayEquals(CMAC.cmac(KEY, DATA, 8, iv.clone()), sig);
        // Signing the same inputs twice gives the same bytes, so the signature adds no randomness
        // of its own.
        assertArrayEquals(sig, cmac8.buildSignature(key(HashAlgorithm.Cmac8), DATA, iv, null));
        byte[] tampered = DATA.clone();
        tampered[3] ^= 1;
        assertFalse(Arrays.equals(sig, cmac8.buildSignature(key(HashAlgorithm.Cmac8), tampered, iv, null)));
        // Both the data and the IV feed into the signature: one flipped data bit, or an all-zero
        // IV in place of the random one, changes it.
        assertFalse(Arrays.equals(sig, cmac8.buildSignature(key(HashAlgorithm.Cmac8), DATA, new byte[16], null)));

        // the record IV is XORed into the tail of the signed data; a longer one zero-extends it
        byte[] xored = DATA.clone();
        xored[DATA.length - 2] ^= 0x55;
        xored[DATA.length - 1] ^= 0x66;
        // 0x55 and 0x66 are XORed onto the last two bytes of DATA before the CMAC is taken.
        assertArrayEquals(CMAC.cmac(KEY, xored, 8, iv),
                cmac8.buildSignature(key(HashAlgorithm.Cmac8), DATA, iv, new byte[]{0x55, 0x66}));
        // Here the two data bytes 0f 0f are extended to 0f 0f 00, and XOR with 00 00 0e gives 0f
        // 0f 0e.
        assertArrayEquals(CMAC.cmac(KEY, new byte[]{0x0f, 0x0f, 0x0e}, 8, iv),
                cmac8.buildSignature(key(HashAlgorithm.Cmac8), new byte[]{0x0f, 0x0f}, iv, new byte[]{0, 0, 0x0e}));

        // The Cmac8 builder refuses a key marked Cmac2_8 with a ProtocolException.
        assertThrows(ProtocolException.class, () -> cmac8.buildSignature(key(HashAlgorithm.Cmac2_8), DATA, iv, null));
        assertEquals(16, iv.length);
        // Two random IVs matching each other would take a 128-bit collision.
        assertFalse(Arrays.equals(iv, SignatureAlgorithms.createRandomIv(SymmetricCipherAlgorithm.Aes)));

        CipherAlgorithm cipher = SignatureAlgorithms.createCipher(SymmetricCipherAlgorithm.Aes);
        cipher.setKey(KEY);
        cipher.setIv(iv);
        byte[] ct = cipher.createEncrypter().doFinal(DATA, 0, DATA.length);
        // DATA is 29 bytes, and PKCS5 padding rounds it up to the next 16-byte block boundary, 32
        // bytes.
        assertEquals("CBC with PKCS5 padding", 32, ct.length);
        // The encrypter and decrypter share the key and IV set on the cipher, so decryption
        // restores DATA.
        assertArrayEquals(DATA, cipher.createDecrypter().doFinal(ct, 0, ct.length));
    }

    @Test
    public void cmac2_8UsesTheSelfEncryptedKeyAndRejectsXorData() throws Exception {
        SignatureAlgorithms.SignatureBuilder cmac2 = SignatureAlgorithms.getSignatureBuilder(HashAlgorithm.Cmac2_8);
        // AES/ECB/NoPadding over the 16-byte key encrypts it as a single block, which gives the
        // derived key that Cmac2_8 is expected to sign with.
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        byte[] sig = cmac2.buildSignature(key(HashAlgorithm.Cmac2_8), DATA, new byte[16], null);

        // An all-zero IV given to the builder matches the reference, which is computed with a null
        // IV.
        assertArrayEquals(CMAC.cmac(ecb.doFinal(KEY), DATA, 8, null), sig);
        assertFalse(Arrays.equals(sig, CMAC.cmac(KEY, DATA, 8, null)));
        // Dropping the last data byte changes the signature, here with a null IV.
        assertFalse(Arrays.equals(sig, cmac2.buildSignature(key(HashAlgorithm.Cmac2_8), Arrays.copyOf(DATA, DATA.length - 1), null, null)));
        // Cmac2_8 refuses any XOR data, even eight zero bytes.
        assertThrows(ProtocolException.class, () -> cmac2.buildSignature(key(HashAlgorithm.Cmac2_8), DATA, null, new byte[8]));
        assertThrows(ProtocolException.class, () -> cmac2.buildSignature(key(HashAlgorithm.Cmac8), DATA, null, null));
    }
}
