package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Func1;

/**
 * Holds no state, so the single shared INSTANCE serves every caller. The argument must be a List.
 */
final class FirstResponseCall implements Func1 {
    static final Func1 INSTANCE = new FirstResponseCall();

    private FirstResponseCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.firstResponse((List) obj);
    }
}
