package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.model.SymmetricKey;

/**
 * Looks up the keys that crypt containers refer to.
 */
public interface CertificateStore {

    /**
     * Returns the key for the given key reference, or null if it is unknown.
     */
    SymmetricKey readSymmetricKey(byte[] keyRef);
}
