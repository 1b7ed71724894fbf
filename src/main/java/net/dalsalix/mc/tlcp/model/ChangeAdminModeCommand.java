package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a ChangeAdminMode command received
 * from an upper layer.
 */
public class ChangeAdminModeCommand extends Command {

    /**
     * Plain int constants rather than an enum, so the constructor accepts any int as a type.
     */
    public static class Type {
        public static final int None = 0;
        public static final int Activate = 1;
        public static final int Deactivate = 2;
        public static final int Toggle = 3;
    }

    private final int type;
    private final int adminMode;

    public ChangeAdminModeCommand(byte[] callerData, int type, int adminMode) {
        // Runs in either lock mode.
        super(null, callerData);

        this.type = type;
        this.adminMode = adminMode;
    }

    public int getType() {
        return type;
    }

    public int getAdminMode() {
        return adminMode;
    }
}
