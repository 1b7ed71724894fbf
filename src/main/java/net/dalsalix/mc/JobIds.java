package net.dalsalix.mc;

/**
 * Class to prevent overlap in job ids.
 */
public class JobIds {

    /**
     * Notification polling job id.
     */
    public static final int NOTIFICATION_POLLING_JOB_ID = 0x1;


}
