package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.model.User;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * The call argument is cast to a raw List and passed after the captured list, user and session.
 * Both lists are untyped.
 */
final class BuildUserCommandResultCall implements Func1 {
    private final CommandExecutionFacadeImpl arg$1;
    private final List arg$2;
    private final User arg$3;
    private final Session arg$4;

    BuildUserCommandResultCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, List providerList, User boundUser, Session session) {
        this.arg$1 = commandExecutionFacadeImpl;
        this.arg$2 = providerList;
        this.arg$3 = boundUser;
        this.arg$4 = session;
    }

    @Override
    public Object invoke(Object obj) {
        return this.arg$1.buildUserCommandResult(this.arg$2, this.arg$3, this.arg$4, (List) obj);
    }
}
