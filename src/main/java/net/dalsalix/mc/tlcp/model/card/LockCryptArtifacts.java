/*
 * Mutable holder that pairs a lock id with a list of byte arrays. The constructor and setters
 * store the given references as they are, so later changes the caller makes to them show through
 * the getters.
 */
package net.dalsalix.mc.tlcp.model.card;

import java.util.List;

public class LockCryptArtifacts {

    private byte[] lockId;
    private List<byte[]> cryptArtifacts;

    public LockCryptArtifacts(byte[] lockId, List<byte[]> cryptArtifacts) {
        this.lockId = lockId;
        this.cryptArtifacts = cryptArtifacts;
    }

    public byte[] getLockId() {
        return lockId;
    }

    public void setLockId(byte[] lockId) {
        this.lockId = lockId;
    }

    public List<byte[]> getCryptArtifacts() {
        return cryptArtifacts;
    }

    public void setCryptArtifacts(List<byte[]> cryptArtifacts) {
        this.cryptArtifacts = cryptArtifacts;
    }

}
