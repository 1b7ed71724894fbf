/*
 * Wraps an exception that crossed asynchronous steps together with the point where it was caught,
 * and prints one combined trace for it. getSyncSrcException walks through nested AsyncExceptions
 * to the first other cause. Printing writes a header naming every class in the cause chain, ending
 * with the root message. It then writes each cause's frames trimmed against the trace that
 * captured it, separated by "---", and finally the catch point's async trace.
 */
package net.dalsalix.mc.concurrent;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class AsyncException extends RuntimeException
{
    private static final long serialVersionUID = 1;

    private final AsyncStackTrace catchPoint;

    public AsyncException(Exception ex, AsyncStackTrace asyncCatchPoint) {

        super(ex);
        catchPoint = asyncCatchPoint;

    }

    public Exception getSyncSrcException() {

        Exception exc = this;
        do {
            // A null cause also ends the loop, so null is returned when the chain holds only
            // AsyncExceptions.
            exc = (Exception) exc.getCause();
        } while (exc instanceof AsyncException);
        return exc;
    }

    @Override
    public void printStackTrace(PrintStream ps) {

        PrintWriter writer = new PrintWriter(ps, false);
        try {
            printException(writer);
        }
        finally {
            writer.flush();
        }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {

        printException(pw);
    }

    private void printException(PrintWriter pw) {

        printExceptionHeader(pw);
        printExceptionBody(pw);
    }

    private void printExceptionHeader(PrintWriter pw) {

        Throwable exc = this;
        while (true) {
            pw.print(exc.getClass().getName() + ": ");

            // The self-cause check stops endless looping; for example, an AsyncException caused by
            // IOException "x" prints "…AsyncException: java.io.IOException: x".
            if (exc.getCause() == null || exc.getCause() == exc) {
                break;
            }
            else {
                exc = exc.getCause();
            }
        }

        pw.println(exc.getMessage());
    }

    private void printExceptionBody(PrintWriter pw) {

        if (catchPoint == null) {
            printInnerExceptionBodys(pw, null, this);
            return;
        }

        // The catch points of outer AsyncExceptions are skipped; only the innermost one's cause
        // and catch point are printed.
        if (getCause() instanceof AsyncException) {
            AsyncException innerEx = (AsyncException) this.getCause();
            innerEx.printExceptionBody(pw);
        }
        else {
            StackTraceElement[] syncCapturePointTrace = catchPoint.getCapturePointSyncStackTrace();
            printInnerExceptionBodys(pw,
                    syncCapturePointTrace,
                    this.getCause());

            printAsyncStackTrace(pw);
        }
    }

    private void printAsyncStackTrace(PrintWriter pw) {

        catchPoint.printStackTrace(pw);
    }

    private void printInnerExceptionBodys(PrintWriter pw,
                                          StackTraceElement[] captureSyncStackTrace,
                                          Throwable ex) {

        if (ex == null) {
            return;
        }

        // Recursing first prints the deepest cause first, each diffed against its wrapper's frames
        // so that shared frames are not repeated.
        if (ex.getCause() != ex) {
            printInnerExceptionBodys(pw, ex.getStackTrace(), ex.getCause());
        }

        List<StackTraceElement> stackTrace = captureSyncStackTrace == null
                ? Arrays.asList(ex.getStackTrace())
                : AsyncStackUtils.getStackDiff(ex.getStackTrace(), captureSyncStackTrace, 0);

        if (stackTrace != null) {
            for (StackTraceElement stackElem : AsyncStackUtils.trimAsyncFrames(stackTrace)) {

                if (stackElem != null) {
                    pw.println("  at " + stackElem.toString());
                }
            }
        }

        pw.println("---");
    }
}
