package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

/**
 * Stateless, so one shared instance is reused. The argument must be an Exception or null.
 */
final class CommandExecutionFacadeImpl$$Lambda$51 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$51();

    private CommandExecutionFacadeImpl$$Lambda$51() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreCloseError((Exception) obj);
    }
}
