package net.dalsalix.mc.model;

import java.util.Date;
import java.util.List;

/**
 * A signed-in user as returned by the server's user info. The mobile id and the sign-in time are
 * set locally after the sign-in.
 */
public class User {

    private String id;
    private String ipId;
    private String ipUserName;
    private List<Owner> ownerAccounts;
    private String mobileId;
    private Date signInTime;

    public User() {
    }

    public String getId() {
        return id;
    }

    public String getIpId() {
        return ipId;
    }

    public String getIpUserName() {
        return ipUserName;
    }

    public List<Owner> getOwnerAccounts() {
        return ownerAccounts;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public Date getSignInTime() {
        return signInTime;
    }

    public void setSignInTime(Date signInTime) {
        this.signInTime = signInTime;
    }
}
