package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Holder;

/**
 * Action, so invoke returns nothing. It passes only the captured holder.
 */
final class ReleaseHandleCall implements Action {
    private final Holder arg$1;

    ReleaseHandleCall(Holder holder) {
        this.arg$1 = holder;
    }

    @Override
    public void invoke() {
        CommandExecutionFacadeImpl.releaseHandle(this.arg$1);
    }
}
