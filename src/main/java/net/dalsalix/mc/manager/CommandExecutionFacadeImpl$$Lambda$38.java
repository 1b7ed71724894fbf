package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

final class CommandExecutionFacadeImpl$$Lambda$38 implements Func1 {
    /**
     * Holds no state, so this single shared instance serves every use. The private constructor
     * prevents others.
     */
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$38();

    private CommandExecutionFacadeImpl$$Lambda$38() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreCloseException((Exception) obj);
    }
}
