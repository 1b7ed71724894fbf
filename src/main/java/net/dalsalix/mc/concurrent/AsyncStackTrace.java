package net.dalsalix.mc.concurrent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.utils.Log;

/**
 * Represents a stack trace which was captured (using <see cref="Capture"/>) and
 * can be continued (using <see cref="OverrideAsyncStack"/>. This allows to
 * analyze errors which occur some time after their causing call.
 */
public class AsyncStackTrace {

    private static final String LOG_TAG = AsyncStackTrace.class.getSimpleName();
    /**
     * Off by default, and nothing here switches it back off. While off, capture and
     * overrideAsyncStack return null and restore does nothing.
     */
    private static boolean ENABLED = false;
    /**
     * Per-thread chain of override frames; the head is the innermost active override.
     */
    private static ThreadLocal<AsyncStackTraceFrame> currentAsyncStackTraces = new ThreadLocal<>();

    private final Throwable capturePoint;
    private final int capturePointIgnoreFrames;

    public static void enableAsyncStateTrace() {
        ENABLED = true;
    }

    /** Captures the current thread state. */
    public static AsyncStackTrace capture(int ignoreFramesDoesNotIncludeMyOwnFrame) {
        if (!ENABLED)
            return null;

        // The Throwable is created in this method, so +1 skips this method's own frame.
        return fromThrowable(new Throwable(), ignoreFramesDoesNotIncludeMyOwnFrame + 1);
    }

    private static AsyncStackTrace fromThrowable(
            Throwable throwable, int ignoreFramesIncludingMyOwnFrame) {
        // The parent is the override frame active at capture time. It links this trace to the
        // trace being continued.
        return new AsyncStackTrace(
                throwable, ignoreFramesIncludingMyOwnFrame, currentAsyncStackTraces.get());
    }

    /**
     * Overrides the current async stack with the provided one, until <see cref="Restore"/>
     * is called with the returned value.
     */
    public static AsyncStackTraceFrame overrideAsyncStack(AsyncStackTrace asyncStackTraceState) {
        if (!ENABLED)
            return null;

        // Records the override point. Later captures under this override cut off the stack part
        // they share with it.
        Throwable t = new Throwable();
        AsyncStackTraceFrame oldState = currentAsyncStackTraces.get();
        currentAsyncStackTraces.set(new AsyncStackTraceFrame(asyncStackTraceState, t, oldState));
        // The returned frame must be passed to restore on this same thread.
        return oldState;
    }

    /**
     * Restore the old value of the current async stack, as returned by
     * <see cref="OverrideAsyncStack"/>.
     */
    public static void restore(AsyncStackTraceFrame asyncStackTraceFrame) {
        if (!ENABLED)
            return;

        AsyncStackTraceFrame current = currentAsyncStackTraces.get();

        // there was no current state:
        if (current == null) {
            Log.e(LOG_TAG, "Tried to restore async stack on wrong thread where no stack was saved.");
            return;
        }

        // make sure that OverrideAsyncStack and Restore did match up:
        {
            // A normal restore matches on the first step. A deeper match means inner overrides
            // were never restored; this is logged, but the restore still happens.
            boolean match = true;
            while (true) {
                if (current.previous == asyncStackTraceFrame)
                    break;
                else
                    match = false;

                // no direct match: we might have missed some restore calls
                current = current.previous;
                if (current == null)
                    break;
            }
            if (current == null) {
                // this happened if the returned state was from a different thread:
                Log.e(LOG_TAG, "Tried to restore async stack on wrong thread.");
                return;
            }
            if (!match) {
                Log.e(LOG_TAG, "Missed restoring async stack frame.");
            }
        }

        // Also discards any inner frames skipped above.
        currentAsyncStackTraces.set(asyncStackTraceFrame);
    }

    /**
     * Captures the sync context and the current async stack trace.
     */
    private AsyncStackTrace(
            Throwable capturePoint,
            int capturePointIgnoreFrames,
            AsyncStackTraceFrame parent) {

        this.capturePoint = capturePoint;
        this.capturePointIgnoreFrames = capturePointIgnoreFrames;
        this.parent = parent;
    }

    private final AsyncStackTraceFrame parent;

    /**
     * Returns a list of continuations.
     */
    public List<List<StackTraceElement>> getStackTrace() {
        List<List<StackTraceElement>> result = new ArrayList<>();
        AsyncStackTrace current = this;
        // Walks from the newest capture back to older ones. The walk ends when a capture has no
        // parent, or when the override continued no trace.
        while (current != null) {
            if (current.parent == null) {
                // first frame, return everything:
                StackTraceElement[] callStack = current.capturePoint.getStackTrace();
                // If more frames are ignored than the stack holds, this trace adds nothing.
                if (current.capturePointIgnoreFrames <= callStack.length)
                    result.add(Arrays.asList(callStack).subList(
                            current.capturePointIgnoreFrames,
                            callStack.length));
            } else {
                // Keeps only the frames above the override point's stack, minus the ignored top
                // frames.
                result.add(AsyncStackUtils.getStackDiff(
                        current.capturePoint.getStackTrace(),
                        current.parent.overridePoint.getStackTrace(),
                        current.capturePointIgnoreFrames));
            }
            current = current.parent == null ? null : (current.parent.asyncStackTraceToContinue);
        }

        return result;
    }

    /**
     * Returns the synchronous part of the stack trace.
     * This can be used to include the full capture point stack trace in logs.
     */
    @SuppressWarnings("squid:S00112")
    public StackTraceElement[] getCapturePointSyncStackTrace() { return capturePoint.getStackTrace(); }

    public void printStackTrace(PrintWriter printWriter)
    {
        List<List<StackTraceElement>> continuations = getStackTrace();

        boolean first = true;
        for (List<StackTraceElement> continuation : continuations) {
            if (continuation == null)
                continue;
            // A continuation made only of async frames prints empty but still gets a separator.
            continuation = AsyncStackUtils.trimAsyncFrames(continuation);

            if (!first) {
                // Separates continuations.
                printWriter.println("  <~>");
            } else {
                first = false;
            }

            for (StackTraceElement entry : continuation) {
                if (entry == null)
                    continue;
                printWriter.println("  at " + entry.toString());
            }
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static class AsyncStackTraceFrame {
        private final AsyncStackTrace asyncStackTraceToContinue;
        private final Throwable overridePoint;
        private final AsyncStackTraceFrame previous;

        private AsyncStackTraceFrame(
                AsyncStackTrace asyncStackTraceToContinue, Throwable overrideThrowable, AsyncStackTraceFrame previous) {
            this.asyncStackTraceToContinue = asyncStackTraceToContinue;
            this.overridePoint = overrideThrowable;
            this.previous = previous;
        }
    }
}
