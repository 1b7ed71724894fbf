package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless, so one shared INSTANCE is used. Each CommandResult goes through the static helper.
 */
final class CheckCommandResultCall implements Func1 {
    static final Func1 INSTANCE = new CheckCommandResultCall();

    private CheckCommandResultCall() {
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return CommandExecutionFacadeImpl.checkCommandResult((CommandResult) obj);
    }
}
