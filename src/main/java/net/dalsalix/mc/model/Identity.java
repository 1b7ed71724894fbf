/*
 * Immutable pair of an ipId string and an id token string, both fixed at construction with no null
 * check.
 */
package net.dalsalix.mc.model;

/**
 * Provides identity information.
 */
public class Identity {

    private final String ipId;
    private final String idToken;

    public Identity(String ipId, String idToken)
    {
        this.ipId = ipId;
        this.idToken = idToken;
    }

    public String getIpId()
    {
        return ipId;
    }

    public String getIdToken()
    {
        return idToken;
    }
}
