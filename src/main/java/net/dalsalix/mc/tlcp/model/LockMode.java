/*
 * Int constants 0 to 2 naming the lock modes a device can report.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Possible lock modes.
 */
public class LockMode {
    public static final int TK_LOCK_MODE_Normal = 0;
    public static final int TK_LOCK_MODE_Admin = 1;
    public static final int TK_LOCK_MODE_OpenDoor = 2;
}
