/*
 * Tests the preferences manager, the preferences control manager and the cookie store of factories
 * built against a local base URI. Values and cookies survive into a second factory built on the
 * same application. Every change notifies observers with its key. Switching test mode, directly or
 * through the control manager, moves the URI factory's base between PROD and the test URI
 * resource.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.dalsalix.mc.AndroidTapkeyServiceFactory;
import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.PreferencesControlConfig.PreferenceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * This URI is only compared as the configured base and used as the cookie URI; the tests make
     * no request to it.
     */
    private static final String PROD = "http://127.0.0.1:9/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new factory on the same application, which is how later checks show that
     * values persist.
     */
    private AndroidTapkeyServiceFactory factory() {
        return new TapkeyServiceFactoryBuilder().setServiceBaseUri(PROD).build(app);
    }

    @Test
    public void preferencesKeepValuesNotifyAndSwitchTheBaseUri() {
        AndroidTapkeyServiceFactory factory = factory();
        PreferencesManager prefs = factory.getPreferencesManager();
        List<String> changed = new ArrayList<>();
        // The observer records the key of every change. The expected list holds unlock_duration
        // twice because setting it to 30 and clearing it to null each notify.
        prefs.getPreferencesChangedObservable().addObserver(changed::add);
        assertFalse(prefs.isTestMode());
        assertTrue(prefs.showWelcomeScreen());
        assertEquals("", prefs.getDeviceString());
        assertNull(prefs.getUnlockDuration());
        assertNull(prefs.getLastReportedLog());
        assertEquals(PROD, factory.getUriFactory().getBaseUri());

        prefs.setTestMode(true);
        // Switching test mode changes this same factory's URI factory at once, with no rebuild.
        assertEquals(app.getString(R.string.tk_serviceBaseTestUri), factory.getUriFactory().getBaseUri());
        prefs.setUnlockDuration(30);
        assertEquals(Integer.valueOf(30), prefs.getUnlockDuration());
        prefs.setUnlockDuration(null);
        assertNull(prefs.getUnlockDuration());
        prefs.setCurrentOwnerId("u1", "o1");
        assertEquals("o1", prefs.getCurrentOwnerId("u1"));
        assertNull(prefs.getCurrentOwnerId("u2"));
        // A value with a non-zero millisecond part checks that the stored date keeps its
        // milliseconds.
        Date date = new Date(1582959896500L);
        prefs.setLastReportedLog(date);
        assertEquals(date, prefs.getLastReportedLog());
        prefs.setShowWelcomeScreen(false);
        assertFalse(prefs.showWelcomeScreen());
        assertEquals(Arrays.asList("test_mode", "unlock_duration", "unlock_duration", "current_owner_id",
                "last_reported_log", "show_welcome_screen"), changed);

        assertTrue("kept across starts", factory().getPreferencesManager().isTestMode());
        prefs.setTestMode(false);
        assertEquals(PROD, factory.getUriFactory().getBaseUri());
    }

    @Test
    public void controlManagerParsesTypedValuesAndRunsItsActions() {
        AndroidTapkeyServiceFactory factory = factory();
        PreferencesControlManager control = factory.getPreferencesControlManager();
        List<String> ids = new ArrayList<>();
        // Items come back in a fixed order, with the actions last and marked by the "action/"
        // prefix.
        for (PreferenceItem item : control.getPreferencesConfig().getItems()) ids.add(item.getId());
        assertEquals(Arrays.asList("firmware_release_level", "firmware_downgrade_supported", "test_mode", "unlock_duration",
                "ble_lock_cache_duration", "remote_cards_editable", "action/reset", "action/clear_cookies"), ids);

        // setValue takes untyped values and stores them through the typed preferences, as the
        // manager's getUnlockDuration and the test base URI show.
        control.setValue("unlock_duration", 30);
        control.setValue("test_mode", true);
        assertEquals(30, control.getValue("unlock_duration"));
        assertEquals(Integer.valueOf(30), factory.getPreferencesManager().getUnlockDuration());
        assertEquals(true, control.getValue("test_mode"));
        assertEquals(app.getString(R.string.tk_serviceBaseTestUri), factory.getUriFactory().getBaseUri());
        // An item that was never set reads as null.
        assertNull(control.getValue("firmware_release_level"));
        // Unknown ids throw on read and on write, and running a value item as an action throws as
        // well.
        assertThrows(IllegalArgumentException.class, () -> control.getValue("nope"));
        assertThrows(IllegalArgumentException.class, () -> control.setValue("nope", 1));
        assertThrows(IllegalArgumentException.class, () -> control.executeAction("test_mode"));

        HttpCookie cookie = new HttpCookie("session", "1");
        // The domain matches PROD's host, so the cookie is stored for that URI before the clear
        // action empties the store.
        cookie.setDomain("127.0.0.1");
        factory.getCookieStore().add(URI.create(PROD), cookie);
        control.executeAction("action/clear_cookies");
        assertEquals(List.of(), factory.getCookieStore().getCookies());

        // Reset must clear unlock_duration, turn test mode off and restore the PROD base URI.
        control.executeAction("action/reset");
        assertNull(control.getValue("unlock_duration"));
        assertFalse(factory.getPreferencesManager().isTestMode());
        assertEquals(PROD, factory.getUriFactory().getBaseUri());
    }

    @Test
    public void controlManagerReadsANullSetByATypedSetter() {
        AndroidTapkeyServiceFactory factory = factory();
        // A null written through the typed setter must read back as null through the control
        // manager, not as an error.
        factory.getPreferencesManager().setUnlockDuration(null);
        assertNull(factory.getPreferencesControlManager().getValue("unlock_duration"));
    }

    @Test
    public void cookieStoreLeavesExpiredCookiesOut() {
        HttpCookie deleted = new HttpCookie("session", "1");
        deleted.setDomain("127.0.0.1");
        // Max-age 0 marks the cookie as already expired, so it must not be returned even though
        // add was called with it.
        deleted.setMaxAge(0);
        factory().getCookieStore().add(URI.create(PROD), deleted);
        assertEquals(List.of(), factory().getCookieStore().get(URI.create(PROD)));
    }

    @Test
    public void cookieStoreTakesACookieWithoutADomain() {
        // Adding through one factory and reading through another also shows that the store
        // persists for the application. A cookie with no domain is still returned for PROD.
        factory().getCookieStore().add(URI.create(PROD), new HttpCookie("session", "1"));
        assertEquals("1", factory().getCookieStore().get(URI.create(PROD)).get(0).getValue());
    }
}
