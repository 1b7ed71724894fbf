/*
 * Immutable description of one custom command: whether it runs in owner mode or unauthenticated,
 * its numeric id, whether it needs extra data, and a symbol and default title as strings. All
 * values are fixed at construction and are only read back through getters.
 */
package net.dalsalix.mc.tlcp.model;

public class CustomCommandDescriptor {
    /**
     * The two command categories; the chosen type is stored as given and is not checked against
     * the other fields.
     */
    public enum CustomCommandType {
        OwnerMode,
        Unauthenticated
    }

    private final CustomCommandType customCommandType;
    private final int customCommandId;
    private final boolean requiresExtraData;
    private final String commandSymbol;
    private final String defaultCommandTitle;

    public CustomCommandDescriptor(CustomCommandType customCommandType, int customCommandId, boolean requiresExtraData,
                                   String commandSymbol,
                                   String defaultCommandTitle) {
        this.customCommandType = customCommandType;
        this.customCommandId = customCommandId;
        this.requiresExtraData = requiresExtraData;
        this.commandSymbol = commandSymbol;
        this.defaultCommandTitle = defaultCommandTitle;
    }

    public CustomCommandType getCustomCommandType() {
        return customCommandType;
    }

    public int getCustomCommandId() {
        return customCommandId;
    }

    public boolean isRequiresExtraData() {
        return requiresExtraData;
    }

    public String getCommandSymbol() {
        return commandSymbol;
    }

    public String getDefaultCommandTitle() {
        return defaultCommandTitle;
    }
}
