/*
 * Mutable holder of a key reference, a hash algorithm, a cipher algorithm and raw key bytes. It is
 * filled either by setters after the empty constructor or all at once by the four-argument
 * constructor. Both byte arrays are stored and returned as the same objects, so changing an array
 * outside also changes this key.
 */
package net.dalsalix.mc.model;

public class SymmetricKey
{
    private byte[] keyRef;

    public byte[] getKeyRef() {
        return keyRef;
    }

    public void setKeyRef(byte[] keyRef) {
        this.keyRef = keyRef;
    }

    private HashAlgorithm hashAlgorithm;

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    private SymmetricCipherAlgorithm cipherAlgorithm;

    public SymmetricCipherAlgorithm getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public void setCipherAlgorithm(SymmetricCipherAlgorithm cipherAlgorithm) {
        this.cipherAlgorithm = cipherAlgorithm;
    }

    private byte[] key;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public SymmetricKey()
    {
    }

    /**
     * keyRef comes first and key last; both are byte[], so swapping them still compiles.
     */
    public SymmetricKey(byte[] keyRef, HashAlgorithm hashAlgorithm, SymmetricCipherAlgorithm cipherAlgorithm, byte[] key)
    {
        this.keyRef = keyRef;
        this.hashAlgorithm = hashAlgorithm;
        this.cipherAlgorithm = cipherAlgorithm;
        this.key = key;
    }
}
