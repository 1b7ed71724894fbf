/*
 * Holds a snapshot of a key's creation, validity and renewal timestamps and its grant id, copied
 * from CryptArtifacts, together with the Grant object it belongs to; the getters return the stored
 * values unchanged.
 */
package net.dalsalix.mc.model.webview;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;

/**
 * Class containing information about a key that has been sent to the webview.
 */
public class CachedKeyInformation {

    private String createdAt;
    private String validBefore;
    private String renewableFrom;
    private String autorenewedAt;
    private String autorenewedBefore;

    private String grantId;
    private Grant grant;

    /**
     * Reads each timestamp and the grant id once from artifacts, so later changes to artifacts do
     * not show here. The grant id comes from artifacts, not from grant, and the two are not
     * compared; timestamps stay as unparsed strings.
     */
    public CachedKeyInformation(CryptArtifacts artifacts, Grant grant)
    {
        this.grant = grant;

        this.createdAt = artifacts.getCreatedAt();
        this.validBefore = artifacts.getValidBefore();
        this.renewableFrom = artifacts.getRenewableFrom();
        this.autorenewedAt = artifacts.getAutorenewedAt();
        this.autorenewedBefore = artifacts.getAutorenewedBefore();
        this.grantId = artifacts.getGrantId();
    }

    public String getRenewableFrom() {
        return renewableFrom;
    }

    public String getAutorenewedAt() {
        return autorenewedAt;
    }

    public String getGrantId() {
        return grantId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getValidBefore() {
        return validBefore;
    }

    public Grant getGrant() {
        return grant;
    }

    public String getAutorenewedBefore() {
        return autorenewedBefore;
    }
}
