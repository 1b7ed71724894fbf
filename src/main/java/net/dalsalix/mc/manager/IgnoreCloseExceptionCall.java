package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

final class IgnoreCloseExceptionCall implements Func1 {
    /**
     * Holds no state, so this single shared instance serves every use. The private constructor
     * prevents others.
     */
    static final Func1 INSTANCE = new IgnoreCloseExceptionCall();

    private IgnoreCloseExceptionCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreCloseException((Exception) obj);
    }
}
