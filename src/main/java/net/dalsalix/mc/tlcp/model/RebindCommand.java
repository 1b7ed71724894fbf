package net.dalsalix.mc.tlcp.model;

/**
 * Class representing rebinding command received
 * from an upper layer.
 */
public class RebindCommand extends Command {

    public static class ResponseData {

        private final byte[] targetId;
        private final byte[] bindingNonce;

        public ResponseData(byte[] targetId, byte[] bindingNonce) {
            this.targetId = targetId;
            this.bindingNonce = bindingNonce;
        }

        public byte[] getTargetId() {
            return targetId;
        }

        public byte[] getBindingNonce() {
            return bindingNonce;
        }
    }

    public RebindCommand(byte[] callerData) {
        // Unlike the read-only commands, rebinding requires admin mode.
        super(true, callerData);
    }
}
