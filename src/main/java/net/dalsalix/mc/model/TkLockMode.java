package net.dalsalix.mc.model;

import net.dalsalix.mc.tlcp.model.LockMode;

/**
 * Lock modes. Each constant carries its TLCP lock mode.
 */
public enum TkLockMode {
    Normal(LockMode.TK_LOCK_MODE_Normal),
    Admin(LockMode.TK_LOCK_MODE_Admin),
    OpenDoor(LockMode.TK_LOCK_MODE_OpenDoor);

    private final int tlcpLockMode;

    TkLockMode(int tlcpLockMode) {
        this.tlcpLockMode = tlcpLockMode;
    }

    public int getTlcpLockMode() {
        return tlcpLockMode;
    }
}
