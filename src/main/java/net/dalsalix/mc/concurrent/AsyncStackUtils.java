package net.dalsalix.mc.concurrent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class AsyncStackUtils {

    private AsyncStackUtils() {
    }

    /**
     * Counts equal frames from the bottom (array ends). A null array gives 0. Example: a=[x,m,r],
     * b=[y,m,r] gives 2.
     */
    public static <T> int countOverlappingFrames(T[] a, T[] b) {
        if (a == null || b == null) {
            return 0;
        }
        int aL = a.length;
        int bL = b.length;
        int la = Math.min(aL, bL);
        for(int i = 0; i < la; ++i) {
            T iA = a[aL - i - 1];
            T iB = b[bL - i - 1];
            // Identity is checked first. A null on only one side ends the match before equals is
            // called.
            if (iA != iB) {
                if (iA == null || iB == null) {
                    return i;
                }
                // noinspection SimplifiableIfStatement
                if (!iA.equals(iB)) {
                    return i;
                }
            }
        }
        return la;
    }

    /**
     * Returns the 'unique' diff of two stack traces (both upside down).
     * For example:
     *
     * !calling_lvl2{
     *   calling_lvl1(Class1Test.java:58)
     *   runZeroTransitionRunner(ZeroTransitionRunner.java:119)
     *   getBatchStatement(ZeroTransitionRunner.java:74)
     * !Test calling_lvl2(Class2Test.java:24)
     * }
     *
     * would result in:
     *
     * calling_lvl1(Class1Test.java:58)
     * runZeroTransitionRunner(ZeroTransitionRunner.java:119)
     * getBatchStatement(ZeroTransitionRunner.java:74)
     *
     */
    public static <T> List<T> getStackDiff(T[] a, T[] b, int ignoreFrames) {
        if (a == null || b == null) {
            throw new IllegalArgumentException();
        }
        int aL = a.length;
        int overlappingFrames = countOverlappingFrames(a, b);
        // Keeps subList from getting fromIndex > toIndex. Example: length 5, overlap 3, ignore 3
        // returns empty; ignore 2 gives subList(2, 2).
        if (aL < overlappingFrames + ignoreFrames) {
            return Collections.emptyList();
        }
        // The returned list is a view backed by a.
        return Arrays.asList(a)
            .subList(ignoreFrames, aL - overlappingFrames);
    }

    /**
     * Removes the leading and trailing frames of classes in the async package.
     * Returns an empty list if all frames belong to that package.
     */
    public static List<StackTraceElement> trimAsyncFrames(List<StackTraceElement> stackTraceToContinue) {
        String prefix = Async.class.getPackage().getName() + ".";
        boolean canBeSkipped = true;
        int nSkippedAtStart = 0;
        int nSkippedAtEnd = 0;
        // Null frames count as non-async. Example: [async, async, app, async] skips 2 at the start
        // and 1 at the end, leaving [app].
        for (StackTraceElement frame : stackTraceToContinue) {
            if (frame != null && frame.getClassName() != null && frame.getClassName().startsWith(prefix)) {
                if (canBeSkipped) {
                    // still within the leading run of async frames:
                    ++nSkippedAtStart;
                }
                // counts the current trailing run of async frames:
                ++nSkippedAtEnd;
            } else {
                canBeSkipped = false;
                nSkippedAtEnd = 0;
            }
        }
        if (canBeSkipped) {
            return Collections.emptyList();
        }
        return stackTraceToContinue.subList(nSkippedAtStart, stackTraceToContinue.size() - nSkippedAtEnd);
    }
}
