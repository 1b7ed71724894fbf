package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless, so one shared $instance is used. Each CommandResult goes through the static helper.
 */
final class CommandExecutionFacadeImpl$$Lambda$17 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$17();

    private CommandExecutionFacadeImpl$$Lambda$17() {
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return CommandExecutionFacadeImpl.checkCommandResult((CommandResult) obj);
    }
}
