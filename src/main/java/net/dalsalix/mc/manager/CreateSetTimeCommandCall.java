package net.dalsalix.mc.manager;

import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.utils.Func1;

/**
 * Applies the captured long to whichever Session it receives. The value is fixed at construction.
 */
final class CreateSetTimeCommandCall implements Func1 {
    private final long millisToAdd;

    CreateSetTimeCommandCall(long millisToAdd) {
        this.millisToAdd = millisToAdd;
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.createSetTimeCommand(this.millisToAdd, (Session) obj);
    }
}
