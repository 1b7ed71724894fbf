/*
 * Sends log calls to android.util.Log and returns the int that Log returns. Without a throwable,
 * the message goes through println at the given priority. With a throwable, the matching level
 * method is chosen.
 */
package net.dalsalix.mc.utils;

public class AndroidLogger implements Logger {

    @Override
    public int println(int priority, String tag, String msg, Throwable t) {

        if (t == null) {
            return android.util.Log.println(priority, tag, msg);
        }
        else {
            switch (priority) {
            case android.util.Log.ASSERT:
                return android.util.Log.wtf(tag, msg, t);
            case android.util.Log.DEBUG:
                return android.util.Log.d(tag, msg, t);
            case android.util.Log.ERROR:
                return android.util.Log.e(tag, msg, t);
            case android.util.Log.INFO:
                return android.util.Log.i(tag, msg, t);
            case android.util.Log.VERBOSE:
                return android.util.Log.v(tag, msg, t);
            case android.util.Log.WARN:
                return android.util.Log.w(tag, msg, t);
            // A priority that matches none of the six levels, for example 0, is logged with Log.e.
            default:
                // Fall through.
            }

            return android.util.Log.e(tag, msg, t);
        }
    }

}
