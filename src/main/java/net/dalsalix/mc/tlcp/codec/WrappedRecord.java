package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Entity;

/**
 * The content of a crypt container: a serialized record, with how it is protected.
 */
public class WrappedRecord extends Entity {

    private final boolean signed;
    private final boolean encrypted;
    private final byte[] keyBlock;
    private final byte[] data;
    /**
     * The record IV, e.g. the session nonce; null if there is none.
     */
    private final byte[] iv;

    public WrappedRecord(boolean signed, boolean encrypted, byte[] keyBlock, byte[] data, byte[] iv) {
        this.signed = signed;
        this.encrypted = encrypted;
        this.keyBlock = keyBlock;
        this.data = data;
        this.iv = iv;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public byte[] getKeyBlock() {
        return keyBlock;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIv() {
        return iv;
    }
}
