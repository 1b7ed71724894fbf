package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.utils.Func1;

/**
 * Needs the facade instance to interpret a custom command Response. Because it captures the
 * facade, it is built per facade and is not shared.
 */
final class VerifyResponseCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;

    VerifyResponseCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl) {
        this.facade = commandExecutionFacadeImpl;
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return this.facade.verifyResponse((Response) obj);
    }
}
