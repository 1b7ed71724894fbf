package net.dalsalix.mc.model;

import java.util.Map;

/**
 * A notification the server keeps for a mobile. A type name this client doesn't know reads as null.
 */
public class Notification {

    public enum NotificationType {
        RenewKey,
        DeleteKey,
        UpdatePushRecords,
        UpdateRcl
    }

    private String id;
    private NotificationType notificationType;
    private String lockId;
    private String mobileKeyId;
    private Map<String, Object> props;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getMobileKeyId() {
        return mobileKeyId;
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
