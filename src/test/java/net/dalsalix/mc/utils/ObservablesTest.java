/*
 * Checks the observable helpers: synchronous and asynchronous observer subjects with an adapter,
 * the ExpiringMap with its fixed items and change notifications, and scaled Progress. Each test
 * records what the observers receive in a list and compares the whole list at the end, so both
 * order and count matter.
 */
package net.dalsalix.mc.utils;

import static net.dalsalix.mc.concurrent.Await.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Await;
import net.dalsalix.mc.concurrent.PromiseSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObservablesTest {

    @Test
    public void subjectsNotifyInOrderUntilClosedOrStopped() {
        ObserverSubject<Integer> subject = new ObserverSubject<>();
        List<String> log = new ArrayList<>();
        Action1<Integer, RuntimeException> first = i -> log.add("first " + i);
        subject.getObservable().addObserver(first);
        // Registering the same observer twice still gives one call per invoke, since the log holds
        // "first 1" only once.
        subject.getObservable().addObserver(first);
        ObserverRegistration second = subject.getObservable().addObserver(i -> log.add("second " + i));
        // the adapter maps, and a null holder drops the value
        new ObservableAdapter<Integer, String>(subject.getObservable(), i -> i > 1 ? new Holder<>("#" + i) : null)
                .addObserver(s -> log.add("adapted " + s));
        // Value 1 maps to a null holder, so the adapted observer receives nothing for it.
        subject.invoke(1);
        // Closing a registration stops only that observer, so value 2 still reaches first and the
        // adapter.
        second.close();
        subject.invoke(2);
        assertEquals(Arrays.asList("first 1", "second 1", "first 2", "adapted #2"), log);

        AsyncObserverSubject<String> async = new AsyncObserverSubject<>();
        List<String> calls = new ArrayList<>();
        PromiseSource<Boolean> slow = new PromiseSource<>();
        // Observer a returns a promise that completes later, and it is set to false before any
        // invoke.
        async.getObservable().addObserver(s -> { calls.add("a " + s); return slow.getPromise(); });
        // Observer b answers true only for "stop".
        async.getObservable().addObserver(s -> { calls.add("b " + s); return Async.PromiseFromResult("stop".equals(s)); });
        ObserverRegistration c = async.getObservable().addObserver(s -> { calls.add("c " + s); return Async.PromiseFromResult(false); });
        slow.setResult(false);
        // All three observers answer false, so all of them run in order and the result is false.
        assertFalse(result(async.invoke("go")));
        // b answers true, so c is not called and the invoke yields true.
        assertTrue(result(async.invoke("stop")));
        c.close();
        assertFalse(result(async.invoke("go")));
        assertEquals(Arrays.asList("a go", "b go", "c go", "a stop", "b stop", "a go", "b go"), calls);
        // A subject with no observers yields false.
        assertFalse(result(new AsyncObserverSubject<String>().invoke("none")));
    }

    @Test
    public void expiringMapDropsStaleItemsButKeepsFixedOnes() {
        // Items expire after about 100 ms unless they are fixed.
        ExpiringMap<String, String> map = new ExpiringMap<>(100);
        List<Map<String, String>> changes = new ArrayList<>();
        map.getObservable().addObserver(changes::add);
        map.put("a", "1");
        map.put("b", "2");
        // Writing an equal value again sends no change notification, and neither do the fixItem
        // calls below, including one for an absent key, so changes stays at 2.
        map.put("b", "2");
        map.fixItem("b");
        map.fixItem("absent");
        assertEquals(2, changes.size());
        long start = System.currentTimeMillis();
        while (map.get("a") != null && System.currentTimeMillis() - start < 5000) Await.pass(20);
        assertNull(map.get("a"));
        // The expiry took at least the 100 ms the map was built with.
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertEquals("2", map.get("b"));
        // The third notification is the map after "a" left, holding only the fixed "b".
        assertEquals(Map.of("b", "2"), changes.get(2));

        map.put("b", "3");
        Await.pass(300);
        assertEquals("a fixed item stays fixed when overwritten", "3", map.get("b"));
        // Once unfixed, "b" expires like any other item, and the last notification shows an empty
        // map.
        map.unfixItem("b");
        while (map.get("b") != null && System.currentTimeMillis() - start < 5000) Await.pass(20);
        assertEquals(Map.of(), changes.get(changes.size() - 1));
        map.put("c", "x");
        map.clear();
        // clear() empties the map right away.
        assertEquals(Map.of(), map.asMap());
    }

    @Test
    public void progressScalesChildrenIntoTheParent() {
        List<Float> reported = new ArrayList<>();
        // Progress with a total of 4, reported to the consumer as fractions of that total.
        Progress progress = Progress.createScaled(reported::add, 4f);
        progress.report(1f);
        // The child spans the next 2 units, starting from the current value of 1.
        Action1<Float, RuntimeException> child = progress.child(2f);
        child.invoke(0.5f);
        child.invoke(null);
        progress.add(1f);
        progress.report(null);
        progress.add(1f);
        progress.asFunc().invoke(4f);
        // With a total of 4, report(1) gives 0.25; the child's 0.5 gives (1 + 0.5·2)/4 = 0.5; then
        // 3/4 = 0.75; report(null) passes null through; asFunc(4) ends at 4/4 = 1, which
        // getCurrent also shows.
        assertEquals(Arrays.asList(0.25f, 0.5f, 0.75f, null, 1f), reported);
        assertEquals(Float.valueOf(4f), progress.getCurrent());
    }
}
