/*
 * Adapts javax.crypto.Cipher to CipherAlgorithm. setKey and setIv only store the arrays. Each
 * create call builds and initialises a fresh Cipher from the stored values, so the key must be set
 * first, and later changes affect only transforms created afterwards. Checked JCA errors are
 * wrapped in CryptoException.
 */
package net.dalsalix.crypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherAlgorithmImpl implements CipherAlgorithm {

    /**
     * keyAlg names the key type for SecretKeySpec; algSpec is the full transformation string given
     * to Cipher.getInstance.
     */
    private final String keyAlg;
    private final String algSpec;
    private byte[] key;
    private byte[] iv;

    public CipherAlgorithmImpl(String keyAlg, String algSpec) {
        this.keyAlg = keyAlg;
        this.algSpec = algSpec;
    }

    private CryptoTransform createCryptoTransform(boolean encrypter)
            throws CryptoException {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(algSpec);
            int mode = (encrypter ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            SecretKeySpec secretKey = new SecretKeySpec(key, keyAlg);
            // Without an IV the cipher is initialised from the key alone, which is what ECB
            // transformations need.
            if (iv != null) {
                cipher.init(mode, secretKey, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, secretKey);
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }

        // The transform keeps the Cipher's state between update calls, so successive updates
        // continue one chain.
        return new CryptoTransform() {
            @Override
            public byte[] update(byte[] input, int inputOffset, int inputLen) {
                return cipher.update(input, inputOffset, inputLen);
            }

            @Override
            public byte[] doFinal() throws CryptoException {
                try {
                    return cipher.doFinal();
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
            }

            @Override
            public byte[] doFinal(byte[] input, int inputOffset, int inputLen)
                    throws CryptoException {
                try {
                    return cipher.doFinal(input, inputOffset, inputLen);
                } catch (GeneralSecurityException e) {
                    throw new CryptoException(e);
                }
            }

            @Override
            public int getBlockSize() {
                return cipher.getBlockSize();
            }
        };
    }

    @Override
    public CryptoTransform createEncrypter()
            throws CryptoException {
        return createCryptoTransform(true);
    }

    @Override
    public CryptoTransform createDecrypter()
            throws CryptoException {
        return createCryptoTransform(false);
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
