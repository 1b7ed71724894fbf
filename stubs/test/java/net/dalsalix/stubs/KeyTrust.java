/*
 * Stand-in part: the hand-over of a user's key from the stand-in cloud service (CloudServiceStub) to a lock.
 * A real lock learns the keys the cloud service issues for it; here the service hands each new key to the lock
 * the test registered for that lock id (CloudServiceStub.setKeyTrust).
 */
package net.dalsalix.stubs;

/** Receives each key the service issues for a lock: the wire-form key block (SymmetricKey.keyRef) and the 16-byte AES key. */
public interface KeyTrust {
    void trustKey(byte[] keyRef, byte[] key);
}
