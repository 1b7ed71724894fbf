/*
 * Declares the shared components a client obtains from one factory: user, key, command,
 * notification, BLE lock, polling and configuration managers, plus the REST, URI and clock
 * plumbing they use. The builder in this package creates each component once per build and the
 * built factory returns that same instance on every call, so all callers share its state.
 */
package net.dalsalix.mc;

import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.BleLockManager;
import net.dalsalix.mc.manager.CloudMessagingManager;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.manager.CookieManager;
import net.dalsalix.mc.manager.DeviceManager;
import net.dalsalix.mc.manager.FirmwareManager;
import net.dalsalix.mc.manager.KeyManager;
import net.dalsalix.mc.manager.NotificationManager;
import net.dalsalix.mc.manager.OwnerManager;
import net.dalsalix.mc.manager.PollingManager;
import net.dalsalix.mc.manager.PreferencesControlManager;
import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.manager.UserManager;
import net.dalsalix.mc.manager.UserSettings;
import net.dalsalix.mc.manager.idenitity.IdentityProviderRegistration;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

/**
 * Interface that defines the interface of TapkeyServiceFactory.
 */
public interface TapkeyServiceFactory {

    /**
     * Gets the authenticated user information interface.
     */
    UserSettings getUserSettings();

    UserManager getUserManager();

    IdentityProviderRegistration getIdentityProviderRegistration();

    PreferencesManager getPreferencesManager();

    PreferencesControlManager getPreferencesControlManager();

    CommandExecutionFacade getCommandExecutionFacade();

    /**
     * Notification
     */

    NotificationManager getNotificationManager();

    ConfigManager getConfigManager();

    UriFactory getUriFactory();

    KeyManager getKeyManager();

    FirmwareManager getFirmwareManager();

    ServerClock getServerClock();

    /**
     * BLE
     */

    BleLockManager getBleLockManager();

    PollingManager getPollingManager();

    DeviceManager getDeviceManager();

    CookieManager getCookieManager();

    AnalyticsManager getAnalyticsManager();
    
    /**
     * The flag picks between two handlers: with true, requests pass through a re-authentication
     * layer backed by the user manager; with false, they go out with only the default and
     * client-supplied headers.
     */
    RestHandler getRestHandler(boolean withReAuthentication);

    OwnerManager getOwnerManager();

    DataContext getDataContext();

    /**
     * In the builder's implementation this is the tenant set on the builder, or the string
     * resource value when none was set.
     */
    String getTenantId();

    CloudMessagingManager getCloudMessagingManager();

    AsyncScheduler getDefaultScheduler();
}
