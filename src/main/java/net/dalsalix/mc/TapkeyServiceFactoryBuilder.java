/*
 * Collects optional settings through setters and then, in build, wires the whole graph of managers
 * once and exposes it through an anonymous factory. An unset tenant, base URI or BLE service UUID
 * falls back to app string resources, and an unset scheduler to AsyncSchedulers.current(). Build
 * order follows the dependencies: the data context and cookie layers come first, then the HTTP and
 * WebSocket stacks with their interceptors, then the managers, each taking components created
 * before it. Builder fields are read once during build, except the analytics manager, which the
 * returned factory reads back from the builder on every call.
 */
package net.dalsalix.mc;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.net.CookieStore;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.dao.DataContextImpl;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.AndroidDeviceManager;
import net.dalsalix.mc.manager.BleLockManager;
import net.dalsalix.mc.manager.BleLockManagerHelperOSImpl;
import net.dalsalix.mc.manager.BleLockManagerImpl;
import net.dalsalix.mc.manager.CardManager;
import net.dalsalix.mc.manager.CardManagerImpl;
import net.dalsalix.mc.manager.CloudMessagingManager;
import net.dalsalix.mc.manager.CommandExecutionFacade;
import net.dalsalix.mc.manager.CommandExecutionFacadeImpl;
import net.dalsalix.mc.manager.CommandProtocolManagerImpl;
import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.manager.ConfigManagerOSImpl;
import net.dalsalix.mc.manager.CookieManager;
import net.dalsalix.mc.manager.DeviceManagerImpl;
import net.dalsalix.mc.manager.ExceptionManager;
import net.dalsalix.mc.manager.ExceptionManagerImpl;
import net.dalsalix.mc.manager.FirmwareManager;
import net.dalsalix.mc.manager.FirmwareManagerImpl;
import net.dalsalix.mc.manager.GrantManagerImpl;
import net.dalsalix.mc.manager.KeyManager;
import net.dalsalix.mc.manager.KeyManagerImpl;
import net.dalsalix.mc.manager.MessageResolver;
import net.dalsalix.mc.manager.MessageResolverImpl;
import net.dalsalix.mc.manager.NotificationManager;
import net.dalsalix.mc.manager.NotificationManagerImpl;
import net.dalsalix.mc.manager.OwnerManager;
import net.dalsalix.mc.manager.OwnerManagerImpl;
import net.dalsalix.mc.manager.PassThroughManagerImpl;
import net.dalsalix.mc.manager.PollingManager;
import net.dalsalix.mc.manager.PreferencesControlManager;
import net.dalsalix.mc.manager.PreferencesControlManagerImpl;
import net.dalsalix.mc.manager.PreferencesManager;
import net.dalsalix.mc.manager.PreferencesManagerImpl;
import net.dalsalix.mc.manager.UserManagerImpl;
import net.dalsalix.mc.manager.UserSettings;
import net.dalsalix.mc.manager.UserSettingsImpl;
import net.dalsalix.mc.manager.idenitity.IdentityProviderRegistration;
import net.dalsalix.mc.manager.idenitity.IdentityProviderRegistrationImpl;
import net.dalsalix.mc.relay.AndroidWebSocketFactory;
import net.dalsalix.mc.relay.DataConnectionRelayImpl;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AndroidPersistentCookieStore;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpCookieManagerImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.LoggingHttpRequestExecutor;
import net.dalsalix.mc.rest.ReAuthenticationHttpRequestExecutor;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriBuilderImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

/**
 * A builder class to construct an instance of {@link TapkeyServiceFactory}
 */
public class TapkeyServiceFactoryBuilder {

    /**
     * Handed to both the HTTP executor and the WebSocket factory; no default is substituted when
     * it is null.
     */
    private SSLContext sslContext;
    /**
     * When null at build time, the tk_ble_service_uuid string resource is used.
     */
    private String bleServiceUuid;
    /**
     * When null at build time, the tk_serviceBaseProdUri string resource is used.
     */
    private String serviceBaseUri;
    /**
     * Optional; when null, HTTP requests carry only the default headers and WebSocket requests the
     * default headers plus cookies.
     */
    private HttpRequestInterceptor httpRequestInterceptor;
    /**
     * Passed to the command protocol manager and command facade at build time, possibly null; the
     * built factory's getter reads this field live, so a later set changes only what that getter
     * returns.
     */
    private AnalyticsManager analyticsManager;
    /**
     * Passed unchanged, possibly null, to the user and polling managers and returned by the
     * factory; no default instance is created.
     */
    private CloudMessagingManager injectedCloudMessagingManager;
    /**
     * When null at build time, AsyncSchedulers.current() is taken instead.
     */
    private AsyncScheduler defaultScheduler;
    /**
     * When null at build time, the tk_tenantId string resource is used.
     */
    private String tenantId;


    /**
     * Set the tenant Id
     *
     * @param tenantId Your tenant identifier
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }


    /**
     * Set the REST service base uri
     *
     * @param serviceBaseUri The service base uri, something like https://your.service.example/
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setServiceBaseUri(String serviceBaseUri) {
        this.serviceBaseUri = serviceBaseUri;
        return this;
    }

    /**
     * Set the SSL context used to created all HTTPS connections (REST and a Socket)
     *
     * @param sslContext A optional SSLContext. Set this argument if you need to add with your own
     *                   certificates for certificate pinning.
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    /**
     * Set the service uuid used to filter for your locks.
     *
     * @param bleServiceUuid The service uuid.
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setBleServiceUuid(String bleServiceUuid) {
        this.bleServiceUuid = bleServiceUuid;
        return this;
    }

    /**
     * Allows to inject custom HTTP headers.
     *
     * @param httpRequestInterceptor The interceptor used for all HTTP and WebSocket requests
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setHttpRequestInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
        this.httpRequestInterceptor = httpRequestInterceptor;
        return this;
    }

    /**
     * Set AnalyticsManager if available.
     *
     * @param analyticsManager The optional AnalyticsManager
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * Set the CloudMessagingManager
     *
     * @param injectedCloudMessagingManager The optional CloudMessagingManager
     * @return The TapkeyServiceFactoryBuilder instance to allow call chaining
     */
    public TapkeyServiceFactoryBuilder setCloudMessagingManager(CloudMessagingManager injectedCloudMessagingManager) {
        this.injectedCloudMessagingManager = injectedCloudMessagingManager;
        return this;
    }

    /**
     * Set a default scheduler for the service component created. If not set, a default scheduler is used.
     */
    public void setDefaultScheduler(AsyncScheduler defaultScheduler) {
        // Unlike the other setters this returns nothing, so it cannot be chained.
        this.defaultScheduler = defaultScheduler;
    }

    /**
     * Builds the TapkeyServiceFactory.
     *
     * @param application The android application.
     * @return The finally constructed TapkeyServiceFactory.
     */
    public AndroidTapkeyServiceFactory build(Application application) {

        // An Application is a Context, so resources are read straight from it; the fallbacks below
        // are resolved into locals once, so setter calls after build do not change values already
        // captured.
        Context appContext = application;
        // Example: if setTenantId was never called, tenantId becomes the tk_tenantId resource
        // string, and getTenantId on the built factory returns that string.
        String tenantId = this.tenantId != null ? this.tenantId : appContext.getString(R.string.tk_tenantId);
        // Only the production URI can be overridden; the test URI resource is passed to UriFactory
        // separately and unconditionally.
        String serviceBaseUri = this.serviceBaseUri != null ? this.serviceBaseUri : appContext.getString(R.string.tk_serviceBaseProdUri);
        String bleServiceUuid = this.bleServiceUuid != null ? this.bleServiceUuid : appContext.getResources().getString(R.string.tk_ble_service_uuid);
        AsyncScheduler defaultScheduler = this.defaultScheduler != null ? this.defaultScheduler : AsyncSchedulers.current();

        // Kept exactly as injected; a null here flows into the user and polling managers and out
        // of getCloudMessagingManager.
        CloudMessagingManager cloudMessagingManager = this.injectedCloudMessagingManager;

        // One clock instance is given to the config, key, command protocol, command facade,
        // notification and BLE lock managers, so they all share its state.
        ServerClock serverClock = new ServerClock();

        // This single data context backs the cookie store, preferences, user manager, user
        // settings and key manager.
        final DataContextImpl dataContext = new DataContextImpl(appContext);
        AndroidPersistentCookieStore cookieStore = new AndroidPersistentCookieStore(dataContext);

        // One cookie manager over the persistent store; the user manager, the relay and the
        // WebSocket interceptor chain all receive this same instance.
        HttpCookieManagerImpl cookieManager = new HttpCookieManagerImpl(cookieStore);
        PreferencesManagerImpl preferencesManager = new PreferencesManagerImpl(dataContext);


        // Receives the preferences manager, the resolved base URI, the test URI resource and the
        // tenant, plus a function that wraps a given URI in a UriBuilderImpl.
        final UriFactory uriFactory = new UriFactory(
                preferencesManager,
                serviceBaseUri,
                appContext.getString(R.string.tk_serviceBaseTestUri),
                tenantId,
                uri -> new UriBuilderImpl(uri));

        // The WebSocket factory and the HTTP executor below take the same SSL context, so a custom
        // context applies to both connection types.
        final AndroidWebSocketFactory webSocketFactory = new AndroidWebSocketFactory(sslContext);

        // Innermost HTTP chain: HttpRequestExecutorImpl with the SSL context, wrapped for logging,
        // then wrapped for asynchronous use; every interceptor below is layered on top of this
        // base.
        AsyncHttpRequestExecutorImpl baseAsyncHttpRequestExecutor = new AsyncHttpRequestExecutorImpl(new LoggingHttpRequestExecutor(new HttpRequestExecutorImpl(this.sslContext)));


        // Configure interceptors for requests
        HttpRequestInterceptor defaultAppendHeaderInterceptor = buildDefaultHeadersRequestInterceptor(appContext);

        // The default header interceptor wraps both stacks before any client interceptor is added,
        // so both stacks carry the same default headers.
        WebSocketFactory webSocketFactoryWithDefaultAppendHeader = HttpUtils.applyRequestInterceptor(webSocketFactory, defaultAppendHeaderInterceptor);
        AsyncHttpRequestExecutor asyncExecutorWithDefaultAppendHeader = HttpUtils.applyRequestInterceptor(baseAsyncHttpRequestExecutor, defaultAppendHeaderInterceptor);

        // The client interceptor wraps the already decorated stacks, so the same instance applies
        // to both HTTP and WebSocket requests.
        if (this.httpRequestInterceptor != null) {
            // The additional interceptor "httpRequestInterceptor" is where the client application can inject custom headers
            webSocketFactoryWithDefaultAppendHeader = HttpUtils.applyRequestInterceptor(webSocketFactoryWithDefaultAppendHeader, this.httpRequestInterceptor);
            asyncExecutorWithDefaultAppendHeader = HttpUtils.applyRequestInterceptor(asyncExecutorWithDefaultAppendHeader, this.httpRequestInterceptor);
        }

        // The cookie manager's interceptor injects the cookie header into WebSocket requests.
        WebSocketFactory webSocketFactoryWithRequestCookies = HttpUtils.applyRequestInterceptor(webSocketFactoryWithDefaultAppendHeader, cookieManager.getHttpRequestInterceptor());

        // Only the WebSocket stack gets the cookie interceptor; the HTTP executor used by the REST
        // handlers is not wrapped with it here.
        final DataConnectionRelayImpl dataConnectionRelay = new DataConnectionRelayImpl(cookieManager, webSocketFactoryWithRequestCookies);

        // This handler must exist before the user manager, because the re-authenticating executor
        // needs that manager; the config and user managers therefore use this one.
        final JSONRestHandler restHandlerWithoutReAuthentication = new JSONRestHandler(asyncExecutorWithDefaultAppendHeader);

        // The config manager is built through its own factory and talks to the server without the
        // re-authentication layer.
        final ConfigManager configManager = new ConfigManagerOSImpl.Factory(
                appContext,
                uriFactory,
                restHandlerWithoutReAuthentication,
                serverClock).build();

        // The user manager is both a client of the plain handler and the source of
        // re-authentication for every handler built after it.
        final UserManagerImpl userManager = new UserManagerImpl(
                dataContext,
                cookieManager,
                uriFactory,
                restHandlerWithoutReAuthentication,
                cloudMessagingManager,
                configManager);

        final UserSettingsImpl userSettings = new UserSettingsImpl(dataContext, userManager);

        // Re-authentication wraps the header-decorated executor and uses the user manager, so
        // every request through it still gets the default and client headers.
        final AsyncHttpRequestExecutor asyncExecutorWithReAuthentication = new ReAuthenticationHttpRequestExecutor(asyncExecutorWithDefaultAppendHeader, userManager);
        // All managers created from here on that call the server use this re-authenticating
        // handler.
        final JSONRestHandler restHandler = new JSONRestHandler(asyncExecutorWithReAuthentication);

        // The grant manager is only handed to the card manager and has no getter on the factory.
        final GrantManagerImpl grantManager = new GrantManagerImpl(uriFactory, restHandler);

        // The key manager gets both the user manager and its logoff observable, alongside the
        // shared clock and data context.
        final KeyManagerImpl keyManager = new KeyManagerImpl(
                serverClock,
                dataContext,
                uriFactory,
                restHandler,
                userManager.getLogoffObservable(),
                userManager);

        final CommandProtocolManagerImpl commandProtocolManager = new CommandProtocolManagerImpl(
                serverClock,
                analyticsManager,
                userManager,
                keyManager
        );

        final PassThroughManagerImpl passThroughManager = new PassThroughManagerImpl(
                uriFactory,
                restHandler);

        final OwnerManagerImpl ownerManager = new OwnerManagerImpl(uriFactory, restHandler);

        // The exception and device managers both receive the tk_build_string resource along with
        // preferences and the user manager.
        final ExceptionManagerImpl exceptionManager = new ExceptionManagerImpl(
                application,
                preferencesManager,
                userManager,
                appContext.getString(R.string.tk_build_string));

        final DeviceManagerImpl deviceManager = new DeviceManagerImpl(
                application,
                preferencesManager,
                userManager,
                configManager,
                appContext.getString(R.string.tk_build_string)
        );

        // The facade ties device, protocol, pass-through, relay and key managers together; the
        // analytics manager passed here may be null.
        final CommandExecutionFacadeImpl commandExecutionFacade = new CommandExecutionFacadeImpl(
                deviceManager,
                analyticsManager,
                preferencesManager,
                commandProtocolManager,
                passThroughManager,
                uriFactory,
                serverClock,
                dataConnectionRelay,
                keyManager
        );

        final NotificationManagerImpl notificationManager = new NotificationManagerImpl(
                restHandler,
                uriFactory,
                serverClock,
                userManager,
                keyManager
        );

        // Built from the config manager, the notification manager and the possibly null cloud
        // messaging manager; the factory getter is its only exposure.
        final PollingManager pollingManager = new PollingManager(
                configManager,
                notificationManager,
                cloudMessagingManager
        );

        // Gets the relay and grant manager, so card operations share the WebSocket and cookie
        // setup used by the command facade.
        final CardManagerImpl cardManager = new CardManagerImpl(
                appContext,
                uriFactory,
                restHandler,
                userManager,
                grantManager,
                dataConnectionRelay
        );

        final MessageResolverImpl messageResolver = new MessageResolverImpl(appContext);

        final FirmwareManagerImpl firmwareManager = new FirmwareManagerImpl(uriFactory, restHandler);

        // Receives the resolved BLE service UUID and an OS helper built on the application
        // context.
        final BleLockManagerImpl bleLockManager = new BleLockManagerImpl(
                serverClock,
                preferencesManager,
                new BleLockManagerHelperOSImpl(appContext),
                bleServiceUuid,
                configManager
        );

        final IdentityProviderRegistrationImpl identityProviderRegistration = new IdentityProviderRegistrationImpl(userManager);


        final PreferencesControlManagerImpl preferencesControlManager = new PreferencesControlManagerImpl(preferencesManager);

        // The anonymous factory returns captured locals, which Java requires to be effectively
        // final, so each getter hands back the same instance for the factory's life.
        final AndroidTapkeyServiceFactory serviceFactory = new AndroidTapkeyServiceFactory() {
            @Override
            public AnalyticsManager getAnalyticsManager() {
                // Unlike every other getter, reads the builder field on each call, so the factory
                // holds a reference to the builder and reflects later setAnalyticsManager calls.
                return TapkeyServiceFactoryBuilder.this.analyticsManager;
            }

            @Override
            public UserManagerImpl getUserManager() {
                return userManager;
            }

            @Override
            public PreferencesManager getPreferencesManager() {
                return preferencesManager;
            }

            @Override
            public PreferencesControlManager getPreferencesControlManager() {
                return preferencesControlManager;
            }

            @Override
            public UserSettings getUserSettings() {
                return userSettings;
            }

            @Override
            public CommandExecutionFacade getCommandExecutionFacade() {
                return commandExecutionFacade;
            }

            @Override
            public NotificationManager getNotificationManager() {
                return notificationManager;
            }

            @Override
            public CardManager getCardManager() {
                return cardManager;
            }

            @Override
            public MessageResolver getMessageResolver() {
                return messageResolver;
            }

            @Override
            public ExceptionManager getExceptionManager() {
                return exceptionManager;
            }

            @Override
            public ConfigManager getConfigManager() {
                return configManager;
            }

            @Override
            public UriFactory getUriFactory() {
                return uriFactory;
            }

            @Override
            public KeyManager getKeyManager() {
                return keyManager;
            }

            @Override
            public FirmwareManager getFirmwareManager() {
                return firmwareManager;
            }

            @Override
            public ServerClock getServerClock() {
                return serverClock;
            }

            @Override
            public BleLockManager getBleLockManager() {
                return bleLockManager;
            }

            @Override
            public PollingManager getPollingManager() {
                return pollingManager;
            }

            @Override
            public AndroidDeviceManager getDeviceManager() {
                // The single DeviceManagerImpl instance satisfies both getDeviceManager signatures
                // through the AndroidDeviceManager return type.
                return deviceManager;
            }

            @Override
            public CookieStore getCookieStore() {
                return cookieStore;
            }

            @Override
            public CookieManager getCookieManager() {
                return cookieManager;
            }

            @Override
            public RestHandler getRestHandler(boolean withReAuthentication) {
                return withReAuthentication ? restHandler : restHandlerWithoutReAuthentication;
            }

            @Override
            public OwnerManager getOwnerManager() {
                return ownerManager;
            }

            @Override
            public DataContext getDataContext() {
                return dataContext;
            }

            @Override
            public String getTenantId() {
                // Returns the resolved local, not the builder field, so a fallback resource value
                // is what callers see.
                return tenantId;
            }

            @Override
            public CloudMessagingManager getCloudMessagingManager() {
                return cloudMessagingManager;
            }

            @Override
            public AsyncScheduler getDefaultScheduler() {
                // Returns the resolved scheduler, which is AsyncSchedulers.current() from build
                // time if none was set.
                return defaultScheduler;
            }

            @Override
            public IdentityProviderRegistration getIdentityProviderRegistration() {
                return identityProviderRegistration;
            }
        };

        // Default config items are initialized only after the factory exists, because the call
        // receives the complete factory; it runs before build returns, so this happens before the
        // caller gets the factory.
        preferencesControlManager.initializeDefaultConfigItems(serviceFactory);

        return serviceFactory;
    }


    @NonNull
    private HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(Context context) {
        return HttpUtils.buildDefaultHeadersRequestInterceptor(
                "Android",
                Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT,
                context.getPackageName(),
                Integer.parseInt(context.getString(R.string.tk_version_code)),
                "native");
    }
}
