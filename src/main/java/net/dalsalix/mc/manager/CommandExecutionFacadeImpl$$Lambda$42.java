package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

final class CommandExecutionFacadeImpl$$Lambda$42 implements Func1 {
    /**
     * Stateless, so one shared instance is reused. The private constructor prevents others.
     */
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$42();

    private CommandExecutionFacadeImpl$$Lambda$42() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreExceptionNull((Exception) obj);
    }
}
