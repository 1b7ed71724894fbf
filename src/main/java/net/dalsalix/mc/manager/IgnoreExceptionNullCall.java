package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

final class IgnoreExceptionNullCall implements Func1 {
    /**
     * Stateless, so one shared instance is reused. The private constructor prevents others.
     */
    static final Func1 INSTANCE = new IgnoreExceptionNullCall();

    private IgnoreExceptionNullCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreExceptionNull((Exception) obj);
    }
}
