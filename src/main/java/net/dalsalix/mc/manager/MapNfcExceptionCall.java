package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Func1;

/**
 * Binds the captured user. The argument is cast to Exception and passed after it.
 */
final class MapNfcExceptionCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final User arg$2;

    MapNfcExceptionCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, User user) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = user;
    }

    @Override
    public Object invoke(Object obj) throws Exception {
        return this.arg$1.mapNfcException(this.arg$2, (Exception) obj);
    }
}
