/*
 * Carries one ValidityError, fixed at construction and possibly null, since nothing checks it.
 */
package net.dalsalix.mc.model;

public class SyncLockCommandResult {

    public SyncLockCommandResult(ValidityError errorCode) {
        this.errorCode = errorCode;
    }

    private final ValidityError errorCode;

    public ValidityError getErrorCode() {
        return errorCode;
    }
}
