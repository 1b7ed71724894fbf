/*
 * Wraps an optional TkErrorDescriptor in an unchecked exception and reads the message and error
 * code from it. Both come back null when no descriptor was given. The string constructor builds a
 * descriptor holding only the code.
 */
package net.dalsalix.mc.error;

import net.dalsalix.mc.model.TkErrorDescriptor;

public class TkException extends RuntimeException {

    private TkErrorDescriptor tkErrorDescriptor;

    public TkException() {
    }

    public TkException(String errorCode) {
        this(new TkErrorDescriptor(errorCode, null, null));
    }

    public TkException(TkErrorDescriptor tkErrorDescriptor) {
        this.tkErrorDescriptor = tkErrorDescriptor;
    }

    @Override
    public String getMessage() {
        return tkErrorDescriptor == null ? null : tkErrorDescriptor.getErrorMessage();
    }

    public TkErrorDescriptor getTkErrorDescriptor() {
        return tkErrorDescriptor;
    }

    public String getErrorCode() {
        return this.tkErrorDescriptor != null ? this.tkErrorDescriptor.getErrorCode() : null;
    }
}
