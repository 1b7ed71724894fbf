/*
 * Exercises notification polling against TestCloud's stub server. A manual poll has to process
 * every queued notification and delete each one with a success flag. The polling manager fetches
 * only the parts it is asked for. A NotificationAvailable cloud message starts a poll on its own,
 * and both the scheduled job service and the push-notification service reach the server. Each test
 * creates its own TestCloud, and tearDown closes it.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.util.Base64;

import net.dalsalix.mc.JobIds;
import net.dalsalix.mc.TestCloud;
import net.dalsalix.mc.broadcast.PushNotificationReceiver;
import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.service.PushNotificationService;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestCloud.App.class)
public class NotificationPollingTest {

    /**
     * This is assigned inside each test rather than at construction, so that one test can pass a
     * builder hook that swaps in its own cloud messaging manager.
     */
    private TestCloud cloud;

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /**
     * The path must match what the stub server records for GETs of the signed-in mobile's
     * notification list; the counts below compare against it.
     */
    private String notificationsPath(User user) {
        return "Mobiles/" + user.getMobileId() + "/Notifications";
    }

    @Test
    public void pollProcessesEachNotificationAndDeletesItWithItsOutcome() {
        cloud = new TestCloud();
        String userId = cloud.addUser("ann");
        byte[] lockA = {10, 1};
        byte[] lockB = {10, 2};
        // The Base64 forms without line wraps are the lock ids the key manager takes and returns,
        // so the later lookups use these strings.
        String a = Base64.encodeToString(lockA, Base64.NO_WRAP);
        String b = Base64.encodeToString(lockB, Base64.NO_WRAP);
        String lockIdA = cloud.lockForUser(userId, lockA);
        String lockIdB = cloud.lockForUser(userId, lockB);
        User user = cloud.signIn("ann");
        KeyManager keys = cloud.factory.getKeyManager();
        // Keys are fetched for both locks first so that there is something to renew on lock A and
        // something to revoke on lock B. The old key id of A and the grant of B are kept for the
        // checks.
        String oldKeyA = Await.result(keys.queryNewOrRenewCryptArtifactsAsync(userId, user.getMobileId(), a, 0L, new Date(),
                CancellationTokens.None)).getCryptArtifacts().getId();
        String grantB = Await.result(keys.queryNewOrRenewCryptArtifactsAsync(userId, user.getMobileId(), b, 0L, new Date(),
                CancellationTokens.None)).getCryptArtifacts().getGrantId();
        byte[] record = {7, 7};
        // Each of these four server changes is expected to queue one notification, since after the
        // poll exactly four notifications besides the unknown one are reported deleted.
        cloud.server.addPushRecord(lockIdA, record);
        cloud.server.setRevocationList(lockIdA, 3, new byte[]{3});
        cloud.server.renewKeys(lockIdA);
        cloud.server.revokeGrant(grantB);
        // A notification of an unknown type is queued too, and its id is kept so that its outcome
        // can be checked on its own.
        String unknown = cloud.server.queueNotification(user.getMobileId(), "NoSuchType", a, null);

        Await.result(cloud.factory.getNotificationManager().pollForNotificationsAsync());

        Map<String, Boolean> deleted = cloud.server.deletedNotifications();
        // The unknown notification must be deleted with a false outcome. Removing it leaves the
        // four known ones, all of which must be true.
        assertEquals(Boolean.FALSE, deleted.remove(unknown));
        assertEquals(4, deleted.size());
        assertFalse(deleted.containsValue(false));
        // Effects of the processed notifications: the push record is stored for A, and A's
        // artifacts have a new id and take serial number 3 from the revocation list. B's artifacts
        // are gone after its grant was revoked.
        assertArrayEquals(record, keys.getPushPackages(a).get(0).getRecord());
        CryptArtifacts renewed = keys.getCryptArtifactsForMobile(userId, user.getMobileId(), a);
        assertNotEquals(oldKeyA, renewed.getId());
        assertEquals(3, renewed.getRclSerialNumber());
        assertNull(keys.getCryptArtifactsForMobile(userId, user.getMobileId(), b));
    }

    @Test
    public void pollingManagerPollsConfigOrNotificationsAsAsked() {
        cloud = new TestCloud();
        cloud.addUser("ann");
        User user = cloud.signIn("ann");
        PollingManager polling = cloud.factory.getPollingManager();

        // Asking only for "config" must fetch the config and leave the notifications untouched.
        // The second call then fetches only notifications, so the config count stays at one.
        Await.result(polling.poll(Set.of("config"), CancellationTokens.None));
        assertEquals(1, cloud.server.count("GET", "Config"));
        assertEquals(0, cloud.server.count("GET", notificationsPath(user)));

        Await.result(polling.poll(Set.of("notifications"), CancellationTokens.None));
        assertEquals(1, cloud.server.count("GET", "Config"));
        assertEquals(1, cloud.server.count("GET", notificationsPath(user)));
    }

    @Test
    public void notificationAvailableMessageStartsAPoll() {
        AsyncObserverSubject<CloudMessage> messages = new AsyncObserverSubject<>();
        // The replacement messaging manager hands out the test's own subject, so the test can push
        // a cloud message. Its token is fixed and its token-changed observable never emits.
        cloud = new TestCloud(builder -> builder.setCloudMessagingManager(new CloudMessagingManager() {
            public Promise<String> getCloudMessagingTokenAsync() {
                return Async.PromiseFromResult("push-token");
            }

            public void cloudMessagingTokenReleased() {
            }

            public AsyncObservable<String> getAsyncTokenChangedObservable() {
                return new AsyncObserverSubject<String>().getObservable();
            }

            public AsyncObservable<CloudMessage> getAsyncMessageObservable() {
                return messages.getObservable();
            }
        }));
        cloud.addUser("ann");
        User user = cloud.signIn("ann");

        // Delivering the message starts the poll asynchronously, which is why the test waits below
        // instead of asserting at once.
        messages.invoke(new CloudMessage(CloudMessage.CloudMessageEventType.NotificationAvailable));

        // the poll asks for the config and the notifications side by side
        TestCloud.idleUntil(() -> cloud.server.count("GET", notificationsPath(user)) == 1 && cloud.server.count("GET", "Config") >= 1);
        // The wait accepts one or more config requests, so this exact count checks that the poll
        // fetched the config only once.
        assertEquals(1, cloud.server.count("GET", "Config"));
    }

    @Test
    public void registeredPollingJobAndPushServicePollTheServer() throws Exception {
        cloud = new TestCloud();
        cloud.addUser("ann");
        User user = cloud.signIn("ann");
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        // Registering schedules the polling job under the given id. The returned Closeable is
        // closed at the end, and the job must then be gone from the scheduler.
        Closeable registration = PushNotificationReceiver.register(app, cloud.factory.getServerClock(),
                JobIds.NOTIFICATION_POLLING_JOB_ID, PushNotificationReceiver.DEFAULT_INTERVAL);
        JobInfo job = scheduler.getPendingJob(JobIds.NOTIFICATION_POLLING_JOB_ID);
        assertEquals(NotificationPollingJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        NotificationPollingJobService jobService = Robolectric.setupService(NotificationPollingJobService.class);
        // onStartJob returning true means the job keeps running asynchronously. The test waits for
        // the job to finish and requires that it asks for no reschedule.
        assertTrue(jobService.onStartJob(null));
        TestCloud.idleUntil(() -> shadowOf(jobService).getIsJobFinished());
        assertFalse(shadowOf(jobService).getIsRescheduleNeeded());
        assertEquals(1, cloud.server.count("GET", notificationsPath(user)));

        // The "what" extra lists the parts to poll. Because it names only notifications, the
        // config count staying at one shows this service fetched no config.
        Intent intent = new Intent(app, PushNotificationService.class)
                .putStringArrayListExtra("what", new ArrayList<>(List.of("notifications")));
        Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1);
        TestCloud.idleUntil(() -> cloud.server.count("GET", notificationsPath(user)) == 2);
        assertEquals(1, cloud.server.count("GET", "Config"));

        registration.close();
        assertNull(scheduler.getPendingJob(JobIds.NOTIFICATION_POLLING_JOB_ID));
    }
}
