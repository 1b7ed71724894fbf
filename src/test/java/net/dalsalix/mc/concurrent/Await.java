package net.dalsalix.mc.concurrent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Test helper: idles the main looper (and waits real time for delays) until a promise settles. */
public final class Await {

    private Await() {
    }

    public static <T> AsyncResult<? extends T> settle(Promise<T> promise) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            AsyncResult<? extends T> result = promise.getResult();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("promise did not settle");
            sleep(5);
        }
    }

    public static <T> T result(Promise<T> promise) {
        return settle(promise).get();
    }

    /** The promise's exception, unwrapped from its AsyncException layers. */
    public static Exception failure(Promise<?> promise) {
        try {
            settle(promise).get();
        } catch (AsyncException e) {
            return e.getSyncSrcException();
        }
        throw new AssertionError("promise did not fail");
    }

    /** Waits real time, then runs what became due on the main looper. */
    public static void pass(long millis) {
        sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
