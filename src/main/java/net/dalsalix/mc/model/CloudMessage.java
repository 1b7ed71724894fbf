/*
 * Carries the event type of a received cloud message, fixed at construction. NotificationAvailable
 * is the only event type defined.
 */
package net.dalsalix.mc.model;

/**
 * A message received through cloud messaging.
 */
public class CloudMessage {

    public enum CloudMessageEventType {
        NotificationAvailable
    }

    private final CloudMessageEventType eventType;

    public CloudMessage(CloudMessageEventType eventType) {
        this.eventType = eventType;
    }

    public CloudMessageEventType getEventType() {
        return eventType;
    }
}
