package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.utils.Func1;

/**
 * Keeps the facade so that the public-state Response is handled by an instance method rather than
 * a static one.
 */
final class ToPublicStateInfoCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;

    ToPublicStateInfoCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl) {
        this.facade = commandExecutionFacadeImpl;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.toPublicStateInfo((Response) obj);
    }
}
