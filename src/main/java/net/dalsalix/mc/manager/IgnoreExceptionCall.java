package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

/**
 * Stateless exception handler shared through INSTANCE. It accepts any Exception subtype.
 */
final class IgnoreExceptionCall implements Func1 {
    static final Func1 INSTANCE = new IgnoreExceptionCall();

    private IgnoreExceptionCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreException((Exception) obj);
    }
}
