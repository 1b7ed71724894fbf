/*
 * Checks the core promise behaviour: continuations posted to the main looper, failure flow through
 * continue, finally and catch stages, cancelable wrappers, whenAll and whenAny, the loop helpers,
 * delays, worker execution and the first helpers. Promises come from PromiseSource or the Async
 * factories and are read through Await. Because Await idles the main looper until a result
 * appears, posted work only runs inside result, failure, settle or pass. Await.failure strips
 * AsyncException wrapping, so assertSame can match the exact exception instance that was thrown.
 */
package net.dalsalix.mc.concurrent;

import static net.dalsalix.mc.concurrent.Await.failure;
import static net.dalsalix.mc.concurrent.Await.result;
import static net.dalsalix.mc.concurrent.Await.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.KeyValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    @Test
    public void continuationsRunOnTheMainLooperAndPassFailuresThrough() {
        PromiseSource<Integer> source = new PromiseSource<>();
        List<String> log = new ArrayList<>();
        Promise<String> next = source.getPromise().continueOnUi(i -> {
            // Records which looper the continuation runs on; the log must later read "continue on
            // main".
            log.add("continue on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
            return "v" + i;
        });
        source.setResult(4);
        // setResult alone does not run the continuation; next only gets "v4" once result idles the
        // main looper.
        assertNull("continuations are posted, never run inline", next.getResult());
        assertEquals("v4", result(next));
        assertEquals(List.of("continue on main"), log);
        // A settled source rejects a second outcome. setResult throws IllegalStateException, while
        // trySetException returns false instead of throwing.
        assertThrows(IllegalStateException.class, () -> source.setResult(5));
        assertFalse(source.trySetException(new IOException()));

        // a failure skips continueOnUi, runs finallyOnUi and reaches catchOnUi
        IOException boom = new IOException("boom");
        // From a failed promise, continueOnUi's function is skipped but finallyOnUi's action still
        // runs. catchOnUi then receives an AsyncException whose getSyncSrcException is boom,
        // turning the failure into the value "boom".
        Promise<String> caught = Async.<Integer>PromiseFromException(boom)
                .continueOnUi(i -> { log.add("skipped"); return "x"; })
                .finallyOnUi(() -> log.add("finally"))
                .catchOnUi(e -> ((AsyncException) e).getSyncSrcException().getMessage());
        assertEquals("boom", result(caught));
        assertEquals(List.of("continue on main", "finally"), log);

        // a throwing continuation, finally or catch handler fails the chain with its own exception
        IllegalStateException mine = new IllegalStateException();
        // An exception thrown by the handler itself replaces the chain's outcome and is found
        // unchanged after unwrapping.
        assertSame(mine, failure(Async.PromiseFromResult(1).continueOnUi(i -> { throw mine; })));
        assertSame(mine, failure(Async.PromiseFromResult(1).finallyOnUi(() -> { throw mine; })));
        assertSame(mine, failure(Async.<Integer>PromiseFromException(boom).catchOnUi(e -> { throw mine; })));
        // The async variants wait on the promise their function returns, so a failed inner promise
        // fails the chain with that inner exception.
        assertSame(boom, failure(Async.PromiseFromResult(1).continueAsyncOnUi(i -> Async.PromiseFromException(boom))));
        assertSame(boom, failure(Async.PromiseFromResult(1).finallyAsyncOnUi(() -> Async.PromiseFromException(boom))));
        // When the inner promise succeeds, the chain completes and asConst replaces the value with
        // "k".
        assertEquals("k", result(Async.PromiseFromResult(1).finallyAsyncOnUi(Async::first).asConst("k")));
    }

    @Test
    public void cancelableEndsAtOnceOrAfterTheSourceDependingOnCleanup() {
        CancellationTokenSource cts = new CancellationTokenSource();
        PromiseSource<Integer> never = new PromiseSource<>();
        // With true, the wrapper fails as soon as the token is cancelled, even though never is
        // never settled.
        Promise<Integer> cleanup = never.getPromise().cancelable(cts.getToken(), true);
        PromiseSource<Integer> late = new PromiseSource<>();
        Promise<Integer> waiting = late.getPromise().cancelable(cts.getToken(), false);
        cts.requestCancellation();
        assertTrue(failure(cleanup) instanceof CancellationException);
        Await.pass(20);
        // With false, the wrapper stays pending after cancellation until its source settles.
        assertNull(waiting.getResult());
        late.setResult(1);
        // The wrapper then fails with CancellationException even though the source succeeded.
        assertTrue(failure(waiting) instanceof CancellationException);
        // An uncancelled token passes an already settled value through unchanged.
        assertEquals(Integer.valueOf(2), result(Async.PromiseFromResult(2).cancelable(new CancellationTokenSource().getToken(), true)));
    }

    @Test
    public void whenAllKeepsInputOrderAndWhenAnyTakesTheFirst() {
        PromiseSource<String> a = new PromiseSource<>();
        PromiseSource<String> b = new PromiseSource<>();
        PromiseSource<String> c = new PromiseSource<>();
        Promise<List<String>> all = Async.whenAll(a.getPromise(), b.getPromise(), c.getPromise());
        Promise<KeyValuePair<Integer, AsyncResult<? extends String>>> any = Async.whenAny(a.getPromise(), b.getPromise(), c.getPromise());
        c.setResult("c");
        b.setResult("b");
        // c settles first, so whenAny reports index 2 with c's value. whenAll stays pending until
        // a settles, then lists values in argument order, not settle order.
        assertEquals(Integer.valueOf(2), result(any).getKey());
        assertEquals("c", result(any).getValue().get());
        assertNull(all.getResult());
        a.setResult("a");
        assertEquals(Arrays.asList("a", "b", "c"), result(all));

        // the first failure in list order fails whenAll; whenAny carries a failure inside the pair
        IOException first = new IOException("first");
        List<Promise<Integer>> promises = Arrays.asList(Async.PromiseFromResult(1),
                Async.PromiseFromException(first), Async.PromiseFromException(new IOException("second")));
        // whenAll fails with the first failure in list order, at index 1, not the later "second"
        // one.
        assertSame(first, failure(Async.whenAll(promises)));
        // whenAny still succeeds when the winner failed: the pair holds index 0 and an AsyncResult
        // whose get throws AsyncException.
        KeyValuePair<Integer, AsyncResult<? extends String>> pair = result(Async.<String>whenAny(Async.<String>PromiseFromException(first)));
        assertEquals(Integer.valueOf(0), pair.getKey());
        assertThrows(AsyncException.class, () -> pair.getValue().get());
        // On empty input, whenAll yields an empty list and whenAny yields null.
        assertEquals(Collections.emptyList(), result(Async.whenAll(Collections.<Promise<String>>emptyList())));
        assertNull(result(Async.whenAny(Collections.<Promise<String>>emptyList())));
    }

    @Test
    public void loopsRunUntilBreakFailureOrCancellation() {
        List<Integer> seen = new ArrayList<>();
        Promise<Void> loop = Async.loopAsync(() -> {
            // The size is appended before it is checked, so passes add 0, 1 and 2. The third pass
            // sees size 3 and returns Break, leaving [0, 1, 2].
            seen.add(seen.size());
            return Async.PromiseFromResult(seen.size() < 3 ? LoopResult.Continue : LoopResult.Break);
        });
        settle(loop).get();
        assertEquals(Arrays.asList(0, 1, 2), seen);

        IOException boom = new IOException();
        assertSame(boom, failure(Async.loopAsync(() -> Async.PromiseFromException(boom))));

        CancellationTokenSource cts = new CancellationTokenSource();
        // The body cancels the token yet asks to continue, and the loop ends with
        // CancellationException rather than running on.
        Promise<Void> endless = Async.loopAsync(() -> {
            cts.requestCancellation();
            return Async.PromiseFromResult(LoopResult.Continue);
        }, cts.getToken());
        assertTrue(failure(endless) instanceof CancellationException);

        List<Integer> indices = new ArrayList<>();
        // forAsync(3, ...) passes indices 0, 1 and 2 in order.
        settle(Async.forAsync(3, i -> { indices.add(i); return Async.PromiseFromResult(LoopResult.Continue); })).get();
        assertEquals(Arrays.asList(0, 1, 2), indices);

        List<String> visited = new ArrayList<>();
        IOException checked = new IOException("checked");
        // visit throws a checked exception for "c" and returns Break for "x".
        Func1<String, Promise<LoopResult>, Exception> visit = s -> {
            if (s.equals("c")) throw checked;
            visited.add(s);
            return Async.PromiseFromResult(s.equals("x") ? LoopResult.Break : LoopResult.Continue);
        };
        // In [a, x, c], the Break from x ends the loop before c is reached, so nothing is thrown.
        settle(Async.foreachAsync(Arrays.asList("a", "x", "c"), visit)).get();
        assertEquals(Arrays.asList("a", "x"), visited);
        // In [b, c, d], b is visited, c throws and fails the loop, and d is never visited, leaving
        // the shared list [a, x, b].
        assertSame(checked, failure(Async.foreachAsync(Arrays.asList("b", "c", "d"), visit)));
        assertEquals(Arrays.asList("a", "x", "b"), visited);
        // foreachResAsync collects each body's value in input order, so [1, 2] gives [2, 4].
        assertEquals(Arrays.asList(2, 4), result(Async.foreachResAsync(Arrays.asList(1, 2), i -> Async.PromiseFromResult(i * 2))));
    }

    @Test
    public void aWorkerThrowingOnALaterPassFailsTheLoop() {
        IllegalStateException boom = new IllegalStateException();
        // The body throws on the second pass rather than the first, and the same instance must
        // still surface as the loop's failure.
        assertSame(boom, failure(Async.forAsync(3, i -> {
            if (i == 1) throw boom;
            return Async.PromiseFromResult(LoopResult.Continue);
        })));
    }

    @Test
    public void delayUsesRealTimeAndCanBeCancelled() {
        long start = System.currentTimeMillis();
        // settle sleeps in 5 ms steps between idles, so the 150 ms delay elapses in real time.
        settle(Async.delayAsync(150)).get();
        assertTrue(System.currentTimeMillis() - start >= 150);

        CancellationTokenSource cts = new CancellationTokenSource();
        // A one-minute delay cancelled straight away fails with CancellationException without
        // waiting out the delay.
        Promise<Void> delay = Async.delayAsync(60_000, cts.getToken());
        cts.requestCancellation();
        assertTrue(failure(delay) instanceof CancellationException);

        // worker results come back on the main looper
        Promise<Boolean> onWorker = Async.executeAsync(() -> Looper.myLooper() == Looper.getMainLooper());
        // The callable runs off the main looper, so it returns false.
        assertEquals(false, result(onWorker));
    }

    @Test
    public void firstRunsAtOnceAndTurnsExceptionsIntoFailedPromises() {
        List<String> log = new ArrayList<>();
        // The cast selects the Action overload. The action has run before first returns, since the
        // log is checked before any idling, and the promise holds null.
        Promise<Void> ran = Async.first((Action<RuntimeException>) () -> log.add("ran"));
        assertEquals(List.of("ran"), log);
        assertNull(result(ran));
        assertEquals("v", result(Async.first(() -> "v")));
        IOException boom = new IOException();
        // Checked exceptions thrown by the action or function become failed promises instead of
        // being thrown.
        assertSame(boom, failure(Async.first((Action<Exception>) () -> { throw boom; })));
        assertSame(boom, failure(Async.first((Func<String, Exception>) () -> { throw boom; })));
        PromiseSource<String> source = new PromiseSource<>();
        // firstAsync hands back the function's own promise.
        assertSame(source.getPromise(), Async.firstAsync(source::getPromise));
        // An exception thrown by the function is thrown to the caller rather than turned into a
        // failed promise.
        assertThrows(IllegalStateException.class, () -> Async.firstAsync(() -> { throw new IllegalStateException(); }));
    }
}
