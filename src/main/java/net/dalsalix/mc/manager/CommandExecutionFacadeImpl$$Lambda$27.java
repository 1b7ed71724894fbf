package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Func1;

/**
 * Stateless exception handler shared through $instance. It accepts any Exception subtype.
 */
final class CommandExecutionFacadeImpl$$Lambda$27 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$27();

    private CommandExecutionFacadeImpl$$Lambda$27() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.ignoreException((Exception) obj);
    }
}
