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
    private final CommandExecutionFacadeImpl facade;
    private final List providerList;
    private final User boundUser;
    private final Session session;

    BuildUserCommandResultCall(CommandExecutionFacadeImpl commandExecutionFacadeImpl, List providerList, User boundUser, Session session) {
        this.facade = commandExecutionFacadeImpl;
        this.providerList = providerList;
        this.boundUser = boundUser;
        this.session = session;
    }

    @Override
    public Object invoke(Object obj) {
        return this.facade.buildUserCommandResult(this.providerList, this.boundUser, this.session, (List) obj);
    }
}
