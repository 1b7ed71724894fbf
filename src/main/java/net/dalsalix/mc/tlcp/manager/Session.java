package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * The session data used by the TLCP-manager.
 */
public class Session {

    /**
     * The time, when the session was iniated.
     */
    private ServerClockTime initiatedTime;

    /**
     * The public state from the session hello message.
     */
    private PublicState publicState;

    /**
     * Indicates whether the session is bidirectional.
     */
    private boolean isBiDirectional;

    /**
     * The session nonce.
     */
    private Nonce sessionNonce;

    /**
     * Indicates whether the session has more completed push records.
     */
    private boolean hasMoreCompletedPushRecords;

    /**
     * Creates a new instance of this class.
     *
     * @param initiatedTime the time, when the session was initated.
     * @param publicState the public state from the session hello message.
     * @param isBiDirectional indicates whether the session is bidirectional.
     * @param sessionNonce the session nounce.
     * @param hasMoreCompletedPushRecords If true, then the session has more push records.
     */
    public Session(ServerClockTime initiatedTime,
                   PublicState publicState, boolean isBiDirectional,
                   Nonce sessionNonce, boolean hasMoreCompletedPushRecords) {

        // Values are stored as given, with no null checks.
        this.initiatedTime = initiatedTime;
        this.publicState = publicState;
        this.isBiDirectional = isBiDirectional;
        this.sessionNonce = sessionNonce;
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }

    /**
     * Gets the session's initiation time.
     *
     * @return the session's initiation time.
     */
    public ServerClockTime getInitiatedTime() {
        return initiatedTime;
    }

    /**
     * Sets the session's initiation time.
     *
     * @param initiatedTime the time, when the session was iniated.
     */
    public void setInitiatedTime(ServerClockTime initiatedTime) {
        this.initiatedTime = initiatedTime;
    }

    /**
     * Gets the session's public state.
     *
     * @return the session's public state.
     */
    public PublicState getPublicState() {
        return publicState;
    }

    /**
     * Sets the session's public state.
     *
     * @param publicState the public state from the session hello message.
     */
    public void setPublicState(PublicState publicState) {
        this.publicState = publicState;
    }

    /**
     * Gets a flag indicating whether the session is bidirectional.
     *
     * @return true if the session is bidirectional.
     */
    public boolean isBiDirectional() {
        return isBiDirectional;
    }

    /**
     * Sets a flag indicating whether the session is bidirectional.
     *
     * @param bidirectional the flag indicating whether the session is bidi.
     */
    public void setBiDirectional(boolean bidirectional) {
        isBiDirectional = bidirectional;
    }

    /**
     * Gets the session's nonce.
     *
     * @return the session's nonce
     */
    public Nonce getSessionNonce() {
        return sessionNonce;
    }

    /**
     * Sets the session's nonce
     *
     * @param sessionNonce the session's nonce
     */
    public void setSessionNonce(Nonce sessionNonce) {
        this.sessionNonce = sessionNonce;
    }

    /**
     * Gets a flag indicating whether the session has more push records.
     *
     * @return a flag indicating whether the session has more push records.
     */
    public boolean isHasMoreCompletedPushRecords() {
        // This flag starts from the public state's push-record count when the session comes from a
        // hello message, and is updated through the setter.
        return hasMoreCompletedPushRecords;
    }

    /**
     * Sets a flag indicating whether the session has more push records.
     *
     * @param hasMoreCompletedPushRecords the flag.
     */
    public void setHasMoreCompletedPushRecords(boolean hasMoreCompletedPushRecords) {
        this.hasMoreCompletedPushRecords = hasMoreCompletedPushRecords;
    }
}
