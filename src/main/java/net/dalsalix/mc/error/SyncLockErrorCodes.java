package net.dalsalix.mc.error;

/**
 * Error code strings for lock synchronization failures.
 */
public class SyncLockErrorCodes {

    /**
     * BLE is required to sync the lock.
     */
    public static final String UseBle = "UseBle";

    /**
     * The lock is already bound.
     */

    public static final String AlreadyBound = "AlreadyBound";
}
