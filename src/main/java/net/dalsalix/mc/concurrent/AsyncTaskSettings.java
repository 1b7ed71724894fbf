/*
 * Holds task options, at present only the async stack trace flag, with a per-thread current value
 * that falls back to a shared default where the flag is true.
 */
package net.dalsalix.mc.concurrent;

public class AsyncTaskSettings {

    private static final AsyncTaskSettings DEFAULT_SETTINGS = new AsyncTaskSettings(true);

    private static ThreadLocal<AsyncTaskSettings> currentSettings = new ThreadLocal<>();

    public static AsyncTaskSettings getCurrent() {
        // A thread that never set a value, or set null, gets DEFAULT_SETTINGS.
        AsyncTaskSettings v = currentSettings.get();
        return v == null ? DEFAULT_SETTINGS : v;
    }

    public static void setCurrent(AsyncTaskSettings v) {
        currentSettings.set(v);
    }

    /**
     * Null means unspecified, so withValues keeps the other side's value.
     */
    private final Boolean asyncStackTraceEnabled;

    public AsyncTaskSettings(Boolean asyncStackTraceEnabled) {
        this.asyncStackTraceEnabled = asyncStackTraceEnabled;
    }

    public Boolean getAsyncStackTraceEnabled() { return this.asyncStackTraceEnabled; }

    /**
     * The override's flag wins when non-null: this true with override null gives true, with
     * override false gives false.
     */
    public AsyncTaskSettings withValues(AsyncTaskSettings override) {
        return new AsyncTaskSettings(
                override.getAsyncStackTraceEnabled() != null
                        ? override.getAsyncStackTraceEnabled()
                        : getAsyncStackTraceEnabled());
    }

    public static class Builder
    {
        private Boolean asyncStackTraceEnabled;

        public Builder setAsyncStackTraceEnabled(boolean asyncStackTraceEnabled) {
            this.asyncStackTraceEnabled = asyncStackTraceEnabled;
            return this;
        }

        /**
         * If the setter was never called, the flag is null.
         */
        public AsyncTaskSettings build() {
             return new AsyncTaskSettings(
                     asyncStackTraceEnabled);
        }
    }
}
