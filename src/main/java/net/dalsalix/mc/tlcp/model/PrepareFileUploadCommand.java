package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a PrepareFileUpload command received
 * from an upper layer.
 */
public class PrepareFileUploadCommand extends Command {

    private final byte[] fileDescriptor;

    public PrepareFileUploadCommand(byte[] callerData, byte[] fileDescriptor) {
        // Runs in either lock mode.
        super(null, callerData);

        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }
}
