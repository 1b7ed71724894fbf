/*
 * Builds a cipher from a cipher type, chaining mode and padding.
 */
package net.dalsalix.crypt;

public interface CipherFactory {

    CipherAlgorithm create(
            CipherType cipherType,
            ChainingMode chainingMode,
            PaddingType paddingType);
}
