package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a TriggerLock command received
 * from an upper layer.
 */
public class TriggerLockCommand extends Command {

    public static class ResponseData {

        private final byte[] customData;

        public ResponseData(byte[] customData) {
            this.customData = customData;
        }

        public byte[] getCustomData() {
            return customData;
        }
    }

    /**
     * Null leaves the unlock duration to the lock.
     */
    private final Integer durationSec;

    public TriggerLockCommand(byte[] callerData, Integer durationSec) {
        // Runs in either lock mode.
        super(null, callerData);

        this.durationSec = durationSec;
    }

    public Integer getDurationSec() {
        return durationSec;
    }
}
