package net.dalsalix.mc.manager;

import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Holder;

/**
 * Action, so invoke returns nothing. It passes only the captured holder.
 */
final class ReleaseHandleCall implements Action {
    private final Holder holder;

    ReleaseHandleCall(Holder holder) {
        this.holder = holder;
    }

    @Override
    public void invoke() {
        CommandExecutionFacadeImpl.releaseHandle(this.holder);
    }
}
