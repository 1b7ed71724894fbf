package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

/**
 * Stateless, so one shared instance is reused. The argument must be an Exception or null.
 */
final class IgnoreCloseErrorCall implements Func1 {
    static final Func1 INSTANCE = new IgnoreCloseErrorCall();

    private IgnoreCloseErrorCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreCloseError((Exception) obj);
    }
}
