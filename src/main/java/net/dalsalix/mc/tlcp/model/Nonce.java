/*
 * Wraps a session nonce's bytes; the getter returns the same array the constructor received.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a session nonce.
 */
public class Nonce extends Entity {

    private final byte[] nonce;

    public Nonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
