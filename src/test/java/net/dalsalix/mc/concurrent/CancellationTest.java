/*
 * Checks cancellation tokens: how a source notifies its registrations, how a linked token follows
 * its sources, and how timeout tokens fire after real elapsed time. Registrations made with false
 * run during requestCancellation itself. Default registrations are posted and only run when the
 * main looper is idled, either directly or through Await.pass.
 */
package net.dalsalix.mc.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.dalsalix.mc.utils.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class CancellationTest {

    @Test
    public void sourceNotifiesOpenRegistrationsOnceInOrder() {
        CancellationTokenSource cts = new CancellationTokenSource();
        CancellationToken token = cts.getToken();
        List<String> log = new ArrayList<>();
        token.register(() -> log.add("inline"), false);
        token.register(() -> log.add("posted"));
        // Closing the returned registration removes it, so "closed" never appears in the log.
        token.register(() -> log.add("closed"), false).close();
        Action<RuntimeException> twice = () -> log.add("twice");
        token.register(twice, false);
        // Registering the same action instance twice on an open token throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> token.register(twice, false));
        // On an uncancelled token this returns without throwing.
        token.throwIfCancellationRequested();

        cts.requestCancellation();
        // The repeated request changes nothing; each registration still runs once.
        cts.requestCancellation();
        // Right after cancellation only the inline registrations have run, in registration order.
        // "posted" appears only after the looper idles.
        assertEquals(Arrays.asList("inline", "twice"), log);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inline", "twice", "posted"), log);
        assertThrows(CancellationException.class, token::throwIfCancellationRequested);
        // A registration made after cancellation runs at once, even the posted kind, with no idle
        // in between.
        token.register(() -> log.add("late"));
        assertEquals("late", log.get(3));
        // Passing true builds a source that starts already cancelled.
        assertTrue(new CancellationTokenSource(true).getToken().isCancellationRequested());
    }

    @Test
    public void linkedTokenFollowsItsSourcesAndFiresOnce() {
        CancellationTokenSource a = new CancellationTokenSource();
        CancellationTokenSource b = new CancellationTokenSource();
        // The linked token cancels when either source does. b cancels first, and a's later
        // cancellation must not call "fired" a second time.
        CancellationToken linked = CancellationUtils.link(a.getToken(), b.getToken());
        List<String> log = new ArrayList<>();
        linked.register(() -> log.add("fired"), false);
        linked.register(() -> log.add("closed"), false).close();
        assertFalse(linked.isCancellationRequested());
        b.requestCancellation();
        a.requestCancellation();
        assertTrue(linked.isCancellationRequested());
        assertThrows(CancellationException.class, linked::throwIfCancellationRequested);
        assertEquals(Arrays.asList("fired"), log);
    }

    @Test
    public void timeoutsFireAfterRealTime() {
        CancellationToken none = CancellationTokens.None;
        // A zero timeout returns the given token itself, and a negative timeout is rejected.
        assertSame(none, CancellationUtils.withTimeout(none, 0));
        assertThrows(IllegalArgumentException.class, () -> CancellationUtils.withTimeout(none, -1));
        // createWithTimeout(0) yields a token that is already cancelled, unlike withTimeout(none,
        // 0), which adds no timeout at all.
        assertTrue(CancellationUtils.createWithTimeout(0).isCancellationRequested());

        CancellationTokenSource cts = new CancellationTokenSource();
        // Cancelling the underlying token cancels the timed one at once, long before its 60 s
        // elapse.
        CancellationToken early = CancellationUtils.withTimeout(cts.getToken(), 60_000);
        cts.requestCancellation();
        assertTrue(early.isCancellationRequested());

        long start = System.currentTimeMillis();
        CancellationToken timed = CancellationUtils.withTimeout(none, 300);
        List<Long> firedAfter = new ArrayList<>();
        timed.register(() -> firedAfter.add(System.currentTimeMillis() - start));
        Await.pass(20);
        // At about 20 ms the 300 ms timeout has not yet fired.
        assertFalse(timed.isCancellationRequested());
        while (firedAfter.isEmpty() && System.currentTimeMillis() - start < 5000) Await.pass(10);
        assertTrue(timed.isCancellationRequested());
        // The loop above idles every 10 ms for up to 5 s until the posted registration runs, and
        // the recorded elapsed time must be at least 300 ms.
        assertTrue(firedAfter.get(0) >= 300);
    }
}
