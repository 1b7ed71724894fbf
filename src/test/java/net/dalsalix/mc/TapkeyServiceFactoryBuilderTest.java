/*
 * Robolectric tests of the factory builder: a build with no options must fill every manager from
 * the app's resources and the current scheduler, while the set options must show up in the
 * factory. The second test checks this on the wire by letting the config manager send a request to
 * a MockWebServer and inspecting its header, path and tenant parameter.
 */
package net.dalsalix.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.manager.AnalyticsManager;
import net.dalsalix.mc.manager.CloudMessagingManager;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TapkeyServiceFactoryBuilderTest {

    @Test
    public void buildWithoutOptionsWiresEveryManagerFromTheResources() throws Exception {
        AndroidTapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder().build(RuntimeEnvironment.getApplication());

        // Every public method without parameters is called by reflection, and a null result fails
        // with the method's name as the message.
        for (Method getter : AndroidTapkeyServiceFactory.class.getMethods()) {
            // Without the options, the analytics and cloud messaging managers stay null.
            if (getter.getParameterCount() == 0 && !getter.getName().equals("getCloudMessagingManager")
                    && !getter.getName().equals("getAnalyticsManager")) {
                assertNotNull(getter.getName(), getter.invoke(factory));
            }
        }
        // Each flag value yields its own REST handler instance, while the device manager is one
        // instance reused on every call.
        assertNotSame(factory.getRestHandler(true), factory.getRestHandler(false));
        assertSame(factory.getDeviceManager(), factory.getDeviceManager());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tk_tenantId), factory.getTenantId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tk_serviceBaseProdUri), factory.getUriFactory().getBaseUri());
        // The fallback is the scheduler current at build time: the main looper's.
        Thread[] ranOn = new Thread[1];
        // post only queues the task; idling the main looper runs it, and the array cell lets the
        // lambda record its thread.
        factory.getDefaultScheduler().post(() -> ranOn[0] = Thread.currentThread());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tk_validityerror_wronglockmode),
                factory.getMessageResolver().getMessage(ValidityError.WrongLockMode));
    }

    @Test
    public void buildTakesEachOption() throws Exception {
        MockWebServer server = new MockWebServer();
        // The 500 response is enough: only the outgoing request is checked, not how the config
        // update ends.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        AnalyticsManager analyticsManager = proxy(AnalyticsManager.class);
        CloudMessagingManager cloudMessagingManager = proxy(CloudMessagingManager.class);
        AsyncScheduler scheduler = AsyncSchedulers.current();

        TapkeyServiceFactoryBuilder builder = new TapkeyServiceFactoryBuilder()
                .setTenantId("other")
                .setServiceBaseUri(server.url("/").toString())
                .setBleServiceUuid("00000000-0000-1000-8000-00805f9b34fb")
                .setHttpRequestInterceptor(HttpUtils.buildRequestInterceptorFromHeaders(
                        Collections.singletonList(new HttpHeader("x-app", "yes"))))
                .setAnalyticsManager(analyticsManager)
                .setCloudMessagingManager(cloudMessagingManager);
        builder.setDefaultScheduler(scheduler);
        AndroidTapkeyServiceFactory factory = builder.build(RuntimeEnvironment.getApplication());

        assertEquals("other", factory.getTenantId());
        assertSame(analyticsManager, factory.getAnalyticsManager());
        assertSame(cloudMessagingManager, factory.getCloudMessagingManager());
        assertSame(scheduler, factory.getDefaultScheduler());

        // The returned promise is ignored; the request it triggers is what is verified.
        factory.getConfigManager().updateConfigAsync(CancellationTokens.None);
        RecordedRequest request = null;
        // Up to 100 rounds of idling the main looper and waiting 50 ms, about five seconds in all,
        // so work queued on that looper can proceed between waits.
        for (int i = 0; i < 100 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = server.takeRequest(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        assertEquals("yes", request.getHeader("x-app"));
        // The path is the assertion message, so a failure shows what was requested.
        assertTrue(request.getPath(), request.getPath().startsWith("/api/v1/") && request.getPath().contains("t=other"));
        server.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type) {
        // Methods returning AsyncObservable get a new subject's observable on each call; all other
        // calls return null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getReturnType() == AsyncObservable.class ? new AsyncObserverSubject<>().getObservable() : null);
    }
}
