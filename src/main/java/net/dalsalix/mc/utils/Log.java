/*
 * Static logging methods that map d, i, w and e to Android's DEBUG, INFO, WARN and ERROR
 * priorities and hand tag, message and throwable to one shared Logger.
 */
package net.dalsalix.mc.utils;

/**
 * Static logging facade of the SDK; every call goes to the current {@link Logger}, by default an
 * {@link AndroidLogger}.
 */
public final class Log {

    /**
     * Created once at class load and never replaced, so every call in the process goes to this
     * AndroidLogger.
     */
    private static final Logger logger = new AndroidLogger();

    private Log() {
    }

    /**
     * Two-argument forms pass a null throwable; each method returns the logger's println result
     * unchanged.
     */
    public static int d(String tag, String msg) {
        return d(tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable t) {
        return logger.println(android.util.Log.DEBUG, tag, msg, t);
    }

    public static int i(String tag, String msg) {
        return i(tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable t) {
        return logger.println(android.util.Log.INFO, tag, msg, t);
    }

    public static int w(String tag, String msg) {
        return w(tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable t) {
        return logger.println(android.util.Log.WARN, tag, msg, t);
    }

    public static int e(String tag, String msg) {
        return e(tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable t) {
        return logger.println(android.util.Log.ERROR, tag, msg, t);
    }
}
