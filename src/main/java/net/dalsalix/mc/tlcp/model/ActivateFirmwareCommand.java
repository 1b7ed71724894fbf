package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a ActivateFirmware command received
 * from an upper layer.
 */
public class ActivateFirmwareCommand extends Command {

    private final byte[] fileDescriptor;

    public ActivateFirmwareCommand(byte[] callerData, byte[] fileDescriptor) {
        // Runs in either lock mode.
        super(null, callerData);

        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }
}
