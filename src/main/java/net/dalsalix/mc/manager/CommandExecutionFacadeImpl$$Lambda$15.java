package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless mapper shared through $instance. It expects a Response and throws ClassCastException
 * otherwise.
 */
final class CommandExecutionFacadeImpl$$Lambda$15 implements Func1 {
    static final Func1 $instance = new CommandExecutionFacadeImpl$$Lambda$15();

    private CommandExecutionFacadeImpl$$Lambda$15() {
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return CommandExecutionFacadeImpl.checkResponseCode((Response) obj);
    }
}
