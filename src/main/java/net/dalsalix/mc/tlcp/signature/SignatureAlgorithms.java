/*
 * Maps protocol algorithm identifiers to concrete crypto. createCipher and createRandomIv support
 * only AES and throw a ProtocolException with UnsupportedCipherAlgorithm otherwise.
 * getSignatureBuilder returns a SignatureBuilder lambda for the two CMAC variants. Each builder
 * re-checks that the key itself is AES with the matching hash algorithm, so a key of the wrong
 * kind fails with a ProtocolException instead of producing a value.
 */
package net.dalsalix.mc.tlcp.signature;

import java.util.Arrays;

import net.dalsalix.crypt.CMAC;
import net.dalsalix.crypt.ChainingMode;
import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CipherFactories;
import net.dalsalix.crypt.CipherType;
import net.dalsalix.crypt.PaddingType;
import net.dalsalix.crypt.SecureRngs;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolError;
import net.dalsalix.mc.tlcp.ProtocolException;

public class SignatureAlgorithms {

    public static CipherAlgorithm createCipher(SymmetricCipherAlgorithm cipherAlgorithm) throws ProtocolException {
        switch (cipherAlgorithm) {
            case Aes:
                return CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.CBC,
                        PaddingType.Pkcs5);
            default:
                throw new ProtocolException(ProtocolError.UnsupportedCipherAlgorithm);
        }
    }

    public static byte[] createRandomIv(SymmetricCipherAlgorithm cipherAlgorithm) throws ProtocolException {
        switch (cipherAlgorithm) {
            case Aes: {
                // 16 bytes matches the AES block size that CBC needs for its IV, and a new secure
                // RNG is created on each call.
                byte[] iv = new byte[16];
                SecureRngs.create().nextBytes(iv);
                return iv;
            }
            default:
                throw new ProtocolException(ProtocolError.UnsupportedCipherAlgorithm);
        }
    }

    /**
     * Hash algorithms other than Cmac8 and Cmac2_8 throw an unchecked
     * UnsupportedOperationException here, not a ProtocolException.
     */
    public static SignatureBuilder getSignatureBuilder(HashAlgorithm hashAlgorithm) {
        switch (hashAlgorithm) {
            case Cmac8:
                return (symmetricKey, signedData, initialValue, xorDirectly) ->
                        computeCmac8(symmetricKey, signedData, initialValue, xorDirectly);
            case Cmac2_8:
                return (symmetricKey, signedData, initialValue, xorDirectly) ->
                        computeCmacAes(symmetricKey, signedData, initialValue, xorDirectly);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Derives a working key by AES-ECB-encrypting the key with itself, then computes the CMAC over
     * signedData with that derived key. initialValue is never used, and a non-null xorDirectly is
     * rejected with the Generic code.
     */
    private static byte[] computeCmacAes(SymmetricKey sk, byte[] signedData, byte[] initialValue, byte[] xorDirectly)
            throws ProtocolException {
        if (sk.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes) {
            throw new ProtocolException(ProtocolError.UnsupportedCipherAlgorithm,
                    "Unknown hash algorithm " + sk.getCipherAlgorithm() + ".");
        }

        if (sk.getHashAlgorithm() != HashAlgorithm.Cmac2_8) {
            throw new ProtocolException(ProtocolError.UnsupportedHashAlgorithm);
        }

        if (xorDirectly != null) {
            throw new ProtocolException(ProtocolError.Generic);
        }

        CipherAlgorithm cipher = CipherFactories.getInstance().create(CipherType.Aes, ChainingMode.ECB,
                PaddingType.None);
        // ECB takes no IV.
        cipher.setIv(null);
        cipher.setKey(sk.getKey());

        try {
            // Any failure here, such as a key that is not a whole number of AES blocks under no
            // padding, is rethrown as an unchecked RuntimeException.
            byte[] subKey = cipher.createEncrypter().doFinal(sk.getKey(), 0, sk.getKey().length);
            return CMAC.cmac(subKey, signedData, 8, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * XORs xorDirectly into the tail of a copy of signedData, then computes the CMAC with the key
     * and the caller's initialValue.
     */
    private static byte[] computeCmac8(SymmetricKey sk, byte[] signedData, byte[] initialValue, byte[] xorDirectly)
            throws ProtocolException {
        if (sk.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes) {
            throw new ProtocolException(ProtocolError.UnsupportedCipherAlgorithm,
                    "Unknown hash algorithm " + sk.getCipherAlgorithm() + ".");
        }

        if (sk.getHashAlgorithm() != HashAlgorithm.Cmac8) {
            throw new ProtocolException(ProtocolError.UnsupportedHashAlgorithm);
        }

        // XOR xorDirectly
        byte[] signedDataXor = signedData.clone();

        // Aligns xorDirectly to the end of the data. With 10 data bytes and 4 mask bytes, bytes 6
        // to 9 are XORed; with 12 mask bytes the copy is zero-extended to 12 and every byte is
        // XORed.
        if (xorDirectly != null) {
            if (xorDirectly.length > signedDataXor.length) {
                signedDataXor = Arrays.copyOf(signedDataXor, xorDirectly.length);
            }

            for (int i = 0; i < xorDirectly.length; i++) {
                signedDataXor[signedDataXor.length - xorDirectly.length + i] ^= xorDirectly[i];
            }
        }

        byte[] signatureValue = null;
        try {
            signatureValue = CMAC.cmac(sk.getKey(), signedDataXor, 8, initialValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return signatureValue;
    }

    /**
     * Implemented by the lambdas from getSignatureBuilder, and each implementation validates the
     * key's cipher and hash algorithms and may throw ProtocolException.
     */
    public interface SignatureBuilder {
        byte[] buildSignature(SymmetricKey symmetricKey, byte[] signedData, byte[] initialValue, byte[] xorDirectly)
                throws ProtocolException;
    }
}
