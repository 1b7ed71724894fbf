package net.dalsalix.mc.model;

/**
 * An agreement the user accepts when signing in, identified by its type and version.
 */
public class Agreement {

    private String type;
    private String version;

    public Agreement(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }
}
