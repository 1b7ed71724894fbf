package net.dalsalix.mc.model;

import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;

/**
 * How a change admin mode command changes the lock mode. Each constant carries its TLCP
 * operation type.
 */
public enum AdminModeOperationType {
    Activate(ChangeAdminModeCommand.Type.Activate),
    Deactivate(ChangeAdminModeCommand.Type.Deactivate),
    Toggle(ChangeAdminModeCommand.Type.Toggle);

    private final int tlcpOperationType;

    AdminModeOperationType(int tlcpOperationType) {
        this.tlcpOperationType = tlcpOperationType;
    }

    public int getTlcpOperationType() {
        return tlcpOperationType;
    }
}
