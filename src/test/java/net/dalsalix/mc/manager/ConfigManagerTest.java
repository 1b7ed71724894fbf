/*
 * Tests ConfigManager against a TestCloud server whose clock offset and client versions each test
 * sets. Updating the config sets the library's server clock, and the app state comes from
 * comparing the app's version code with the server's two values.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;

import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final TestCloud cloud = new TestCloud();
    private final ConfigManager config = cloud.factory.getConfigManager();

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    @Test
    public void updateConfigSetsTheServerClockFromTheServersTime() {
        cloud.server.setClockOffset(3_600_000);

        Await.result(config.updateConfigAsync(CancellationTokens.None));

        long serverTime = cloud.factory.getServerClock().getTime().getServerTime().getTime();
        // With the server one hour ahead, the clock must read now plus 3,600,000 ms, within five
        // seconds.
        assertEquals(System.currentTimeMillis() + 3_600_000, serverTime, 5_000);
    }

    @Test
    public void appStateComparesTheClientVersionWithTheConfig() {
        int current = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.tk_version_code));

        // First value above current gives CLIENT_TOO_OLD; first equal to current but second above
        // it gives CLIENT_UPDATE_SUGGESTED; both equal gives CLIENT_VERSION_OK.
        cloud.server.setClientVersions(current + 1, current + 2);
        assertEquals(ConfigManager.AppState.CLIENT_TOO_OLD, Await.result(config.getAppState(CancellationTokens.None)));
        cloud.server.setClientVersions(current, current + 1);
        assertEquals(ConfigManager.AppState.CLIENT_UPDATE_SUGGESTED, Await.result(config.getAppState(CancellationTokens.None)));
        cloud.server.setClientVersions(current, current);
        assertEquals(ConfigManager.AppState.CLIENT_VERSION_OK, Await.result(config.getAppState(CancellationTokens.None)));
    }
}
