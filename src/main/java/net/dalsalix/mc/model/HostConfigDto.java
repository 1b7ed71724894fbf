/*
 * Mutable bean with seven strings describing the app version and build and the device id, name,
 * Android release and Android build. It is built with the empty constructor and filled through
 * setters. Every field stays null until its setter is called, and no field is checked or derived
 * from another.
 */
package net.dalsalix.mc.model;

public class HostConfigDto {

    private String appVersionName;
    private String appVersionCode;
    private String appBuildString;
    private String devId;
    private String devName;
    private String devAndroidRelease;
    private String devAndroidBuild;

    /**
     * Only constructor, so instances start empty and rely on the setters.
     */
    public HostConfigDto() {
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppBuildString() {
        return appBuildString;
    }

    public String getDevId() {
        return devId;
    }

    public String getDevName() {
        return devName;
    }

    public String getDevAndroidRelease() {
        return devAndroidRelease;
    }

    public String getDevAndroidBuild() {
        return devAndroidBuild;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppBuildString(String appBuildString) {
        this.appBuildString = appBuildString;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public void setDevAndroidRelease(String devAndroidRelease) {
        this.devAndroidRelease = devAndroidRelease;
    }

    public void setDevAndroidBuild(String devAndroidBuild) {
        this.devAndroidBuild = devAndroidBuild;
    }
}
