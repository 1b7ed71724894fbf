/*
 * Checks that the message resolver from a freshly built service factory turns error descriptors,
 * validity errors and exceptions into resource strings. Unknown codes, null input and exceptions
 * without a Tk error code all fall back to the generic validity-error text. The second test drives
 * Robolectric's emulated connectivity service so that the network-error text differs between an
 * online and an offline device.
 */
package net.dalsalix.mc.manager;

import static net.dalsalix.mc.concurrent.Await.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.model.ValidityError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageResolverTest {

    /**
     * The same Robolectric application builds the factory and reads the expected strings, so
     * expected and actual texts come from one resource set.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fixed server text never appears in an expected value, which shows the resolver takes its
     * texts from the resources and not from the descriptor.
     */
    private static TkErrorDescriptor descriptor(String code, Object details) {
        return new TkErrorDescriptor(code, "server text", details);
    }

    @Test
    public void textsComeFromTheResourcesForEachErrorSource() {
        MessageResolver resolver = new TapkeyServiceFactoryBuilder().build(app).getMessageResolver();
        String generic = app.getString(R.string.tk_validityerror_generic);

        assertEquals(app.getString(R.string.tk_tkexception__card_capacity_exceeded), resolver.getMessage(descriptor("CardCapacityExceeded", null)));
        assertEquals(app.getString(R.string.tk_validityerror_forbidden), resolver.getMessage(descriptor("Forbidden", null)));
        // For UnexpectedLockResponseError, a responseCode in the details map that has its own
        // resource selects that response-code text. An unknown code such as "Other" falls back to
        // the error code's own text.
        assertEquals(app.getString(R.string.tk_response_code_message_NotFullyAssembled),
                resolver.getMessage(descriptor("UnexpectedLockResponseError", Map.of("responseCode", "NotFullyAssembled"))));
        assertEquals(app.getString(R.string.tk_validityerror_unexpectedlockresponseerror),
                resolver.getMessage(descriptor("UnexpectedLockResponseError", Map.of("responseCode", "Other"))));
        assertEquals(generic, resolver.getMessage(descriptor("NoSuchCode", null)));
        // The cast picks the descriptor overload, so null is tested for that overload
        // specifically.
        assertEquals(generic, resolver.getMessage((TkErrorDescriptor) null));

        assertEquals(app.getString(R.string.tk_validityerror_ok), resolver.getMessage(ValidityError.Ok));
        assertEquals(generic, resolver.getMessage(ValidityError.Generic));

        TkException tk = new TkException("IllegalLockState");
        assertEquals(app.getString(R.string.tk_validityerror_illegallockstate), resolver.getMessage(tk));
        // Settling a rejected promise and calling get() throws an AsyncException around tk. The
        // next assert requires the resolver to look through that wrapper to the inner error code.
        AsyncException wrapped = assertThrows(AsyncException.class,
                () -> settle(Async.PromiseFromException(tk)).get());
        assertEquals(app.getString(R.string.tk_validityerror_illegallockstate), resolver.getMessage((Exception) wrapped));
        // An IOException carries no Tk error code, so it gets the generic text, as does a null
        // TkException.
        assertEquals(generic, resolver.getMessage(new IOException()));
        assertEquals(generic, resolver.getMessage((TkException) null));
    }

    @Test
    public void networkErrorTextTellsWhetherTheDeviceIsOnline() {
        MessageResolver resolver = new TapkeyServiceFactoryBuilder().build(app).getMessageResolver();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is removed and only Wi-Fi is reported as connected, so the device counts as
        // online and the plain network-error text is expected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(app.getString(R.string.tk_validityerror_networkrelatederror), resolver.getMessage(ValidityError.NetworkRelatedError));
        // With the Wi-Fi info removed as well, no network is left, so the "no internet" variant is
        // expected. Building the TkException from the enum name also shows a code string resolves
        // like the enum value.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(app.getString(R.string.tk_validityerror_networkrelatederror_nointernet),
                resolver.getMessage(new TkException(ValidityError.NetworkRelatedError.name())));
    }
}
