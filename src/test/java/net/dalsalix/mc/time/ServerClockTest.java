/*
 * Checks the ServerClock from a freshly built service factory. With no server time, the best time
 * is the local time; once a server time is set, the best time follows it; setting null forgets it
 * again.
 */
package net.dalsalix.mc.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.model.ServerClockTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {

    @Test
    public void bestTimeIsServerTimeOnceKnownElseLocalTime() {
        ServerClock clock = new TapkeyServiceFactoryBuilder().build(RuntimeEnvironment.getApplication()).getServerClock();
        ServerClockTime local = clock.getTime();
        assertNull(local.getServerTime());
        // assertSame: before any server time, the best time is the very same local Date object,
        // not a copy.
        assertSame(local.getLocalTime(), local.getBestTime());

        clock.setServerTime(new Date(System.currentTimeMillis() + 3_600_000));
        ServerClockTime ahead = clock.getTime();
        // The server time was set one hour ahead, so best minus local should be about 3,600,000
        // ms; the 1000 ms slack covers the time spent between the calls.
        long offset = ahead.getBestTime().getTime() - ahead.getLocalTime().getTime();
        assertTrue(String.valueOf(offset), Math.abs(offset - 3_600_000) < 1000);
        assertEquals(ahead.getServerTime(), ahead.getBestTime());

        clock.setServerTime(null);
        assertNull(clock.getTime().getServerTime());
    }
}
