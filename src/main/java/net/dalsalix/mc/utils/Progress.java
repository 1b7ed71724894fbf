package net.dalsalix.mc.utils;

/**
 * Reports progress information. Progress is represented as a Float
 * between 0..1 with 0 meaning nothing has been done and 1 meaning all has
 * been done.
 * A null progress represents an unknown progress.
 */
public class Progress {
    private final Action1<Float, RuntimeException> parent;
    /**
     * Starts at 0. Null means unknown, and add keeps it null.
     */
    private Float current = 0f;

    public Progress(Action1<Float, RuntimeException> parent) {
        this.parent = parent;
    }

    public Float getCurrent() {
        return current;
    }

    /**
     * Add the specified new progress.
     * If the current progress is unknown, the new progress remains unknown.
     * Otherwise current progress should be between 0..1,
     * @param inc Amount of new progress.
     */
    public void add(float inc) {
        if (current != null) {
            // Example: current 0.25 and add(0.5) reports 0.75. No clamping to 1 is done.
            report(current + inc);
        }
    }

    /**
     * Report the new progress.
     * @param current New progress.
     */
    public void report(Float current) {
        this.current = current;
        // Every report goes to the parent, including null and repeated values.
        parent.invoke(this.current);
    }

    /**
     * Creates a Progress which is scaled by the specified value.
     * A value of 2 means, that additional progress observed by the
     * returned progress thread must be divided by 2 before being
     * forwarded to the parent progress thread.
     */
    public static Progress createScaled(final Action1<Float, RuntimeException> parent, final float maxValue) {
        return new Progress(new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float value) throws RuntimeException {
                // Example with maxValue 4: a report of 2 reaches the parent as 0.5. A maxValue of
                // 0 gives Infinity or NaN under float division.
                parent.invoke(value == null ? null : value / maxValue);
            }
        });
    }

    /**
     * Reports the progress of a sub-task.
     * @param maxInc Maximum progress that is attributed to the sub-task.
     * @return { @link Action1 } which accepts progress data between
     * 0..1 which will be scaled so that it makes up maxInc of
     * the parent's progress.
     */
    public Action1<Float, RuntimeException> child(float maxInc) {
        // The base is captured now, so child reports are relative to progress at creation time.
        // Example: current 0.2, child(0.5), child reports 0.4, result 0.2 + 0.2 = 0.4. Two
        // children created at the same point overwrite each other instead of adding up.
        final Float base = current;
        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float perc) throws RuntimeException {
                // A null from the child leaves the current progress unchanged.
                if(perc == null)
                    return;
                report(base == null || perc == null ? null : (base + perc * maxInc));
            }
        };
    }

    /**
     * Forwards values unscaled, including null.
     */
    public Action1<Float, RuntimeException> asFunc() {
        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float arg) throws RuntimeException {
                report(arg);
            }
        };
    }
}
