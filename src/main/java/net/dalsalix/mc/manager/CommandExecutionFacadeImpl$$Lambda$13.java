package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.utils.Func1;

/**
 * Holds no state, so the single shared $instance serves every caller. The argument must be a List.
 */
final class CommandExecutionFacadeImpl$$Lambda$13 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$13();

    private CommandExecutionFacadeImpl$$Lambda$13() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.firstResponse((List) obj);
    }
}
