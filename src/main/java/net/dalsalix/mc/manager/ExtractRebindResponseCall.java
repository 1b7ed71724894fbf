package net.dalsalix.mc.manager;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.utils.Func1;

final class ExtractRebindResponseCall implements Func1 {
    /**
     * Stateless, so one shared instance is reused. The argument must be a CommandResult or null.
     */
    static final Func1 INSTANCE = new ExtractRebindResponseCall();

    private ExtractRebindResponseCall() {
    }

    @Override
    public Object invoke(Object obj) {
        return CommandExecutionFacadeImpl.extractRebindResponse((CommandResult) obj);
    }
}
