/*
 * Immutable pair of a PublicState and the ServerClockTime at which it was queried, both set once
 * in the constructor and never checked for null.
 */
package net.dalsalix.mc.model;

import net.dalsalix.mc.tlcp.model.PublicState;

public class PublicStateInfo {

    private final PublicState publicState;
    private final ServerClockTime queriedAt;

    public PublicStateInfo(PublicState publicState, ServerClockTime queriedAt)
    {
        this.publicState = publicState;
        this.queriedAt = queriedAt;
    }

    public PublicState getPublicState() {
        return publicState;
    }

    public ServerClockTime getQueriedAt() {
        return queriedAt;
    }
}
