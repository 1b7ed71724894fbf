/*
 * Holds the fields shared by custom-command requests: a manufacturer id, a custom command id and a
 * payload, added to the admin-mode flag and caller data passed to Command. Subclasses set the
 * admin-mode requirement through the constructor.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Abstract class representing an ExecuteCustomCommand command received
 * from an upper layer.
 */
public abstract class AbstractExecuteCustomCommandCommand extends Command {

    private final int manufacturerId;
    private final int customCommandId;
    private final byte[] data;

    public AbstractExecuteCustomCommandCommand(Boolean requiresAdminMode, byte[] callerData, int manufacturerId, int customCommandId,
                                               byte[] data) {
        super(requiresAdminMode, callerData);

        this.manufacturerId = manufacturerId;
        this.customCommandId = customCommandId;

        // The array is stored and returned by reference, so later changes by the caller show
        // through getData.
        this.data = data;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getCustomCommandId() {
        return customCommandId;
    }

    public byte[] getData() {
        return data;
    }
}
