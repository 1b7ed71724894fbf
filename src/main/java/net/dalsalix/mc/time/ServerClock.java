package net.dalsalix.mc.time;

import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

/**
 * Allows to retrieve the current time and to update the server time.
 **/
public class ServerClock {
    /**
     * Difference in milliseconds between server time and local time, or null while no server time
     * is set.
     */
    private Long offset;

    public ServerClockTime getTime() {
        long now = System.currentTimeMillis();
        Date localCurrentDateTime = new Date(now);
        Date serverCurrentDateTime = offset == null ? null : new Date(System.currentTimeMillis() + offset);

        // Fall back to the local time if no server time has been set.
        Date currentDateTime = serverCurrentDateTime == null ? localCurrentDateTime : serverCurrentDateTime;

        return new ServerClockTime(serverCurrentDateTime, localCurrentDateTime, currentDateTime);
    }

    public void setServerTime(Date dateTime) {
        // A null time clears the offset, so getTime falls back to local time and reports no server
        // time.
        if (dateTime == null) {
            this.offset = null;
        } else {
            // Example: server time 10,000 ms with local time 9,000 ms gives an offset of 1,000,
            // which getTime adds to later local readings.
            this.offset = dateTime.getTime() - System.currentTimeMillis();
        }
    }
}
