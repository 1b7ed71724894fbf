package net.dalsalix.mc.tlcp.model;

/**
 * Base class of the commands sent to a lock.
 */
public abstract class Command extends Entity {

    /**
     * True if the command runs only in admin mode, false if only outside it, null if in either.
     */
    private final Boolean requiresAdminMode;
    private final byte[] callerData;

    public Command(Boolean requiresAdminMode, byte[] callerData) {
        this.requiresAdminMode = requiresAdminMode;
        this.callerData = callerData;
    }

    public Boolean getRequiresAdminMode() {
        return requiresAdminMode;
    }

    public byte[] getCallerData() {
        return callerData;
    }
}
