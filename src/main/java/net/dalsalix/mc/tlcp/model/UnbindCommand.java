package net.dalsalix.mc.tlcp.model;

/**
 * Class representing an Unbind command received
 * from an upper layer.
 */
public class UnbindCommand extends Command {

    public UnbindCommand(byte[] callerData) {
        // Runs in either lock mode.
        super(null, callerData);
    }
}
