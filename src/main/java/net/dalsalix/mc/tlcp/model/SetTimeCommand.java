package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a SetTime command received
 * from an upper layer.
 */
public class SetTimeCommand extends Command {

    private final TkDateTime newDateTime;

    public SetTimeCommand(byte[] callerData, TkDateTime newDateTime) {
        // Runs in either lock mode.
        super(null, callerData);

        this.newDateTime = newDateTime;
    }

    public TkDateTime getNewDateTime() {
        return newDateTime;
    }
}
