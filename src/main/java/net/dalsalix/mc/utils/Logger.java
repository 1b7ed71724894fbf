package net.dalsalix.mc.utils;

/**
 * Minimalistic logger interface.
 *
 * Similar to the android systems logging class. This is used
 * to not create too many dependencies from our library code to Android.
 */
public interface Logger
{
    /**
     * Provides all information as a singe method call.
     *
     * @param priority      Importance of this log message (1 == VERBOSE, 7 = ASSERT).
     *                      See the android middleware for a parallel table.
     * @param tag           The tag with which the log file gets filtered.
     * @param message       The log message.
     * @param throwable     The exception that caused a problem.
     * @return              Integer value chosen at the descrition of the androids system log.
     */
    int println(int priority, String tag, String message, Throwable throwable);
}
