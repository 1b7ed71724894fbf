/*
 * Fills a caller's byte array in place with random bytes.
 */
package net.dalsalix.crypt;

public interface SecureRng {

    void nextBytes(byte[] bytes);
}
