package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Func1;

/**
 * Binds the captured user. The argument is cast to Exception and passed after it.
 */
final class MapNfcExceptionCall implements Func1 {
    private final CommandExecutionFacadeImpl facade;
    private final User user;

    MapNfcExceptionCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, User user) {
        this.facade = commandExecutionFacadeImpl;
        this.user = user;
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return this.facade.mapNfcException(this.user, (Exception) obj);
    }
}
