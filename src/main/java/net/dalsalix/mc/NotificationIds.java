package net.dalsalix.mc;

/**
 * Class to prevent overlap in notification ids.
 */
public class NotificationIds {

    /**
     * Mobile Control SDK
     */
    public static final int NOTIFICATION__NFC_DISABLED = 0;
    /**
     * Bounds of the id range set aside for BLE lock notifications.
     */
    public static final int NOTIFICATION__BLE_LOCK__START = 10;
    public static final int NOTIFICATION__BLE_LOCK__END = 110;

}
