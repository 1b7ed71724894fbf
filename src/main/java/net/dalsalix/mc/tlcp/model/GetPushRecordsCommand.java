package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a GetPushRecords command received
 * from an upper layer.
 */
public class GetPushRecordsCommand extends Command {

    public static class ResponseData {

        /**
         * True when more completed frames remain, so the caller can ask again for the next record.
         */
        private final boolean hasMoreCompletedFrames;
        private final byte[] record;

        public ResponseData(boolean hasMoreCompletedFrames, byte[] record) {

            this.hasMoreCompletedFrames = hasMoreCompletedFrames;
            this.record = record;
        }

        public boolean isHasMoreCompletedFrames() {
            return this.hasMoreCompletedFrames;
        }

        public byte[] getRecord() {
            return this.record;
        }
    }

    public GetPushRecordsCommand(byte[] callerData) {
        // Runs in either lock mode.
        super(null, callerData);
    }
}
