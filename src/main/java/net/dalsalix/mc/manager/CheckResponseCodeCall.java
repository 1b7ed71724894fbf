package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.utils.Func1;

/**
 * Stateless mapper shared through INSTANCE. It expects a Response and throws ClassCastException
 * otherwise.
 */
final class CheckResponseCodeCall implements Func1 {
    static final Func1 INSTANCE = new CheckResponseCodeCall();

    private CheckResponseCodeCall() {
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return CommandExecutionFacadeImpl.checkResponseCode((Response) obj);
    }
}
