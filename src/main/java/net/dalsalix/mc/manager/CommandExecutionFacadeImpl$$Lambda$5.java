package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.utils.Func1;

final class CommandExecutionFacadeImpl$$Lambda$5 implements Func1 {
    /**
     * Stateless, so one shared instance is reused. The argument must be a CommandResult or null.
     */
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$5();

    private CommandExecutionFacadeImpl$$Lambda$5() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.extractRebindResponse((CommandResult) obj);
    }
}
