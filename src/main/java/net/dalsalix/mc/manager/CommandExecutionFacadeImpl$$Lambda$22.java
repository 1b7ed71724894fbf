package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless AsyncResult handler shared through $instance. It captures nothing from the sync call
 * it follows.
 */
final class CommandExecutionFacadeImpl$$Lambda$22 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$22();

    private CommandExecutionFacadeImpl$$Lambda$22() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.toValidityResult((AsyncResult) obj);
    }
}
