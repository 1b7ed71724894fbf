/*
 * A running cipher operation: update feeds input, doFinal finishes, getBlockSize reports block
 * bytes.
 */
package net.dalsalix.crypt;

public interface CryptoTransform {

    byte[] update(byte[] input, int inputOffset, int inputLen);

    byte[] doFinal() throws CryptoException;

    byte[] doFinal(byte[] input, int inputOffset, int inputLen)
            throws CryptoException;

    int getBlockSize();
}
