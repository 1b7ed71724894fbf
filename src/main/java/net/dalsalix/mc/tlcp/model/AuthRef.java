/*
 * Mutable pair of a key reference byte array and a target key index; the no-argument constructor
 * leaves keyRef null and trgKeyIdx zero until the setters run.
 */
package net.dalsalix.mc.tlcp.model;

public class AuthRef {

    private byte[] keyRef;
    private int trgKeyIdx;

    public AuthRef() {
    }

    public AuthRef(byte[] keyRef, int trgKeyIdx) {
        this.keyRef = keyRef;
        this.trgKeyIdx = trgKeyIdx;
    }

    public byte[] getKeyRef() {
        return keyRef;
    }

    public void setKeyRef(byte[] keyRef) {
        this.keyRef = keyRef;
    }

    public int getTrgKeyIdx() {
        return trgKeyIdx;
    }

    public void setTrgKeyIdx(int trgKeyIdx) {
        this.trgKeyIdx = trgKeyIdx;
    }
}
