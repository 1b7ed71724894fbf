/*
 * Hook that may replace a named scheduler with another instance.
 */
package net.dalsalix.mc.concurrent;

public interface AsyncSchedulerInterceptor {

    AsyncScheduler intercept(
            AsyncScheduler originalInstance,
            String name
    );

}
