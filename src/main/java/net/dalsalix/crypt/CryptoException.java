/*
 * Checked exception carrying a message or wrapping a lower-level crypto failure.
 */
package net.dalsalix.crypt;

public class CryptoException extends Exception {

    public CryptoException(String detailMessage) {
        super(detailMessage);
    }

    public CryptoException(Throwable throwable) {
        super(throwable);
    }
}
