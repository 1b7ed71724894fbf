/*
 * Mutable bean for a mobile device record with four strings: an id, a device id, an OS id and a
 * cloud messaging key. An instance starts either empty, with all fields null, or fully set by the
 * four-argument constructor. Any field can be changed later by its setter.
 */
package net.dalsalix.mc.model;

public class Mobile  {

    private String id;
    private String deviceId;
    private String osId;
    private String cloudMessagingKey;

    public Mobile() {
    }

    public Mobile(String id, String deviceId, String osId, String cloudMessagingKey) {
        this.id = id;
        this.deviceId = deviceId;
        this.osId = osId;
        this.cloudMessagingKey = cloudMessagingKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOsId() {
        return osId;
    }

    public void setOsId(String osId) {
        this.osId = osId;
    }

    public String getCloudMessagingKey() {
        return cloudMessagingKey;
    }

    public void setCloudMessagingKey(String cloudMessagingKey) {
        this.cloudMessagingKey = cloudMessagingKey;
    }
}
