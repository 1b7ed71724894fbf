/*
 * Gives out a SecureRng backed by its own new java.security.SecureRandom, which fills each
 * requested array.
 */
package net.dalsalix.crypt;

import java.security.SecureRandom;

public class SecureRngs {

    public static  SecureRng create() {
        final SecureRandom inner = new SecureRandom();
        return new SecureRng() {
            @Override
            public void nextBytes(byte[] bytes) {
                inner.nextBytes(bytes);
            }
        };
    }
}
