/*
 * Runs the REST layer against a TestCloud and against a closed local port. It checks how server
 * error replies and connection failures reach callers, both as exceptions and as localized
 * messages from the MessageResolver.
 */
package net.dalsalix.mc.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.dalsalix.mc.TapkeyServiceFactoryBuilder;
import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.MessageResolver;
import net.dalsalix.mc.manager.ServerCommunicationException;
import net.dalsalix.mc.model.CardAccessKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RestErrorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void errorCodeReplyBecomesTkExceptionWithTheCodesMessage() throws Exception {
        // try-with-resources closes the cloud even when an assertion fails.
        try (TestCloud cloud = new TestCloud()) {
            String userId = cloud.addUser("ann");
            String ownerId = cloud.server.addOwner("Home", userId);
            String lockId = cloud.server.addLock(new byte[]{1}, ownerId);
            // The card is bound with "Full" and 0, and the key add below is then expected to fail
            // with the card-capacity message.
            String cardId = cloud.server.bindCard(new byte[]{4, 4}, ownerId, "Full", 0);
            cloud.signIn("ann");
            MessageResolver messages = cloud.factory.getMessageResolver();

            // The "Other" owner is created without ann, so listing its locks must fail with the
            // Forbidden error code.
            Exception forbidden = Await.failure(cloud.factory.getOwnerManager()
                    .getLocksAsync(cloud.server.addOwner("Other"), CancellationTokens.None));
            Exception full = Await.failure(cloud.factory.getCardManager().addKeyAsync(ownerId + ";" + cardId,
                    new CardAccessKey(lockId, null, null, null), CancellationTokens.None));

            assertEquals("Forbidden", ((TkException) forbidden).getErrorCode());
            // MessageResolver maps each failure to a string resource: Forbidden maps to the
            // validity-error text, and the full card maps to the capacity text.
            assertEquals(app.getString(R.string.tk_validityerror_forbidden), messages.getMessage(forbidden));
            assertEquals(app.getString(R.string.tk_tkexception__card_capacity_exceeded), messages.getMessage(full));
        }
    }

    @Test
    public void refusedConnectionBecomesServerCommunicationException() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket closes again before the request,
        // so nothing is listening there and the connect is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Exception e = Await.failure(new TapkeyServiceFactoryBuilder().setServiceBaseUri("http://127.0.0.1:" + port + "/")
                .build(app).getConfigManager().updateConfigAsync(CancellationTokens.None));

        // A refused connection must surface as ServerCommunicationException.
        assertTrue(e instanceof ServerCommunicationException);
    }
}
