package net.dalsalix.mc.model;

import java.util.Date;

/**
 * Provides an estimation of the server clock using several properties.
 */
public class ServerClockTime {

    /**
     * Only stores the three times. bestTime comes from the caller and is not derived here from
     * serverTime and localTime. All three Date objects are shared with the caller.
     */
    public ServerClockTime(Date serverTime,
                           Date localTime,
                           Date bestTime
    ) {
        this.serverTime = serverTime;
        this.localTime = localTime;
        this.bestTime = bestTime;
    }

    private final Date serverTime;

    /**
     * Gets the latest server time at creation.
     */
    public Date getServerTime()
    {
        return serverTime;
    }

    private final Date localTime;

    /**
     * Gets the local time at creation.
     */
    public Date getLocalTime()
    {
        return localTime;
    }

    private final Date bestTime;

    /**
     * Gets the best estimation for a current server clock time.
     */
    public Date getBestTime()
    {
        return bestTime;
    }
}
