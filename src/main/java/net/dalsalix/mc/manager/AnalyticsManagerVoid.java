package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.AnalyticsEvent;

/**
 * Provides an implementation of {@link AnalyticsManager} which simply ignores all analytics commands.
 */
public class AnalyticsManagerVoid implements AnalyticsManager {

    @Override
    public void logHandledException(Throwable t) {
        // Do nothing
    }

    @Override
    public void logEvent(AnalyticsEvent e) {
        // Do nothing
    }

    @Override
    public void logView(String viewPath) {
        // Do nothing
    }

    /**
     * Ignores the timing event, like every other method here.
     */
    @Override
    public void logTiming(AnalyticsEvent event) {

    }
}
