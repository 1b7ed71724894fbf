package net.dalsalix.mc.tlcp.model;

/**
 * Class representing an UploadFileChunk command received
 * from an upper layer.
 */
public class UploadFileChunkCommand extends Command {

    private final byte[] chunk;

    public UploadFileChunkCommand(byte[] callerData, byte[] chunk) {
        // Runs in either lock mode.
        super(null, callerData);

        this.chunk = chunk;
    }

    public byte[] getChunk() {
        return chunk;
    }
}
