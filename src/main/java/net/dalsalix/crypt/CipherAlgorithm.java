/*
 * Holds a key and optional IV and creates encrypting or decrypting transforms.
 */
package net.dalsalix.crypt;

public interface CipherAlgorithm {

    void setKey(byte[] key);

    void setIv(byte[] iv);

    CryptoTransform createEncrypter() throws CryptoException;

    CryptoTransform createDecrypter() throws CryptoException;
}
