/*
 * Exercises AsyncQueue, AsyncMutex and AsyncDeStresser under Robolectric, reading every promise
 * through Await, which idles the main looper and sleeps real time until a result is present. One
 * queue is walked through immediate dequeues, cancelled and waiting dequeuers, a timed-out wait
 * and clearing. The mutex test checks that entry is exclusive and that a double release is
 * refused. The de-stresser tests check the gap between calls, the limit on waiting calls and
 * ordering around a cancelled waiting call. Timing assertions read the wall clock.
 */
package net.dalsalix.mc.concurrent;

import static net.dalsalix.mc.concurrent.Await.failure;
import static net.dalsalix.mc.concurrent.Await.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.utils.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class AsyncQueueTest {

    @Test
    public void dequeueWaitsTimesOutOrIsCancelled() {
        AsyncQueue<String> queue = new AsyncQueue<>();
        queue.enqueue("a");
        // The first dequeueAsync argument is a wait in milliseconds. With 0, a queued item comes
        // back wrapped in a Holder, even a queued null. An empty queue settles at once with a null
        // Holder, so a null value and an empty queue stay distinguishable.
        queue.enqueue(null);
        assertEquals("a", result(queue.dequeueAsync(0L, CancellationTokens.None)).value);
        assertNull("a queued null comes in a holder", result(queue.dequeueAsync(0L, CancellationTokens.None)).value);
        assertNull("empty, no wait", result(queue.dequeueAsync(0L, CancellationTokens.None)));

        CancellationTokenSource cts = new CancellationTokenSource();
        // A null wait means no time limit, so both dequeuers stay pending on the empty queue.
        // After the first is cancelled, "b" must reach the second rather than being consumed by
        // the cancelled one.
        Promise<Holder<String>> cancelled = queue.dequeueAsync(null, cts.getToken());
        Promise<Holder<String>> waiting = queue.dequeueAsync(null, CancellationTokens.None);
        cts.requestCancellation();
        assertTrue(failure(cancelled) instanceof CancellationException);
        queue.enqueue("b");
        assertEquals("the cancelled waiter is skipped", "b", result(waiting).value);

        long start = System.currentTimeMillis();
        // A 100 ms wait on an empty queue settles with a null Holder, no earlier than 100 ms after
        // start.
        assertNull(result(queue.dequeueAsync(100L, CancellationTokens.None)));
        assertTrue(System.currentTimeMillis() - start >= 100);

        Promise<Holder<String>> pending = queue.dequeueAsync(null, CancellationTokens.None);
        // clearAndCancelPending fails pending dequeuers with CancellationException and also drops
        // queued items. That is why "c", enqueued before the second clear, is gone and the next
        // zero-wait dequeue yields null.
        queue.clearAndCancelPending();
        assertTrue(failure(pending) instanceof CancellationException);
        queue.enqueue("c");
        queue.clearAndCancelPending();
        assertNull(result(queue.dequeueAsync(0L, CancellationTokens.None)));
    }

    @Test
    public void mutexAdmitsOneHolderAtATime() {
        AsyncMutex mutex = new AsyncMutex();
        AsyncMutex.Handle first = result(mutex.enterAsync(CancellationTokens.None));
        Promise<AsyncMutex.Handle> second = mutex.enterAsync(CancellationTokens.None);
        // After 20 ms of real time and an idled looper, the second entrant still has no handle
        // because first is held.
        Await.pass(20);
        assertNull(second.getResult());
        first.release();
        // A second release of the same handle throws IllegalStateException and, as third shows,
        // must not free the mutex while h holds it.
        assertThrows(IllegalStateException.class, first::release);
        AsyncMutex.Handle h = result(second);
        Promise<AsyncMutex.Handle> third = mutex.enterAsync(CancellationTokens.None);
        Await.pass(20);
        assertNull("a double release must not admit a second holder", third.getResult());
        h.release();
        result(third);
    }

    @Test
    public void deStresserKeepsTheGapAndLimitsWaitingCalls() {
        // The arguments give a 150 ms gap and room for one waiting call. a starts at once and b
        // takes the only waiting slot, so c fails at once with IllegalStateException.
        AsyncDeStresser deStresser = new AsyncDeStresser(150, 1);
        List<Long> starts = new ArrayList<>();
        PromiseSource<String> firstCall = new PromiseSource<>();
        Promise<String> a = deStresser.runAsync(() -> { starts.add(System.currentTimeMillis()); return firstCall.getPromise(); }, CancellationTokens.None);
        Promise<String> b = deStresser.runAsync(() -> { starts.add(System.currentTimeMillis()); return Async.PromiseFromResult("b"); }, CancellationTokens.None);
        Promise<String> c = deStresser.runAsync(() -> Async.PromiseFromResult("c"), CancellationTokens.None);
        assertTrue(failure(c) instanceof IllegalStateException);
        Await.pass(50);
        // Only a has started, since b waits for a's promise to settle.
        assertEquals(1, starts.size());
        long firstEnd = System.currentTimeMillis();
        firstCall.setResult("a");
        assertEquals("a", result(a));
        assertEquals("b", result(b));
        // firstEnd is read just before a's result is set, so b's start must come at least 150 ms
        // after a ended, not after a started.
        assertTrue(starts.get(1) - firstEnd >= 150);

        // with nothing in flight the gap still counts from the last end
        long bEnd = System.currentTimeMillis();
        result(deStresser.runAsync(() -> { starts.add(System.currentTimeMillis()); return Async.first(); }, CancellationTokens.None));
        assertTrue(starts.get(2) - bEnd >= 100);
    }

    @Test
    public void deStresserKeepsCallsInOrderWhenAWaitingOneIsCancelled() {
        // With no gap and up to five waiting calls, only ordering is under test. The first call
        // stays in flight while b is queued and then cancelled.
        AsyncDeStresser deStresser = new AsyncDeStresser(0, 5);
        PromiseSource<String> firstCall = new PromiseSource<>();
        deStresser.runAsync(firstCall::getPromise, CancellationTokens.None);
        CancellationTokenSource cts = new CancellationTokenSource();
        Promise<String> cancelled = deStresser.runAsync(() -> Async.PromiseFromResult("b"), cts.getToken());
        cts.requestCancellation();
        Await.pass(20);
        List<String> started = new ArrayList<>();
        Promise<String> c = deStresser.runAsync(() -> { started.add("c"); return Async.PromiseFromResult("c"); }, CancellationTokens.None);
        Await.pass(20);
        // c, queued behind the cancelled b, must not start while the first call is still in
        // flight.
        assertEquals("waits for the first call", List.of(), started);
        firstCall.setResult("a");
        // Once the first call settles, c runs and returns its value, and the cancelled b fails
        // with CancellationException.
        assertEquals("c", result(c));
        assertTrue(failure(cancelled) instanceof CancellationException);
    }
}
